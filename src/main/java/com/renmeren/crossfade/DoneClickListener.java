package com.renmeren.crossfade;

import android.view.View;

/** Ends the selection and opens the workspace with the selected photos. */
class DoneClickListener implements View.OnClickListener {
    final PhotoBrowserScreen owner;

    DoneClickListener(PhotoBrowserScreen owner) {
        this.owner = owner;
    }

    /**
     * The screen's context must be the MainActivity, or the cast fails.
     */
    @Override
    public void onClick(View view) {
        ((MainActivity) owner.getContext()).setState(WorkspaceMode.WorkspaceDefault);
    }
}
