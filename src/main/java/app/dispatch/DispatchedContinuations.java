/*
 * Holds one static helper that hands a result straight to Continuation.resumeWith on the calling
 * thread, with no dispatching step in between.
 */
package app.dispatch;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public abstract class DispatchedContinuations {
    /**
     * Resumes the continuation with the given result. No dispatcher is involved here, so it
     * resumes at once and onCancellation is never called.
     */
    public static void resumeCancellable(Continuation continuation, Object result, Function1 onCancellation) {
        continuation.resumeWith(result);
    }
}
