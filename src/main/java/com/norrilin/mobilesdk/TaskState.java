package com.norrilin.mobilesdk;

/**
 * State of an SDK task kept in AppContext.
 */
public enum TaskState {
    NEVER_STARTED,
    STARTED,
    FINISHED,
    FAILED,
    CANCELED
}
