/*
 * Sets up Robolectric tests of the app the way a user reaches it. serve() brings up
 * SmartStoresServer on localhost:8765, or answer() puts a fixed JSON reply on the same port. at()
 * gives the device a last known GPS fix, and start() then builds SmartStoresMainActivity and
 * settle() lets its requests answer. Both servers bind port 8765, so a test uses only one at a
 * time, since a second bind fails. Later helpers read the activity's state: the fragment in
 * R.id.fragment_container, the activity it hosts, that activity's MapView, its ItemizedOverlay pin
 * groups, and a balloon opened by a tap.
 */
package nl.garsafen.smartstores;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import nl.garsafen.smartstores.maps.ActivityHostFragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.SmartStoresServer;

/**
 * Starts the app as a user does: the stand-in server on baseURL's port, a location fix on the
 * device, then SmartStoresMainActivity with its places list loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SmartStoresTestBase {

    public static final double SHOP_LAT = 51.19410, SHOP_LNG = 5.98720;

    protected SmartStoresServer server;
    protected HttpServer fixed;
    protected SmartStoresMainActivity activity;

    /**
     * Runs after every test so the next one can bind port 8765 again; each field stays null when
     * the test did not start that server.
     */
    @After
    public void stopServers() {
        if (server != null) server.stop();
        if (fixed != null) fixed.stop(0);
    }

    protected void serve() throws Exception {
        server = SmartStoresServer.start(8765);
    }

    /** Answers every request on baseURL's port with the given JSON, in place of the stand-in. */
    protected void answer(final String json) throws Exception {
        // Backlog 0 lets the system choose its default queue length; the app's requests reach this
        // handler because it holds the port serve() would use.
        fixed = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        fixed.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Every path gets status 200 and the same body; the length is counted in bytes
                // rather than characters, so non-ASCII JSON still gets a correct Content-Length.
                byte[] body = json.getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        fixed.start();
    }

    protected static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A current timestamp matters because a reader that takes the newest fix among providers
        // compares these times.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    protected static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    protected static void at(double lat, double lng) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng));
    }

    protected SmartStoresMainActivity start() {
        // setup() takes the activity through create, start, resume and visible in one call, and
        // settle() then gives its first network requests time to answer.
        activity = Robolectric.buildActivity(SmartStoresMainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets requests answer and their callbacks run on the main thread. */
    protected static void settle() {
        // 25 rounds of 40 ms give the requests about one second in all; each round runs whatever
        // background threads have posted to the main looper so far, so a slower reply is missed.
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the action bar, built as the app builds it now, shows the item. */
    protected boolean menuShows(int id) {
        // A fresh menu each call reflects the activity's state now, and preparing after creating
        // matches the device order; an id the menu lacks makes findItem return null and this throw
        // a NullPointerException.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The text of a view on the screen shown; hidden screens keep theirs. */
    protected String text(int id) {
        // Searching only the shown fragment's view keeps a same-id view in a back-stack fragment
        // from being matched.
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    protected android.app.Activity hosted() {
        // Throws ClassCastException when the shown fragment is not an ActivityHostFragment.
        return ((ActivityHostFragment) shown()).getHostedActivity();
    }

    protected static MapView mapOf(android.app.Activity map) {
        return (MapView) map.findViewById(R.id.mapview);
    }

    protected static List<ItemizedOverlay<?>> pins(MapView map) {
        List<ItemizedOverlay<?>> pins = new ArrayList<ItemizedOverlay<?>>();
        // Loops over a copy, so the overlay list may change meanwhile without a
        // ConcurrentModificationException; non-itemized overlays such as the user-location one are
        // skipped, and the map's overlay order is kept, which tests index by.
        for (Overlay overlay : new ArrayList<Overlay>(map.getOverlays())) {
            if (overlay instanceof ItemizedOverlay) pins.add((ItemizedOverlay<?>) overlay);
        }
        return pins;
    }

    protected static int indexOf(ItemizedOverlay<?> pins, String title) {
        for (int i = 0; i < pins.size(); i++) {
            // First item with exactly this title, or -1; an item with a null title would throw.
            if (pins.getItem(i).getTitle().equals(title)) return i;
        }
        return -1;
    }

    /** Taps a pin, which shows its balloon on the map; returns the balloon. */
    protected static View tap(ItemizedOverlay<?> pins, int index, MapView map) {
        // onTap is protected, so it is reached by reflection; the tap is expected to add or show
        // the balloon as a child of the map.
        ReflectionHelpers.callInstanceMethod(ItemizedOverlay.class, pins, "onTap", ClassParameter.from(int.class, index));
        // The balloon is the visible child whose first child, taken as its title view, shows the
        // item's title; null when none matches.
        for (int i = 0; i < map.getChildCount(); i++) {
            View balloon = map.getChildAt(i);
            if (balloon.getVisibility() == View.VISIBLE && ((TextView) ((ViewGroup) balloon).getChildAt(0))
                    .getText().toString().equals(pins.getItem(index).getTitle())) {
                return balloon;
            }
        }
        return null;
    }
}
