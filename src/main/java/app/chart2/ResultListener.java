package app.chart2;

/**
 * Callback for a finished request, keyed by a String request code.
 */
public interface ResultListener {

    /**
     * Receives the result of a request.
     * @param requestCode identifies the request
     * @param result the result
     */
    void onResult(String requestCode, Object result);
}
