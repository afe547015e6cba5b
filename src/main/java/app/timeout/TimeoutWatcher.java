/*
 * Runs a background thread that waits up to timeoutMillis for latch to be counted down. If that
 * does not happen in time, or the wait is interrupted, the owner is told through onTimeout and
 * timedOut is set. A caller cancels the watch by counting down latch.
 */
package app.timeout;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class TimeoutWatcher extends Thread {

    private final WeakReference owner;
    private final long timeoutMillis;
    final CountDownLatch latch;
    boolean timedOut;

    public TimeoutWatcher(TimeoutOwner owner, long timeoutMillis) {
        this.owner = new WeakReference(owner);
        this.timeoutMillis = timeoutMillis;
        latch = new CountDownLatch(1);
        timedOut = false;
        // start() stays last so the new thread sees every field already set.
        start();
    }

    private final void notifyTimeout() {
        TimeoutOwner currentOwner = (TimeoutOwner) this.owner.get();
        // If the owner has been collected, nothing is called and timedOut stays false.
        if (currentOwner != null) {
            currentOwner.onTimeout();
            this.timedOut = true;
        }
    }

    public final void run() {
        try {
            if (!this.latch.await(this.timeoutMillis, TimeUnit.MILLISECONDS)) {
                // Timeout reached
                notifyTimeout();
            }
        } catch (final InterruptedException e) {
            notifyTimeout();
        }

    }
}
