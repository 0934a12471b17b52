/*
 * Lets the user trace freehand outlines over an image by touch and draws them back. A touch-down
 * starts an outline, moves add points, and lifting the finger closes it. Points are stored divided
 * by the larger side of the view, so a point keeps its place relative to the view whatever its
 * pixel size. While no outlines exist, the supplied normalized object rectangles are drawn
 * instead. A TraceListener hears about the first change and about each finished outline.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.renmeren.crossfade.basic.R;

import java.util.ArrayList;
import java.util.List;

public class OutlineView extends View {
    public interface TraceListener {
        void onOutlineStarted();
        void onOutlineFinished();
    }

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint paint;
    /**
     * List of outlines, each a list of normalized points; setNormalizedOutlines replaces it
     * wholesale.
     */
    private ArrayList<ArrayList<PointF>> outlines = new ArrayList<>();
    private ArrayList<PointF> currentOutline;
    private List<RectF> objectRects;

    private String imageId;
    private boolean dirty;
    private TraceListener traceListener;

    // larger of the view's width and height; points are stored divided by it
    private int scale;

    public OutlineView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeWidth(6f);
    }

    private void addPoint(float x, float y) {
        PointF previousPoint = currentOutline.get(currentOutline.size() - 1);
        // A point is kept only if it moves at least 0.005 of the larger side on some axis; in a
        // view 1000 pixels wide that is 5 pixels, so smaller jitter is dropped.
        float modelX = x / scale;
        float modelY = y / scale;
        float deltaX = Math.abs(modelX - previousPoint.x);
        float deltaY = Math.abs(modelY - previousPoint.y);
        float minStep = 0.005F;
        if (deltaX < minStep && deltaY < minStep) {
            return;
        }
        currentOutline.add(new PointF(modelX, modelY));
    }

    private void drawObjectRects(Canvas bitmapCanvas) {
        for (RectF rect : objectRects) {
            int left = (int) (rect.left * scale);
            int top = (int) (rect.top * scale);
            int right = (int) (rect.right * scale);
            int bottom = (int) (rect.bottom * scale);
            bitmapCanvas.drawRect(left, top, right, bottom, paint);
        }
    }

    private void startOutline(float x, float y) {
        currentOutline = new ArrayList<PointF>();
        // Example: in a 1000x600 view the scale is 1000, so a touch at (500, 300) is stored as
        // (0.5, 0.3).
        float modelX = x / scale;
        float modelY = y / scale;
        currentOutline.add(new PointF(modelX, modelY));
        outlines.add(currentOutline);
        markDirty();
    }

    private void drawOutlines(Canvas bitmapCanvas) {
        for (List<PointF> outline : outlines) {
            // Starting at index 1 draws a segment between each pair of neighbouring points; an
            // outline with a single point draws nothing.
            for (int i = 1; i < outline.size(); i++) {
                PointF startPoint = outline.get(i - 1);
                PointF endPoint = outline.get(i);
                float startX = startPoint.x * scale;
                float startY = startPoint.y * scale;
                float endX = endPoint.x * scale;
                float endY = endPoint.y * scale;
                bitmapCanvas.drawLine(startX, startY, endX, endY, paint);
            }
        }
    }

    private void markDirty() {
        // The listener gets onOutlineStarted only once, on the first change after the view is
        // created.
        if (dirty) {
            return;
        }
        dirty = true;
        if (traceListener != null) {
            traceListener.onOutlineStarted();
        }
    }

    private void finishOutline() {
        // Appending the first point again closes the outline, so drawOutlines joins its end back
        // to its start.
        currentOutline.add(currentOutline.get(0));
        currentOutline = null;
        if (traceListener != null) {
            traceListener.onOutlineFinished();
        }
    }

    public void clearOutlines() {
        outlines.clear();
        markDirty();
        invalidate();
    }

    public boolean hasOutlines() {
        return outlines.size() > 0;
    }

    public String getImageId() {
        return imageId;
    }

    public ArrayList<ArrayList<PointF>> getNormalizedOutlines() {
        // Returns the live list, so changes the caller makes show up in this view.
        return outlines;
    }

    @Override
    public boolean isDirty() {
        // Reports whether the outlines were edited, not the framework's redraw flag.
        return dirty;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Traced outlines take priority; object rectangles appear only while the outline list is
        // empty.
        if (outlines != null && outlines.size() > 0) {
            drawOutlines(canvas);
        } else if (objectRects != null) {
            drawObjectRects(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The larger side becomes the normalizing scale, so both coordinates of an on-screen point
        // fall between 0 and 1.
        scale = w > h ? w : h;
        bitmap = Bitmap
                .createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float evX = event.getX();
        float evY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startOutline(evX, evY);
                break;
            case MotionEvent.ACTION_MOVE:
                addPoint(evX, evY);
                break;
            case MotionEvent.ACTION_UP:
                finishOutline();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setNormalizedObjectRects(List<RectF> normalizedObjectRects) {
        this.objectRects = normalizedObjectRects;
    }

    public void setNormalizedOutlines(
            ArrayList<ArrayList<PointF>> normalizedOutlines) {
        this.outlines = normalizedOutlines;
    }

    public void setTraceListener(TraceListener traceListener) {
        this.traceListener = traceListener;
    }
}
