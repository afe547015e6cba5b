// Stand-in for Play services' com.google.android.gms.common.api.internal.RemoteCall (a call run on a client).
package com.google.android.gms.common.api.internal;

public interface RemoteCall {
    void accept(Object client, Object completionSource);
}
