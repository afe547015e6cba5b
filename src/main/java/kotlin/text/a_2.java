/*
 * Reads one character as a digit in a radix through Character.digit.
 */
package kotlin.text;

abstract class a_2 {
    /**
     * The value of digit c in the given radix, or -1 when c is not such a digit.
     */
    public static int b(char c, int radix) {
        return Character.digit((int) c, radix);
    }
}
