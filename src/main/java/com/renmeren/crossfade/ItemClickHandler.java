/*
 * Handles a click on one item's icon: when the owning SelectableItemsView allows selecting the
 * key, it flips the key's stored selected flag and recolors the enclosing item view, then forwards
 * the click, with the container and key, to the owner's listener if one is set.
 */
package com.renmeren.crossfade;

import android.graphics.Color;
import android.view.View;

class ItemClickHandler implements View.OnClickListener {
    final SelectableItemsView container;
    final Object key;
    final SelectableItemsView owner;

    ItemClickHandler(SelectableItemsView owner, Object key,
                     SelectableItemsView container) {
        this.owner = owner;
        this.key = key;
        this.container = container;
    }

    @Override
    public void onClick(View view) {
        if (owner.isItemSelectable(key)) {
            ButtonWithText itemView = owner.findItemView(view);
            boolean selected = !owner.isSelected(key);
            owner.selectedStates.put(key, selected);
            int color = selected ? 0x441bb3f5 : Color.TRANSPARENT;
            itemView.setBackgroundColor(color);
        }
        SelectableItemsView.ItemClickListener listener =
                owner.itemClickListener;
        if (listener != null) {
            listener.onItemClick(container, key);
        }
    }
}
