/*
 * Hosts movable child views placed from their RotatedRectF and turns touch events given to
 * processTouchEvent into tap-to-select, one-finger drags, edge or corner resizes through handle
 * views, and two-finger scale-and-rotate. The SelectionState, together with selectedView and
 * resizeEdge, decides which handler a move reaches; each handler updates the selected view's rect,
 * calls a subclass hook and requests layout, and onLayout then positions every movable view and
 * shows and places the handles. Start, last and current points for up to two fingers live in the
 * TouchPoints array. Subclasses supply hit testing through findViewAt and findViewForGesture.
 */
package com.renmeren.crossfade;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Log;
import com.renmeren.stitch.ResizeHandle;
import com.renmeren.stitch.RotatedRectF;
import com.renmeren.stitch.StitcherUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A ViewGroup that holds several movable views. Unlike regular ViewGroups,
 * where the children are located in fixed positions, here the children can be
 * selected and dragged around the screen.
 *
 * A selected child can be resized with its edge and corner handles, or
 * scaled and rotated with a two-finger gesture.
 *
 * Each child is laid out from its RotatedRectF.
 */
public class WorkspaceLayout<K> extends ViewGroup {
    /**
     * Multiplier applied to LayoutUtil's image size in getMaxBoundsForDisplayedImage.
     */
    public float scale = 1.0f;
    /**
     * Base handle size in pixels; the constructor replaces this default with a twenty-fourth of
     * LayoutUtil.screenWidth.
     */
    int handleSize = 64;
    private float epsilon = 1e-6f;

    /**
     * The view the user is currently interacting with.
     */
    private EditState selectedView;

    /**
     * Holds only views added through addMovableView; the handle views and the outline are children
     * too but are not in this map, so onLayout places them separately.
     */
    private Map<K, EditState> movableViews = new LinkedHashMap<>(); // LinkedHashMap is used to preserve the insertion order

    /**
     * Filled once in the constructor with one view per edge or corner handle; ResizeHandle.None
     * and any other handle kind get no entry.
     */
    private Map<ResizeHandle, View> viewsByHandle = new HashMap<>();

    /**
     * Drives every touch decision; selectedView is meaningful only while this is not None.
     */
    private SelectionState state = SelectionState.None;

    /**
     * Handle grabbed for a one-finger resize; None during a BeingResized state started by two
     * fingers, which single-finger moves then ignore.
     */
    private ResizeHandle resizeEdge;

    /**
     * Full-size translucent overlay stacked just below the selected view, so it lightens every
     * other child.
     */
    private View selectionOutline;

    /**
     * When false, processTouchEvent returns false without touching any state.
     */
    protected boolean gestureEnabled = true;

    public WorkspaceLayout(Context context) {
        this(context, null);
    }

    public WorkspaceLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkspaceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Scales handles with the screen width, e.g. a width of 1080 gives 45 px.
        handleSize = LayoutUtil.screenWidth/24;
        setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // With APPEARING and DISAPPEARING disabled, adding or removing a child is not animated;
        // only the change transitions the class enables by default remain.
        LayoutTransition transition = new LayoutTransition();
        transition.disableTransitionType(LayoutTransition.APPEARING);
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        setLayoutTransition(transition);

        // Builds one hidden view per handle, crosshairs for edge moves and a corner-scale icon for
        // corner handles; the loop skips None and any other kind.
        for (ResizeHandle handle : ResizeHandle.values()) {
            if (handle.equals(ResizeHandle.None)) continue;
            View v;
            if (handle.isEdgeMove()) {
                v = new CrosshairView(context);
                v.setVisibility(INVISIBLE);
            } else if (handle.isCornerScale()) {
                v = new ImageView(context);
                v.setVisibility(INVISIBLE);
                v.setBackgroundColor(Color.TRANSPARENT);
                ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_CENTER);
                ((ImageView)v).setImageResource(R.drawable.ic_corner_scale);
            } else {
                continue;
            }
            // Handles are ordinary children; layoutHandle later brings the visible ones to the
            // front so they sit above the movable views.
            addView(v);
            viewsByHandle.put(handle, v);
        }

        // Added after the handle views; onLayout sizes it to cover the whole layout.
        selectionOutline = new View(context);
        selectionOutline.setBackgroundColor(0x77ffffff);
        selectionOutline.setVisibility(INVISIBLE);
        addView(selectionOutline);
    }

    /**
     * Never intercepts, so child views keep receiving their own touches; gestures are handled only
     * through processTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    public void setGestureDetectionEnabled(boolean enabled){
        gestureEnabled = enabled;
    }

    /**
     * Per-finger history: start is where the finger went down or where it was when the other
     * finger lifted, last is the previous sample, and current is the newest.
     */
    private static class TouchPoints {
        // The starting coordinates for a dragging action
        PointF startPoint = new PointF();

        // Previous value coordinates for the cursor
        PointF lastPoint = new PointF();

        // Current coordinates for the cursor
        PointF currentPoint = new PointF();

        /**
         * Called after each processed move so the next move's delta is measured from here.
         */
        void saveCurrentAsLast(){
            lastPoint.x = currentPoint.x;
            lastPoint.y = currentPoint.y;
        }

        void saveCurrentAsStart(){
            startPoint.x = currentPoint.x;
            startPoint.y = currentPoint.y;
        }

        /**
         * Duplicates every point so both slots describe the same finger after one of two fingers
         * lifts.
         */
        void copyFrom(TouchPoints other){
            startPoint.x = other.startPoint.x;
            startPoint.y = other.startPoint.y;

            lastPoint.x = other.lastPoint.x;
            lastPoint.y = other.lastPoint.y;

            currentPoint.x = other.currentPoint.x;
            currentPoint.y = other.currentPoint.y;
        }
    }

    /**
     * Slot i holds the finger at pointer index i; pointers with an index above 1 are ignored.
     */
    private TouchPoints touchPoints[] = new TouchPoints[]{new TouchPoints(), new TouchPoints()};

    /**
     * Euclidean distance, e.g. (0,0) and (3,4) give 5.
     */
    private float distanceBetween(PointF p1, PointF p2){
        float xDiff = p1.x -p2.x;
        float yDiff = p1.y - p2.y;
        return (float)Math.sqrt( xDiff*xDiff + yDiff*yDiff);
    }

    /**
     * Base turn for the shared corner-scale drawable, so one image points correctly at each of the
     * four corners; layoutHandle adds the rect's angle. Only the corner branch calls this, and
     * other handles give NaN.
     */
    private float getHandleAngle(ResizeHandle handle){
        if (handle == ResizeHandle.ScaleUpperLeft){
            return 0;
        } else if (handle == ResizeHandle.ScaleUpperRight){
            return 90;
        } else if (handle == ResizeHandle.ScaleLowerRight){
            return 180;
        } else if (handle == ResizeHandle.ScaleLowerLeft){
            return 270;
        }
        return Float.NaN;
    }

    /**
     * Hit-tests the handle views at a point and returns the first one hit that the selected view
     * allows, or None when nothing is selected or no allowed handle is hit.
     */
    private ResizeHandle findHandleAt(float x, float y) {
        EditState viewThatRequiresResizingIcons = selectedView;
        if (viewThatRequiresResizingIcons == null) {
            return ResizeHandle.None;
        }
        for (Map.Entry<ResizeHandle, View> entry: viewsByHandle.entrySet()) {
            ResizeHandle handle = entry.getKey();
            // Invisible handles never match, so only handles shown by the last layout can be
            // grabbed.
            if (!isTouchOnHandle(x, y, entry.getKey(), entry.getValue())) {
                continue;
            }
            if (handle.isEdgeMove()) {
                if (viewThatRequiresResizingIcons.hasEdgeHandles()) {
                    return entry.getKey();
                }
            } else if (handle.isCornerScale()) {
                if (viewThatRequiresResizingIcons.hasCornerHandles()) {
                    return entry.getKey();
                }
            }
        }
        return ResizeHandle.None;
    }

    /**
     * Applies the change between two finger pairs to the selected rect: move the old finger
     * midpoint to the origin, scale by the distance ratio, rotate by the change in angle, then
     * move to the new midpoint. For fingers (0,0),(100,0) moving to (0,0),(200,0), the midpoint
     * goes from (50,0) to (100,0) and the scale is 2, so the rect doubles about the old midpoint
     * and shifts 50 px right.
     */
    private void handleTwoFingerResize(PointF oldTouch1, PointF oldTouch2, PointF newTouch1, PointF newTouch2, DragPhase dragPhase) {
        Log.d("ANDROID_GESTURE", "handleTwoFingerMoveAsResizing: lastTouch1=" + oldTouch1
                + ", lastTouch2=" + oldTouch2
                + ", currentTouch1=" + newTouch1
                + ", currentTouch2=" + newTouch2);

        PointF oldCenter = new PointF((oldTouch1.x + oldTouch2.x)/2, (oldTouch1.y + oldTouch2.y)/2);
        PointF newCenter = new PointF((newTouch1.x + newTouch2.x)/2, (newTouch1.y + newTouch2.y)/2);

        float oldDistance = distanceBetween(oldTouch1, oldTouch2);
        float newDistance = distanceBetween(newTouch1, newTouch2);
        float scale = newDistance/oldDistance;

        float oldAngleInDegrees = LayoutUtil.angleInDegrees(oldTouch1, oldTouch2);
        float newAngleInDegrees = LayoutUtil.angleInDegrees(newTouch1, newTouch2);
        float deltaAngle = newAngleInDegrees - oldAngleInDegrees;

        // Create a matrix for rotating and scaling the view, taking in account the central point
        Matrix matrix = new Matrix();
        matrix.postTranslate(-oldCenter.x, -oldCenter.y);
        matrix.postScale(scale, scale);
        matrix.postRotate(deltaAngle);
        matrix.postTranslate(newCenter.x, newCenter.y);

        selectedView.getRotatedRect().applyMatrix(matrix);
        // A drag in progress keeps its state; otherwise the gesture becomes a resize with no edge,
        // which marks a two-finger resize for the move and lift logic.
        if (state != SelectionState.BeingDragged) {
            state = SelectionState.BeingResized;
            resizeEdge = ResizeHandle.None;
        }
        // Only the first finger's points are reported to the hook.
        onViewResized(selectedView, oldTouch1, newTouch1, dragPhase);
        requestLayout();
    }

    /**
     * Moves the whole selected rect by the finger's delta.
     */
    private void handleDrag(PointF startPoint, PointF oldPoint, PointF newPoint, DragPhase dragPhase) {
        Log.d("ANDROID_GESTURE", "handleMoveAsDragging: touchStartPoint=" + startPoint
                + ", lastTouchPoint=" + oldPoint
                + ", currentTouchPoint=" + newPoint);

        PointF origin;
        // The first step measures from where the finger went down, so the distance covered before
        // the 10 px threshold is not lost; e.g. down at (100,100) and a first move at (106,108)
        // moves by (6,8), after which each step uses the previous sample.
        if (dragPhase == DragPhase.Started) {
            origin = startPoint;
        } else {
            origin = oldPoint;
        }
        float dx = newPoint.x - origin.x;
        float dy = newPoint.y - origin.y;
        selectedView.getRotatedRect().moveBy(dx, dy);

        onViewDragged(selectedView, oldPoint, newPoint, dragPhase);
        requestLayout();
    }

    /**
     * Handles are shown only while a view is selected or being resized, so they hide during a
     * drag.
     */
    private EditState getViewThatRequiresResizingIcons(){
        if (state == SelectionState.Selected || state == SelectionState.BeingResized) {
            return selectedView;
        }
        return null;
    }
    /**
     * Shows and lays out each handle the target view allows and hides the rest; a null target
     * hides all of them.
     */
    private void updateHandleVisibility(EditState viewThatRequiresResizingIcons){
        for( Map.Entry<ResizeHandle, View> entry: viewsByHandle.entrySet() ){
            ResizeHandle handle = entry.getKey();
            boolean visible = false;
            if (viewThatRequiresResizingIcons != null) {
                if (handle.isEdgeMove()) {
                    visible = viewThatRequiresResizingIcons.hasEdgeHandles();
                } else if (handle.isCornerScale()) {
                    visible = viewThatRequiresResizingIcons.hasCornerHandles();
                }
            }
            if (visible) {
                entry.getValue().setVisibility(VISIBLE);
                layoutHandle(viewThatRequiresResizingIcons, entry.getKey(), entry.getValue());
            } else {
                entry.getValue().setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Places one handle view at the rect point that getEdgeOrPoint returns for that handle.
     */
    private void layoutHandle(EditState viewThatRequiresResizingIcons, ResizeHandle handle, View iconView){
        RotatedRectF pictureLocation = viewThatRequiresResizingIcons.getRotatedRect();
        int x, y;
        PointF iconPosition = pictureLocation.getEdgeOrPoint(handle);
        x = (int)iconPosition.x;
        y = (int)iconPosition.y;

        if (handle.isCornerScale()) {
            // Corner icons are square boxes centered on the corner with a half side of
            // iconsize*3/4 in integer math; handleSize 45 gives iconsize 90 and a half side of 67,
            // so the box is 134 px wide.
            int iconsize = 2 * handleSize;

            iconView.layout( x - iconsize * 3/4, y - iconsize * 3/4,
                    x + iconsize * 3/4, y + iconsize * 3/4);

            // Adds the rect's own angle to the corner's base turn and wraps once into range, e.g.
            // 300 + 270 = 570 becomes 210, and -30 + 0 becomes 330.
            float rotation = viewThatRequiresResizingIcons.getRotatedRect().getAngleInDegrees() + getHandleAngle(handle);
            if ( rotation > 360 ){
                rotation -= 360;
            }else if ( rotation < 0 ){
                rotation += 360;
            }

            iconView.setRotation(rotation);
        }else if (handle.isEdgeMove()){
            // Edge handles are 2*handleSize thick and span 80 percent of the edge they sit on,
            // turned by the angle LayoutUtil.angleInDegrees gives from the edge point to the rect
            // center.
            int step = handleSize;

            float angle = LayoutUtil.angleInDegrees(iconPosition, pictureLocation.getCenter());
            iconView.setRotation(angle);
            float edgeLength;
            // Left and right handles run along the rect's height, the others along its width; an
            // edge 500 long gives a span of 200 and a box 400 px tall before rotation.
            if (handle.equals(ResizeHandle.MoveEdgeLeft) || handle.equals(ResizeHandle.MoveEdgeRight)) {
                edgeLength = pictureLocation.getSize().getHeight();
            } else {
                edgeLength = pictureLocation.getSize().getWidth();
            }
            int span = (int)(edgeLength*4.0f/10);
            iconView.layout( x - step, y - span, x + step, y + span);
        }
        // Keeps the handle drawn above the movable views and the selection outline.
        iconView.bringToFront();
    }

    /**
     * Tests whether a point in this layout's coordinates falls inside a handle's unrotated bounds,
     * taking the rotation set on the handle view into account.
     */
    private boolean isTouchOnHandle(float x, float y, ResizeHandle handle, View iconView){
        if( iconView.getVisibility() != View.VISIBLE ){
            return false;
        }

        // get the touch position relative to the rotated view
        Rect touchRect = new Rect();
        int width = iconView.getRight() - iconView.getLeft();
        int height = iconView.getBottom() - iconView.getTop();
        touchRect.set((int) x, (int) y, (int) x + 1, (int) y + 1);
        // Moves the one-pixel rect from this layout's coordinates into the handle's, which removes
        // its layout offset but not its rotation.
        offsetRectIntoDescendantCoords(iconView, touchRect);

        Matrix matrix = new Matrix();
        // Inverting the view's transform undoes its rotation about the pivot, so the bounds test
        // can use plain width and height.
        iconView.getMatrix().invert(matrix);
        // Map the point (x, y) into the rotated coordinate system
        float [] point = new float[] { touchRect.left, touchRect.top };
        matrix.mapPoints(point);
        float localX = point[0];
        float localY = point[1];

        // The comparisons are strict, so a touch exactly on the border does not count.
        if( localX > 0 && localY > 0 && localX < width && localY < height ){
            return true;
        }
        return false;
    }

    /**
     * Routes a one-finger move to a drag or an edge or corner resize; returns false when neither
     * applies, including a two-finger resize with no edge.
     */
    private boolean handleTouchAction(TouchPoints touchPoints, DragPhase dragPhase) {
        if (state == SelectionState.BeingDragged) {
            handleDrag(touchPoints.startPoint, touchPoints.lastPoint, touchPoints.currentPoint, dragPhase);
        } else if (state == SelectionState.BeingResized && resizeEdge != ResizeHandle.None) {
            handleResize(touchPoints.startPoint, touchPoints.lastPoint, touchPoints.currentPoint, dragPhase);
        }
        else { // state == SelectionState.None || state == SelectionState.Selected, or a two-finger resize
            return false;
        }
        return true;
    }

    /**
     * Taps do nothing while the current selection is not selectable; a tap on a different
     * selectable view selects it, and a tap on the selected view itself or on empty space
     * deselects.
     */
    private void handleSingleTap(PointF point){
        EditState touchedView = null;
        EditState currentSelectedView = getSelectedView();
        if(currentSelectedView != null){
            if (!currentSelectedView.isSelectable()) {
                return;
            }
        }
        // Hit testing is delegated; the default findViewAt returns null, so every tap counts as
        // empty space unless a subclass overrides it.
        touchedView = findViewAt(point);
        if (touchedView != null){
            if (!touchedView.isSelectable()) {
                return;
            }
            if (touchedView != currentSelectedView) {
                Log.d("ANDROID_GESTURE", "handleSingleTapUp: touchedView=" + touchedView);
                selectView(touchedView, true);
                return;
            }
        } else if (currentSelectedView == null) {
            return;
        }
        // Deselect the view
        onSelectionChanged(currentSelectedView, null, true);
        selectedView = null;
        state = SelectionState.None;
    }

    /**
     * Returns the view under a tap, or null, which handleSingleTap treats as empty space.
     */
    protected EditState findViewAt(PointF point) {
        // Subclasses should override this
        return null;
    }

    /**
     * Picks the view a one-finger drag should move, given the down point and the current point;
     * null means the move starts no drag.
     */
    protected EditState findViewForGesture(PointF start, PointF current) {
        // Subclasses should override this
        return null;
    }

    /**
     * Moves the grabbed edge or corner in resizeEdge by the finger delta, passing the view's
     * getMaxRect as the limit to moveEdgeOrCornerBy; the first step measures from the down point,
     * as in handleDrag.
     */
    private void handleResize(PointF startPoint, PointF oldPoint, PointF newPoint, DragPhase dragPhase) {
        Log.d("ANDROID_GESTURE", "handleMoveAsResizing: touchStartPoint=" + startPoint
                + ", lastTouchPoint=" + oldPoint
                + ", currentTouchPoint=" + newPoint);

        PointF origin;
        if (dragPhase == DragPhase.Started) {
            origin = startPoint;
        } else {
            origin = oldPoint;
        }
        float dx = newPoint.x - origin.x;
        float dy = newPoint.y - origin.y;

        // Now we have the new location for the dragging point
        RectF maxRect = selectedView.getMaxRect();
        RotatedRectF loc = selectedView.getRotatedRect();
        loc.moveEdgeOrCornerBy(resizeEdge, dx, dy, maxRect);

        onViewResized(selectedView, oldPoint, newPoint, dragPhase);
        requestLayout();
    }

    /**
     * Handles ACTION_MOVE: one finger continues or starts a drag or handle resize, and two fingers
     * feed the scale-and-rotate gesture.
     */
    private void handleTouchMove(MotionEvent ev) {
        if (ev.getPointerCount() == 1 ) {
            // Maps the tracked pointer id to its index in this event, and that index picks the
            // TouchPoints slot.
            int touchIndex = ev.findPointerIndex(activePointerId);
            if (touchIndex >= 2){
                // We do not support multitouch with more than two fingers, so there should be only two pointerIndex (0 and 1).
                return;
            }
            TouchPoints touchPoints = this.touchPoints[touchIndex];
            touchPoints.currentPoint.x = ev.getX(touchIndex);
            touchPoints.currentPoint.y = ev.getY(touchIndex);

            if( state == SelectionState.BeingDragged || state == SelectionState.BeingResized){
                handleTouchAction(touchPoints, DragPhase.Continue);
            }else{
                // Movement under 10 px from the down point (a squared distance below 100) starts
                // nothing; e.g. (6,8) is exactly 10 and does start a gesture.
                if( StitcherUtil.distanceSquare( touchPoints.startPoint, touchPoints.currentPoint ) < 10*10 ){
                    // Too small a movement to start a gesture
                    return;
                }
                // Check if the finger is on a handle
                ResizeHandle handle = findHandleAt(touchPoints.startPoint.x, touchPoints.startPoint.y);
                // The handle is looked up at the down point, not the current one, so a finger that
                // has already slid off a handle still grabs it.
                boolean touchOnHandle = !handle.equals(ResizeHandle.None);
                // Handles are grabbed only on an already selected view; otherwise the move can
                // only start a drag.
                if (state == SelectionState.Selected && touchOnHandle) {
                    Log.d("ANDROID_GESTURE", "handleTouchMove changed action from Selection to Resizing");
                    state = SelectionState.BeingResized;
                    resizeEdge = handle;
                    handleTouchAction(touchPoints, DragPhase.Started);
                } else {
                    // Check if the finger is over a View we must drag
                    EditState touchedView = findViewForGesture(touchPoints.startPoint, touchPoints.currentPoint);
                    if (touchedView != null) {
                        // A drag takes over selectedView directly, without selectView or
                        // onSelectionChanged, and the lift later clears it.
                        selectedView = touchedView;
                        state = SelectionState.BeingDragged;
                        handleTouchAction(touchPoints, DragPhase.Started);
                        Log.d("ANDROID_GESTURE", "handleTouchMove starting drag action");
                    }
                }
            }
            // Saved after every single-finger move so each step's delta is incremental.
            touchPoints.saveCurrentAsLast();
        } else if (ev.getPointerCount() == 2 ) {
            // Two-finger input acts only on a selected view, during a drag, or during a two-finger
            // resize; a resize on a grabbed handle ignores the second finger.
            if( state==SelectionState.Selected || state == SelectionState.BeingDragged
                    || (state == SelectionState.BeingResized && resizeEdge == ResizeHandle.None) ){
                touchPoints[0].currentPoint.x = ev.getX(0);
                touchPoints[0].currentPoint.y = ev.getY(0);
                touchPoints[1].currentPoint.x = ev.getX(1);
                touchPoints[1].currentPoint.y = ev.getY(1);
                // Both conditions gate the pinch; otherwise the fingers are tracked but the rect
                // does not change.
                if (selectedView.canScaleAndRotate() && selectedView.hasCornerHandles()) {
                    handleTwoFingerResize(touchPoints[0].lastPoint, touchPoints[1].lastPoint, touchPoints[0].currentPoint, touchPoints[1].currentPoint, DragPhase.Continue);
                }
            }
            // Saved on every two-finger move, so each pinch step uses only the change since the
            // previous sample.
            touchPoints[0].saveCurrentAsLast();
            touchPoints[1].saveCurrentAsLast();
        }
    }

    /**
     * Pointer id whose index selects the slot for single-finger moves; reset to INVALID_POINTER_ID
     * when the touch sequence ends.
     */
    private int activePointerId;

    /**
     * Selected shows the handles, BeingDragged moves the whole rect, and BeingResized moves an
     * edge or corner, or marks a two-finger resize when resizeEdge is None.
     */
    enum SelectionState {
        None, Selected, BeingDragged, BeingResized
    }

    /**
     * Started makes the handlers measure from the down point; Ended is sent only from the lift.
     */
    enum DragPhase {
        Started, Continue, Ended
    }

    /**
     * Hook called when a tap or selectView changes the selection; newView is null on a tap that
     * deselects.
     */
    protected void onSelectionChanged(EditState oldView, EditState newView, boolean fromUserAction) {
    }

    /**
     * Null while dragging or resizing even when selectedView is set, because only the Selected
     * state counts.
     */
    public EditState getSelectedView() {
        return state == SelectionState.Selected ? selectedView : null;
    }

    /**
     * Selects the view, marks it selected on the View side, and stacks the outline and then the
     * view on top; null clears the selection without calling the hook.
     */
    protected void selectView(EditState view, boolean fromUserAction) {
        if (view == null) {
            clearSelection(true);
            return;
        }
        // Reselecting the current selection does nothing and fires no callback.
        if( state == SelectionState.Selected ){
            if( selectedView == view ){
                // Already selected
                return;
            }
        }
        // Read before the fields change; a view being dragged or resized is not reported as the
        // old selection.
        EditState oldView = getSelectedView();
        if (oldView != null) {
            ((View)oldView).setSelected(false);
        }
        ((View)view).setSelected(true);
        selectedView = view;
        state = SelectionState.Selected;
        selectionOutline.setVisibility(View.VISIBLE);
        selectionOutline.bringToFront();
        ((View)view).bringToFront();
        onSelectionChanged(oldView, selectedView, fromUserAction);
        // Set again after the callback so the selection stays on this view even if an override
        // changed these fields.
        selectedView = view;
        state = SelectionState.Selected;
    }

    /**
     * Unchecked cast to the caller's expected type; a null or unknown key gives null.
     */
    public <V extends View & EditState> V getMovableView(K key) {
        if (key==null){
            return null;
        }
        return (V)movableViews.get(key);
    }

    /**
     * Matches the exact runtime class only, so subclasses of c are left out; the result is a new
     * HashMap and does not keep insertion order.
     */
    protected <V extends View & EditState> Map<K, V> getMovableViewsOfClass(Class c) {
        Map<K, V> capturedMovableViews = new HashMap<>();
        for(Map.Entry<K, EditState> entry: movableViews.entrySet()){
            if( entry.getValue().getClass().equals(c)){
                View v = (View)entry.getValue();
                capturedMovableViews.put(entry.getKey(), (V)(v));
            }
        }
        return capturedMovableViews;
    }


    /**
     * Registers the view under its key and adds it as a child; onLayout places it from its
     * RotatedRectF.
     */
    public <V extends View & EditState> void addMovableView(K key, V movableView){
        movableViews.put(key, movableView);
        addView(movableView);
    }

    /**
     * Drops the selection without calling onSelectionChanged; animate only decides whether the
     * view's selected flag is cleared.
     */
    void clearSelection(boolean animate){
        if( selectedView != null ){
            if( animate ){
                ((View)selectedView).setSelected(false);
            }
        }
        selectedView = null;
        state = SelectionState.None;
    }

    /**
     * Removes the view from the map and from the children and returns it, or null when the key was
     * absent.
     */
    public <V extends View & EditState> V removeMovableView(K key) {
        Log.d("ANDROID_UI", "removeMovableView for " + key);
        EditState view = movableViews.remove(key);
        if (view != null) {
            requestLayout();
            removeView((View)view);
        }
        return (V)view;
    }

    /**
     * Called while the user resizes a View, from the start of the resizing
     * to its end. Subclasses may override this.
     *
     * @param view The view that has been resized.
     * @param lastPoint The previous position of the touch point.
     * @param newPoint The new position of the touch point.
     * @param dragPhase The phase of the resizing: when the resizing starts, in
     *                  between or ends.
     */
    protected void onViewResized(EditState view, PointF lastPoint, PointF newPoint, DragPhase dragPhase){
    }

    /**
     * Called while the user drags a View, from the start of the dragging
     * to its end. Subclasses may override this.
     *
     * @param view The view that has been moved.
     * @param lastPoint The last position of the touch point.
     * @param newPoint The new position of the touch point.
     * @param dragPhase The phase of the dragging: when the dragging starts, in
     *                  between or ends.
     */
    protected void onViewDragged(EditState view, PointF lastPoint, PointF newPoint, DragPhase dragPhase){
    }

    /**
     * Entry point for raw touches; returns false when gestures are disabled or the event's pointer
     * index is above 1, and true otherwise.
     */
    protected boolean processTouchEvent(MotionEvent ev) {
        if( !gestureEnabled ){
            return false;
        }
        Log.d("ANDROID_GESTURE", "processTouchEvent:" + ev);
        Log.d("ANDROID_GESTURE", "processTouchEvent pointerCount=" + ev.getPointerCount());

        int action = ev.getActionMasked();
        int pointerIndex;

        switch(action){
            // First finger: records start, last and current at the same point and makes its
            // pointer the active one.
            case MotionEvent.ACTION_DOWN: { //  --- Start of touch chain ---
                pointerIndex = ev.getActionIndex();
                if (pointerIndex>1) return false;
                Log.d("ANDROID_GESTURE", "ACTION_DOWN pointerIndex="+pointerIndex);
                Log.d("ANDROID_GESTURE", "devuser ACTION_DOWN="+pointerIndex);
                TouchPoints touchPoints = this.touchPoints[pointerIndex];
                touchPoints.currentPoint.x = ev.getX(pointerIndex);
                touchPoints.currentPoint.y = ev.getY(pointerIndex);
                touchPoints.saveCurrentAsStart();
                touchPoints.saveCurrentAsLast();

                activePointerId = ev.getPointerId(pointerIndex);
                break;
            }
            // A cancel is never treated as a tap; both a cancel and a lift end any drag or resize.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {//  --- End of touch chain ---
                pointerIndex = ev.getActionIndex();
                Log.d("ANDROID_GESTURE", "devuser ACTION_UP="+pointerIndex);
                if (pointerIndex>1) return false;
                TouchPoints touchPointData = this.touchPoints[pointerIndex];
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                // A tap needs no gesture in progress and under 5 px of travel (a squared distance
                // below 25) from both the down point and the last sample.
                if( action == MotionEvent.ACTION_UP && state != SelectionState.BeingDragged && state != SelectionState.BeingResized &&
                    StitcherUtil.distanceSquare(touchPointData.currentPoint, touchPointData.startPoint ) < 5*5 &&
                    StitcherUtil.distanceSquare(touchPointData.currentPoint, touchPointData.lastPoint ) < 5*5 ){
                    handleSingleTap(touchPointData.lastPoint);
                } else {
                    SelectionState nextState = null;
                    // A handle resize or a two-finger resize ends with the view still selected.
                    if( state == SelectionState.BeingResized){
                        onViewResized(selectedView, touchPointData.lastPoint, touchPointData.currentPoint, DragPhase.Ended);
                        nextState = SelectionState.Selected;
                    }else if( state == SelectionState.BeingDragged){
                        Log.d("ANDROID_GESTURE", "Drag ended at location " + selectedView.getRotatedRect());
                        onViewDragged(selectedView, touchPointData.lastPoint, touchPointData.currentPoint, DragPhase.Ended);
                        // A drag ends with nothing selected, since it never went through
                        // selectView.
                        selectedView = null;
                        nextState = SelectionState.None;
                    } else {
                        // Lifting after movement that started no gesture changes nothing.
                        return true;
                    }
                    state = nextState;
                }
                break;
            }
            // Second finger: its slot starts fresh at its down point, and activePointerId stays on
            // the first finger.
            case MotionEvent.ACTION_POINTER_DOWN: {
                pointerIndex = ev.getActionIndex();
                Log.d("ANDROID_GESTURE", "devuser ACTION_POINTER_DOWN="+pointerIndex);
                if (pointerIndex>1) return false;
                TouchPoints touchPoints = this.touchPoints[pointerIndex];
                touchPoints.currentPoint.x = ev.getX(pointerIndex);
                touchPoints.currentPoint.y = ev.getY(pointerIndex);
                touchPoints.saveCurrentAsStart();
                touchPoints.saveCurrentAsLast();
                Log.d("ANDROID_GESTURE", "ACTION_POINTER_DOWN pointerIndex="+pointerIndex);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                pointerIndex = ev.getActionIndex();
                Log.d("ANDROID_GESTURE", "devuser ACTION_POINTER_UP="+pointerIndex);
                if (pointerIndex>1) return false;
                // The other of the two tracked fingers stays down
                int remainingIndex;
                if(pointerIndex == 0){
                    remainingIndex = 1;
                }else{
                    remainingIndex = 0;
                }
                // The remaining finger becomes the active one and its start is reset, so when no
                // gesture is running, further single-finger motion must pass the 10 px threshold
                // again from here.
                activePointerId = ev.getPointerId(remainingIndex);
                TouchPoints touchPoints = this.touchPoints[remainingIndex];
                touchPoints.saveCurrentAsStart();
                touchPoints.saveCurrentAsLast();

                TouchPoints droppedTouchPoint = this.touchPoints[pointerIndex];
                // Both slots now hold the remaining finger's points, so whichever index it has in
                // later events reads a consistent history.
                droppedTouchPoint.copyFrom(touchPoints);

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                handleTouchMove( ev );
                break;
            }
        }
        return true;
    }

    /**
     * Places the outline over the whole layout, each movable view from its rect, and then the
     * handles for the current state; the gesture handlers trigger this through requestLayout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right-left;
        int height = bottom-top;

        // The outline is only hidden here, when nothing is selected; selectView is what shows it.
        if( selectedView == null ){
            selectionOutline.setVisibility(INVISIBLE);
        }
        selectionOutline.layout(0, 0, width, height);

        EditState viewThatRequiresResizingIcons = getViewThatRequiresResizingIcons();

        for( EditState movableView : movableViews.values() ){
            View view = (View)movableView;
            Log.d("WORKSPACE_ON_LAYOUT", "movableView=" + view
                    + ", location=" + movableView.getRotatedRect()
                    + ", visible=" + (view.getVisibility() == View.VISIBLE));
            layoutViewRotated(view, movableView.getRotatedRect());
        }

        updateHandleVisibility(viewThatRequiresResizingIcons);
    }

    /**
     * Lays a view out in an axis-aligned rect, clearing any rotation left over from
     * layoutViewRotated.
     */
    void layoutViewInRect(View view, Rect rect){
        view.setRotation(0);
        view.layout(rect.left, rect.top, rect.right, rect.bottom);
        Log.d("ANDROID_ON_LAYOUT", "SubView (" + view + ")"
                +" Origin=(" + view.getLeft() + "," + view.getTop() + ")"
                +" , Size=(" + view.getWidth()+ "x" + view.getHeight() + ")");
    }

    /**
     * Same as layoutViewInRect, but truncates the float edges toward zero.
     */
    void layoutViewInRectF(View view, RectF rect){
        view.setRotation(0);
        view.layout((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
        Log.d("ANDROID_ON_LAYOUT", "SubView (" + view + ")"
                +" Origin=(" + view.getLeft() + "," + view.getTop() + ")"
                +" , Size=(" + view.getWidth()+ "x" + view.getHeight() + ")");
    }

    /**
     * Lays the view out in its unrotated rectangle, then setRotation turns it about its pivot,
     * which by default is the view's center.
     */
    void layoutViewRotated(View view, RotatedRectF location){
        float rotationInDegrees = location.getAngleInDegrees();
        RectF rect = location.getRectangleWithoutRotation();
        view.setRotation(rotationInDegrees);
        view.layout((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
    }

    /**
     * Returns the maximun bounds for this View that keep the image inside their area
     * without distortion.
     *
     * @return the bounds of the displayed image, scaled by {@link #scale}
     */
    Rect getMaxBoundsForDisplayedImage(){
        // Truncated to whole pixels, e.g. an image width of 1000 with a scale of 0.5 gives 500.
        return new Rect(0, 0, (int)(LayoutUtil.imageWidth*scale), (int)(LayoutUtil.imageHeight*scale));
    }
}
