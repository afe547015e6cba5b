/*
 * Generic one-method mapping from an input of type F to a result of type T.
 */
package app.util;

/**
 * Turns an input into an output.
 */
public interface Function<F, T> {
    T apply(F input);
}
