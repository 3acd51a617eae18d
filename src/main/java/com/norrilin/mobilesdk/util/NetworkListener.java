package com.norrilin.mobilesdk.util;

/**
 * Result of an Http* task, delivered on the UI thread. errorCode is 200 (HTTP_OK) on success,
 * 0 with no network, 4 on a failure and 5 on a time-out.
 */
public interface NetworkListener {
    /**
     * 0, 4 and 5 are not HTTP statuses, so test errorCode against these values, not against HTTP
     * ranges.
     */
    void networkRequestCompleted(String response, int errorCode);
}
