/*
 * Lays out a collage workspace with three kinds of children: an image view showing the stitched
 * result, a frame view marking the collage bounds, and a lower strip of pending parts. Movable
 * part views sit in the collage area above the strip. Drags, resizes and selection changes arrive
 * through onViewDragged, onViewResized and onSelectionChanged. These move parts between the strip
 * and the collage, build a composition from the part views, push it with the pending ids onto an
 * undo history, and ask the workspace screen to stitch it. Stitch results come back through
 * setStitcherOutput and setFinalBitmap, which show the final image over hidden part views.
 * setWorkspaceScreen must be called before any gesture, undo or composition change, because those
 * paths use workspaceScreen without a null check.
 */
package com.renmeren.crossfade;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Global;
import com.renmeren.stitch.Log;
import com.renmeren.stitch.PartId;
import com.renmeren.stitch.RotatedRectF;
import com.renmeren.stitch.Size;
import com.renmeren.stitch.StitchCompositionF;
import com.renmeren.stitch.StitcherOutput;
import com.renmeren.stitch.StitcherUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CrossfadeWorkspaceView extends WorkspaceLayout<PartId> {
    /**
     * Current stitched bitmap, replaced only through setFinalBitmap, which recycles the previous
     * one.
     */
    private Bitmap finalBitmap;
    private ImageView finalImageView;
    /**
     * Latest stitcher result, used by findViewAt for hit-testing and by showFinalImage to choose
     * which parts to hide; null until set and again after clearComposition.
     */
    private StitcherOutput stitcherOutput;
    /**
     * Key under which the collage frame view is registered among the movable views.
     */
    private PartId placeholderPartId = new PartId("", -1);
    private WorkspaceFrameView frameView;
    /**
     * True when the current drag grabbed a part already in the collage, false when the part was
     * pulled out of the pending strip; the drag-end branches in onViewDragged depend on it.
     */
    private boolean draggedInside;
    /**
     * Frame copy taken by saveFrame, compared in updateMenuState and restored by revertFrame.
     */
    private RotatedRectF savedFrame = new RotatedRectF();
    private WorkspaceScreen workspaceScreen;
    private PendingPartsView pendingParts;
    /**
     * Composition last passed to setCurrentCompositionWithParts; findFirstChangedPart compares
     * part views against it and onLayout places the final image in its collage frame.
     */
    private StitchCompositionF composition;
    private UndoHistory<WorkspaceState> history;
    /**
     * Fractions of the view size: the collage uses the top 80% and the pending strip runs from 82%
     * to the bottom, leaving a 2% gap; on a 1000x2000 view that is y 0..1600 and 1640..2000 before
     * insets.
     */
    private RectF collageRatioRect = new RectF(0, 0, 1, 0.8F);
    private RectF pendingRatioRect = new RectF(0, 0.82F, 1, 1F);
    /**
     * Static and overwritten by every constructed instance with one 48th of the shorter screen
     * side, e.g. 1080 / 48 = 22 by integer division on a 1080-wide portrait screen.
     */
    public static int unitSize;

    /**
     * Snapshot of the workspace kept in the undo history.
     */
    static class WorkspaceState {
        /**
         * Parts placed in the collage, with their frames when built by buildCurrentComposition.
         */
        public StitchCompositionF composition;
        /**
         * Ids shown in the pending strip when the state was saved; left null if the strip did not
         * exist yet.
         */
        public Collection<PartId> pendingPartIds;

        /**
         * States are equal when their compositions and pending id collections are equal by value,
         * not by identity.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof WorkspaceState))
                return false;
            WorkspaceState other = (WorkspaceState) obj;
            return composition.equals(other.composition) && pendingPartIds.equals(other.pendingPartIds);
        }

        @Override
        public String toString() {
            return "Workspace[composition=" + composition + ", pendingPartIds=" + pendingPartIds + "]";
        }
    }

    public CrossfadeWorkspaceView(Context context) {
        this(context, null);
    }

    public CrossfadeWorkspaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Child order matters: views added later draw on top, so the frame view and pending strip
     * appear above the final image.
     */
    public CrossfadeWorkspaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        history = new UndoHistory<>();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int min = Math.min(metrics.heightPixels, metrics.widthPixels);
        unitSize = min / 48;

        // The layout editor preview gets the shared EMPTY composition instead of a fresh one.
        composition = isInEditMode() ? StitchCompositionF.EMPTY : new StitchCompositionF();

        finalImageView = new ImageView(getContext());
        finalImageView.setVisibility(VISIBLE);
        finalImageView.setBackgroundColor(Color.TRANSPARENT);
        addView(finalImageView);

        frameView = new WorkspaceFrameView(context);
        addMovableView(placeholderPartId, frameView);

        pendingParts = new PendingPartsView(context);
        pendingParts.setId(R.id.pending_parts_view);
        addView(pendingParts);

        setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setGestureDetectionEnabled(true);
    }

    /**
     * Multiplies each fraction by the total size, truncates, and shrinks every side by the inset;
     * for (0, 0, 1, 0.8) on 1000x2000 with inset 5 the result is (5, 5, 995, 1595).
     */
    private Rect scaleRectWithInset(RectF frac, int totalWidth, int totalHeight, int inset) {
        return new Rect(
                (int) (frac.left * totalWidth) + inset,
                (int) (frac.top * totalHeight) + inset,
                (int) (frac.right * totalWidth) - inset,
                (int) (frac.bottom * totalHeight - inset));
    }

    /**
     * Maps the pending view's bounds into this view's coordinates and scales them about the touch
     * point, so the spot under the finger stays fixed. It then registers a new part view with the
     * same id as a movable view. The original stays in the strip, dimmed to 0.15 alpha. Example: a
     * 100 px wide pending view and a 260 px computed width give scale 2.6, so a corner 40 px left
     * of the finger ends up 104 px left of it.
     */
    private CollagePartView moveFromPendingArea(final CollagePartView pendingPartView, PointF startLocation, float scaleRelativeToSlot) {
        final RectF pendingFrame = LayoutUtil.mapRect(pendingPartView, this,
                new RectF(0, 0, pendingPartView.getWidth(), pendingPartView.getHeight()));
        // computePartSize returns null when the total part count is zero, and the next line reads
        // the size unchecked.
        Size workspaceSize = computePartSize(pendingPartView.getPartId(), scaleRelativeToSlot);
        float scale = (float) workspaceSize.getWidth() / pendingPartView.getWidth();
        Matrix m = new Matrix();
        m.setTranslate(-startLocation.x, -startLocation.y);
        m.postScale(scale, scale);
        m.postTranslate(startLocation.x, startLocation.y);
        Log.d("ANDROID_MOVE", "Before rect" + pendingFrame);
        m.mapRect(pendingFrame);
        Log.d("ANDROID_MOVE", "After rect" + pendingFrame);

        CollagePartView collagePartView = pendingParts.createPartView();
        collagePartView.setPartId(pendingPartView.getPartId());
        collagePartView.getRotatedRect().initWithRectangle(pendingFrame);
        addMovableView(collagePartView.getPartId(), collagePartView);

        pendingPartView.setAlpha(0.15F);
        Log.d("ANDROID_GESTURE", "Moved " + pendingPartView + " to workspace from pending area");
        requestLayout();
        return collagePartView;
    }

    /**
     * Gives each part an equal share of the collage area, multiplied by scaleRelativeToSlot, at
     * the image's aspect ratio. Example: a 990x1590 collage with 3 parts gives 524700 px² each.
     * For a 4000x3000 image, 524700 / 12000000 * 1.3 = 0.0568 and its square root is 0.2384, so
     * the size is 953x715.
     */
    private Size computePartSize(PartId partId, float scaleRelativeToSlot) {
        Rect collageRect = computeCollageRect(getWidth(), getHeight());
        int partCount = getTotalPartCount();
        if (partCount == 0) {
            return null;
        }
        int averageCollageRectArea = collageRect.width() * collageRect.height() / partCount;
        Size fullImageSize = Global.getResourceLoader().getOriginalSize(partId.imageId());
        double scaleRatio = Math.sqrt((float) averageCollageRectArea / (fullImageSize.getWidth() * fullImageSize.getHeight()) * scaleRelativeToSlot);
        return new Size((int) (scaleRatio * fullImageSize.getWidth()), (int) (scaleRatio * fullImageSize.getHeight()));
    }

    /**
     * Points the screen's rotate wheel at the part and gives it a listener bound to this view.
     */
    private void attachRotateWheel(CollagePartView collagePartView) {
        RotateWheelView rotateHandle = workspaceScreen.getRotateWheelTool();
        rotateHandle.setRotateListener(new WorkspaceToolListener(this));
        rotateHandle.setTrackedPart(collagePartView);
    }

    /**
     * Reconciles the movable part views with the composition. A view is added for each composition
     * id without one, and views whose ids are absent are removed. Then the strip is rebuilt and
     * the frame is reset. New views get no frame here; applyFramesToParts sets frames for the
     * undoRedo and autoLayout kinds.
     */
    private void applyComposition(StitchCompositionF composition, Collection<PartId> pendingPartIds) {
        Set<PartId> collagePartIds = composition.getPartIds();
        Map<PartId, CollagePartView> collagePartMap = getCollagePartMap();
        for (PartId collagePartId : collagePartIds) {
            if (!collagePartMap.containsKey(collagePartId)) {
                CollagePartView partView = pendingParts.createPartView();
                partView.setPartId(collagePartId);
                // Same state that highlightPart gives unselected parts in the collage.
                partView.setPartState(true, false);
                Log.d("ANDROID_UNDO", "Add part from workspace: " + collagePartId);
                addMovableView(collagePartId, partView);
            }
        }

        for (PartId collagePartId : collagePartMap.keySet()) {
            if (!collagePartIds.contains(collagePartId)) {
                Log.d("ANDROID_UNDO", "Remove part from workspace: " + collagePartId);
                removeMovableView(collagePartId);
            }
        }

        pendingParts.setChildrenFromPartIds(pendingPartIds);
        frameView.getRotatedRect().initWithRectangle(composition.getCollageFrame());
    }

    /**
     * Searches for a part to be grabbed for dragging, prioritizing part views
     * in the workspace area, then as a fallback picking from the pending area.
     *
     * @param startPoint Finger location where the gesture started
     * @param currentLoc Current finger location
     * @return Some kind of editable view if found, otherwise null.
     */
    private EditState findPendingDragTarget(PointF startPoint, PointF currentLoc) {
        // Hit-tests through the stitched output first, so a part found there is treated as a drag
        // from inside the collage.
        EditState draggedView = findViewAt(startPoint);
        if (draggedView != null) {
            ActionTracker.instance.track(ActionTracker.UserAction.DraggedInsideWorkspace);
            draggedInside = true;
            return draggedView;
        }
        // A touch that starts above the strip and hits no part grabs nothing.
        if (startPoint.y < pendingParts.getTop()) {
            return null;
        }
        // Screen y grows downward, so only upward finger travel can pull a part out of the strip.
        float dy = currentLoc.y - startPoint.y;
        if (dy > 0) {
            return null;
        }
        // A drag is rejected while its upward travel is both under gridSize / 8 and less than the
        // horizontal travel plus 0.5. With a threshold of 8, moving up 5 and sideways 10 is
        // rejected; moving up 12 is accepted whatever the sideways distance.
        float dTotal = Math.abs(currentLoc.x - startPoint.x) + 0.5F;
        float dUp = -dy;
        if (dUp < LayoutUtil.gridSize / 8 && dUp < dTotal) {
            return null;
        }
        draggedView = pendingParts.findPartAt(this, startPoint);
        if (draggedView == null) {
            return null;
        } else {
            // Factor 1.3 multiplies the part's area share, so each side grows by sqrt(1.3), about
            // 1.14.
            draggedView = moveFromPendingArea((CollagePartView) draggedView, startPoint, 1.3F);
            draggedInside = false;
        }
        return draggedView;
    }

    /**
     * @param composition Current composition.
     * @return pending part collection - the subset of total parts not in the
     * current composition.
     */
    private Collection<PartId> getUnusedPartIds(StitchCompositionF composition) {
        // Union of strip ids and collage view ids minus the composition's ids; the HashSet keeps
        // an id once even when it exists both as a dimmed original and as a dragged copy, and does
        // not keep strip order.
        Collection<PartId> pendingPartIds = new HashSet<>();
        pendingPartIds.addAll(pendingParts.getAllPartIds());
        pendingPartIds.addAll(getCollagePartMap().keySet());
        pendingPartIds.removeAll(composition.getPartIds());
        return pendingPartIds;
    }

    /**
     * A part whose centre lies below the top of the strip counts as outside even if it overlaps
     * the frame; otherwise it must intersect the frame's outer rectangle.
     */
    private boolean isInWorkspace(CollagePartView partView) {
        RectF collageRect = frameView.getRotatedRect().getOuterRect();
        if (partView.getRotatedRect().getCenterY() > pendingParts.getTop()) {
            return false;
        }
        return partView.getRotatedRect().intersectsRect(collageRect);
    }

    /**
     * The insertion slot is read from the part's centre x before the view leaves the collage. The
     * same view object is moved into the strip with its rotation, state, visibility and rect
     * reset. An index of -1 appends it at the end.
     */
    private void returnToPendingArea(CollagePartView partView) {
        float partPositionX = partView.getRotatedRect().getCenterX();
        int indexInPendingArea = pendingParts.indexAt((int) partPositionX);
        removeMovableView(partView.getPartId());
        partView.setRotation(0);
        partView.setPartState(false, true);
        partView.setVisibility(View.VISIBLE);
        partView.getRotatedRect().setEmpty();
        if (indexInPendingArea == -1) {
            pendingParts.addPartView(partView);
        } else {
            pendingParts.insertPartView(partView, indexInPendingArea);
        }
        requestLayout();
    }

    /**
     * Copies each part's frame from the composition; parts the composition has no frame for keep
     * their current rect.
     */
    private void applyFramesToParts(StitchCompositionF composition) {
        Map<PartId, CollagePartView> movableViewMap = getCollagePartMap();
        Iterator<Map.Entry<PartId, CollagePartView>> it = movableViewMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PartId, CollagePartView> entry = it.next();
            CollagePartView partView = entry.getValue();
            RotatedRectF frameForPart = composition.getFrameForPart(entry.getKey());
            Log.d("STITCHCOMPOSITION_FRAME_FOR_PART", "partId=" + entry.getKey() + ", target=" + frameForPart);
            if (frameForPart != null) {
                partView.getRotatedRect().initWithRotatedRect(frameForPart);
            }
        }
    }

    private Collection<CollagePartView> getCollagePartViewCollection() {
        return getCollagePartMap().values();
    }

    /**
     * Collects the parts first and moves them afterwards, because returnToPendingArea removes
     * movable views while the collection is being iterated.
     */
    private void returnOutOfBoundsParts() {
        List<CollagePartView> removed = new ArrayList<>();
        for (CollagePartView partView : getCollagePartViewCollection()) {
            if (!isInWorkspace(partView)) {
                removed.add(partView);
            }
        }

        for (CollagePartView partView : removed) {
            returnToPendingArea(partView);
        }
    }

    /**
     * Holds the frame plus the ids of both collage and strip parts, with no per-part frames;
     * commitWorkspaceState sends it as an autoLayout request.
     */
    private StitchCompositionF buildCompositionFromViews() {
        StitchCompositionF composition = new StitchCompositionF();
        RotatedRectF collageFrame = frameView.getRotatedRect();
        RectF outerRect = collageFrame.getOuterRect();
        composition.setCollageFrame(outerRect);
        for (CollagePartView partView : getCollagePartViewCollection()) {
            composition.addInput(partView.getPartId());
        }
        for (CollagePartView pendingPartView : pendingParts.getAllPartViews()) {
            composition.addInput(pendingPartView.getPartId());
        }
        return composition;
    }

    @SuppressWarnings("WeakerAccess")
    final StitchCompositionF buildCurrentComposition() {
        StitchCompositionF newComposition = new StitchCompositionF();
        RotatedRectF collageFrame = frameView.getRotatedRect();
        newComposition.setCollageFrame(collageFrame.getOuterRect());
        for (CollagePartView partView : getCollagePartViewCollection()) {
            newComposition.addInput(partView.getPartId(), partView.getRotatedRect());
        }
        return newComposition;
    }

    /**
     * Returns the first collage part that the stored composition lacks or places differently, or
     * null when all match; only parts that have views are checked.
     */
    private PartId findFirstChangedPart() {
        for (CollagePartView partView : getCollagePartViewCollection()) {
            PartId partId = partView.getPartId();
            RotatedRectF oldRect = composition.getFrameForPart(partId);
            if (oldRect == null) {
                return partId;
            } else if (!oldRect.equals(partView.getRotatedRect())) {
                return partId;
            }
        }
        return null;
    }

    /**
     * Collage area inset by gridSize / 24 on every side.
     */
    protected Rect computeCollageRect(int totalWidth, int totalHeight) {
        return scaleRectWithInset(collageRatioRect, totalWidth, totalHeight, LayoutUtil.gridSize / 24);
    }

    @Override
    protected EditState findViewAt(PointF pointInPlayArea) {
        if (stitcherOutput == null) {
            return null;
        }
        PartId clickedPartId = stitcherOutput.getPartAtPoint(pointInPlayArea);
        if (clickedPartId != null) {
            return getMovableView(clickedPartId);
        }
        return null;
    }

    @Override
    protected EditState findViewForGesture(PointF startPoint, PointF currentLoc) {
        EditState currentEditState = getSelectedView();
        if (currentEditState instanceof WorkspaceFrameView) {
            return null;
        }
        return findPendingDragTarget(startPoint, currentLoc);
    }

    /**
     * Builds a desiredUnitsX by desiredUnitsY rectangle, fits it into the collage area with
     * StitcherUtil, and makes it the frame; onLayout uses 3 by 4 when the frame has no width.
     */
    public void fitFrameToWorkspace(int viewWidth, int viewHeight, int desiredUnitsX, int desiredUnitsY) {
        RectF unitRect = new RectF(0, 0, desiredUnitsX, desiredUnitsY);
        Rect destRect = computeCollageRect(viewWidth, viewHeight);
        RectF targetRect = new RectF(destRect);
        RectF fittedRect = StitcherUtil.getRectangleFToFitRectangle(unitRect, targetRect);
        frameView.getRotatedRect().initWithRectangle(fittedRect);
    }

    /**
     * Raises and marks the selected part, marks the others unselected, and shows all parts while
     * hiding the final image, so the parts themselves are visible during editing.
     */
    void highlightPart(CollagePartView selectedPartView, boolean animateMoves) {
        enableMoveAnimation(animateMoves);
        for (CollagePartView partView : getCollagePartViewCollection()) {
            if (partView == selectedPartView) {
                partView.setPartState(true, true);
                partView.bringToFront();
            } else {
                partView.setPartState(true, false);
            }
            partView.setVisibility(View.VISIBLE);
        }
        finalImageView.setVisibility(INVISIBLE);
        requestLayout();
        forceLayout();
        invalidate();
    }

    /**
     * With fewer than two images the bar is left untouched; a NaN zoom disables it, and otherwise
     * progress is zoom * 100, e.g. 0.75 gives 75.
     */
    public void updateZoomSeekBar(LabeledSeekBar zoomSeekBar) {
        if (getCompositionImageCount() < 2) {
            return;
        }
        float compositionZoomLevel = composition.getZoomLevel();
        boolean enabled;
        if (Float.isNaN(compositionZoomLevel)) {
            enabled = false;
        } else {
            enabled = true;
            zoomSeekBar.getSeekBar().setProgress((int) (compositionZoomLevel * 100));
        }
        zoomSeekBar.setEnabled(enabled);
    }

    /**
     * The map must contain every button this mode reads; accepting a frame change is enabled only
     * while the frame differs from the saved copy.
     */
    void updateMenuState(WorkspaceMode mode, Map<MenuAction, ButtonWithText> buttonMap) {
        if (mode == WorkspaceMode.WorkspaceDefault) {
            buttonMap.get(MenuAction.RemoveAll).setEnabled(getCompositionImageCount() > 0);
            buttonMap.get(MenuAction.StartOverlapTool).setEnabled(getCompositionImageCount() > 1);
        } else if (mode == WorkspaceMode.FrameEditor) {
            boolean modifiedFrame = !frameView.getRotatedRect().equals(savedFrame);
            buttonMap.get(MenuAction.AcceptFrameChange).setEnabled(modifiedFrame);
        }
    }

    @Override
    protected void onViewDragged(EditState view, PointF lastPoint, PointF newPoint, DragPhase phase) {
        // The view must be a CollagePartView, or the cast throws.
        MainActivity activity = (MainActivity) getContext();

        CollagePartView partView = (CollagePartView) view;
        RotatedRectF partLocation = partView.getRotatedRect();
        boolean inWorkspace = isInWorkspace(partView);
        Log.d("ANDROID_GESTURE", "CrossfadeWorkspaceView.onPartDragged partLocationCenter="+partLocation.getCenterY()+", scrollView top="+pendingParts.getTop()+", isInWorkspace="+inWorkspace);

        // Marks the part as dragging only while it is outside the collage.
        partView.setDragging(!inWorkspace);
        View rotateHandle = workspaceScreen.getRotateWheelTool();
        if (rotateHandle != null) {
            rotateHandle.invalidate();
        }

        // Cancels any pending stitch and shows the raw parts as soon as a drag begins.
        if (phase == DragPhase.Started) {
            workspaceScreen.cancelStitch();
            highlightPart(partView, false);
        }

        // Drag end has four cases. An inside part that stays inside is committed. A part pulled
        // from the strip that lands inside leaves the strip, dimmed original included, and is
        // committed. An inside part dropped outside returns to the strip and is committed. A
        // pulled part dropped outside discards its copy and restores the original if the original
        // is still there, with no commit.
        if (phase == DragPhase.Ended) {
            activity.setState(WorkspaceMode.WorkspaceDefault);
            partView.setDragging(false);
            PartId partId = partView.getPartId();
            if (inWorkspace) {
                if (draggedInside) {
                    commitComposition();
                } else {
                    pendingParts.removePart(partId);
                    CollagePartView matchingPartView = pendingParts.findPartView(partId);
                    if (matchingPartView != null) {
                        pendingParts.removePartView(matchingPartView);
                    }
                    commitComposition();
                    ActionTracker.instance.track(ActionTracker.UserAction.DraggedFromPendingArea);
                }
            } else {
                if (draggedInside) {
                    returnToPendingArea(partView);
                    commitComposition();
                    ActionTracker.instance.track(ActionTracker.UserAction.DraggedToPendingArea);
                } else {
                    ViewGroup matchingPartView = pendingParts.findPartView(partId);
                    if (matchingPartView != null) {
                        removeMovableView(partId);
                        matchingPartView.setVisibility(View.VISIBLE);
                        matchingPartView.setAlpha(1F);
                        return;
                    }
                    returnToPendingArea(partView);
                }
            }
        }
    }

    @Override
    protected void onSelectionChanged(EditState oldSelection, EditState newSelection, boolean fromUserAction) {
        CollagePartView oldPartView = null;
        if (oldSelection instanceof CollagePartView) {
            oldPartView = (CollagePartView) oldSelection;
        }

        CollagePartView newPartView = null;
        if (newSelection instanceof CollagePartView) {
            newPartView = (CollagePartView) newSelection;
        }

        MainActivity activity = (MainActivity) getContext();
        if (fromUserAction) {
            if (newSelection == null) {
                activity.setState(WorkspaceMode.WorkspaceDefault);
            } else if (newPartView != null) {
                activity.setState(WorkspaceMode.PartSelected);
                attachRotateWheel(newPartView);
                highlightPart(newPartView, false);
            }
        }
        if (oldPartView != null && newPartView == null) {

            PartId firstChangedPID = findFirstChangedPart();
            if (firstChangedPID != null) {
                commitComposition();
            } else {
                showFinalImage();
            }
        } else if (oldPartView == null && newPartView != null) {
            highlightPart(newPartView, false);
            ActionTracker.instance.track(ActionTracker.UserAction.SelectedPart);
        } else if (oldPartView != null && newPartView != null) {
            highlightPart(newPartView, false);
            pushHistory(buildCurrentComposition());
        }
        workspaceScreen.refreshTools();
        requestLayout();
    }

    /**
     * The null check covers calls made before the constructor creates the strip; pendingPartIds
     * then stays null.
     */
    void pushHistory(StitchCompositionF collageState) {
        WorkspaceState workspaceState = new WorkspaceState();
        workspaceState.composition = collageState;
        if (pendingParts != null) {
            workspaceState.pendingPartIds = pendingParts.getAllPartIds();
        }
        history.push(workspaceState);
        notifyHistoryChanged();
    }

    public void setCurrentComposition(StitchCompositionF composition, CompositionKind tag) {
        setCurrentCompositionWithParts(composition, null, tag);
    }

    /**
     * The kind decides the work. undoRedo and autoLayout reconcile views and apply frames.
     * emptyComposition only reconciles. overlapTemp only applies frames. Any other kind just
     * stores the composition and refreshes the tools.
     */
    public void setCurrentCompositionWithParts(StitchCompositionF composition,
                                               Collection<PartId> pendingParts, CompositionKind kind) {
        Log.d("ANDROID_STITCH", "setCurrentComposition tag = " + kind + " part count " + composition.getPartCount());
        this.composition = composition;

        if (kind == CompositionKind.undoRedo || kind == CompositionKind.emptyComposition ||
                kind == CompositionKind.autoLayout) {
            // When no pending ids are given, they are computed from the current views before
            // applyComposition changes them.
            applyComposition(composition, (pendingParts != null) ? pendingParts : getUnusedPartIds(composition));
            selectView(null, false);
            requestLayout();
        }

        if (kind == CompositionKind.overlapTemp || kind == CompositionKind.undoRedo ||
                kind == CompositionKind.autoLayout) {
            applyFramesToParts(this.composition);
            requestLayout();
        }

        workspaceScreen.refreshTools();
    }

    boolean canUndo() {
        return history.canUndo();
    }

    /**
     * Pending strip rect with a fixed 4 px inset.
     */
    protected Rect computePendingRect(int totalWidth, int totalHeight) {
        return scaleRectWithInset(pendingRatioRect, totalWidth, totalHeight, 4);
    }

    @Override
    protected void onViewResized(EditState view, PointF lastPoint, PointF newPoint, DragPhase phase) {
        if (view == frameView) {
            workspaceScreen.refreshTools();
        } else {
            if (phase == DragPhase.Started) {
                workspaceScreen.cancelStitch();
                highlightPart((CollagePartView) view, false);
            } else if (phase == DragPhase.Ended) {
                pushHistory(buildCurrentComposition());
            }
            View rotateHandleView = workspaceScreen.getRotateWheelTool();
            if (rotateHandleView != null) {
                rotateHandleView.invalidate();
            }
        }
    }

    /**
     * Builds a new transition on each call; only CHANGING is toggled, while appearing and
     * disappearing are always off so added or removed parts do not animate.
     */
    public void enableMoveAnimation(boolean enabled) {
        Log.d("ANDROID_ANIM", "enabledMoveAnimation:" + enabled);
        LayoutTransition transition = new LayoutTransition();
        if (enabled) {
            transition.enableTransitionType(LayoutTransition.CHANGING);
        } else {
            transition.disableTransitionType(LayoutTransition.CHANGING);
        }
        transition.disableTransitionType(LayoutTransition.APPEARING);
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        setLayoutTransition(transition);
    }

    boolean canRedo() {
        return history.canRedo();
    }

    void saveFrame() {
        savedFrame.initWithRotatedRect(frameView.getRotatedRect());
    }

    /**
     * Does nothing when the frame's selection already matches the request.
     */
    public void setFrameEditing(boolean frameEditing) {
        boolean currentFrameEditing = (getSelectedView() == frameView);
        if (frameEditing == currentFrameEditing) {
            return;
        }

        if (frameEditing) {
            selectView(frameView, false);
        } else {
            clearSelection(true);
        }
    }

    /**
     * Keeps the collage frame but drops the bitmap and stitcher output. The empty composition
     * removes every part view from the collage, and getUnusedPartIds lists them all for the strip.
     */
    public void clearComposition() {
        // Passing null also recycles the old bitmap.
        setFinalBitmap(null);
        stitcherOutput = null;
        StitchCompositionF newComposition = new StitchCompositionF();
        newComposition.setCollageFrame(composition.getCollageFrame());
        setCurrentCompositionWithParts(newComposition, null, CompositionKind.emptyComposition);
        requestLayout();
        forceLayout();
        invalidate();
    }

    StitchCompositionF copyComposition() {
        return (StitchCompositionF) composition.clone();
    }

    /**
     * Out-of-bounds parts go back to the strip first so the committed composition leaves them out.
     */
    public void finishEditing() {
        returnOutOfBoundsParts();
        commitComposition();
    }

    void showFinalImageView() {
        showFinalImage();
    }

    protected Rect getCollageAreaRect() {
        return computeCollageRect(getWidth(), getHeight());
    }

    public int getCollagePartCountInWorkspace() {
        return getCollagePartViewCollection().size();
    }

    Map<PartId, CollagePartView> getCollagePartMap() {
        return getMovableViewsOfClass(CollagePartView.class);
    }

    int getCompositionImageCount() {
        return composition.getPartCount();
    }

    public Bitmap getFinalBitmap() {
        return finalBitmap;
    }

    public int getPendingAreaPartCount() {
        return pendingParts.getPartCount();
    }

    protected Rect getPendingAreaRect() {
        return computePendingRect(getWidth(), getHeight());
    }

    public int getTotalPartCount() {
        return getCollagePartCountInWorkspace() + pendingParts.getPartCount();
    }

    /**
     * Restores the saved views and strip, then restitches the restored composition as undoRedo.
     */
    void undo() {
        if (!history.canUndo()) {
            return;
        }
        WorkspaceState workspaceState = history.undo();
        setCurrentCompositionWithParts(workspaceState.composition, workspaceState.pendingPartIds, CompositionKind.undoRedo);
        workspaceScreen.startStitch(workspaceState.composition, CompositionKind.undoRedo, true);
        notifyHistoryChanged();
        workspaceScreen.refreshTools();
    }

    /**
     * Hides only the parts in the stitched composition, so other collage parts stay visible over
     * the image.
     */
    public void showFinalImage() {
        if (stitcherOutput != null) {
            Set<PartId> collagePartIds = stitcherOutput.getComposition().getPartIds();
            for (PartId partId : collagePartIds) {
                CollagePartView partView = getMovableView(partId);
                if (partView != null) {
                    partView.setVisibility(INVISIBLE);
                }
            }
        }
        finalImageView.setVisibility(VISIBLE);
        enableMoveAnimation(false);
        requestLayout();
        forceLayout();
        invalidate();
        workspaceScreen.refreshTools();
    }

    /**
     * A part must be selected, or the cast fails; it goes back to the strip before the composition
     * is rebuilt, so it is excluded.
     */
    public void finishPartEdit() {
        returnToPendingArea((CollagePartView) getSelectedView());
        clearSelection(false);
        StitchCompositionF currentComposition = buildCurrentComposition();
        pushHistory(currentComposition);
        workspaceScreen.startStitch(currentComposition, CompositionKind.manualLayout, false);
    }

    /**
     * Restores the saved frame and empties the saved copy.
     */
    void revertFrame() {
        frameView.getRotatedRect().initWithRotatedRect(savedFrame);
        savedFrame.setEmpty();
        requestLayout();
    }

    void notifyHistoryChanged() {
        if (isInEditMode()) {
            return;
        }
        if (workspaceScreen != null) {
            workspaceScreen.setDebugText(history.toString());
        }
    }

    /**
     * Unlike commitComposition, includes strip parts without frames and requests an autoLayout
     * stitch with the flag set to true.
     */
    void commitWorkspaceState() {
        clearSelection(false);
        StitchCompositionF currentComposition = buildCompositionFromViews();
        pushHistory(currentComposition);
        workspaceScreen.startStitch(currentComposition, CompositionKind.autoLayout, true);
    }

    /**
     * Saves only collage parts with their frames and requests a manualLayout stitch with the flag
     * set to false.
     */
    void commitComposition() {
        StitchCompositionF currentComposition = buildCurrentComposition();
        pushHistory(currentComposition);
        workspaceScreen.startStitch(currentComposition, CompositionKind.manualLayout, false);
    }

    /**
     * Mirrors undo, moving forward in the history.
     */
    void redo() {
        if (!history.canRedo()) {
            return;
        }
        WorkspaceState workspaceState = history.redo();
        setCurrentCompositionWithParts(workspaceState.composition, workspaceState.pendingPartIds, CompositionKind.undoRedo);
        workspaceScreen.startStitch(workspaceState.composition, CompositionKind.undoRedo, true);
        notifyHistoryChanged();
        workspaceScreen.refreshTools();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While gestures are enabled, every touch is taken from the children and handled by
        // onTouchEvent.
        return gestureEnabled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int totalWidth = right - left;
        int totalHeight = bottom - top;

        // A zero-width frame has never been fitted, so it gets the default 3:4 shape.
        if (frameView.getRotatedRect().getSize().getWidth() == 0) {
            fitFrameToWorkspace(
                    totalWidth,
                    totalHeight, 3, 4);
        }

        // The base layout runs before the strip and final image are positioned.
        super.onLayout(changed, left, top, right, bottom);

        Rect pendingRect = computePendingRect(totalWidth, totalHeight);
        layoutViewInRect(pendingParts, pendingRect);

        if (!composition.isEmpty()) {
            layoutViewInRectF(finalImageView, composition.getCollageFrame());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = View.MeasureSpec.getMode(widthMeasureSpec);

        int sizeHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = View.MeasureSpec.getMode(heightMeasureSpec);

        // Only the strip is measured, exactly to its rectangle.
        Rect pendingRect = computePendingRect(sizeWidth, sizeHeight);
        pendingParts.measure(
                MeasureSpec.makeMeasureSpec(pendingRect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pendingRect.height(), MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        processTouchEvent(event);
        float touchY = event.getY();
        if (touchY > pendingParts.getTop() && touchY < pendingParts.getBottom()) {
            return pendingParts.onTouchEvent(event);
        }
        return true;
    }

    /**
     * The size only sets the frame's proportions.
     */
    public void setCollageNormSize(Size size) {
        fitFrameToWorkspace(getWidth(), getHeight(), size.getWidth(), size.getHeight());
    }

    /**
     * The old bitmap is recycled unless it is the same object as the new one, so it must not be
     * drawn anywhere after this call; null is accepted.
     */
    public void setFinalBitmap(Bitmap finalBitmap) {
        Log.d("ANDROID_UI", "setFinalBitmap");
        Bitmap oldBitmap = this.finalBitmap;
        this.finalBitmap = finalBitmap;
        finalImageView.setImageBitmap(this.finalBitmap);
        if (oldBitmap != null && oldBitmap != finalBitmap) {
            Log.d("ANDROID_MEMORY", "recycling bitmap with size (" +
                            oldBitmap.getWidth() + "x" + oldBitmap.getHeight() + ")");
            oldBitmap.recycle();
        }
        invalidate();

    }

    /**
     * A new output is shown at once, hiding the parts it covers.
     */
    public void setStitcherOutput(StitcherOutput stitcherOutput) {
        this.stitcherOutput = stitcherOutput;
        showFinalImage();
    }

    void setWorkspaceScreen(WorkspaceScreen workspace) {
        this.workspaceScreen = workspace;
    }

    /**
     * The collage frame in the workspace which is the edit target during
     * {@link WorkspaceMode#FrameEditor}.
     */
    public class WorkspaceFrameView extends BorderView implements EditState {
        /**
         * Frame geometry, held separately from the view's own bounds.
         */
        private RotatedRectF frame = new RotatedRectF();

        public WorkspaceFrameView(Context context) {
            // Starts with the same border that setSelected(false) applies.
            super(context, 2, 0xDDFFFFFF);
        }

        @Override
        public boolean hasEdgeHandles() {
            return true;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        @Override
        public boolean hasCornerHandles() {
            return false;
        }

        @Override
        public RotatedRectF getRotatedRect() {
            return frame;
        }

        @Override
        public boolean canScaleAndRotate() {
            return false;
        }

        @Override
        public RectF getMaxRect() {
            // Reports the collage area as the frame's maximum rectangle.
            Rect collageRect = getCollageAreaRect();
            return new RectF(collageRect);
        }

        @Override
        public void setSelected(boolean selectedFrameView) {
            if (selectedFrameView) {
                setBorderThickness(4);
                setBorderColor(Color.WHITE);
                setFillColor(Color.TRANSPARENT);
            } else {
                setBorderThickness(2);
                setBorderColor(0xDDFFFFFF);
            }
        }
    }
}
