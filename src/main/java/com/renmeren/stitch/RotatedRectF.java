/*
 * Holds a quadrilateral as four mutable corner points, normally a rotated and possibly mirrored
 * rectangle, and supplies the geometry a resize gesture needs. Factories and initWithCenterAndSize
 * build the corners by mapping the unit square through an Android Matrix of scale, rotation and
 * translation. Size, angle and center are read back from those corners, so the corner order
 * upper-left, upper-right, lower-right, lower-left must be kept. moveEdgeOrCornerBy ties these
 * together: it reads a handle point, derives a new center and size, checks limits and rebuilds the
 * corners. The init, move, applyMatrix and setEmpty methods write into the existing PointF
 * objects, so references from getCorners or getOrigin follow later changes.
 */
package com.renmeren.stitch;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.util.Log;

@Keep
public class RotatedRectF {
    /**
     * Corners in drawing order; getSize measures width from upperLeft to upperRight and height
     * from upperLeft to lowerLeft.
     */
    @Keep
    public PointF upperLeft;
    @Keep
    public PointF upperRight;
    @Keep
    public PointF lowerRight;
    @Keep
    public PointF lowerLeft;

    /**
     * Bits for the flip argument: FlipVertical negates the x scale and FlipHorizontal the y scale
     * when corners are built, and both may be combined.
     */
    public static final int FlipHorizontal = 0x02;
    public static final int FlipVertical = 0x01;

    /**
     * Plain Euclidean distance, e.g. (0,0) to (3,4) gives 5.
     */
    private static float distance(final PointF point1, final PointF point2) {
        float dX = point1.x - point2.x;
        float dY = point1.y - point2.y;
        return (float) Math.sqrt(dX * dX + dY * dY);
    }
    /**
     * Grows bounds in place; starting from bounds inverted at the float limits, the first call
     * collapses them onto that point.
     */
    private static void expandBoundsToContain(RectF bounds, PointF point) {
        bounds.left = Math.min(bounds.left, point.x);
        bounds.right = Math.max(bounds.right, point.x);
        bounds.top = Math.min(bounds.top, point.y);
        bounds.bottom = Math.max(bounds.bottom, point.y);
    }

    public PointF midPoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2f, (p1.y + p2.y) / 2f);
    }

    /**
     * Returns, in degrees with y pointing down, the direction from the center to a handle of the
     * unrotated shape; corners use atan2 on the signed size, so only the aspect ratio matters, and
     * edges use fixed values. For a 4x3 size, ScaleLowerRight gives atan2(3,4), about 36.87, and
     * ScaleUpperLeft about -143.13, while MoveEdgeTop gives 270 and MoveEdgeBottom 90. Any other
     * handle throws IllegalArgumentException.
     */
    public static float getAngleFromCenterToCorner(SizeF size, ResizeHandle type) {
        double angleInRadians;
        switch (type) {
            case ScaleUpperLeft:
                angleInRadians = Math.atan2(-size.getHeight(), -size.getWidth());
                break;
            case ScaleUpperRight:
                angleInRadians = Math.atan2(-size.getHeight(), size.getWidth());
                break;
            case ScaleLowerRight:
                angleInRadians = Math.atan2(size.getHeight(), size.getWidth());
                break;
            case ScaleLowerLeft:
                angleInRadians = Math.atan2(size.getHeight(), -size.getWidth());
                break;
            case MoveEdgeLeft:
                angleInRadians = Math.PI;
                break;
            case MoveEdgeTop:
                angleInRadians = Math.PI * 1.5;
                break;
            case MoveEdgeRight:
                angleInRadians = 0;
                break;
            case MoveEdgeBottom:
                angleInRadians = Math.PI / 2;
                break;
            default:
                throw new IllegalArgumentException("type=" + type);

        }
        return (float) (angleInRadians * 180 / Math.PI);
    }

    /**
     * Fills a new rect through initWithCenterAndSize, so center ends up midway between upperLeft
     * and lowerRight.
     */
    public static RotatedRectF rectWithCenter(PointF center, SizeF size, int flip, float angleInDegrees) {
        RotatedRectF rect = new RotatedRectF();
        rect.initWithCenterAndSize(center, size, flip, angleInDegrees);
        return rect;
    }

    /**
     * Puts upperLeft exactly on origin: the unit square is scaled, rotated about its own (0,0)
     * corner, then moved, so rotation pivots on the upper-left rather than the center. With size
     * 10x5, angle 90 and origin (100,100), unit corner (1,0) becomes (10,0), then (0,10) after
     * Android's rotation, then (100,110).
     */
    public static RotatedRectF rectWithOrigin(PointF origin, SizeF size, int flip, float angleInDegrees) {
        Matrix xform = new Matrix();
        float width = size.getWidth();
        float height = size.getHeight();

        xform.postScale((flip & FlipVertical) != 0 ? -width : width,
                        (flip & FlipHorizontal) != 0 ? -height : height);

        xform.postRotate(angleInDegrees);

        xform.postTranslate(origin.x, origin.y);

        // Unit square corners in the same order the fields are filled from r.
        float[] corners = new float[]{
            0, 0,
            1, 0,
            1, 1,
            0, 1};
        float[] r = new float[8];
        xform.mapPoints(r, corners);

        RotatedRectF rect = new RotatedRectF();
        rect.upperLeft = new PointF(r[0], r[1]);
        rect.upperRight = new PointF(r[2], r[3]);
        rect.lowerRight = new PointF(r[4], r[5]);
        rect.lowerLeft = new PointF(r[6], r[7]);
        return rect;
    }

    /**
     * All corners start at (0,0); the init methods then overwrite these same point objects.
     */
    public RotatedRectF() {
        upperLeft = new PointF(0f, 0f);
        upperRight = new PointF(0f, 0f);
        lowerRight = new PointF(0f, 0f);
        lowerLeft = new PointF(0f, 0f);
    }

    /**
     * Arguments are stored as given, so callers supply them in the order upper-left, upper-right,
     * lower-right, lower-left.
     */
    public RotatedRectF(float x1, float y1, float x2, float y2,
                        float x3, float y3, float x4, float y4) {
        upperLeft = new PointF(x1, y1);
        upperRight = new PointF(x2, y2);
        lowerRight = new PointF(x3, y3);
        lowerLeft = new PointF(x4, y4);
    }

    /**
     * New PointF objects are made for each corner, so this rect shares no point with the source.
     */
    public RotatedRectF(RotatedRect rect) {
        upperLeft = new PointF(rect.upperLeft);
        upperRight = new PointF(rect.upperRight);
        lowerRight = new PointF(rect.lowerRight);
        lowerLeft = new PointF(rect.lowerLeft);
    }

    /**
     * Packs the corners into the flat x,y array mapPoints expects, maps all four in one call and
     * writes the results back into the same point objects.
     */
    public void applyMatrix(Matrix xform) {
        float[] vectors = new float[8];
        vectors[0] = upperLeft.x;
        vectors[1] = upperLeft.y;
        vectors[2] = upperRight.x;
        vectors[3] = upperRight.y;
        vectors[4] = lowerRight.x;
        vectors[5] = lowerRight.y;
        vectors[6] = lowerLeft.x;
        vectors[7] = lowerLeft.y;

        float[] r = new float[8];
        xform.mapPoints(r, vectors);
        upperLeft.x = r[0];
        upperLeft.y = r[1];
        upperRight.x = r[2];
        upperRight.y = r[3];
        lowerRight.x = r[4];
        lowerRight.y = r[5];
        lowerLeft.x = r[6];
        lowerLeft.y = r[7];
    }

    /**
     * Even-odd ray casting test against the four corners.
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @return whether the point is inside the rectangle
     */
    public boolean containsPoint(float x, float y) {
        // Walks each edge from pts[j] to pts[i], with j trailing i and starting at the last
        // corner, and flips c whenever a horizontal ray running right from (x,y) crosses it. The y
        // straddle test runs first, so the division only happens when the edge's two y values
        // differ. For the square (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge at
        // x=10 is crossed, so the result is true.
        PointF[] pts = getCorners();
        int i, j;
        boolean c = false;
        for (i = 0, j = pts.length - 1; i < pts.length; j = i++) {
            if (((pts[i].y > y) != (pts[j].y > y)) && (x < (pts[j].x - pts[i].x) * (y - pts[i].y) / (pts[j].y - pts[i].y) + pts[i].x))
                c = !c;
        }
        return c;
    }

    @Override

    public boolean equals(final Object o) {
        // Equal only when all four corners match exactly by PointF.equals, with no tolerance, so
        // rounding differences make two rects unequal.
        if (o == null) return false;
        if (this == o) return true;
        if (!(o instanceof RotatedRectF)) return false;
        RotatedRectF that = (RotatedRectF)o;
        return this.upperLeft.equals(that.upperLeft)
                && this.upperRight.equals(that.upperRight)
                && this.lowerRight.equals(that.lowerRight)
                && this.lowerLeft.equals(that.lowerLeft);
    }

    /**
     * @return The angle of the rectangle, as determined by the angle of the top edge
     */
    public float getAngleInDegrees() {
        // atan2 of the upper edge vector gives a value in (-180, 180]; upperLeft (0,0) and
        // upperRight (0,10) give 90. A FlipVertical build reverses that edge and so adds 180 to
        // the reported angle.
        return (float) (180f * (float) Math.atan2(upperRight.y - upperLeft.y, upperRight.x - upperLeft.x) / Math.PI);
    }

    public PointF getCenter() {
        return new PointF(getCenterX(), getCenterY());
    }

    public float getCenterX() {
        // Midpoint of the upperLeft-lowerRight diagonal, which is the center of any rectangle or
        // parallelogram at any rotation.
        return (upperLeft.x + lowerRight.x) / 2;
    }

    public float getCenterY() {
        return (upperLeft.y + lowerRight.y) / 2;
    }


    /**
     *
     * @return The 4 corners of the rect
     */
    public PointF[] getCorners() {
        // Returns the live corner objects, so changes made through the array alter this rect; the
        // order is the edge walk used by containsPoint.
        return new PointF[] { upperLeft, upperRight, lowerRight, lowerLeft };
    }

    /**
     * Corner handles give the live corner itself, edge handles give a fresh midpoint of that edge,
     * and any other value gives null.
     */
    public PointF getEdgeOrPoint(ResizeHandle type) {
        switch (type) {
            case ScaleUpperLeft:
                return upperLeft;
            case ScaleUpperRight:
                return upperRight;
            case ScaleLowerRight:
                return lowerRight;
            case ScaleLowerLeft:
                return lowerLeft;
            case MoveEdgeLeft:
                return midPoint(upperLeft, lowerLeft);
            case MoveEdgeTop:
                return midPoint(upperLeft, upperRight);
            case MoveEdgeRight:
                return midPoint(upperRight, lowerRight);
            case MoveEdgeBottom:
                return midPoint(lowerRight, lowerLeft);
            default:
                return null;
        }
    }

    /**
     *
     * @return The top-left corner, which is not necessarily the minimum x,y
     */
    public PointF getOrigin() {
        // The live upperLeft object is returned, so moving it reshapes this rect.
        return upperLeft;
    }

    /**
     * Axis-aligned box around the four corners; a 10x10 square rotated 45 degrees gives a box
     * about 14.14 wide.
     */
    public RectF getOuterRect() {
        RectF bounds = new RectF(
            Float.MAX_VALUE,
            Float.MAX_VALUE,
            -Float.MAX_VALUE,
            -Float.MAX_VALUE);
        expandBoundsToContain(bounds, upperLeft);
        expandBoundsToContain(bounds, upperRight);
        expandBoundsToContain(bounds, lowerRight);
        expandBoundsToContain(bounds, lowerLeft);
        return bounds;
    }

    /**
     * Lays the edge lengths out from upperLeft and ignores the angle: upperLeft (100,100) with
     * size 10x5 yields (100,100,110,105) even when the rect is rotated 90 degrees.
     */
    public RectF getRectangleWithoutRotation() {
        SizeF size = getSize();
        PointF origin = getOrigin();
        return new RectF(origin.x, origin.y, origin.x + size.getWidth(), origin.y + size.getHeight());
    }

    /**
     * Both values are edge lengths from upperLeft, so they are never negative and carry no trace
     * of a flip.
     */
    public SizeF getSize() {
        float width = distance(upperLeft, upperRight);
        float height = distance(upperLeft, lowerLeft);
        return new SizeF(width, height);
    }

    /**
     * Rebuilds the corners in place around center; for center (50,50), size 20x10, no flip and
     * angle 0, upperLeft becomes (40,45) and lowerRight (60,55).
     */
    public void initWithCenterAndSize(PointF center, SizeF size, int flip, float angleInDegrees) {
        // Shift the unit square so that its center (0.5, 0.5) sits at the origin
        Matrix xform = new Matrix();
        xform.postTranslate(-0.5f, -0.5f);

        float width = size.getWidth();
        float height = size.getHeight();

        xform.postScale((flip & FlipVertical) != 0 ? -width : width,
                        (flip & FlipHorizontal) != 0 ? -height : height);

        // Rotating after scaling and before the final move pivots the shape on its middle, so
        // center is kept at any angle.
        xform.postRotate(angleInDegrees);

        xform.postTranslate(center.x, center.y);

        float[] corners = new float[]{
            0, 0,
            1, 0,
            1, 1,
            0, 1};
        float[] r = new float[8];
        xform.mapPoints(r, corners);

        upperLeft.x = r[0];
        upperLeft.y = r[1];
        upperRight.x = r[2];
        upperRight.y = r[3];
        lowerRight.x = r[4];
        lowerRight.y = r[5];
        lowerLeft.x = r[6];
        lowerLeft.y = r[7];
    }

    /**
     * Copies an axis-aligned rect into the corners at angle 0, top going to the upper corners and
     * bottom to the lower ones.
     */
    public void initWithRectangle(RectF rect) {
        upperLeft.x = rect.left;
        upperLeft.y = rect.top;
        upperRight.x = rect.right;
        upperRight.y = rect.top;
        lowerRight.x = rect.right;
        lowerRight.y = rect.bottom;
        lowerLeft.x = rect.left;
        lowerLeft.y = rect.bottom;
    }

    /**
     * Copies coordinates rather than point references, so this rect and src stay independent
     * afterwards.
     */
    public void initWithRotatedRect(RotatedRectF src) {
        upperLeft.x = src.upperLeft.x;
        upperLeft.y = src.upperLeft.y;
        upperRight.x = src.upperRight.x;
        upperRight.y = src.upperRight.y;
        lowerRight.x = src.lowerRight.x;
        lowerRight.y = src.lowerRight.y;
        lowerLeft.x = src.lowerLeft.x;
        lowerLeft.y = src.lowerLeft.y;
    }

    /**
     * True when any corner or the center of this rect lies in other, or other's center lies in
     * this rect by containsPoint. RectF.contains treats right and bottom as exclusive and is false
     * for an empty other.
     */
    public boolean intersectsRect(RectF other) {
        return other.contains(upperLeft.x, upperLeft.y) ||
               other.contains(upperRight.x, upperRight.y) ||
               other.contains(lowerRight.x, lowerRight.y) ||
               other.contains(lowerLeft.x, lowerLeft.y) ||
               other.contains(getCenterX(), getCenterY()) ||
               containsPoint(other.centerX(), other.centerY());
    }

    public void moveBy(float dx, float dy) {
        upperLeft.x = upperLeft.x + dx;
        upperLeft.y = upperLeft.y + dy;
        upperRight.x = upperRight.x + dx;
        upperRight.y = upperRight.y + dy;
        lowerRight.x = lowerRight.x + dx;
        lowerRight.y = lowerRight.y + dy;
        lowerLeft.x = lowerLeft.x + dx;
        lowerLeft.y = lowerLeft.y + dy;
    }

    /**
     * Applies a drag on a handle, keeping the current angle and rebuilding the corners with flip
     * 0. A drag that would take width or height below 1, or whose result leaves a non-null bounds,
     * is ignored and the rect stays as it was.
     */
    public void moveEdgeOrCornerBy(ResizeHandle dragCorner, float moveByX, float moveByY, RectF bounds) {
        PointF referenceCorner = getEdgeOrPoint(dragCorner);
        Log.d("ANDROID_GESTURE", "moveCornerBy: dragCorner="+dragCorner+", dragCornerLastLocation="+referenceCorner
                + ", moveBy=("+(int)moveByX+"x"+(int)moveByY);

        float newX = referenceCorner.x + moveByX;
        float newY = referenceCorner.y + moveByY;

        PointF center = getCenter();
        SizeF originalSize = getSize();
        float originalRotation = getAngleInDegrees();

        // Handle offsets from the center before and after the drag; only the corner branch uses
        // them.
        float oldDx = referenceCorner.x - center.x;
        float oldDy = referenceCorner.y - center.y;
        float newDx = newX - center.x;
        float newDy = newY - center.y;

        if (dragCorner.isCornerScale()) {
            // The factor is the ratio of the handle's new to old distance from the center, so a
            // corner may move in any direction but the shape scales uniformly. A corner at offset
            // (3,4), distance 5, dragged by (3,4) ends at distance 10, giving scaleBy 2.
            float scaleBy = (float) Math.sqrt((newDx * newDx + newDy * newDy) / (oldDx * oldDx + oldDy * oldDy));
            SizeF scaledSize = originalSize.scaleBy(scaleBy);
            Log.d("ANDROID_GESTURE", "moveEdgeOrCornerBy: scaleBy" + scaleBy);
            if( scaledSize.getWidth() < 1 || scaledSize.getHeight() < 1 ){
                return;
            }
            // Limits are tested on the center plus or minus half the scaled width and height, the
            // box of the unrotated shape.
            if (bounds != null && (center.x - scaledSize.getWidth()/2 < bounds.left || center.x + scaledSize.getWidth()/2 > bounds.right
                    || center.y - scaledSize.getHeight()/2 < bounds.top || center.y + scaledSize.getHeight()/2 > bounds.bottom))
                return;
            initWithCenterAndSize(center, scaledSize, 0, originalRotation);
        } else if(dragCorner.isEdgeMove()) {
            // Only one screen axis of the drag counts, whatever the angle: indices 0 and 2 use
            // moveByX to change width, and 1 and 3 use moveByY to change height. The center moves
            // by half the drag, so at angle 0 the opposite side stays put; with index 2, width 100
            // and moveByX 10, width becomes 110 and the center shifts 5 right.
            int edgeNum = dragCorner.getIndex();
            float dW = 0;
            float dH = 0;
            float cX = 0;
            float cY = 0;
            switch (edgeNum) {
                case 0:
                    cX = moveByX / 2;
                    dW = -moveByX;
                    break;
                case 1:
                    cY = moveByY / 2;
                    dH = -moveByY;
                    break;
                case 2:
                    cX = moveByX / 2;
                    dW = moveByX;
                    break;
                case 3:
                    cY = moveByY / 2;
                    dH = moveByY;
                    break;
            }

            SizeF scaledSize = new SizeF(originalSize.getWidth() + dW, originalSize.getHeight() + dH);
            if( scaledSize.getWidth() < 1 || scaledSize.getHeight() < 1 ){     //prevent inverted or zero size rect
                return;
            }
            PointF newCenter = new PointF(center.x + cX, center.y + cY);

            if (bounds != null) {
                float newX1 = newCenter.x - scaledSize.getWidth()/2;
                float newX2 = newCenter.x + scaledSize.getWidth()/2;
                float newY1 = newCenter.y - scaledSize.getHeight()/2;
                float newY2 = newCenter.y + scaledSize.getHeight()/2;

                if (newX1 < bounds.left || newX2 > bounds.right || newY1 < bounds.top || newY2 > bounds.bottom )
                    return;
            }
            initWithCenterAndSize(newCenter, scaledSize, 0, originalRotation);
       }

    }

    /**
     * Zeros every corner in place, keeping the same point objects.
     */
    public void setEmpty() {
        upperLeft.x = 0;
        upperLeft.y = 0;
        upperRight.x = 0;
        upperRight.y = 0;
        lowerRight.x = 0;
        lowerRight.y = 0;
        lowerLeft.x = 0;
        lowerLeft.y = 0;
    }

    /**
     * Prints derived center, size and angle rather than the raw corners.
     */
    @Override
    public String toString() {
        return "[" +
               "center=" + getCenter() +
               ", size=" + getSize() +
               ", angle=" + getAngleInDegrees() + "]";
    }
}
