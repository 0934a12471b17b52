/*
 * Posts a finished stitch's bitmap and stitcher output to the workspace view and hides the
 * progress bar, but only if no newer stitch has started.
 */
package com.renmeren.crossfade;

import android.graphics.Bitmap;
import android.view.View;

import com.renmeren.stitch.StitcherOutput;

/** Shows the stitched collage, unless a newer stitch has started. */
class StitchCompletedRunnable implements Runnable {
    final WorkspaceScreen.StitchTask task;
    final StitcherOutput output;
    final Bitmap bitmap;

    StitchCompletedRunnable(WorkspaceScreen.StitchTask task, StitcherOutput output, Bitmap bitmap) {
        this.task = task;
        this.output = output;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        WorkspaceScreen screen = task.getScreen();
        // Each stitch gets an operation id, and the screen's counter holds the newest one. If the
        // counter is at 5 and this task's id is 4, the result is dropped and the progress bar
        // stays visible for stitch 5.
        if (task.composition.getOperationId() != screen.operationCounter.get()) {
            return;
        }
        screen.progressBar.setVisibility(View.INVISIBLE);
        screen.workspaceView.setFinalBitmap(bitmap);
        screen.workspaceView.setStitcherOutput(output);
    }
}
