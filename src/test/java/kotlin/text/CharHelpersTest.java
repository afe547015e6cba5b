/*
 * JUnit checks on b_2: d must give 7 for '7' and 0 for '0' and throw IllegalArgumentException for
 * 'x'; e with false must match only identical chars, and with true also 'a' with 'A', but never
 * 'a' with 'b'.
 */
package kotlin.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharHelpersTest {
    @Test
    public void decimalDigitValue() {
        assertEquals(7, b_2.d('7'));
        assertEquals(0, b_2.d('0'));
        assertThrows(IllegalArgumentException.class, () -> b_2.d('x'));
    }

    @Test
    public void charEqualsWithAndWithoutCase() {
        assertTrue(b_2.e('a', 'a', false));
        assertFalse(b_2.e('a', 'A', false));
        assertTrue(b_2.e('a', 'A', true));
        assertFalse(b_2.e('a', 'b', true));
    }
}
