package coroutine.block;

import kotlin.jvm.functions.Function2;

abstract class BlockFactory {
    /**
     * Builds a new instance per call; nothing is cached or shared.
     */
    public static FlowSource create(Function2 block) {
        // Only the block is given; mask 14 leaves context, capacity and overflow at their defaults.
        return new BlockCoroutineImpl(block, null, 0, null, 14, null);
    }
}
