/*
 * Helpers that start or resume coroutine continuations through cancellable dispatch. Any throwable
 * raised while dispatching is passed to a completion continuation as a failure and then rethrown.
 */
package app.coroutines;

import app.dispatch.DispatchedContinuations;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineUtils {
   /**
    * Fails the given continuation with the exception and then throws it; the catch passes that
    * same throwable on, unchecked, through sneakyThrow.
    */
   private static final void resumeWithException(Continuation $this$resumeWithException, Throwable exception) {
      try {
         Result.Companion companion = Result.Companion;
         $this$resumeWithException.resumeWith(ResultKt.createFailure(exception));
         throw exception;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static final void resumeWithUnit(Continuation $this$resumeWithUnit, Continuation nonCancellable) {
      try {
         // The continuation is intercepted first so the resume goes through its dispatcher; a
         // throw from dispatching fails nonCancellable, not the continuation being resumed.
         Continuation $this$resume$iv = IntrinsicsKt.intercepted($this$resumeWithUnit);
         Result.Companion companion = Result.Companion;
         DispatchedContinuations.resumeCancellable($this$resume$iv, Unit.INSTANCE, null);
      } catch (Throwable thrown) {
         resumeWithException(nonCancellable, thrown);
      }

   }

   public static final void startCoroutineCancellable(Function2 $this$startCoroutineCancellable, Object receiver, Continuation fatalCompletion, Function1 onCancellation) {
      try {
         // Creates the coroutine from block with receiver and fatalCompletion, intercepts it and
         // starts it by resuming with Unit; onCancellation is handed to the cancellable resume.
         Continuation $this$resume$iv = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted($this$startCoroutineCancellable, receiver, fatalCompletion));
         Result.Companion companion = Result.Companion;
         DispatchedContinuations.resumeCancellable($this$resume$iv, Unit.INSTANCE, onCancellation);
      } catch (Throwable thrown) {
         resumeWithException(fatalCompletion, thrown);
      }

   }

   // Default-argument bridge: bit 4 of the mask drops the cancellation callback.
   public static void startCoroutineCancellable(Function2 block, Object receiver, Continuation fatalCompletion, Function1 onCancellation, int mask, Object marker) {
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellable(block, receiver, fatalCompletion, onCancellation);
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
