/*
 * Tracks whether the app went to the background by timing the gap between two calls.
 * startActivityTransitionTimer schedules a task that sets wasInBackground to true after 1500 ms,
 * and stopActivityTransitionTimer cancels that task and resets the flag to false. If stop comes
 * within 1500 ms, the flag never turns true in between; if it comes later, the flag reads true
 * until stop clears it.
 */
package com.norrilin.mobilesdk;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundStateListener
{
	public boolean wasInBackground = true; // Initial app open will be true

	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1500;

	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;

	private static BackgroundStateListener instance;
	
	private BackgroundStateListener(){}
	
	public static BackgroundStateListener getInstance()
	{
		if(instance == null)
		{
			instance = new BackgroundStateListener();
		}
		return instance;
	}
	
	public void startActivityTransitionTimer() {
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            // Runs on the Timer's own thread, not on the thread that called start.
            public void run() {
                wasInBackground = true;                                 
            }
        };

        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, 
                                        MAX_ACTIVITY_TRANSITION_TIME_MS);
    }
	
	public void stopActivityTransitionTimer()
    {
        if (this.mActivityTransitionTimerTask != null)
        {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null)
        {
            this.mActivityTransitionTimer.cancel();
        }

        // Reset even when the task has already fired, so a caller must read wasInBackground before
        // calling stop.
        this.wasInBackground = false;
    }
}
