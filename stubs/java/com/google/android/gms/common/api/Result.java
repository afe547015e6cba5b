// Stand-in for Play services' com.google.android.gms.common.api.Result (a call's outcome with its Status).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
