package nl.garsafen.smartstores.maps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

/**
* A fragment that hosts one single activity.  A derived fragment need only override the
* {@link #getActivityClass()} method to identify which activity should be hosted
* in the fragment.
*/
public abstract class ActivityHostFragment extends LocalActivityManagerFragment {

    private static final String ACTIVITY_TAG = "hosted";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = new Intent(getActivity(), getActivityClass());
        // The fixed tag makes every lookup in getHostedActivity reach the activity started here.
        Window w = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);
        View wd = w != null ? w.getDecorView() : null;
        if (wd != null) {
                // A view that still has a parent cannot be returned as a fragment view, so the
                // decor view is detached first.
                ViewParent parent = wd.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(wd);
                }

                wd.setVisibility(View.VISIBLE);
                wd.setFocusableInTouchMode(true);
                if(wd instanceof ViewGroup) {
                    ((ViewGroup) wd).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }

            // Null when no window was returned; the fragment then has no view.
            return wd;
        }
    
    
    /**
     * Names the activity to start through an explicit Intent.
     */
    protected abstract Class<? extends Activity> getActivityClass();

    /**
* Returns the {@link Activity} started in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
* @return the Activity hosted in this fragment
*/
public Activity getHostedActivity() {
    return getLocalActivityManager().getActivity(ACTIVITY_TAG);
}
}
