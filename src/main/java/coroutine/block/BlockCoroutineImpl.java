/*
 * Subclass of BlockCoroutine that only resolves constructor defaults from a bit mask before
 * calling the parent constructor.
 */
package coroutine.block;

import channel.BufferOverflow;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

final class BlockCoroutineImpl extends BlockCoroutine {
    /**
     * Mask bits 2, 4 and 8 replace context, capacity and overflow with their defaults:
     * EmptyCoroutineContext, -2 (buffered) and SUSPEND.
     */
    BlockCoroutineImpl(Function2 block, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, int mask, Object marker) {
        // Each bit is tested on its own: mask 6 defaults the context and capacity but keeps the
        // given overflow, while block is always passed through.
        super(block, (mask & 2) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 4) != 0 ? -2 : capacity,
                (mask & 8) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow);
    }
}
