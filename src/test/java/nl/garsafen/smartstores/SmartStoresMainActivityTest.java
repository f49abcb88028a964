/*
 * Drives the main activity through a whole session under Robolectric: places list, offers map,
 * layer switching, a promotion and its share, the VVV map and spot, and back all the way down. It
 * checks that back restores each screen with its data and menu.
 */
package nl.garsafen.smartstores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import nl.garsafen.smartstores.maps.SmartStoresMapActivity;
import nl.garsafen.smartstores.maps.SmartStoresMapFragment;

import org.junit.Test;

public class SmartStoresMainActivityTest extends SmartStoresTestBase {

    @Test
    public void startShowsPlacesWithActionBar() throws Exception {
        serve();
        at(SHOP_LAT, SHOP_LNG);
        start();
        assertNotNull(activity.getSupportActionBar());
        ListView places = (ListView) activity.findViewById(android.R.id.list);
        // The served data lists two places.
        assertEquals(2, places.getAdapter().getCount());
        // The location object already holds the reading given by at, 51.1941 to four decimals.
        assertEquals(51.1941f, activity.locationInfo.lastLat, 1e-4);
    }

    @Test
    public void placeOpensOffersMapThenBalloonOpensPromotionSharedAndBack() throws Exception {
        serve();
        at(SHOP_LAT, SHOP_LNG);
        start();
        ListView places = (ListView) activity.findViewById(android.R.id.list);
        places.performItemClick(null, 0, 0);
        settle();
        assertTrue(shown() instanceof SmartStoresMapFragment);
        SmartStoresMapActivity map = (SmartStoresMapActivity) hosted();
        // The map activity is hosted, with the main activity as its parent.
        assertSame(activity, map.getParent());
        MapView mapView = mapOf(map);
        // Map centre in microdegrees: 51.1941 × 1,000,000 = 51194100, within 5.
        assertEquals(51194100, mapView.getMapCenter().getLatitudeE6(), 5);
        ItemizedOverlay<?> pins = pins(mapView).get(0);
        assertEquals(4, pins.size());
        assertEquals(51194100, pins.getItem(0).getPoint().getLatitudeE6());

        // The offers map shows the layer items and hides share; each layer item switches the map
        // view.
        assertTrue(menuShows(R.id.normal));
        assertFalse(menuShows(R.id.share));
        shadowOf(activity).clickMenuItem(R.id.satellite);
        assertTrue(mapView.isSatellite());
        shadowOf(activity).clickMenuItem(R.id.normal);
        assertFalse(mapView.isSatellite());

        // Tapping the second pin's balloon opens that offer's promotion.
        tap(pins, 1, mapView).performClick();
        assertTrue(shown() instanceof SmartStoresPromotionFragment);
        assertEquals("Het Boekhuis", text(R.id.business));

        assertTrue(menuShows(R.id.share));
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text begins with the first word of that pin's snippet.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(pins.getItem(1).getSnippet().split(" ")[0]));

        // Opening the VVV map and going back must show the same promotion views, kept while
        // hidden.
        shadowOf(activity).clickMenuItem(R.id.vvv);
        settle();
        activity.onBackPressed();
        assertEquals("Het Boekhuis", text(R.id.business));
        assertEquals("Tweede boek", text(R.id.title));

        // On the VVV map the spots are the second overlay; a row of a spot's list opens another
        // promotion.
        shadowOf(activity).clickMenuItem(R.id.vvv);
        settle();
        MapView vvvMap = mapOf(hosted());
        ItemizedOverlay<?> spots = pins(vvvMap).get(1);
        tap(spots, indexOf(spots, "VVV Roermond"), vvvMap).performClick();
        settle();
        ((ListView) shown().getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        assertEquals("Café De Munt", text(R.id.business));
        // Back returns to the spot with its name, street and two slider pages intact.
        activity.onBackPressed();
        assertEquals("VVV Roermond", text(R.id.naam));
        assertEquals("Markt 17", text(R.id.straat));
        assertEquals(2, ((ViewPager) shown().getView().findViewById(R.id.slider)).getAdapter().getCount());
        // Two more backs reach the first promotion again; its share must use its own offer, not
        // the Café De Munt offer opened later.
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.share);
        share = (Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tweede boek"));

        // Back returns to the same hosted map activity, still with its four pins.
        activity.onBackPressed();
        assertSame(map, hosted());
        assertEquals(4, pins(mapOf(map)).get(0).size());
        // Leaving the map stops its own location layer and clears the layer items from the menu.
        activity.onBackPressed();
        assertFalse(map.ownLocation.isMyLocationEnabled());
        assertTrue(shown() instanceof SmartStoresPlacesListFragment);
        assertFalse(menuShows(R.id.normal));
    }
}
