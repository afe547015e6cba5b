package text.escape;

import app.util.Preconditions;

import java.util.Map;

/**
 * A {@code CharEscaper} instance that uses an array of replacement
 * characters to keep track of which characters are escaped.
 */
public abstract class ArrayBasedCharEscaper extends CharEscaper {
	private final char[][] replacements;
	private final int replacementsLength;
	private final char safeMin;
	private final char safeMax;

	/**
	 * Constructor for use by subclasses. When using this constructor
	 * {@link #escapeSlow(char)} should be overridden to handle any character
	 * outside the "safe" range or any that appear in the replacement map.
	 * {@link #escapeSlow(char)} will never be called for characters in the
	 * safe range that do not appear as a key in {@code replacementMap}.
	 *
	 * @param replacementMap a map of characters to their escaped representations
	 * @param safeMin        the lower bound on the safe character range
	 * @param safeMax        the upper bound on the safe character range
	 */
	protected ArrayBasedCharEscaper(Map<Character, String> replacementMap, char safeMin, char safeMax) {
		this(CharArrayTable.fromMap(replacementMap), safeMin, safeMax);
	}

	/**
	 * Constructor for use by subclasses. When using this constructor
	 * {@link #escapeSlow(char)} should be overridden to handle any character
	 * outside the "safe" range or any that appear in the replacement table.
	 * {@link #escapeSlow(char)} will never be called for characters in the
	 * safe range that do not appear in the replacement table.
	 *
	 * @param replacements a table of escaped replacements
	 * @param safeMin      the lower bound on the safe character range
	 * @param safeMax      the upper bound on the safe character range
	 */
	protected ArrayBasedCharEscaper(CharArrayTable replacements, char safeMin, char safeMax) {
		Preconditions.checkNotNull(replacements); // Catch any accidental NPEs
		this.replacements = replacements.getTable();
		this.replacementsLength = this.replacements.length;
		if (safeMax < safeMin) {
			// If the safe range is empty, set the range to be empty so
			// all chars go through escapeSlow().
			safeMax = (char) 0;
			// An inverted range becomes min 0xffff and max 0, so every char fails one bound. 0 is
			// below the minimum, and anything else is above the maximum.
			safeMin = (char) 0xffff;
		}
		this.safeMin = safeMin;
		this.safeMax = safeMax;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String escape(String s) {
		Preconditions.checkNotNull(s); // null check
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// This is the same test as escapeChar, inlined for the scan. The first hit hands over
			// to escapeFrom at that index. With no hit, the input instance itself is returned.
			if ((c < replacementsLength && replacements[c] != null) || c > safeMax || c < safeMin) {
				return escapeFrom(s, i);
			}
		}
		return s;
	}

	/**
	 * Escapes a single character using the replacement array and safe range
	 * values. If the given character does not have an explicit replacement (e.g.
	 * is not in the replacement array) and is in the safe range, it will
	 * not be escaped.
	 *
	 * @param c the character to escape
	 * @return the replacement characters, or {@code null} if no escaping was
	 * required
	 */
	@Override
	protected final char[] escapeChar(char c) {
		// Chars past the table's last key skip the lookup instead of indexing beyond the array.
		if (c < replacementsLength) {
			char[] chars = replacements[c];
			if (chars != null) {
				return chars;
			}
		}
		// A table entry wins over the safe range, so a char inside the range that has an entry is
		// still replaced.
		if (c >= safeMin && c <= safeMax) {
			return null;
		}
		return escapeSlow(c);
	}

	/**
	 * Escapes a single character.
	 *
	 * @param c the character to escape
	 * @return the replacement characters, or {@code null} if no escaping was
	 * required
	 */
	protected abstract char[] escapeSlow(char c);
}
