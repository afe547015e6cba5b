// Stand-in for Play services' internal.auth_api.zbd: the client built for Auth.CREDENTIALS_API.
package com.google.android.gms.internal.auth_api;

import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import app.signin.CredentialsOptions;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class zbd extends BaseGmsClient<IInterface> implements Api.Client {
    private final CredentialsOptions zba;

    public zbd(Context context, Looper looper, ClientSettings clientSettings, CredentialsOptions credentialsOptions,
               GoogleApiClient.ConnectionCallbacks connectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // Looper, settings and listeners are ignored; Play services passes them to its client
        // base.
        super(context);
        this.zba = credentialsOptions;
    }
}
