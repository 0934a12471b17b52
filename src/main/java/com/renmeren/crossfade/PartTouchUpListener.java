/*
 * Removes a part from the photo browser when a finger lifts off a child of a part view.
 */
package com.renmeren.crossfade;

import android.view.MotionEvent;
import android.view.View;

class PartTouchUpListener implements View.OnTouchListener {
    final PhotoBrowserScreen owner;

    PartTouchUpListener(PhotoBrowserScreen owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_UP) {
            // The touched view must sit directly inside a CollagePartView, or the cast fails.
            CollagePartView partView = (CollagePartView) view.getParent();
            owner.removePart(partView.getPartId());
        }
        // Consumes every touch event.
        return true;
    }
}
