/*
 * Lists every command of the tool row, each tied to the string resource for its button label.
 */
package com.renmeren.crossfade;

import com.renmeren.crossfade.basic.R;

/**
 * The commands of the tool view, with their labels.
 */
public enum MenuAction {
    AutoLayout(R.string.menu_autoLayout),
    StartFrameEditor(R.string.menu_frame),
    StartOverlapTool(R.string.menu_overlap),
    AddRemoveWithBrowser(R.string.menu_browser),
    RemoveAll(R.string.menu_removeAll),
    RemoveSelected(R.string.menu_removeSelected),
    LaunchOutliner(R.string.menu_outliner),
    /**
     * AcceptFrameChange and AcceptOutline share the same label but are separate actions, so a
     * handler can tell them apart.
     */
    AcceptFrameChange(R.string.menu_accept),
    ClearOutline(R.string.menu_clear),
    AcceptOutline(R.string.menu_accept),
    StartExport(R.string.menu_export);

    /**
     * This is a string resource id, which PrimaryToolView passes to setLabelResource.
     */
    final int labelId;

    MenuAction(int labelId) {
        this.labelId = labelId;
    }
}
