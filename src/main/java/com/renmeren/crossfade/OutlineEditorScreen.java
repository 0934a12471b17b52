/*
 * Screen for editing the traced outlines of one collage part, with undo and redo.
 * setCollagePartView loads the part's ImageFeatures and shows its outlines and object rects,
 * scaled by 1/maxEdge of the original size. Each finished trace, and each clear, pushes onto the
 * history a rebuilt ImageFeatures whose outlines are scaled back to pixels. Undo and redo reapply
 * a stored state without pushing it. Accepting caches the rebuilt features for the part's image
 * and then switches the activity to the default workspace mode.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Global;
import com.renmeren.stitch.ImageFeatures;
import com.renmeren.stitch.PartId;
import com.renmeren.stitch.StitcherUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutlineEditorScreen extends ToolScreen {
    CollagePartView partView;
    /**
     * Holds ImageFeatures snapshots; canUndo here also decides whether Accept is enabled.
     */
    UndoHistory<ImageFeatures> history = new UndoHistory<ImageFeatures>();
    /**
     * Set only by acceptOutline and read through isAccepted.
     */
    boolean accepted;
    /**
     * The features currently applied. buildFeatures clones this, so setCollagePartView or
     * applyFeatures must set it first.
     */
    private ImageFeatures features;
    private ImageButton undoButton;
    private ImageButton redoButton;

    public OutlineEditorScreen(Context context) {
        this(context, null);
    }

    public OutlineEditorScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OutlineEditorScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.outline_editor_screen, this);

        findViewById(R.id.indeterminateBar).setVisibility(View.INVISIBLE);
        initToolView();
        partView = findViewById(R.id.editedPartView);
        partView.setScreenRectsOnly(true);

        partView.getOutlineView().setTraceListener(new OutlineView.TraceListener() {
            @Override
            public void onOutlineStarted() {
                refreshTools();
            }

            @Override
            public void onOutlineFinished() {
                // Each completed trace becomes one history entry.
                history.push(buildFeatures());
                refreshTools();
                updateDebugLabel();
            }
        });
        findViewById(R.id.shareButton).setVisibility(View.GONE);
        findViewById(R.id.debugTextLabel).setVisibility(View.INVISIBLE);
        undoButton = findViewById(R.id.undoButton);
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        redoButton = findViewById(R.id.redoButton);
        redoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                redo();
            }
        });
    }

    @Override
    protected void onCommand(MenuAction command) {
        if (command == MenuAction.ClearOutline) {
            partView.getOutlineView().clearOutlines();
            // A clear is recorded as well, so it can be undone like a trace.
            history.push(buildFeatures());
            refreshTools();
        } else if (command == MenuAction.AcceptOutline) {
            MainActivity activity = (MainActivity) getContext();
            // Accepting comes before setState, so the features are already cached when the
            // workspace mode changes.
            acceptOutline();
            activity.setState(WorkspaceMode.WorkspaceDefault);
        }
    }

    /**
     * Enables the accept, clear, undo and redo buttons according to the outline and history state.
     */
    @Override
    void setToolStates(Map<MenuAction, ButtonWithText> buttons) {
        // Accept uses the same canUndo condition as the undo button.
        buttons.get(MenuAction.AcceptOutline).setEnabled(history.canUndo());
        buttons.get(MenuAction.ClearOutline).setEnabled(partView.getOutlineView().hasOutlines());
        LayoutUtil.setEnabledState(this.undoButton, history.canUndo());
        LayoutUtil.setEnabledState(this.redoButton, history.canRedo());
    }

    void redo() {
        if (!history.canRedo()) {
            return; //nothing to redo.
        }
        // Passing false applies the restored state without pushing it as a new history entry.
        applyFeatures(history.redo(), false);
        updateDebugLabel();
        refreshTools();
    }

    void undo() {
        if (!history.canUndo()) {
            return; //nothing to undo.
        }
        applyFeatures(history.undo(), false);
        updateDebugLabel();
        refreshTools();
    }

    void applyFeatures(ImageFeatures features, boolean pushToHistory) {
        this.features = features;
        if (pushToHistory) {
            this.history.push(features);
            updateDebugLabel();
        }
        // Outlines are stored in original-image pixels and shown scaled by 1/maxEdge. For example,
        // a 4000x3000 image gives a scale of 1/4000, so the point (2000, 1500) becomes (0.5,
        // 0.375).
        int maxEdge = Math.max(features.getOrigSize().getWidth(), features.getOrigSize().getHeight());

        ArrayList<ArrayList<Point>> outlines = features.getOutlines();
        List<Rect> objectRects = features.getObjects();
        float normalizeScale = 1.0f / maxEdge;
        ArrayList<ArrayList<PointF>> normalizedOutlines = StitcherUtil.normalizeOutline(outlines, normalizeScale);
        List<RectF> normalizedObjectRects = StitcherUtil.normalizeObjectRects(objectRects, normalizeScale);
        partView.getOutlineView().setNormalizedObjectRects(normalizedObjectRects);
        partView.getOutlineView().setNormalizedOutlines(normalizedOutlines);
        partView.getOutlineView().invalidate(); // SHOW all the new outlines
    }

    ImageFeatures buildFeatures() {
        ArrayList<ArrayList<PointF>> normalizedOutlines = partView.getOutlineView().getNormalizedOutlines();
        // Starts from a clone of the current features; only the outlines are replaced on it.
        ImageFeatures newFeatures = (ImageFeatures) features.clone();
        int maxEdge = Math.max(newFeatures.getOrigSize().getWidth(), newFeatures.getOrigSize().getHeight());
        // Scales the normalized points back by the longer edge, the reverse of the 1/maxEdge
        // scaling in applyFeatures.
        ArrayList<ArrayList<Point>> outlines = StitcherUtil.denormalizeOutline(normalizedOutlines, maxEdge);
        newFeatures.setOutlines(outlines);
        return newFeatures;
    }

    boolean isAccepted() {
        return accepted;
    }

    void acceptOutline() {
        PartId partId = partView.getPartId();
        ImageFeatures newFeatures = buildFeatures();
        // Stored under the part's image id, the same id that setCollagePartView loads features
        // from.
        Global.getResourceLoader().cacheImageFeatures(newFeatures, partId.imageId());
        accepted = true;
    }

    CollagePartView getCollagePartView() {
        return partView;
    }

    /**
     * Shows the undo history in the debug label.
     */
    void updateDebugLabel() {
        // Skipped in the layout editor preview, where there is no running history to show.
        if (isInEditMode()) {
            return;
        }
        TextView debugText = findViewById(R.id.debugTextLabel);
        if (debugText != null) {
            debugText.setText(history.toString());
        }
    }

    void setCollagePartView(CollagePartView sourcePartView) {
        PartId partId = sourcePartView.getPartId();
        partView.setPartId(partId);
        partView.setInteractive(false, false);
        // The loaded features become the baseline that buildFeatures clones; nothing is pushed to
        // history here.
        features = Global.getResourceLoader().loadImageFeatures(partId.imageId(), true);
        int maxEdge = Math.max(features.getOrigSize().getWidth(), features.getOrigSize().getHeight());
        ArrayList<ArrayList<Point>> outlines = features.getOutlines();
        List<Rect> objectRects = features.getObjects();
        float normalizeScale = 1.0f / maxEdge;
        ArrayList<ArrayList<PointF>> normalizedOutlines = StitcherUtil.normalizeOutline(outlines, normalizeScale);
        List<RectF> normalizedObjectRects = StitcherUtil.normalizeObjectRects(objectRects, normalizeScale);
        partView.getOutlineView().setNormalizedObjectRects(normalizedObjectRects);
        partView.getOutlineView().setNormalizedOutlines(normalizedOutlines);
        // Copies the part's aspect ratio into the edit view's PercentageLayoutParams, and
        // setLayoutParams applies the change.
        PercentageLayoutParams layoutParams = (PercentageLayoutParams) partView.getLayoutParams();
        layoutParams.aspectRatio = partView.getAspectRatio();
        partView.setLayoutParams(layoutParams);
    }
}
