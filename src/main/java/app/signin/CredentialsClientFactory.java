/*
 * Builds the Credentials API client. The options Object from the Api framework is cast to
 * CredentialsOptions and passed, with the looper, settings and callbacks, to zbd.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.auth_api.zbd;

/**
 * ClientFactory implementation specific to the Credentials API.
 */
final class CredentialsClientFactory extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object apiOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // Options of any other type fail here with ClassCastException, while null passes the cast.
        CredentialsOptions credentialsOptions = (CredentialsOptions) apiOptions;
        return new zbd(context, looper, clientSettings, credentialsOptions, connectionCallbacks, onConnectionFailedListener);
    }
}
