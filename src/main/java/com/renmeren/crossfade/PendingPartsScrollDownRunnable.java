package com.renmeren.crossfade;

import android.view.View;

/** Scrolls the pending parts view to its right end. */
class PendingPartsScrollDownRunnable implements Runnable {
    final PendingPartsView view;

    PendingPartsScrollDownRunnable(PendingPartsView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.fullScroll(View.FOCUS_RIGHT);
    }
}
