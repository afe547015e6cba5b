// Stand-in for Play services' internal.auth.zzbo: the auth proxy client that issues calls (zzbl).
package com.google.android.gms.internal.auth;

public final class zzbo {
}
