/*
 * Places each child at a left, top, width and height given as fractions of the layout's own size,
 * read from XML attributes or set in code on PercentageLayoutParams. childArea turns those
 * fractions into pixel bounds and, when the child has a positive aspect ratio, shrinks and centers
 * the area to keep it. onMeasure and onLayout both call childArea, so each child is measured
 * exactly at the size it is laid out at. checkLayoutParams and the generateLayoutParams overrides
 * make every child carry PercentageLayoutParams, which the casts in onMeasure and onLayout need.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Size;

/**
 * A ViewGroup that places each child at a position and size given as fractions of its own size.
 * A child with a size or an aspect ratio is fitted, centered, into its area keeping that aspect.
 */
public class PercentageLayout extends ViewGroup {

    public static class PercentageLayoutParams extends ViewGroup.LayoutParams {
        public float left;
        public float top;
        /**
         * Width and height default to 1, so a child without values fills the whole layout.
         */
        public float width = 1;
        public float height = 1;
        public Size size;
        /**
         * Used only when size is null; zero or less turns off aspect fitting.
         */
        public float aspectRatio;

        public PercentageLayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public PercentageLayoutParams(Context context, AttributeSet attrs) {
            super(MATCH_PARENT, MATCH_PARENT);
            // Missing attributes keep the defaults 0, 0, 1, 1; recycle returns the TypedArray for
            // reuse.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentageLayout_Layout);
            left = a.getFloat(R.styleable.PercentageLayout_Layout_left, 0);
            top = a.getFloat(R.styleable.PercentageLayout_Layout_top, 0);
            width = a.getFloat(R.styleable.PercentageLayout_Layout_width, 1);
            height = a.getFloat(R.styleable.PercentageLayout_Layout_height, 1);
            a.recycle();
        }

        float getAspectRatio() {
            // A set size wins over aspectRatio: a 4000x3000 size gives 1.333 whatever aspectRatio
            // holds.
            return size != null ? (float) size.getWidth() / size.getHeight() : aspectRatio;
        }
    }

    public PercentageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Returns the area of the child in this layout's coordinates: left, top, right, bottom. */
    private int[] childArea(PercentageLayoutParams params, int totalWidth, int totalHeight) {
        float left = params.left * totalWidth;
        float top = params.top * totalHeight;
        float width = params.width * totalWidth;
        float height = params.height * totalHeight;
        float aspectRatio = params.getAspectRatio();
        // Fits the area to the ratio: in a 1000x500 layout, fractions 0.1, 0.2, 0.5, 0.6 give a
        // 500x300 area at 100,100; with ratio 1 it is wider than 1, so width becomes 300 and left
        // moves by 100 to 200, giving 200,100,500,400.
        if (aspectRatio > 0) {
            if (width / height > aspectRatio) {
                left += (width - height * aspectRatio) / 2;
                width = height * aspectRatio;
            } else {
                top += (height - width / aspectRatio) / 2;
                height = width / aspectRatio;
            }
        }
        // Each edge is cut to an int separately, so a child's size may differ by a pixel from the
        // rounded fraction.
        return new int[]{(int) left, (int) top, (int) (left + width), (int) (top + height)};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The spec sizes are taken whatever their mode, so the layout always claims the full size
        // it is offered.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int[] area = childArea((PercentageLayoutParams) child.getLayoutParams(), width, height);
            child.measure(MeasureSpec.makeMeasureSpec(area[2] - area[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(area[3] - area[1], MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Computes the same areas as onMeasure from the size actually given, so position and
            // measured size agree.
            int[] area = childArea((PercentageLayoutParams) child.getLayoutParams(), r - l, b - t);
            child.layout(area[0], area[1], area[2], area[3]);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentageLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new PercentageLayoutParams();
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // The given params' values are dropped: a child added with other params fills the whole
        // layout.
        return new PercentageLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof PercentageLayoutParams;
    }
}
