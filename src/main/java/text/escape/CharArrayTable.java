package text.escape;

import app.util.Preconditions;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * An array given a mapping between characters and strings, indexed by character value.
 */
public final class CharArrayTable {
	private static final char[][] EMPTY_TABLE = new char[0][0];
	// The underlying array.
	private final char[][] table;

	private CharArrayTable(char[][] table) {
		this.table = table;
	}

	/**
	 * Creates a new {@code CharArrayTable} from the given {@code Map} of characters
	 * to replacement strings.
	 *
	 * @param map the map containing the replacments to use in the table.
	 * @return a new {@code CharArrayTable} for mapping characters to string
	 */
	public static CharArrayTable fromMap(Map map) {
		return new CharArrayTable(buildTable(map));
	}

	/**
	 * @param map the map containing the replacements to use in the table.
	 * @return the underlying replacements array
	 */
	static char[][] buildTable(Map<Character, String> map) {
		Preconditions.checkNotNull(map); // Catch any accidental NPEs
		if (map.isEmpty()) {
			// This zero-length table is shared, and every lookup then fails the length check.
			return EMPTY_TABLE;
		}
		// The table is sized to the largest key plus one, so a lookup is a plain index. Keys '<'
		// and '>' (60 and 62) give 63 slots with only two filled.
		char[][] table = new char[Collections.max(map.keySet()) + 1][];
		for (Character key : map.keySet()) {
			table[key] = map.get(key).toCharArray();
		}
		return table;
	}

	/**
	 * Accessor method returning an array of the replacement characters, indexed by
	 * character value. This accessor exists mainly for performance reasons.
	 *
	 * @return the underlying replacement array
	 */
	char[][] getTable() {
		return table;
	}
}
