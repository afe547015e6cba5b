package coroutine.block;

/**
 * A flow of values.
 */
public interface FlowSource {
}
