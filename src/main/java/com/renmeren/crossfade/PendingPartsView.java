/*
 * Shows the collage's pending parts as a horizontally scrolling row of CollagePartView children
 * inside one LinearLayout, and maps touch positions to parts or insertion indices. New parts get a
 * PartId built from the image id and a per-view counter. After bulk changes the view requests
 * layout and posts a PendingPartsScrollDownRunnable. MainActivity moves children between such rows
 * through getPartsContainer, so every child must be a CollagePartView for the casts here to hold.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.renmeren.crossfade.basic.R;
import com.renmeren.stitch.Log;
import com.renmeren.stitch.PartId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PendingPartsView extends HorizontalScrollView {
    private LinearLayout partsContainer;
    /**
     * Hands out part ids 0, 1, 2 and so on, so two parts of the same image still get different
     * PartIds.
     */
    private AtomicInteger idCounter = new AtomicInteger();

    public PendingPartsView(Context context) {
        this(context, null);
    }

    public PendingPartsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PendingPartsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        partsContainer = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        partsContainer.setLayoutParams(layoutParams);
        partsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(partsContainer);
    }

    int indexAt(int xPoint) {
        // The x position is relative to the view, so the scroll offset is added before comparing
        // it with the children's positions in the row.
        xPoint += getScrollX();
        for (int i = 0; i < partsContainer.getChildCount(); i++) {
            View childAt = partsContainer.getChildAt(i);
            // Returns the first child whose midpoint lies right of the point, the index an item
            // dropped there would be inserted at, or -1 past the last midpoint. Example: children
            // at left 4 and 108, each 100 wide, have midpoints 54 and 158, so x 120 gives 1.
            if (childAt.getLeft() + childAt.getWidth() / 2 > xPoint) {
                return i;
            }
        }
        return -1;
    }

    CollagePartView createPartView() {
        CollagePartView partView = new CollagePartView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each part gets a 4-pixel margin on the left, top and bottom, and none on the right.
        layoutParams.setMargins(4, 4, 0, 4);
        partView.setLayoutParams(layoutParams);
        return partView;
    }

    CollagePartView findPartAt(View view, PointF point) {
        // The point is converted from the given view's coordinates into the container's, then
        // checked against the container's vertical span before the children's horizontal spans.
        PointF pt = LayoutUtil.convertPoint(view, partsContainer, point);
        Log.d("ANDROID_GESTURE", "Touch in pending area. point in workspace=" + point + ", point in container=" + pt);
        if (pt.y < partsContainer.getTop() || pt.y > partsContainer.getBottom()) {
            return null;
        }
        CollagePartView partView;
        for (int i = 0; i < partsContainer.getChildCount(); ++i) {
            partView =
                    (CollagePartView) partsContainer.getChildAt(i);
            if (pt.x >= partView.getLeft() && pt.x <= partView.getRight()) {
                return partView;
            }
        }
        return null;
    }

    CollagePartView findPartView(PartId partId) {
        int cnt = partsContainer.getChildCount();
        for (int i = 0; i < cnt; i++) {
            CollagePartView partView = (CollagePartView) partsContainer.getChildAt(i);
            if (partView.getPartId().equals(partId)) {
                return partView;
            }
        }
        return null;
    }

    CollagePartView addPart(String imageId) {
        int id = this.idCounter.getAndAdd(1);
        PartId partId = new PartId(imageId, id);
        CollagePartView partView = createPartView();
        partView.setPartId(partId);
        addPartView(partView);
        // Newly added parts are editable; views made by setChildrenFromPartIds are left as
        // created.
        partView.setEditable(true);
        requestLayout();
        forceLayout();
        invalidate();
        // The scroll is posted rather than run now, after layout has been requested for the new
        // child.
        post(new PendingPartsScrollDownRunnable(this));
        return partView;
    }

    void addPartView(CollagePartView partView) {
        partsContainer.addView(partView);
    }

    void insertPartView(CollagePartView partView, int index) {
        partsContainer.addView(partView, index);
    }

    void clearParts() {
        partsContainer.removeAllViews();
    }

    void removePartView(CollagePartView partView) {
        partsContainer.removeView(partView);
    }

    void removePart(PartId partId) {
        // Removing an id that is not in the row does nothing.
        CollagePartView partView = findPartView(partId);
        if (partView != null) {
            removePartView(partView);
        }
    }

    List<PartId> getAllPartIds() {
        List<PartId> list = new ArrayList<>();
        for (int i = 0; i < partsContainer.getChildCount(); i++) {
            CollagePartView partView =
                    (CollagePartView) partsContainer.getChildAt(i);
            list.add(partView.getPartId());
        }
        return list;
    }

    List<CollagePartView> getAllPartViews() {
        List<CollagePartView> list = new ArrayList<>();
        for (int i = 0; i < partsContainer.getChildCount(); i++) {
            list.add((CollagePartView) partsContainer.getChildAt(i));
        }
        return list;
    }

    /**
     * Counts parts per image id: two parts of one image and one of another give counts 2 and 1.
     */
    Map<String, Integer> getImageIdCount() {
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < partsContainer.getChildCount(); i++) {
            CollagePartView partView =
                    (CollagePartView) partsContainer.getChildAt(i);
            String imageId = partView.getPartId().imageId();
            Integer count = map.get(imageId);
            if (count == null) {
                count = 0;
            }
            map.put(imageId, count + 1);
        }
        return map;
    }

    int getPartCount() {
        return partsContainer.getChildCount();
    }

    LinearLayout getPartsContainer() {
        return partsContainer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    void setChildrenFromPartIds(Collection<PartId> partIds) {
        // Replaces the whole row, creating a fresh view for each id in the collection's iteration
        // order.
        partsContainer.removeAllViews();
        for (PartId partId : partIds) {
            CollagePartView partView = createPartView();
            partView.setPartId(partId);
            partsContainer.addView(partView);
        }
        requestLayout();
        forceLayout();
        invalidate();
        post(new PendingPartsScrollDownRunnable(this));
    }

}
