/*
 * Exercises the VVV map screen through the main activity. The user's location is set, the vvv menu
 * item is picked, and the map activity hosted in the shown fragment is read. One test uses
 * SmartStoresServer: it follows a pin's balloon to the spot screen and one of its offers, then
 * backs out step by step. Another serves three hand-built points of different partner levels and
 * checks their pin groups and how a map tap closes balloons. The last builds
 * SmartStoresVVVMapActivity alone and feeds loadData directly.
 */
package nl.garsafen.smartstores.vvv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.List;

import nl.garsafen.smartstores.R;
import nl.garsafen.smartstores.SmartStoresPromotionFragment;
import nl.garsafen.smartstores.SmartStoresTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SmartStoresVVVMapActivityTest extends SmartStoresTestBase {

    /**
     * acties is pasted in raw, so it takes a comma-separated list of offer objects or an empty
     * string; coordinates are written as quoted strings.
     */
    private static String point(String name, String level, double lat, double lng, String acties) {
        return "{\"name\":\"" + name + "\",\"partnerlevel\":\"" + level + "\",\"latitude\":\"" + lat
                + "\",\"longitude\":\"" + lng + "\",\"acties\":[" + acties + "],\"images\":[],"
                + "\"description\":\"<p>Kort</p>\",\"street\":\"Markt\",\"housenr\":\"1\","
                + "\"zipcode\":\"6041 EL\",\"city\":\"Roermond\",\"trcid\":\"vvv-1\"}";
    }

    /**
     * The lat argument lands in "longitude" and lng in "latitude"; loadDataPlotsOffers relies on
     * this, expecting offer("2", 51.2, 5.99) to plot at latitude 51200000 microdegrees.
     */
    private static String offer(String id, double lat, double lng) {
        return "{\"id\":\"" + id + "\",\"Titel\":\"Koffie\",\"Korting\":\"50%\",\"Actietekst\":\"Bij vlaai\","
                + "\"Voorwaarden\":\"null\",\"path\":\"p\",\"Einde\":\"2027-12-31 23:59:59\",\"shopid\":\"1\","
                + "\"business\":\"Winkel " + id + "\",\"street\":\"Markt\",\"housenr\":\"1\",\"zipcode\":\"6041\","
                + "\"city\":\"Roermond\",\"telephone\":\"null\",\"latitude\":\"" + lng + "\",\"longitude\":\"" + lat
                + "\",\"website\":\"null\",\"trcid\":\"\"}";
    }

    /**
     * The location goes in before start(), and settle() after the menu click lets the map's data
     * request answer before the MapView is read.
     */
    private MapView openVVVMap() {
        at(SHOP_LAT, SHOP_LNG);
        start();
        shadowOf(activity).clickMenuItem(R.id.vvv);
        settle();
        return mapOf(hosted());
    }

    @Test
    public void vvvMapShowsThreeKindsAndASpotLeadsToItsOffer() throws Exception {
        // This first open runs with nothing on the port, so the satellite item must show even
        // without data; the next openVVVMap starts a fresh main activity once the server is up.
        openVVVMap();
        assertTrue(menuShows(R.id.satellite));
        serve();
        MapView map = openVVVMap();
        SmartStoresVVVMapActivity vvv = (SmartStoresVVVMapActivity) hosted();
        List<ItemizedOverlay<?>> kinds = pins(map);
        // The three pin groups in overlay order hold 2, 2 and 1 items from the server's data.json.
        assertEquals(3, kinds.size());
        assertEquals(2, kinds.get(0).size());
        assertEquals(2, kinds.get(1).size());
        assertEquals(1, kinds.get(2).size());
        assertEquals("Designer Outlet Roermond", kinds.get(2).getItem(0).getTitle());
        // The snippet is cut to 44 characters, the last four being " ...", so 40 characters of the
        // description remain.
        assertTrue(kinds.get(2).getItem(0).getSnippet().endsWith(" ..."));
        assertEquals(44, kinds.get(2).getItem(0).getSnippet().length());
        assertTrue(menuShows(R.id.satellite));

        vvv.findViewById(R.id.vvvbottombutton).performClick();
        assertEquals("http://www.tourist-info.example", shadowOf(vvv).getNextStartedActivity().getDataString());

        // Clicking the balloon of the pin titled Ons Roermond opens its spot fragment in the main
        // activity.
        tap(kinds.get(1), indexOf(kinds.get(1), "Ons Roermond"), map).performClick();
        settle();
        SmartStoresVVVSpotFragment spot = (SmartStoresVVVSpotFragment) shown();
        assertEquals("Ons Roermond", text(R.id.naam));
        ViewPager slider = (ViewPager) activity.findViewById(R.id.slider);
        assertEquals(1, slider.getAdapter().getCount());
        assertTrue(menuShows(R.id.share));
        shadowOf(activity).clickMenuItem(R.id.share);
        // The started activity is a chooser, so the share intent itself sits in its EXTRA_INTENT
        // extra.
        Intent share = (Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("item=vvv-56789"));
        ListView acties = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, acties.getAdapter().getCount());
        // Position 1 is the second of the spot's two offers, and clicking it opens that offer's
        // promotion screen.
        acties.performItemClick(null, 1, 1);
        assertTrue(shown() instanceof SmartStoresPromotionFragment);
        assertEquals("Fietsenmaker Roer", text(R.id.business));

        // The first back press returns to the same spot fragment; the second leaves it, and 700 ms
        // of idle time let the slider's adapter empty to 0 while the same hosted map keeps its
        // three groups.
        activity.onBackPressed();
        assertSame(spot, shown());
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, slider.getAdapter().getCount());
        assertSame(vvv, hosted());
        assertEquals(3, pins(map).size());
        activity.onBackPressed();
        // The third back press is expected to switch off location tracking on the map's location
        // overlay.
        assertTrue(!vvv.userLocation.isMyLocationEnabled());
    }

    @Test
    public void storeBesidePlainPointShowsAndMapTapClosesAllBalloons() throws Exception {
        // Partner levels 0, -1 and 1; the balloon click further down shows that the level -1 point
        // Winkel ends up alone in the third group.
        answer("{\"results\":[" + point("Punt", "0", 51.19, 5.98, "") + ","
                + point("Winkel", "-1", 51.19, 5.99, "") + ","
                + point("Smart", "1", 51.20, 5.98, offer("7", 51.20, 5.98)) + "]}");
        MapView map = openVVVMap();
        List<ItemizedOverlay<?>> kinds = pins(map);
        assertEquals(1, kinds.get(1).size());
        assertEquals(1, kinds.get(2).size());

        View plain = tap(kinds.get(0), 0, map);
        View store = tap(kinds.get(2), 0, map);
        // A down and an up at one spot 10 ms apart make a single tap on the map, which must hide
        // both balloons even though they belong to different groups.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300, 300, 0));
        assertEquals(View.GONE, plain.getVisibility());
        assertEquals(View.GONE, store.getVisibility());

        tap(kinds.get(2), 0, map).performClick();
        assertEquals("Winkel", text(R.id.naam));
        // Winkel has no acties, so its offer list is expected to collapse to height 0.
        assertEquals(0, activity.findViewById(R.id.list).getLayoutParams().height);
    }

    @Test
    public void loadDataPlotsOffers() throws Exception {
        ActivityController<SmartStoresVVVMapActivity> controller = Robolectric.buildActivity(SmartStoresVVVMapActivity.class).setup();
        SmartStoresVVVMapActivity vvv = controller.get();
        vvv.offers = new JSONArray();
        vvv.loadVVVdata();
        vvv.loadData(new JSONObject("{\"results\":[" + offer("1", 51.19, 5.98) + "," + offer("2", 51.2, 5.99) + "]}"));
        // The user-location overlay must stay on the map after loadData adds the offer pins, which
        // land in the first itemized group.
        assertTrue(mapOf(vvv).getOverlays().contains(vvv.userLocation));
        ItemizedOverlay<?> pins = pins(mapOf(vvv)).get(0);
        assertEquals(2, pins.size());
        // A delta of 5 microdegrees allows for rounding when 51.2 degrees becomes 51200000.
        assertEquals(51200000, pins.getItem(1).getPoint().getLatitudeE6(), 5);
        tap(pins, 1, mapOf(vvv));
        // Recreating the activity with a balloon open has no assertion; any exception thrown
        // during the rebuild fails the test.
        controller.recreate();
    }
}
