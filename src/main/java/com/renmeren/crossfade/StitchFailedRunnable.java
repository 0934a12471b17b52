/*
 * Reports a failed stitch by hiding the progress bar and showing the message as a long toast.
 */
package com.renmeren.crossfade;

import android.view.View;
import android.widget.Toast;

/** Tells the user why the stitch failed. */
class StitchFailedRunnable implements Runnable {
    final WorkspaceScreen.StitchTask task;
    final MainActivity activity;
    final String message;

    StitchFailedRunnable(WorkspaceScreen.StitchTask task, MainActivity activity, String message) {
        this.task = task;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // Unlike the completed case, the operation id is not checked here, so the progress bar is
        // hidden even when a newer stitch is running.
        task.getScreen().progressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
