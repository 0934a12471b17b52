/*
 * A seek bar with a text label, inflated from a layout into this PercentageLayout. Disabling it
 * dims the label and disables the bar, and toString returns the label's text.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renmeren.crossfade.basic.R;

/**
 * A SeekBar with a label next to it, labeling the value
 * shown by the SeekBar.
 */
public class LabeledSeekBar extends PercentageLayout {

  TextView labelView;
  SeekBar seekBar;

  public LabeledSeekBar(Context context) {
    this(context, null);
  }

  public LabeledSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LabeledSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The layout must be inflated first, because both lookups search the children it adds.
    View.inflate(context, R.layout.seekbar_with_text, this);
    seekBar = findViewById(R.id.seekBar);
    labelView = findViewById(R.id.sbTextView);
  }

  public SeekBar getSeekBar() {
    return seekBar;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the children change here; the layout's own enabled state is left as it is, and a
    // disabled label is shown at 30% opacity.
    float alpha = enabled ? 1.0f : 0.3f;
    labelView.setAlpha(alpha);
    seekBar.setEnabled(enabled);
  }

  public void setLabelResource(int resid) {
    labelView.setText(resid);
  }

  @Override
  public String toString() {
    return labelView.getText().toString();
  }
}
