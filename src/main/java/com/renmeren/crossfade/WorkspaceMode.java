package com.renmeren.crossfade;

/**
 * The modes of the app. Modes that share a value of changesScreen() are shown on the same screen,
 * so MainActivity swaps the screen only when that value changes.
 */
public enum WorkspaceMode {
    Unknown,
    BrowserView,
    WorkspaceDefault,
    PartSelected,
    FrameEditor,
    OverlapTool,
    OutlineEditorView,
    ExportView;

    boolean changesScreen() {
        return isBrowser() || isPartEditing() || isExporting();
    }

    boolean isBrowser() {
        return this == BrowserView;
    }

    boolean isWorkspace() {
        return this == WorkspaceDefault || this == PartSelected || this == FrameEditor || this == OverlapTool;
    }

    boolean isPartEditing() {
        return this == OutlineEditorView;
    }

    boolean isExporting() {
        return this == ExportView;
    }
}
