/*
 * Hosts SmartStoresMapActivity inside a fragment by returning it as the class that
 * ActivityHostFragment starts; TAG is a public name for this fragment.
 */
package nl.garsafen.smartstores.maps;

import android.app.Activity;

public class SmartStoresMapFragment extends ActivityHostFragment {

    public static final String TAG = "mapFragment";

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return SmartStoresMapActivity.class;
    }
}
