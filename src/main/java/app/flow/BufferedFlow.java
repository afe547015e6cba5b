/*
 * Abstract base for a flow that keeps its coroutine context, buffer capacity and overflow policy,
 * and whose toString prints only the settings that differ from their defaults.
 */
package app.flow;

import channel.BufferOverflow;

import coroutine.block.FusibleFlow;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class BufferedFlow implements FusibleFlow {
    public final CoroutineContext context;
    public final int capacity;
    public final BufferOverflow onBufferOverflow;

    public BufferedFlow(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        super();
        this.context = context;
        this.capacity = capacity;
        this.onBufferOverflow = onBufferOverflow;
    }

    /**
     * Hook for subclasses. null adds nothing, while non-null text comes first inside toString's
     * brackets.
     */
    protected String describeSource() {
        return null;
    }

    /**
     * Lists only settings other than EmptyCoroutineContext.INSTANCE, capacity -3 and
     * BufferOverflow.SUSPEND. For example, capacity 64 with the other two unchanged gives only
     * "capacity=64" inside the brackets.
     */
    public String toString() {
        ArrayList parts = new ArrayList(4);
        String description = describeSource();
        if (description != null) {
            parts.add(description);
        }

        // Compared by identity, so only the shared EmptyCoroutineContext.INSTANCE object is left
        // out.
        if (this.context != EmptyCoroutineContext.INSTANCE) {
            parts.add("context=" + this.context);
        }

        if (this.capacity != -3) {
            parts.add("capacity=" + this.capacity);
        }

        if (this.onBufferOverflow != BufferOverflow.SUSPEND) {
            parts.add("onBufferOverflow=" + this.onBufferOverflow);
        }

        // A limit of -1 joins every part without truncation; with no parts the result is the class
        // name and empty brackets, for example Foo[].
        String joined = CollectionsKt.joinToString(parts, ", ", "", "", -1, "...", null);
        return getClass().getSimpleName() + '[' + joined + ']';
    }
}
