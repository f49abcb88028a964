// Stand-in for the map balloons library's TapControlledMapView: a MapView that
// passes a single tap (touch down, then up close by and soon) to its listener.
package com.readystatesoftware.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.MapView;

public class TapControlledMapView extends MapView {
    private OnSingleTapListener singleTapListener;
    private float downX;
    private float downY;
    private long downTime = -1;

    public TapControlledMapView(Context context) {
        super(context);
    }

    public TapControlledMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener;
    }

    /**
     * No double-tap zoom here, unlike the library's view; only single taps are handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downTime = ev.getEventTime();
            return true; // so the UP reaches this view too
        }
        if (action == MotionEvent.ACTION_UP && downTime >= 0 && isTap(ev)
                && singleTapListener != null && singleTapListener.onSingleTap(ev)) {
            handled = true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            downTime = -1;
        }
        return handled;
    }

    private boolean isTap(MotionEvent up) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        return Math.abs(up.getX() - downX) <= slop
                && Math.abs(up.getY() - downY) <= slop
                && up.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout();
    }
}
