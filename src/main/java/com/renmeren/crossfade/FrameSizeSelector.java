/*
 * Builds the row of frame aspect-ratio buttons. Each Size in a fixed static list becomes a
 * ButtonWithText, and its icon is looked up by a drawable name built from the width and height.
 * The same list is then passed to setItems as the values the buttons select.
 */
package com.renmeren.crossfade;

import android.content.Context;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers a set of icons to select the frame aspect ratio.
 */
public class FrameSizeSelector extends SelectableItemsView<Size> {
    /**
     * The order of this list is the order of the buttons. Each ratio is stored as a small integer
     * width:height pair, not as pixels.
     */
    private static List<Size> frameSizes = new ArrayList<Size>();

    static {
        frameSizes.add(new Size(1, 1));
        frameSizes.add(new Size(3, 2));
        frameSizes.add(new Size(4, 3));

        frameSizes.add(new Size(2, 1));
        frameSizes.add(new Size(2, 3));
        frameSizes.add(new Size(3, 4));

        frameSizes.add(new Size(1, 2));
    }

    public FrameSizeSelector(Context context) {
        super(context);
    }

    private void addFrameOption(Context context, Size frameSize, Integer squareLabelResourceId) {
        int nw = frameSize.getWidth();
        int nh = frameSize.getHeight();
        // For example, Size(3, 2) looks up the drawable ic_frame3w2h. getIdentifier returns 0 when
        // no such drawable exists.
        String resName = String.format("ic_frame%dw%dh", nw, nh);
        int resId = context.getResources().getIdentifier(
                resName, "drawable", context.getPackageName());
        ButtonWithText button = new ButtonWithText(context);
        button.setIconResource(resId);
        if (squareLabelResourceId == null) {
            // NOTE: the aspect labels are not translated nor localized.
            button.setLabelText(String.format("%d:%d", nw, nh));
        } else {
            button.setLabelResource(squareLabelResourceId);
        }
        addItem(frameSize, button);
    }

    @Override
    protected void setupItems(Context context) {
        for (Size frameSize : frameSizes) {
            // Only a ratio with equal sides, here 1:1, gets the translated square label; every
            // other ratio shows its digits.
            Integer squareResId = frameSize.getWidth() != frameSize.getHeight()
                    ? null : R.string.frameSize_square;
            addFrameOption(context, frameSize, squareResId);
        }
        setItems(frameSizes);
    }
}
