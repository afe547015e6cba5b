/*
 * JUnit tests of an Escaper built with Escapers.builder() that maps '<', '>' and '&' to HTML
 * entities. They check mixed text, input with nothing to replace (returned as the same object),
 * empty input and a long run of replaced chars.
 */
package text.escape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EscapersTest {
    private final Escaper html = Escapers.builder()
            .addReplacement('<', "&lt;")
            .addReplacement('>', "&gt;")
            .addReplacement('&', "&amp;")
            .build();

    @Test
    public void escapesEachReplacedCharAndKeepsTheRest() {
        assertEquals("Foo&lt;Bar&gt; &amp; baz", html.escape("Foo<Bar> & baz"));
    }

    @Test
    public void edgeCases() {
        String plain = "nothing to escape";
        assertSame(plain, html.escape(plain));
        assertEquals("", html.escape(""));
        // An empty replacement drops the char; input longer than the 1024-char buffer still escapes fully.
        assertEquals("ac", Escapers.builder().addReplacement('b', "").build().escape("abc"));
        String longInput = new String(new char[1500]).replace('\0', '<');
        // Each '<' becomes the four-char "&lt;", so 1500 of them give 6000 chars.
        assertEquals(1500 * 4, html.escape(longInput).length());
    }
}
