/*
 * Counts up once a second on the caller's Handler. start posts a tick that posts itself again.
 * Each tick increments the count and sends it to that same handler as a message. stopTimer ends
 * the chain. setTimer sets the count that the next tick increments from.
 */
package com.mitabex.fongool.utils;

import android.os.Handler;

/**
 * Counts seconds on the given handler and sends each new count as an Integer with what 0xABC3.
 */
public class MyTimer {
    private static final int MSG_UPDATE_TIMER = 0xABC3;
    private final Handler mHandler;
    private int seconds;
    private boolean isRunning;

    public MyTimer(Handler handler) {
        mHandler = handler;
    }

    public void setTimer(int seconds) {
        this.seconds = seconds;
    }

    public void start() {
        // A second start while running would post a second tick chain and double the rate.
        if (isRunning) return;
        isRunning = true;
        mHandler.postDelayed(tick, 1000);
    }

    public void stopTimer() {
        isRunning = false;
        mHandler.removeCallbacks(tick);
    }

    public boolean isTimerRunning() {
        return isRunning;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // stopTimer clears this flag as well as the queue, so a tick that still runs ends the
            // chain here.
            if (!isRunning) return;
            seconds++;
            // With setTimer(59), the first tick sends 60.
            mHandler.obtainMessage(MSG_UPDATE_TIMER, Integer.valueOf(seconds)).sendToTarget();
            mHandler.postDelayed(this, 1000);
        }
    };
}
