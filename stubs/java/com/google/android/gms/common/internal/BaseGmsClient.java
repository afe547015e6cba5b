// Stand-in for Play services' com.google.android.gms.common.internal.BaseGmsClient (a client of a Play services
// service; no Play services run here, so it never connects).
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IInterface;

public abstract class BaseGmsClient<T extends IInterface> {
    private final Context context;

    protected BaseGmsClient(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Always throws; Play services returns the bound service after connecting.
     */
    public final T getService() {
        throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
    }
}
