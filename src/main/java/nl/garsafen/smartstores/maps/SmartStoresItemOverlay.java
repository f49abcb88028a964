/*
 * Keeps pins in its own list, which the balloon overlay reads through createItem and size, and
 * forwards balloon taps to one listener by index.
 */
package nl.garsafen.smartstores.maps;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

/**
 * The pins of a map; a tap on a pin's balloon is handed to the listener with the pin's index.
 */
public class SmartStoresItemOverlay extends BalloonItemizedOverlay<OverlayItem> {

    private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
    private OnBalloonTapListener balloonTapListener;

    public interface OnBalloonTapListener {
        void onBalloonTap(int index);
    }

    public SmartStoresItemOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker, mapView);
    }

    public void addOverlay(OverlayItem overlay) {
        overlays.add(overlay);
        // ItemizedOverlay caches its items, so populate must run after each add for the new pin to
        // be drawn and tappable.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return overlays.get(i);
    }

    @Override
    public int size() {
        return overlays.size();
    }

    /**
     * Keeps only the listener, replacing any earlier one.
     */
    public void setOnBallonTapListener(int id, OnBalloonTapListener listener) {
        balloonTapListener = listener;
    }

    @Override
    protected boolean onBalloonTap(int index, OverlayItem item) {
        if (balloonTapListener != null) {
            balloonTapListener.onBalloonTap(index);
        }
        // Returns true so the tap counts as handled, with or without a listener.
        return true;
    }
}
