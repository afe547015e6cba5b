/*
 * Builds the Google Sign-In client and reports its scopes for the Api framework. Both overrides
 * cast the options Object to GoogleSignInOptions. buildClient passes the options, with the looper,
 * settings and callbacks, to SignInApiClient, while getImpliedScopes returns the scopes the
 * options request.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.googleauth.SignInApiClient;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.List;

final class SignInClientFactory extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(
            Context context, Looper looper,
            ClientSettings clientSettings,
            Object apiOptions,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {

        // Any options type other than GoogleSignInOptions fails here with ClassCastException.
        GoogleSignInOptions apiOptions1 = (GoogleSignInOptions) apiOptions;
        return new SignInApiClient(context, looper, clientSettings, apiOptions1, connectionCallbacks, onConnectionFailedListener);
    }

        @Override
    public final List getImpliedScopes(Object apiOptions) {
        GoogleSignInOptions apiOptions1 = (GoogleSignInOptions) apiOptions;
        // Null options give an immutable empty list instead of null.
        List result = apiOptions1 == null ? Collections.emptyList() : apiOptions1.getScopes();
        return result;
    }
}
