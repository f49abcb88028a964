// Stand-in for Google Maps v1's ItemizedOverlay: holds the items that populate()
// fetches from the subclass and tracks which one has the focus.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    // Replaced as a whole by populate().
    private List<Item> items = new ArrayList<Item>();
    private Item focus;
    private int lastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        List<Item> fresh = new ArrayList<Item>();
        int count = size();
        for (int i = 0; i < count; i++) {
            fresh.add(createItem(i));
        }
        items = fresh;
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    public void setFocus(Item item) {
        focus = item;
        if (item != null) {
            lastFocusedIndex = items.indexOf(item);
        }
    }

    public Item getFocus() {
        return focus;
    }

    public int getLastFocusedIndex() {
        return lastFocusedIndex;
    }

    // A tap on the item at index: it gets the focus and the tap is consumed.
    protected boolean onTap(int index) {
        // Maps v1's onTap(int) does nothing and returns false; this stub focuses the item.
        setFocus(getItem(index));
        return true;
    }
}
