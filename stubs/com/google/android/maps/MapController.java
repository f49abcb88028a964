// Stand-in for Google Maps v1's MapController: keeps the centre that its MapView
// reports back; no map is drawn, so the zoom level only comes back to the caller.
package com.google.android.maps;

public class MapController {
    GeoPoint center = new GeoPoint(0, 0);

    MapController() {
    }

    public void animateTo(GeoPoint point) {
        center = point;
    }

    /**
     * Returns the level as given; Maps v1 clamps it to the map's range.
     */
    public int setZoom(int zoomLevel) {
        return zoomLevel;
    }
}
