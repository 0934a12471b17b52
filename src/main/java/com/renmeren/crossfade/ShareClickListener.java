package com.renmeren.crossfade;

import android.view.View;

/** Opens the export screen with the current collage. */
class ShareClickListener implements View.OnClickListener {
    final WorkspaceScreen owner;

    ShareClickListener(WorkspaceScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.switchMode(WorkspaceMode.ExportView);
    }
}
