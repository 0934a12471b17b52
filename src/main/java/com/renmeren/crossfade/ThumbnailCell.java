/*
 * A grid cell, inflated from a layout, whose height always equals its width. It shows a selection
 * mark and a count label while its image is selected, and both start hidden.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renmeren.crossfade.basic.R;

public class ThumbnailCell extends FrameLayout {

  View selectionMark;
  TextView selectionCountLabel;

  public ThumbnailCell(Context context) {
    this(context, null);
  }

  public ThumbnailCell(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ThumbnailCell(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(context, R.layout.thumbnail_layout, this);
    selectionMark = findViewById(R.id.imgSelectionMark);
    selectionCountLabel = findViewById(R.id.labelSelectionCount);
    selectionMark.setVisibility(INVISIBLE);
    selectionCountLabel.setVisibility(INVISIBLE);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width spec is passed for both dimensions, so the height follows the column width and
    // each cell comes out square.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec); // Make square for grid
  }

  public void setSelectionCount(int numTimesSelected) {
    // Any nonzero count shows both views, and the label shows the number, so a count of 2 reads
    // "2". A count of zero hides both again, and INVISIBLE keeps their space in the cell.
    if (numTimesSelected != 0) {
      selectionMark.setVisibility(VISIBLE);
      selectionCountLabel.setVisibility(VISIBLE);
      selectionCountLabel.setText(Integer.toString(numTimesSelected));
    } else {
      selectionMark.setVisibility(INVISIBLE);
      selectionCountLabel.setVisibility(INVISIBLE);
    }
  }
}
