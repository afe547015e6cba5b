/*
 * Hands each thread its own 1024-char array, created on that thread's first getBuffer call.
 */
package text.escape;

import java.util.Objects;

abstract class CharBufferPool {

	private static final ThreadLocal buffers = new ThreadLocal() {
		@Override
		protected char[] initialValue() {
			return new char[1024];
		}
	};

	static char[] getBuffer() {
		return (char[]) Objects.requireNonNull(buffers.get());
	}
}
