/*
 * Package-private callback with one no-argument method.
 */
package app.timeout;

/**
 * Told by a TimeoutWatcher when its time ran out.
 */
interface TimeoutOwner {
    void onTimeout();
}
