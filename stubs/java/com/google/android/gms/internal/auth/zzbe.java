// Stand-in for Play services' internal.auth.zzbe: the client of the auth proxy service (zzbh).
package com.google.android.gms.internal.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class zzbe extends BaseGmsClient<zzbh> implements Api.Client {
    public zzbe(Context context, Looper looper, ClientSettings clientSettings,
                GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // Looper, settings and listeners are ignored; Play services passes them to its client
        // base.
        super(context);
    }
}
