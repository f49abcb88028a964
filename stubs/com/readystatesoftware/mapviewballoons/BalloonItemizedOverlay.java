// Stand-in for the map balloons library's BalloonItemizedOverlay: a tap on an item
// shows one code-built balloon (title and snippet) on the MapView; a click on it
// calls onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mapView;
    private LinearLayout balloon;
    private TextView titleView;
    private TextView snippetView;
    private int balloonIndex = -1;
    private Item balloonItem;
    private boolean snapToCenter = true;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    @Override
    protected boolean onTap(int index) {
        super.onTap(index);
        Item item = getItem(index);
        showBalloon(index, item);
        if (snapToCenter) {
            mapView.getController().animateTo(item.getPoint());
        }
        return true;
    }

    // Called when the balloon of the item at index is clicked.
    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    /**
     * Hides only this overlay's balloon; the library also hides those of the other balloon
     * overlays on the map.
     */
    public void hideAllBalloons() {
        if (balloon != null) {
            balloon.setVisibility(View.GONE);
        }
    }

    public void setShowClose(boolean showClose) {
        // The code-built balloon has no close button.
    }

    public void setShowDisclosure(boolean showDisclosure) {
        // The code-built balloon has no disclosure arrow.
    }

    public void setSnapToCenter(boolean snapToCenter) {
        this.snapToCenter = snapToCenter;
    }

    public void setBalloonBottomOffset(int pixels) {
        // The balloon is not placed over its pin, so it needs no offset.
    }

    private void showBalloon(int index, Item item) {
        if (balloon == null) {
            Context context = mapView.getContext();
            balloon = new LinearLayout(context);
            balloon.setOrientation(LinearLayout.VERTICAL);
            balloon.setClickable(true);
            titleView = new TextView(context);
            snippetView = new TextView(context);
            balloon.addView(titleView);
            balloon.addView(snippetView);
            balloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (balloonItem != null) {
                        onBalloonTap(balloonIndex, balloonItem);
                    }
                }
            });
        }
        if (balloon.getParent() == null) {
            mapView.addView(balloon, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        balloonIndex = index;
        balloonItem = item;
        titleView.setText(item.getTitle());
        snippetView.setText(item.getSnippet());
        balloon.setVisibility(View.VISIBLE);
    }
}
