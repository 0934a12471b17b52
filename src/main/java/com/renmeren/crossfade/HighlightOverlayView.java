/*
 * Full-size overlay that shades everything outside one rectangle in translucent white, outlines
 * that rectangle, and draws a text callout in a filled box above or below it. The owner sets the
 * rectangle, already in this view's coordinates, and the text, then adds the view. The first
 * touch-down removes it from its parent. Nothing is drawn until a rectangle has been set.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renmeren.crossfade.basic.R;

public class HighlightOverlayView extends View {
    private Paint outlinePaint;
    private Paint innerPaint;
    private Paint fillPaint;
    private Paint shadePaint;
    private TextPaint textPaint;
    private String text;
    private RectF highlightedRect;

    public HighlightOverlayView(Context context) {
        this(context, null);
    }

    public HighlightOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HighlightOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.MITER);
        outlinePaint.setStrokeWidth(8);

        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeJoin(Paint.Join.MITER);
        innerPaint.setStrokeWidth(4);

        fillPaint = new Paint();
        fillPaint.setColor(0xEEF8DE7E);
        fillPaint.setStyle(Paint.Style.FILL);

        shadePaint = new Paint();
        shadePaint.setColor(0x99FFFFFF);
        shadePaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        // The text size is 20 density-independent pixels; for example, 40 pixels on a screen with
        // density 2.0.
        float density = getResources().getDisplayMetrics().density;
        float textSize = 20.0f;
        textPaint.setTextSize(density * textSize);
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.highlightedRect == null) {
            return;
        }

        // TODO: all these magic numbers should be dpiAdjusted
        int maxWidth = getWidth() * 4 / 5;
        // Text wraps at four fifths of the view width and is centered. textWidth uses that full
        // width, not the measured lines, so the box is always 80% of the view's width.
        StaticLayout textLayout = new StaticLayout(
                text, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER,
                1.0f, 1.0f, true);
        int buffer = 8;
        float textWidth = maxWidth;
        float textHeight = textLayout.getHeight();
        float tx;
        // The callout goes on the side with more room. If the space above top exceeds the space
        // below bottom, the box is centered half its height above top; otherwise it is centered
        // half its height below bottom, so it touches that edge. Example: top 300, bottom 500,
        // view 1000 tall gives 300 above and 500 below, so the box goes below.
        float ty = this.highlightedRect.top > getBottom() - this.highlightedRect.bottom
                ? this.highlightedRect.top - textHeight / 2
                : this.highlightedRect.bottom + textHeight / 2;
        tx = this.highlightedRect.centerX();
        // Clamped horizontally so the box stays inside the view. For example, a 1000-wide view
        // gives textWidth 800, and a center x of 150 is moved to 400.
        if (tx - textWidth / 2 < 0) {
            tx = textWidth / 2;
        }
        if (tx + textWidth / 2 > getWidth()) {
            tx = getWidth() - textWidth / 2;
        }
        RectF textRect = new RectF(tx - textWidth / 2, ty - textHeight / 2,
                tx + textWidth / 2, ty + textHeight / 2);
        // Four bands around the rectangle are shaded, so the highlighted area itself stays clear.
        canvas.drawRect(0, 0, getWidth(), this.highlightedRect.top, shadePaint);
        canvas.drawRect(0, this.highlightedRect.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, this.highlightedRect.top, this.highlightedRect.left, this.highlightedRect.bottom, shadePaint);
        canvas.drawRect(this.highlightedRect.right, this.highlightedRect.top, getWidth(), this.highlightedRect.bottom, shadePaint);

        canvas.drawRoundRect(highlightedRect, buffer, buffer, outlinePaint);
        // The box gets a square-cornered stroke first, then a rounded translucent yellow fill on
        // top.
        canvas.drawRoundRect(textRect, 0, 0, innerPaint);
        canvas.drawRoundRect(textRect, buffer, buffer, fillPaint);

        canvas.save();
        // StaticLayout draws from its own origin, so the canvas is moved to the box's top-left
        // corner and restored afterwards.
        canvas.translate(tx - textWidth / 2, ty - textHeight / 2);
        textLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
        }
        // Returning false leaves the touch unconsumed by this view.
        return false;
    }

    void setHighlightedRect(RectF highlightedRect) {
        this.highlightedRect = highlightedRect;
    }

    void setText(String text) {
        this.text = text;
    }
}
