/*
 * Passes a tap on the redo button to the workspace view's redo.
 */
package com.renmeren.crossfade;

import android.view.View;

class RedoClickListener implements View.OnClickListener {
    final WorkspaceScreen owner;

    RedoClickListener(WorkspaceScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.workspaceView.redo();
    }
}
