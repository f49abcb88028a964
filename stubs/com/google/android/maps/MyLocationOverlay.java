// Stand-in for Google Maps v1's MyLocationOverlay: only remembers whether
// location tracking is switched on.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
    private boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    /**
     * Always true here; Maps v1 returns false when no provider can be enabled.
     */
    public boolean enableMyLocation() {
        enabled = true;
        return true;
    }

    public void disableMyLocation() {
        enabled = false;
    }

    public boolean isMyLocationEnabled() {
        return enabled;
    }
}
