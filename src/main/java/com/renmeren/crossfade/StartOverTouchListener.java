/*
 * Resets the user's photo selection in MainActivity when a touch on the view ends.
 */
package com.renmeren.crossfade;

import android.view.MotionEvent;
import android.view.View;

/** Clears the selection. */
class StartOverTouchListener implements View.OnTouchListener {
    final PhotoBrowserScreen owner;

    StartOverTouchListener(PhotoBrowserScreen owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The reset happens only when the finger lifts, not on the down or move events.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ((MainActivity) owner.getContext()).resetSelectionView();
        }
        // Every event is consumed. Returning false on ACTION_DOWN would stop the view from
        // receiving the later ACTION_UP.
        return true;
    }
}
