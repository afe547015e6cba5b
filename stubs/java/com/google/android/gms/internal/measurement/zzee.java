// Stand-in for Play services' internal.measurement.zzee: the one measurement client of the process.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import measurement.MeasurementService;

public final class zzee {
    private static volatile zzee zzc;
    private final MeasurementService zzd = new MeasurementService();

    private zzee() {
    }

    /**
     * Every argument is ignored and context is not null-checked; Play services builds the first
     * instance from them.
     */
    public static zzee zzg(Context context, String origin, String appId, String appIdOrigin, Bundle params) {
        if (zzc == null) {
            synchronized (zzee.class) {
                if (zzc == null) {
                    zzc = new zzee();
                }
            }
        }
        return zzc;
    }

    public MeasurementService zzd() {
        return zzd;
    }
}
