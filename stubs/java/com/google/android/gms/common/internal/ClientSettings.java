// Stand-in for Play services' com.google.android.gms.common.internal.ClientSettings (settings handed to a client).
package com.google.android.gms.common.internal;

public final class ClientSettings {
}
