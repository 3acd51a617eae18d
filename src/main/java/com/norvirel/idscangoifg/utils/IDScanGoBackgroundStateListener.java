/*
 * Tracks whether the app has gone to the background by setting a flag after a delay.
 * startActivityTransitionTimer schedules wasInBackground to become true after 1500 ms, and
 * stopActivityTransitionTimer cancels any pending task and sets it false. A stop within 1500 ms of
 * a start therefore leaves the flag false.
 */
package com.norvirel.idscangoifg.utils;

import java.util.Timer;
import java.util.TimerTask;

public class IDScanGoBackgroundStateListener {

    private static IDScanGoBackgroundStateListener instance = null;
    /**
     * Starts true and stays true until the first stop call clears it.
     */
    public boolean wasInBackground = true;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1500;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;

    private IDScanGoBackgroundStateListener() {
    }

    public static IDScanGoBackgroundStateListener getInstance() {
        if (instance == null) {
            instance = new IDScanGoBackgroundStateListener();
        }
        return instance;
    }

    public void startActivityTransitionTimer() {
        // Each call makes a new Timer with its own thread; only the latest timer and task are kept
        // for stop to cancel.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask =
                new TimerTask() {
                    public void run() {
                        wasInBackground = true;
                    }
                };
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }
        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        this.wasInBackground = false;
    }
}
