/*
 * A touch surface for rotating a tracked collage part. On press it records the angle from the
 * touch to the part's center, and each move sets the part's rotation to its rotation at press plus
 * how far that angle has turned since. The part's center, kept in its parent's coordinates, is
 * converted into this view's coordinates before any angle is measured. The view paints its
 * background and a dashed circle around the part, and tells an optional listener when a drag
 * starts and ends.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Log;
import com.renmeren.stitch.RotatedRectF;
import com.renmeren.stitch.SizeF;

/**
 * This lets the user rotate a collage part image
 * by dragging around the part's center.
 */
public class RotateWheelView extends View {

  private Paint dashPaint;
  private Paint fillPaint;
  /**
   * Non-null only from a press that found a tracked part until release or cancel; rotateTo ignores
   * moves while it is null.
   */
  PointF lastTouch = null; // touchDown x/y
  /**
   * The angle of the press around the part's center, measured in beginRotation and subtracted on
   * every move.
   */
  float startAngle = 0f;
  CollagePartView trackedPart;
  /**
   * The part's rotation at press, so each move computes an absolute angle instead of adding small
   * steps together.
   */
  float initialRotation;

  interface RotateListener {
    void onRotateStart();
    void onRotateEnd();
  }
  private RotateListener rotateListener;

  public RotateWheelView(Context context) {
    this(context, null);
  }

  public RotateWheelView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RotateWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    dashPaint = new Paint();
    dashPaint.setAntiAlias(true);
    dashPaint.setColor(getResources().getColor(R.color.colorWhite));
    dashPaint.setStyle(Paint.Style.STROKE);
    // Dashes 10 pixels long with 20-pixel gaps, starting at the beginning of the path.
    dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0f));
    dashPaint.setStrokeJoin(Paint.Join.MITER);
    dashPaint.setStrokeWidth(12f);

    fillPaint = new Paint();
    fillPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
    fillPaint.setStyle(Paint.Style.FILL);
  }

  public void setTrackedPart(CollagePartView part) {
    trackedPart = part;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Rect dest = canvas.getClipBounds();
    // The whole clip area is filled with the background before any early return, so the view stays
    // painted when no part is tracked.
    canvas.drawRect(dest, fillPaint);
    if (trackedPart == null) { return; }
    PointF center = getTrackedPartCenterInWheelCoordinates();
    // The radius reaches from the center down to 80% of the view's height; for a height of 500 and
    // a center y of 150, the radius is 250 and the circle's bottom sits at y 400.
    float radius = (0.8f * getHeight()) - center.y;
    float startAngle = trackedPart.getRotatedRect().getAngleInDegrees();
    float left = center.x - radius;
    float top = center.y - radius;
    float right = center.x + radius;
    float bottom = center.y + radius;
    // The arc begins at the part's current angle, so the dash pattern turns along with the part.
    float aboutFullCircle = 359.0f;
    boolean useCenter = false;
    canvas.drawArc(new RectF(left, top, right, bottom), startAngle, aboutFullCircle, useCenter, dashPaint);
  }

  private PointF getTrackedPartCenterInWheelCoordinates() {
    PointF center = trackedPart.getRotatedRect().getCenter();
    // Map the center of the tracked piece to wheel coordinates
    return LayoutUtil.convertPoint((View)(trackedPart.getParent()), this, center);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX(); // X Coordinate relative to top left corner of the view
    float y = event.getY(); // Y Coordinate relative to the top left corner of the view
    int action = event.getAction();
    // Every event returns true, so this view keeps getting the rest of a gesture after
    // ACTION_DOWN; other actions are consumed without a redraw.
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        beginRotation(x, y);
        break;
      case MotionEvent.ACTION_MOVE:
        rotateTo(x, y);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        endRotation();
        break;
      default:
        return true;
    }
    invalidate();
    return true;
  }

  private void endRotation() {
    // onRotateEnd is sent on every release or cancel, even when the press found no tracked part
    // and no start was sent.
    lastTouch = null;
    if (rotateListener != null) {
      rotateListener.onRotateEnd();
    }
  }

  private void beginRotation(float x, float y) {
    // With no tracked part, lastTouch stays null, so later moves do nothing.
    if (trackedPart == null) { return; }
    lastTouch = new PointF(x, y);

    // Map the center of the tracked piece to wheel coordinates
    PointF centerInWheel = getTrackedPartCenterInWheelCoordinates();

    startAngle = LayoutUtil.angleToCenter(lastTouch, centerInWheel);
    initialRotation = trackedPart.getRotatedRect().getAngleInDegrees();
    if (rotateListener != null) {
      rotateListener.onRotateStart();
    }
  }

  private void rotateTo(float x, float y) {
    if (lastTouch == null) { return; }
    PointF touchInWheel = new PointF(x, y);
    // Map the center of the tracked piece to wheel coordinates
    PointF centerOfTrackedPartInWheel = getTrackedPartCenterInWheelCoordinates();

    float curAngToCent = LayoutUtil.angleToCenter(touchInWheel, centerOfTrackedPartInWheel);
    RotatedRectF areaInPart = trackedPart.getRotatedRect();
    PointF centerInPart = areaInPart.getCenter();
    SizeF sizeInPart = areaInPart.getSize();
    // For example, a press at 30° on a part turned to 10°, then a drag to 75°, gives 75 − 30 + 10
    // = 55°.
    float newAngle = curAngToCent - startAngle + initialRotation;
    // The rectangle is rebuilt in place with the same center and size, so the part turns about its
    // center; the parent then lays it out again.
    areaInPart.initWithCenterAndSize(centerInPart, sizeInPart, 0, newAngle);
    ((View) trackedPart.getParent()).requestLayout();

    invalidate();
    Log.i("ANDROID_WHEEL", "Wheel moved curAngToCent=" + curAngToCent + ", startAngToCent=" + startAngle + ", newAngle=" + newAngle);
  }

  void setRotateListener(RotateListener listener) {
    rotateListener = listener;
  }
}
