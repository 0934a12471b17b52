/*
 * Drives a periodic UI tick. Each interval calls onTick on the activity's current view when that
 * view is a ToolScreen. When the duration ends, the timer calls the activity's startUiTimer.
 */
package com.renmeren.crossfade;

import android.os.CountDownTimer;

class UiCountdownTimer extends CountDownTimer {
    final MainActivity activity;

    UiCountdownTimer(MainActivity activity, long duration, long interval) {
        super(duration, interval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (activity.currentView instanceof ToolScreen) {
            ((ToolScreen) activity.currentView).onTick();
        }
    }

    @Override
    public void onFinish() {
        activity.startUiTimer();
    }
}
