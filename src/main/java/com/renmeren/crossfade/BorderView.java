/*
 * Draws a rectangle outline in a set color and thickness, with an optional solid fill. The
 * rectangle is inset by half the stroke width so that the whole stroke stays inside the canvas.
 * Each setter updates its paint and asks for a redraw.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class BorderView extends View {

  private Paint strokePaint;
  private int borderColor;
  private Paint fillPaint = null;
  private int thickness;

  public BorderView(Context context, int thickness, int borderColor) {
    super(context);
    this.borderColor = borderColor;
    strokePaint = new Paint();
    strokePaint.setColor(borderColor);
    strokePaint.setStyle(Paint.Style.STROKE);
    setBorderThickness(thickness);
  }

  public int getBorderColor() {
    return borderColor;
  }

  int getThickness() {
    return thickness;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    if (fillPaint != null) {
      // A stroke is centered on the edge of the rectangle, so an inset of thickness/2 keeps the
      // stroke inside the canvas; with integer division a thickness of 5 gives an inset of 2. The
      // fill is drawn first so that the stroke lies on top of it.
      canvas.drawRect(thickness / 2, thickness / 2, w - thickness / 2, h - thickness / 2, fillPaint);
    }
    canvas.drawRect(thickness / 2, thickness / 2, w - thickness / 2, h - thickness / 2, strokePaint);
  }

  public void setBorderColor(int borderColor) {
    if (this.borderColor != borderColor) {
      this.borderColor = borderColor;
      strokePaint.setColor(borderColor);
      invalidate();
    }
  }

  public void setBorderThickness(int thickness) {
    // When the thickness is unchanged, the paint is left as it is and no redraw is requested.
    if (this.thickness != thickness) {
      this.thickness = thickness;
      strokePaint.setStrokeWidth(thickness);
      invalidate();
    }
  }

  public void setFillColor(int color) {
    // A color of zero removes the fill, so onDraw then draws only the stroke; any other value
    // replaces the fill paint.
    if (color == 0) {
      fillPaint = null;
    } else {
      fillPaint = new Paint();
      fillPaint.setStyle(Paint.Style.FILL);
      fillPaint.setColor(color);
    }
    invalidate();
  }
}
