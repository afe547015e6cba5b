/*
 * Static argument checks that throw with a formatted message when a condition fails.
 */
package app.util;

public abstract class Preconditions {

    /**
     * Returns reference unchanged so it can wrap an argument inline.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    static void checkNoOverflow(boolean condition, String methodName, long a, long b) {
        if (!condition) {
            // For methodName "m", a 5 and b 7 the message is "overflow: m(5, 7)".
            throw new ArithmeticException("overflow: " + methodName + '(' + a + ", " + b + ')');
        }
    }

    static int checkPositive(String name, int value) {
        // Zero is rejected as well as negatives: checkPositive("size", 0) throws with "size (0)
        // must be > 0".
        if (value <= 0) {
            throw new IllegalArgumentException(name + " (" + value + ") must be > 0");
        }
        return value;
    }

    static void checkRoundingNecessary(boolean condition) {
        if (!condition) {
            throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
        }
    }
}
