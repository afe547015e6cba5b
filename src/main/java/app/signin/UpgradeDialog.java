/*
 * Defines a GoogleApiClient Api named "Auth.PROXY_API", built from a fresh ClientKey and a client
 * builder. The anonymous builder ignores the apiOptions it is given and constructs a zzbe from the
 * context, looper, client settings and both connection callbacks. proxyClient is an empty
 * anonymous ProxyClient instance exposed next to the Api.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.proxy.ProxyClient;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.internal.auth.zzbe;

/**
 * The auth proxy API ("Auth.PROXY_API"), whose clients are zzbe, and its ProxyClient.
 */
public abstract class UpgradeDialog {
    /**
     * Static initialization order matters: the key and builder are declared above legacyApi, so
     * both are set when the Api is constructed.
     */
    private static final Api.ClientKey proxyClientKey = new Api.ClientKey();
    private static final Api.AbstractClientBuilder proxyBuilder = new Api.AbstractClientBuilder() {
        @Override
        public Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object apiOptions,
                                      GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                      GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
            return new zzbe(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener);
        }
    };

    public static final Api legacyApi = new Api("Auth.PROXY_API", proxyBuilder, proxyClientKey);
    public static final ProxyClient proxyClient = new ProxyClient() {
    };
}
