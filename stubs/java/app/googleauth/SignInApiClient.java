// Stand-in for Play services' Google Sign-In client (the Api.Client built for Auth.GOOGLE_SIGN_IN_API).
package app.googleauth;

import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class SignInApiClient extends BaseGmsClient<IInterface> implements Api.Client {
    private final GoogleSignInOptions signInOptions;

    public SignInApiClient(Context context, Looper looper, ClientSettings clientSettings, GoogleSignInOptions signInOptions,
                           GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                           GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // Looper, settings and both callbacks are dropped here; Play services' client hands them
        // to its base class.
        super(context);
        this.signInOptions = signInOptions;
    }
}
