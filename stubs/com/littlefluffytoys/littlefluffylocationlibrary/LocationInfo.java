// Stand-in for the Little Fluffy Location Library's LocationInfo: the newest last
// known location among all of the device's location providers.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationInfo {
    public float lastLat;
    public float lastLong;

    public LocationInfo(Context context) {
        refresh(context);
    }

    // Keeps the previous values when no provider knows a location.
    public void refresh(Context context) {
        // Reads the providers directly; the library reads the fix its own service stored.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        Location newest = null;
        for (String provider : manager.getProviders(false)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // No permission for this provider: skip it.
            }
        }
        if (newest != null) {
            lastLat = (float) newest.getLatitude();
            lastLong = (float) newest.getLongitude();
        }
    }
}
