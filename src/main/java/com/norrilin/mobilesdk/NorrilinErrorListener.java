package com.norrilin.mobilesdk;

/**
 * Receives the SDK's failures: an HTTP status (e.g. 504) when the server answered with one,
 * otherwise the task's code (0 no network, 4 failure, 5 timeout, 8 out of memory).
 */
public interface NorrilinErrorListener {
    /**
     * When called from the controller, errorMessage is never null.
     */
    void didFailWithError(int errorCode, String errorMessage);
}
