package app.analytics;

/**
 * The process-wide analytics connection that AnalyticsManager.getInstance hands out.
 */
public interface Analytics {
}
