/*
 * Draws a fixed guide figure over a translucent white background: two vertical black lines set one
 * eighth of the width to each side of the center, and from each of them two lines that meet at the
 * middle of the nearer side edge.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CrosshairView extends View {
    private Paint paint = new Paint();

    public CrosshairView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setBackgroundColor(0x33FFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int cx = w / 2;
        int cy = h / 2;
        int indent = w / 8;
        canvas.drawLine(cx - indent, 0, cx - indent, h, this.paint);
        canvas.drawLine(cx + indent, 0, cx + indent, h, this.paint);

        // Example: on an 800-pixel-wide canvas, indent is 100 and lineWidth is 300. The slanted
        // lines start 8 pixels outside the vertical lines, 300 pixels above and below center.
        int lineWidth = 3 * w / 8;
        int sx = cx - indent - 8;
        int ex = 0;
        canvas.drawLine(sx, cy - lineWidth, ex, cy, this.paint);
        canvas.drawLine(sx, cy + lineWidth, ex, cy, this.paint);

        sx = cx + indent + 8;
        ex = w;
        canvas.drawLine(sx, cy - lineWidth, ex, cy, this.paint);
        canvas.drawLine(sx, cy + lineWidth, ex, cy, this.paint);
    }
}
