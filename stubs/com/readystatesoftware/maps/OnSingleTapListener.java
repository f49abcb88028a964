// Stand-in for the map balloons library's OnSingleTapListener: told about a single
// tap on a TapControlledMapView.
package com.readystatesoftware.maps;

import android.view.MotionEvent;

public interface OnSingleTapListener {
    boolean onSingleTap(MotionEvent e);
}
