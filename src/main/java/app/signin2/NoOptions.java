/*
 * Marks an API as taking no options: every NoOptions equals every other, and all share one
 * class-based hash code.
 */
package app.signin2;

public final class NoOptions implements com.google.android.gms.common.api.Api.ApiOptions {
   @Override
   public final boolean equals(Object other) {
      return other instanceof NoOptions;
   }

   @Override
   public final int hashCode() {
      return com.google.android.gms.common.internal.Objects.hashCode(NoOptions.class);
   }
}
