// Stand-in for Firebase's FirebaseApp (the two settings analytics reads from the app).
package core;

public interface AnalyticsConfig {
    boolean isDefaultApp();

    boolean isDataCollectionDefaultEnabled();
}
