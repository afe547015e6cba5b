package coroutine.block;

/**
 * A flow whose context, capacity and overflow strategy are settings that can be joined with others.
 */
public interface FusibleFlow extends FlowSource {
}
