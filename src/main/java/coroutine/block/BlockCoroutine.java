/*
 * Abstract BufferedFlow that also holds a two-argument block, passing context, capacity and
 * overflow policy to the parent; in this class the block appears only in toString.
 */
package coroutine.block;

import app.flow.BufferedFlow;
import channel.BufferOverflow;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

abstract class BlockCoroutine extends BufferedFlow {
    private final Function2 block;

    public BlockCoroutine(Function2 block, CoroutineContext parentContext, int capacity, BufferOverflow bufferOverflow) {
        super(parentContext, capacity, bufferOverflow);
        this.block = block;
    }

    @Override
    public String toString() {
        return "block[" + block + "] -> " + super.toString();
    }
}
