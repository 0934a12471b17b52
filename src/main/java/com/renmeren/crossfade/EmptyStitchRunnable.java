/*
 * Runs when a stitch has no input, and shows the task's composition with no stitched result.
 */
package com.renmeren.crossfade;

import android.view.View;

/** Shows an empty collage: there is nothing to stitch. */
class EmptyStitchRunnable implements Runnable {
    final WorkspaceScreen.StitchTask task;

    EmptyStitchRunnable(WorkspaceScreen.StitchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        WorkspaceScreen screen = task.getScreen();
        screen.progressBar.setVisibility(View.INVISIBLE);
        // The previous bitmap and stitcher output are cleared first, so an earlier collage does
        // not stay on screen under the empty composition.
        screen.workspaceView.setFinalBitmap(null);
        screen.workspaceView.setStitcherOutput(null);
        screen.workspaceView.setCurrentComposition(task.composition, task.label);
    }
}
