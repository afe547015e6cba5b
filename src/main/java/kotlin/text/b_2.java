/*
 * Static char helpers: d turns a decimal digit character into its value, and e compares two
 * characters, optionally ignoring case.
 */
package kotlin.text;

abstract class b_2 extends a_2 {
    public b_2() {
    }

    public static int d(char c) {
        int digit = a_2.b(c, 10);
        if (digit >= 0) {
            return digit;
        }
        // Thrown for any char whose a_2.b result with radix 10 is negative.
        throw new IllegalArgumentException("Char " + c + " is not a decimal digit");
    }

    public static final boolean e(char c, char other, boolean ignoreCase) {
        if (c == other) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperCase = Character.toUpperCase(c);
        char upperCase2 = Character.toUpperCase(other);
        // Example: 'a' and 'A' both uppercase to 'A'. The lowercase check catches pairs whose
        // uppercase forms differ but share a lowercase form.
        return upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2);
    }
}
