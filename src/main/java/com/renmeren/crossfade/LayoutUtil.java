package com.renmeren.crossfade;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

/**
 * Screen metrics and small geometry helpers shared by the views.
 */
final class LayoutUtil {
    static final int maxPartCount = 9;
    static int screenWidth;
    static int screenHeight;
    static int gridSize;
    static int gridWidth;
    static int imageWidth;
    static int imageHeight;
    static long availableMemory;

    static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        gridWidth = width / 4;
        gridSize = Math.min(width, height) / 4;
        imageWidth = width;
        imageHeight = height;
    }

    static void setEnabledState(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.3f);
    }

    /** Angle of the line from p1 to p2, in degrees. */
    static float angleInDegrees(PointF p1, PointF p2) {
        return (float) Math.toDegrees(Math.atan2(p2.y - p1.y, p2.x - p1.x));
    }

    /** Angle of the line from the center to the point, in degrees. */
    static float angleToCenter(PointF point, PointF center) {
        return angleInDegrees(center, point);
    }

    private static PointF offsetBetween(View from, View to) {
        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];
        from.getLocationInWindow(fromLocation);
        to.getLocationInWindow(toLocation);
        return new PointF(fromLocation[0] - toLocation[0], fromLocation[1] - toLocation[1]);
    }

    /** Maps a point in the coordinates of one view into those of another. */
    static PointF convertPoint(View from, View to, PointF point) {
        PointF offset = offsetBetween(from, to);
        return new PointF(point.x + offset.x, point.y + offset.y);
    }

    /** Maps a rect in the coordinates of one view into those of another. */
    static RectF mapRect(View from, View to, RectF rect) {
        PointF offset = offsetBetween(from, to);
        RectF mapped = new RectF(rect);
        mapped.offset(offset.x, offset.y);
        return mapped;
    }
}
