/*
 * Builds one button for every MenuAction once, then for each mode shows only the commands listed
 * for that mode. Both setMode and getToolButtons use getActions to choose the list, so the shown
 * buttons and the returned buttons always match.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The row of commands at the bottom of a tool screen; which commands it shows depends on the mode.
 */
public class PrimaryToolView extends SelectableItemsView<MenuAction> {

    public PrimaryToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupItems(Context context) {
        // A button is made for every action, including actions that no mode lists. setItems later
        // picks which of them are shown.
        for (MenuAction action : MenuAction.values()) {
            ButtonWithText button = new ButtonWithText(context);
            button.setLabelResource(action.labelId);
            addItem(action, button);
        }
    }

    /**
     * Gives the commands for a mode in display order. Unknown, BrowserView and OverlapTool fall to
     * the default case and get an empty list, so their row shows no commands.
     */
    static List<MenuAction> getActions(WorkspaceMode mode) {
        switch (mode) {
            case WorkspaceDefault:
                return Arrays.asList(MenuAction.AutoLayout, MenuAction.StartFrameEditor,
                        MenuAction.StartOverlapTool, MenuAction.AddRemoveWithBrowser, MenuAction.RemoveAll);
            case PartSelected:
                return Arrays.asList(MenuAction.RemoveSelected, MenuAction.LaunchOutliner);
            case FrameEditor:
                return Arrays.asList(MenuAction.AcceptFrameChange);
            case OutlineEditorView:
                return Arrays.asList(MenuAction.ClearOutline, MenuAction.AcceptOutline);
            case ExportView:
                return Arrays.asList(MenuAction.StartExport);
            default:
                return new ArrayList<>();
        }
    }

    void setMode(WorkspaceMode mode) {
        setItems(getActions(mode));
    }

    /**
     * Returns the button views only for the given mode's actions, keyed by action. It uses the
     * same list as setMode.
     */
    Map<MenuAction, ButtonWithText> getToolButtons(WorkspaceMode mode) {
        return getItemViews(getActions(mode));
    }
}
