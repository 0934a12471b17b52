package com.renmeren.crossfade;

import android.graphics.RectF;

import com.renmeren.stitch.RotatedRectF;

/**
 * State of an editable rectangle, given as a rotated rect and a bounding max rect.
 */
public interface EditState {
    /** Whether the selected view shows the handles that move its edges. */
    boolean hasEdgeHandles();

    /** Whether a tap selects or deselects the view. */
    boolean isSelectable();

    /** Whether the selected view shows the corner handles that scale it. */
    boolean hasCornerHandles();

    /**
     * The editable rectangle in its rotated form.
     */
    RotatedRectF getRotatedRect();

    /** Whether two fingers scale and rotate the selected view (with corner handles too). */
    boolean canScaleAndRotate();

    /**
     * The bounding max rect that goes with the rotated rect.
     */
    RectF getMaxRect();
}
