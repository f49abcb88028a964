/*
 * Checks how the places list handles failed, empty and result-less replies, and the row that shows
 * the current location.
 */
package nl.garsafen.smartstores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SmartStoresPlacesListFragmentTest extends SmartStoresTestBase {

    private ListView places() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private SmartStoresPlacesListFragment fragment() {
        return (SmartStoresPlacesListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SmartStoresPlacesListFragment.TAG);
    }

    @Test
    public void failedRequestsShowTheirErrorCode() throws Exception {
        // Without a server the first request fails at network level, which AQuery reports as -101.
        start();
        assertEquals("Error:-101", ShadowToast.getTextOfLatestToast());
        serve();
        start();
        // With the list loaded, the server is stopped, so clicking a place makes showOffersIn fail
        // the same way.
        server.stop();
        server = null;
        ShadowToast.reset();
        places().performItemClick(null, 0, 0);
        settle();
        assertEquals("Error:-101", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyWithoutResultsShowsFout() throws Exception {
        // A JSON reply without a results array gives the Dutch fetch error instead of an empty
        // list.
        answer("{}");
        start();
        assertEquals("Fout bij het ophalen van de gegevens", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyResultsKeepTheEmptyListAndTestRowAddsTheLocation() throws Exception {
        answer("{\"results\": []}");
        at(SHOP_LAT, SHOP_LNG);
        start();
        // An empty results array leaves the fragment's own adapter on the list.
        assertSame(fragment().adapter, places().getAdapter());
        fragment().setTestRow(activity.locationInfo);
        // Gives the list a size before a row is built from its adapter.
        places().measure(0, 0);
        places().layout(0, 0, 320, 480);
        TextView row = (TextView) places().getAdapter().getView(0, null, places()).findViewById(R.id.place);
        // The row shows both coordinates as floats joined by " - ".
        assertEquals((float) SHOP_LAT + " - " + (float) SHOP_LNG, row.getText().toString());
    }
}
