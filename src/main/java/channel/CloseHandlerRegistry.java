package channel;

import kotlin.jvm.functions.Function1;

/**
 * Supports registration of a handler that is invoked when the channel is closed.
 */
public interface CloseHandlerRegistry {
	/**
	 * Registers a close handler.
	 */
	void invokeOnClose(Function1 handler);
}
