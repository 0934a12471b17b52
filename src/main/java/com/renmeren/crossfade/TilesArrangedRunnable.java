package com.renmeren.crossfade;

import com.renmeren.stitch.StitchCompositionF;

/** Applies the frames that the stitcher gave the parts, unless a newer stitch has started. */
class TilesArrangedRunnable implements Runnable {
    final WorkspaceScreen.StitchTask task;
    final StitchCompositionF composition;

    TilesArrangedRunnable(WorkspaceScreen.StitchTask task, StitchCompositionF composition) {
        this.task = task;
        this.composition = composition;
    }

    @Override
    public void run() {
        WorkspaceScreen screen = task.getScreen();
        if (composition.getOperationId() == screen.operationCounter.get()) {
            screen.workspaceView.setCurrentComposition(composition, task.label);
        }
    }
}
