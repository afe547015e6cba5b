/*
 * Holds the client keys, builders and Api objects for Google sign-in and credentials. Static
 * fields initialize in textual order, so both builders exist before the static block and signInApi
 * use them. legacyApi and proxyClient are taken from UpgradeDialog.
 */
package app.signin;

import app.authorization.AuthorizationApi;
import app.googleauth.AuthorizationApiImpl;
import app.proxy.ProxyClient;

import com.google.android.gms.common.api.Api;

/**
 * Google SignIn API definitions.
 */
public abstract class GoogleAuthApi {

    /**
     * Each ClientKey identifies its client; signInApi pairs the sign-in key with
     * SignInClientFactory.
     */
    public static final Api.ClientKey credentialsClientKey = new Api.ClientKey();
    public static final Api.ClientKey signInClientKey = new Api.ClientKey();
    private static final Api.AbstractClientBuilder credentialsBuilder = new CredentialsClientFactory();
    private static final Api.AbstractClientBuilder signInBuilder = new SignInClientFactory();

    public static final Api legacyApi = UpgradeDialog.legacyApi;

    static {
        // The credentials API is constructed but not kept.
        new Api("Auth.CREDENTIALS_API", credentialsBuilder, credentialsClientKey);
    }

    public static final Api signInApi = new Api("Auth.GOOGLE_SIGN_IN_API", signInBuilder, signInClientKey);
    public static final ProxyClient proxyClient = UpgradeDialog.proxyClient;
    public static final AuthorizationApi authorizationApi = new AuthorizationApiImpl();
}
