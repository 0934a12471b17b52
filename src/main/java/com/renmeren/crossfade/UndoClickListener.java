/*
 * Passes a tap on the undo button to the workspace view's undo.
 */
package com.renmeren.crossfade;

import android.view.View;

class UndoClickListener implements View.OnClickListener {
    final WorkspaceScreen owner;

    UndoClickListener(WorkspaceScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.workspaceView.undo();
    }
}
