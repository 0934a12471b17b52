/*
 * Shows the progress bar when a stitch task begins.
 */
package com.renmeren.crossfade;

import android.view.View;

/** Shows that a stitch has started. */
class UiUpdateRunnable implements Runnable {
    final WorkspaceScreen.StitchTask task;

    UiUpdateRunnable(WorkspaceScreen.StitchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // This stays visible until a completed, empty or failed runnable hides it.
        task.getScreen().progressBar.setVisibility(View.VISIBLE);
    }
}
