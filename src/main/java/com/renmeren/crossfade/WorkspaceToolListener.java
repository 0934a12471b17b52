/*
 * When a rotate-wheel gesture ends, captures the workspace's current composition and pushes it to
 * the workspace history, so each finished rotation adds one entry; the start of a rotation is
 * ignored.
 */
package com.renmeren.crossfade;

import com.renmeren.stitch.StitchCompositionF;

class WorkspaceToolListener implements RotateWheelView.RotateListener {
    final CrossfadeWorkspaceView workspace;

    WorkspaceToolListener(CrossfadeWorkspaceView workspace) {
        this.workspace = workspace;
    }

    @Override
    public void onRotateStart() {
        // do nothing
    }

    @Override
    public void onRotateEnd() {
        StitchCompositionF newComp = workspace.buildCurrentComposition();
        workspace.pushHistory(newComp);
    }
}
