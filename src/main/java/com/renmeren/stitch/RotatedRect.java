package com.renmeren.stitch;

import android.graphics.Point;
import android.support.annotation.Keep;

/**
 * This class is meant to convey more information about a rectangular area of
 * an image. It offers the possibility to describe higher-degree projective
 * transformations as well.
 *
 */
@Keep
public class RotatedRect
{
    @Keep
    public Point upperLeft;
    @Keep
    public Point upperRight;
    @Keep
    public Point lowerRight;
    @Keep
    public Point lowerLeft;

    /**
     * The dr and dl arguments are the lower-right and lower-left corners.
     */
    public RotatedRect(int ulX, int ulY, int urX, int urY, int drX, int drY, int dlX, int dlY)
    {
        upperLeft = new Point(ulX, ulY);
        upperRight = new Point(urX, urY);
        lowerRight = new Point(drX, drY);
        lowerLeft = new Point(dlX, dlY);
    }

    private static int distance(Point pt1, Point pt2)
    {
        int dx = pt1.x - pt2.x;
        int dy = pt1.y - pt2.y;
        // The result is truncated toward zero. Example: (0,0) to (3,4) gives exactly 5, but (0,0)
        // to (1,1) gives 1.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public Point getOrigin() { return upperLeft; }

    /**
     * Width is taken from the top edge and height from the left edge; the other two edges are
     * ignored.
     */
    Size getSize()
    {
        int width = distance(upperLeft, upperRight);
        int height = distance(upperLeft, lowerLeft);
        return new Size(width, height);
    }

    /**
     * Only the top and left edges are tested; the lower-right corner is not checked.
     */
    public boolean isRegularRectangle()
    {
        // Axis-aligned: top edge is horizontal and left edge is vertical.
        return (upperLeft.y == upperRight.y && upperLeft.x == lowerLeft.x);
    }
}
