package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.s_2;
import com.google.android.gms.internal.measurement.zzee;

import measurement.MeasurementService;
import core.AnalyticsComponent;
import core.AnalyticsConfig;

import components.ComponentRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one shared Analytics instance for the process, built on first use from the measurement
 * service.
 */
public class AnalyticsManager implements Analytics {
    private static volatile Analytics instance = null;
    final MeasurementService measurement;
    final Map listeners;

    AnalyticsManager(MeasurementService measurementService) {
        s_2.l(measurementService);
        this.measurement = measurementService;
        this.listeners = new ConcurrentHashMap();
    }

    public static Analytics getInstance(AnalyticsConfig analyticsConfig, Context context, ComponentRegistry componentRegistry) {
        s_2.l(analyticsConfig);
        s_2.l(context);
        s_2.l(componentRegistry);
        s_2.l(context.getApplicationContext());
        // Double-checked locking: the volatile field lets later calls skip the lock, and the inner
        // check stops two racing threads from both building an instance.
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // Only when v() is true does the bundle carry the default data-collection
                    // flag; otherwise it is passed empty.
                    if (analyticsConfig.v()) {
                        componentRegistry.a(AnalyticsComponent.class, Runnable::run, event -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", analyticsConfig.u());
                    }
                    instance = new AnalyticsManager(zzee.zzg(context, null, null, null, bundle).zzd());
                }
            }
        }
        // After the first call the arguments are still checked but ignored, and every caller gets
        // the first instance.
        return instance;
    }
}
