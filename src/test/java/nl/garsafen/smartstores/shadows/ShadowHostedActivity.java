package nl.garsafen.smartstores.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: an activity started by a LocalActivityManager answers getParent() with the activity
 * that hosts it, as on a device.
 */
@Implements(Activity.class)
public class ShadowHostedActivity extends ShadowActivity {

    @RealObject
    private Activity hosted;

    @Implementation
    public Activity getParent() {
        // mParent is set only for child activities, so a top-level activity still gets null.
        return ReflectionHelpers.getField(hosted, "mParent");
    }
}
