package text.escape;

import app.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for {@link Escaper} instances built from a map of replacements.
 */
public abstract class Escapers {

	private static final Escaper NO_ESCAPER =
			new CharEscaper() {
				@Override
				public String escape(String s) {
					// The input comes back unchanged and escapeChar is never reached.
					return Preconditions.checkNotNull(s);
				}

				@Override
				protected char[] escapeChar(char c) {
					return null;
				}
			};

	/**
	 * Creates a new instance of {@link Builder}.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A builder for an {@link Escaper}.
	 */
	public static final class Builder {
		private final Map replacementMap;
		private char safeMin;
		private char safeMax;
		private String fallback;

		/**
		 * Adds a replacement string for the given input character.
		 *
		 * <p>If called twice with the same {@code c} character, the final call
		 * defines the replacement.
		 *
		 * @param c           the input character that maps to the given replacement
		 * @param replacement the replacement string, must not be {@code null}
		 * @return {@code this} for easy method chaining
		 */
		public Builder addReplacement(char c, String replacement) {
			Preconditions.checkNotNull(replacement);
			replacementMap.put(c, replacement);
			return this;
		}

		private Builder() {
			replacementMap = new HashMap();
			// With these bounds every char is safe, so only mapped chars change and escapeSlow is
			// never called.
			safeMin = Character.MIN_VALUE;
			safeMax = Character.MAX_VALUE;
			fallback = null;
		}

		/**
		 * Builds a new instance of {@link Escaper}.
		 *
		 * @return the newly created {@link Escaper} instance
		 */
		public Escaper build() {
			// The map is turned into a table here, so replacements added after build do not change
			// escapers already built.
			return new ArrayBasedCharEscaper(replacementMap, safeMin, safeMax) {
				private final char[] fallbackChars =
						(fallback != null) ? fallback.toCharArray() : null;

				@Override
				protected char[] escapeSlow(char c) {
					return fallbackChars;
				}
			};
		}
	}
}
