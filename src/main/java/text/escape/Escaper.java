package text.escape;

import app.util.Function;

/**
 * An object that converts literal text into a format safe for inclusion in a
 * particular context (such as an XML document). Typically (but not always), the
 * inverse process of "unescaping" the text is performed automatically by the
 * relevant parser.
 *
 * <p>For example, an XML escaper would convert the literal string {@code
 * "Foo<Bar>"} into {@code "Foo&lt;Bar&gt;"} to prevent {@code "<Bar>"} from
 * being confused with an XML tag. When the resulting XML document is parsed,
 * the parser API will return this text as the original literal string {@code
 * "Foo<Bar>"}.
 */
public abstract class Escaper {

	/**
	 * Exposes escape as an app.util.Function. The input is cast to String, so a non-String
	 * argument throws ClassCastException, while null is passed on to escape.
	 */
	private final Function escaper = input -> escape((String) input);

	/**
	 * Constructor for use by subclasses.
	 */
	protected Escaper() {
	}

	/**
	 * Returns the escaped form of a given literal string.
	 *
	 * <p>Note that this method may treat input characters differently depending
	 * on the specific escaper implementation.
	 *
	 * @param string the literal string to be escaped
	 * @return the escaped form of {@code string}
	 * @throws NullPointerException if {@code string} is null
	 */
	public abstract String escape(String string);

}
