// Stand-in for Play services' GoogleSignIn: a sign-in ends cancelled (status 12501) unless a test has provided an account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    private static GoogleSignInAccount testAccount;
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    /** Test hook: the account the next sign-ins return (null email: sign-ins end cancelled); also forgets the last signed-in account. */
    public static void setTestAccount(String email, String idToken) {
        testAccount = email == null ? null : new GoogleSignInAccount(email, idToken);
        lastAccount = null;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Kept only in memory; the library reads the last account from storage, so it survives
        // restarts.
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        // Ignores data; the library reads the result from it.
        if (testAccount != null) {
            lastAccount = testAccount;
            source.setResult(testAccount);
        } else {
            source.setException(new ApiException(new Status(12501, "Sign-in cancelled")));
        }
        return source.getTask();
    }
}
