package app.flow;

import c3.N_2;

import channel.a_2;

import coroutine.block.c_2;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public abstract class BufferedFlow implements c_2 {
    public final CoroutineContext context;
    public final int capacity;
    public final a_2 onBufferOverflow;

    public BufferedFlow(CoroutineContext context, int capacity, a_2 onBufferOverflow) {
        super();
        this.context = context;
        this.capacity = capacity;
        this.onBufferOverflow = onBufferOverflow;
    }

    /**
     * A non-null label goes first in toString; null leaves it out.
     */
    protected String describeSource() {
        return null;
    }

    /**
     * Lists only settings other than EmptyCoroutineContext.a, capacity -3 and a_2.SUSPEND. For
     * example, capacity 64 with the other two unchanged gives only "capacity=64" inside the
     * brackets.
     */
    public String toString() {
        ArrayList parts = new ArrayList(4);
        String description = describeSource();
        if (description != null) {
            parts.add(description);
        }

        if (this.context != EmptyCoroutineContext.a) {
            parts.add("context=" + this.context);
        }

        if (this.capacity != -3) {
            parts.add("capacity=" + this.capacity);
        }

        if (this.onBufferOverflow != a_2.SUSPEND) {
            parts.add("onBufferOverflow=" + this.onBufferOverflow);
        }

        String joined = CollectionsKt.J(parts, ", ", null, null, 0, null, null, 62, null);
        return N_2.a((Object) this) + '[' + joined + ']';
    }
}
