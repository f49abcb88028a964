/*
 * Ties the VVV map to ActivityHostFragment by returning SmartStoresVVVMapActivity from
 * getActivityClass, with TAG as its fixed identifier string.
 */
package nl.garsafen.smartstores.vvv;

import android.app.Activity;

import nl.garsafen.smartstores.maps.ActivityHostFragment;

public class SmartStoresVVVMapFragment extends ActivityHostFragment {
	
	public static final String TAG = "VVVmapFragment";

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return SmartStoresVVVMapActivity.class;
	}
}
