package com.renmeren.crossfade;

import android.graphics.RectF;

import com.renmeren.stitch.RotatedRectF;

/**
 * State of an editable rectangle, given as a rotated rect and a bounding max rect.
 */
public interface EditState {
    boolean isReady();

    boolean canUndo();

    boolean canRedo();

    RotatedRectF getRotatedRect();

    boolean isAccepted();

    RectF getMaxRect();
}
