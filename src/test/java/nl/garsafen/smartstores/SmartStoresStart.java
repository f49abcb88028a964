package nl.garsafen.smartstores;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start: the stand-in server, a location fix in Roermond, then the app under
 * Robolectric; prints what the first screen shows.
 */
public class SmartStoresStart extends SmartStoresTestBase {

    @Test
    public void showPlaces() throws Exception {
        serve();
        // The fix is set before start(), as in the other tests, so the first screen uses it.
        at(SHOP_LAT, SHOP_LNG);
        start();
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter places = list.getAdapter();
        for (int i = 0; i < places.getCount(); i++) {
            // Each row's text is read from R.id.place in the view the adapter builds.
            TextView row = (TextView) places.getView(i, null, list).findViewById(R.id.place);
            System.out.println("   " + row.getText());
        }
    }
}
