/*
 * Base class for a horizontally scrolling strip of ButtonWithText items keyed by K. Subclasses
 * register each item once through addItem from setupItems. setItems then picks which registered
 * items are shown and in what order. Clicks on an item's icon go to an ItemClickHandler, which may
 * toggle the key's selection and then notifies itemClickListener.
 */
package com.renmeren.crossfade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SelectableItemsView<K> extends HorizontalScrollView {
    LinearLayout itemContainer;
    /**
     * All registered items by key; orderedKeys holds only those currently shown.
     */
    Map<K, ButtonWithText> itemViews = new LinkedHashMap<>();

    ItemClickListener itemClickListener;
    List<K> orderedKeys = new ArrayList<>();
    /**
     * Sparse map: a key with no entry counts as not selected.
     */
    Map<K, Boolean> selectedStates = new HashMap<>();

    public SelectableItemsView(Context context) {
        this(context, null);
    }

    public static interface ItemClickListener {
        public void onItemClick(View view, Object key);
    }

    public SelectableItemsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectableItemsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0xff5e6266);
        itemContainer = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        itemContainer.setLayoutParams(layoutParams);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemContainer);
        // Calls the subclass's setupItems from inside this constructor, before any subclass field
        // initializers have run, so setupItems cannot rely on subclass fields.
        setupItems(context);
    }

    ButtonWithText findItemView(View view) {
        // Walks up from the clicked view, an item's icon button, to the first enclosing
        // ButtonWithText; returns null if it reaches a non-View parent first.
        while (view != null) {
            if (view instanceof ButtonWithText) {
                return (ButtonWithText) view;
            }
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                view = (View) parent;
            } else {
                break;
            }
        }
        return null;
    }

    private void bindClickListener(View view, K key) {
        // This view is passed as both the owner and the container.
        ItemClickHandler clickHandler = new ItemClickHandler(this, key, this);
        view.setOnClickListener(clickHandler);
    }

    public Map<K, ButtonWithText> getItemViews(List<K> keys) {
        Map<K, ButtonWithText> result = new HashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            K key = keys.get(i);
            result.put(key, itemViews.get(key));
        }
        return result;
    }

    protected abstract void setupItems(Context context);

    protected void addItem(K key, ButtonWithText itemView) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(4, 4, 4, 4);
        itemView.setLayoutParams(layoutParams);
        View iconView = itemView.getIconButton();
        // Only the icon button gets the click handler, and the item is registered but not shown
        // until setItems lists its key.
        bindClickListener(iconView, key);
        itemViews.put(key, itemView);
    }

    public boolean isItemSelectable(K key) {
        // Selection is off unless a subclass overrides this; where it returns true, clicks toggle
        // the item's highlight.
        return false;
    }

    public void setItems(List<K> keys) {
        if (orderedKeys.equals(keys)) {
            return;
        }
        for (K oldKey : orderedKeys) {
            View itemView = itemViews.get(oldKey);
            itemContainer.removeView(itemView);
        }
        orderedKeys.clear();

        for (K key : keys) {
            orderedKeys.add(key);
            View itemView = itemViews.get(key);
            itemContainer.addView(itemView);
        }
        requestLayout();
    }

    public boolean isSelected(K key) {
        Boolean value = selectedStates.get(key);
        return value == null ? false : value.booleanValue();
    }

    void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

}
