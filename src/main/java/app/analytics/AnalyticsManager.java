/*
 * Builds one process-wide Analytics object lazily, backed by the MeasurementService that
 * zzee.zzg(...).zzd() returns for the application context and a one-entry Bundle. getInstance
 * checks all three arguments and the application context before anything else. It then uses
 * double-checked locking on the class, so concurrent first calls create only one instance. Later
 * calls return that instance and ignore their arguments.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzee;

import measurement.MeasurementService;
import core.AnalyticsComponent;
import core.AnalyticsConfig;

import components.ComponentRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsManager implements Analytics {
    /**
     * volatile so that the write made inside the synchronized block is seen by threads reading the
     * field outside it.
     */
    private static volatile Analytics instance = null;
    final MeasurementService measurement;
    final Map listeners;

    AnalyticsManager(MeasurementService measurementService) {
        // A null service fails here at construction instead of later on first use.
        Preconditions.checkNotNull(measurementService);
        this.measurement = measurementService;
        this.listeners = new ConcurrentHashMap();
    }

    public static Analytics getInstance(AnalyticsConfig analyticsConfig, Context context, ComponentRegistry componentRegistry) {
        Preconditions.checkNotNull(analyticsConfig);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(componentRegistry);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // Only when isDefaultApp() is true does the bundle carry the default data-collection
                    // flag; otherwise it is passed empty.
                    if (analyticsConfig.isDefaultApp()) {
                        componentRegistry.subscribe(AnalyticsComponent.class, Runnable::run, event -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", analyticsConfig.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsManager(zzee.zzg(context, null, null, null, bundle).zzd());
                }
            }
        }
        return instance;
    }
}
