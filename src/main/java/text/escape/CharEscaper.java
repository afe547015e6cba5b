package text.escape;

/**
 * An {@link Escaper} that converts literal text into a format safe for
 * inclusion in a particular context (such as an XML document). Typically (but
 * not always) the inverse process of "unescaping" the text is performed
 * automatically by the relevant parser.
 */
public abstract class CharEscaper extends Escaper {
	/**
	 * Constructor for use by subclasses.
	 */
	protected CharEscaper() {
	}

	/**
	 * Returns a new buffer that is at least {@code desiredSize} elements long.
	 *
	 * @param existingBuffer the current buffer, not null
	 * @param elementsInUse  the portion of the buffer to copy
	 * @param desiredSize    the minimum desired length
	 * @return a new buffer with the same contents as {@code buffer} but at least
	 * {@code desiredSize} elements long
	 * @throws AssertionError if the {@code desiredSize} is negative
	 */
	private static char[] growBuffer(char[] existingBuffer, int elementsInUse, int desiredSize) {
		// A negative size comes from int overflow in the size sums.
		if (desiredSize < 0) {
			// overflow (or was called with a negative length)
			throw new AssertionError("Cannot increase internal buffer any further");
		} else {
			char[] newBuffer = new char[desiredSize];
			if (elementsInUse > 0) {
				System.arraycopy(existingBuffer, 0, newBuffer, 0, elementsInUse);
			}
			return newBuffer;
		}
	}

	/**
	 * Returns the escaped form of a given literal string, starting at the given
	 * index.  This method is called by the {@link #escape(String)} method when
	 * it discovers that escaping is required. It is protected to allow
	 * subclasses to override the fastpath escaping function to inline their
	 * escaping test.
	 *
	 * <p>This method is not reentrant and may only be invoked by the top level
	 * {@link #escape(String)} method.
	 *
	 * @param s     the literal string to be escaped
	 * @param index the index to start escaping from
	 * @return the escaped form of {@code string}
	 * @throws NullPointerException if {@code string} is null
	 */
	protected final String escapeFrom(String s, int index) {
		int n = s.length();
		int dest = 0;
		// A grown buffer stays local and the pooled one is reused on later calls. Only the first
		// dest chars go into the result.
		char[] dstBuf = CharBufferPool.getBuffer();
		int dstSize = dstBuf.length;
		// start of the not yet copied input, the chars before index are copied too
		int lastEscape = 0;

		for (int i = index; i < n; ++i) {
			char[] escaped = escapeChar(s.charAt(i));
			if (escaped != null) {
				int esc = escaped.length;
				int charsSkipped = i - lastEscape;
				int sizeNeeded = dest + charsSkipped + esc;
				if (dstSize < sizeNeeded) {
					// Growth adds headroom of twice the unread input. With dest 1020, 5 skipped
					// chars and a 4-char replacement at i = 100 of n = 200, the size is 1029 + 200
					// = 1229.
					dstSize = sizeNeeded + (n - i) * 2;
					dstBuf = growBuffer(dstBuf, dest, dstSize);
				}

				if (charsSkipped > 0) {
					s.getChars(lastEscape, i, dstBuf, dest);
					dest += charsSkipped;
				}

				if (esc > 0) {
					System.arraycopy(escaped, 0, dstBuf, dest, esc);
					dest += esc;
				}

				// This advances even for an empty replacement, so that char is dropped from the
				// output.
				lastEscape = i + 1;
			}
		}

		int charsLeft = n - lastEscape;
		if (charsLeft > 0) {
			int sizeNeeded = dest + charsLeft;
			if (dstSize < sizeNeeded) {
				// The size is exact here, since no input is left that could need headroom.
				dstBuf = growBuffer(dstBuf, dest, sizeNeeded);
			}

			s.getChars(lastEscape, n, dstBuf, dest);
			dest += charsLeft;
		}

		return new String(dstBuf, 0, dest);
	}

	/**
	 * Returns the escaped form of the given character, or {@code null} if this character does
	 * not need escaping.
	 *
	 * @param c the character to escape
	 * @return the replacement characters for the given character, or {@code null} if no
	 * escaping was needed
	 */
	protected abstract char[] escapeChar(char c);
}
