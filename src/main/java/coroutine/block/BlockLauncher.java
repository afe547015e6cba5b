/*
 * Public entry point that passes a block straight to BlockFactory.create.
 */
package coroutine.block;

import kotlin.jvm.functions.Function2;

public abstract class BlockLauncher {
    public static FlowSource launch(Function2 block) {
        return BlockFactory.create(block);
    }
}
