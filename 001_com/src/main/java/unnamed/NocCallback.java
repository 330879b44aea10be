package unnamed;

/**
 * Result of a Matter certificate request to the cloud (app NOC, device NOC, PAA): 0 and the raw
 * cloud response, or -1 and whatever came back.
 */
public interface NocCallback {
    void onRequestCompleted(int errorCode, String result);

    default void onResult(int errorCode, String result) {
        onRequestCompleted(errorCode, result);
    }
}
