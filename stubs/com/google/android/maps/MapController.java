// Stand-in for Google Maps v1's MapController: keeps the centre and zoom level
// that its MapView reports back.
package com.google.android.maps;

public class MapController {
    // Volatile: the app sets the zoom from worker threads.
    volatile GeoPoint center = new GeoPoint(0, 0);
    volatile int zoom = 1;

    MapController() {
    }

    public void animateTo(GeoPoint point) {
        center = point;
    }

    public int setZoom(int zoomLevel) {
        zoom = zoomLevel;
        return zoom;
    }
}
