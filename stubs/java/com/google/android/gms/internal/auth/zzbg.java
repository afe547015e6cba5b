// Stand-in for Play services' internal.auth.zzbg: the receiving side of the auth proxy callbacks.
package com.google.android.gms.internal.auth;

abstract class zzbg extends zzb {
    zzbg() {
        super("com.google.android.gms.auth.api.internal.IAuthCallbacks");
    }
}
