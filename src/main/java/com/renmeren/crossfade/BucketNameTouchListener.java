/*
 * Switches the browser between its thumbnail grid and its bucket grid on each touch-down, showing
 * whichever of the two is not visible now.
 */
package com.renmeren.crossfade;

import android.view.MotionEvent;
import android.view.View;

class BucketNameTouchListener implements View.OnTouchListener
{
    final PhotoBrowserScreen controller;

    BucketNameTouchListener(PhotoBrowserScreen controller)
    {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e)
    {
        if (e.getAction() == MotionEvent.ACTION_DOWN)
            if (controller.thumbnailGrid.getVisibility() == View.VISIBLE)
                controller.showBucketGrid();
            else
                controller.showThumbnailGrid();
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
