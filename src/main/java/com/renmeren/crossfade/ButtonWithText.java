/*
 * Compound view that pairs an image button with a text label, both inflated from a layout into
 * this PercentageLayout. Its size is always forced square from the height it is offered. Enabling
 * or disabling it toggles whether the icon can be clicked and fades both the icon and the label.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renmeren.crossfade.basic.R;

class ButtonWithText extends PercentageLayout {

    ImageButton iconButton;
    TextView label;

    public ButtonWithText(Context context) {
        this(context, null);
    }

    public ButtonWithText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.button_with_text, this);
        iconButton = findViewById(R.id.btButton);
        label = findViewById(R.id.btTextView);
        iconButton.setPadding(0, 0, 0, 0);
        iconButton.setImageResource(R.drawable.ic_remove);

        // Auto-sizing text needs API 26, so older devices keep the layout's fixed text size. The
        // label shrinks from 17 to 4 dp in 1 dp steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            label.setAutoSizeTextTypeUniformWithConfiguration(4, 17, 1, 1);
    }

    public ImageButton getIconButton() {
        return iconButton;
    }

    public void setIconResource(int resourceId) {
        iconButton.setImageResource(resourceId);
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is ignored, and the height size is passed as an exact size for both axes.
        // For example, a 120 px tall slot yields a 120x120 button even when less width was
        // offered.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Here we enforce square buttons
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the image button is really disabled. The label is just dimmed to 30% alpha.
        iconButton.setAlpha(enabled ? 1.0f : 0.3f);
        label.setAlpha(enabled ? 1.0f : 0.3f);
        iconButton.setEnabled(enabled);

    }

    public void setLabelResource(int stringResourceId) {
        label.setText(stringResourceId);
    }

    public String toString() {
        return label.getText().toString();
    }
}
