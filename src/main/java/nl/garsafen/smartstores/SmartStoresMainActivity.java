/*
 * Runs the app as one stack of screens: the places list is added once on a fresh start, and each
 * later screen (offers map, promotion, VVV map, VVV spot) is laid over the current one by show,
 * which hides the old fragment and pushes a back-stack entry. The two map screens are
 * ActivityHostFragments whose hosted activities get this activity's LocationInfo and are reached
 * through getHostedActivity right after show. A menu word held here decides which action bar items
 * onPrepareOptionsMenu shows. onBackPressed pops a screen, then sets that word and the promotion's
 * static offer from whatever is on top again.
 */
package nl.garsafen.smartstores;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import nl.garsafen.smartstores.maps.ActivityHostFragment;
import nl.garsafen.smartstores.maps.SmartStoresMapActivity;
import nl.garsafen.smartstores.maps.SmartStoresMapFragment;
import nl.garsafen.smartstores.persistance.SmartStoresPreferences;
import nl.garsafen.smartstores.utils.OpenUDID_manager;
import nl.garsafen.smartstores.vvv.SmartStoresVVVMapActivity;
import nl.garsafen.smartstores.vvv.SmartStoresVVVMapFragment;
import nl.garsafen.smartstores.vvv.SmartStoresVVVSpotFragment;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The start of the app: shows one screen at a time (places list, offers map, promotion, VVV map,
 * VVV spot) and the action bar that works on the screen shown.
 */
public class SmartStoresMainActivity extends SherlockFragmentActivity {

    /**
     * Public and set in onCreate, so all three are null until it runs.
     */
    public MixpanelAPI mMixpanel;
    public SmartStoresPreferences prefs;
    public LocationInfo locationInfo;

    private AQuery aq;
    // "map" shows the layer items, "share" the share item, any other word neither
    private String menu = "null";
    // The offer of each promotion kept for back; SmartStoresPromotionFragment.offer holds one only.
    private final Map<Fragment, SmartStoresOfferItem> offers = new HashMap<Fragment, SmartStoresOfferItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws; the spinner
        // then starts hidden until showLoading turns it on.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);
        setSupportProgressBarIndeterminateVisibility(false);

        mMixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
        // The backup agent backs up this file by this name.
        prefs = new SmartStoresPreferences(getSharedPreferences("nl.garsafen.smartstores", MODE_PRIVATE));
        locationInfo = new LocationInfo(this);
        // Reads or creates the installation id, so OpenUDID_manager.getOpenUDID returns it from
        // here on instead of null.
        OpenUDID_manager.sync(this);
        aq = new AQuery(this);

        // After a recreation the fragment manager restores the stack itself; adding here again
        // would put a second places list into the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SmartStoresPlacesListFragment(),
                            SmartStoresPlacesListFragment.TAG)
                    .commit();
        }
    }

    /**
     * Shows the fragment over the current screen, which is hidden with its views kept; back
     * returns to that screen as it was.
     */
    private void show(Fragment fragment, String tag) {
        // Lower screens stay added but hidden, so current is the top screen; its map location
        // updates are stopped before it goes out of sight.
        Fragment current = shown();
        stopMyLocation(current);
        getSupportFragmentManager().beginTransaction()
                .hide(current)
                .add(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
        // Applies the transaction now, because every caller reaches into the new fragment straight
        // after show (setOffer, setSpot, getHostedActivity).
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Several fragments sit in the container at once; the code relies on this lookup returning the
     * one added last, which is the visible top.
     */
    private Fragment shown() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Fetches the place's offers as JSON from baseURL/offers/<place>; Uri.encode turns a name like
     * "Den Bosch" into Den%20Bosch. AQuery calls back on the main thread, and the map screen opens
     * only when a JSON object came back; otherwise a toast shows the status code, such as
     * Error:-101 when the request failed at network level.
     */
    public void showOffersIn(String place) {
        String URL = getResources().getString(R.string.baseURL) + "/offers/" + Uri.encode(place);
        aq.ajax(URL, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null) {
                    SmartStoresMapFragment map = new SmartStoresMapFragment();
                    show(map, SmartStoresMapFragment.TAG);
                    // The map gets the shared LocationInfo and then this data; getHostedActivity
                    // works here only because show has already applied the transaction.
                    SmartStoresMapActivity activity = (SmartStoresMapActivity) map.getHostedActivity();
                    activity.locationinfo = locationInfo;
                    activity.loadData(json);
                    MenuEnabled("map");
                } else {
                    Toast.makeText(SmartStoresMainActivity.this, "Error:" + status.getCode(),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The item goes to the fragment and into offers, keyed by this fragment instance, so back can
     * hand it to the static offer field again after later promotions have replaced it.
     */
    public void shopPromotion(SmartStoresOfferItem item) {
        SmartStoresPromotionFragment promotion = new SmartStoresPromotionFragment();
        show(promotion, SmartStoresPromotionFragment.TAG);
        promotion.setOffer(item);
        offers.put(promotion, item);
        MenuEnabled("share");
    }

    public void showVVVSpot(JSONObject spot) {
        SmartStoresVVVSpotFragment vvvSpot = new SmartStoresVVVSpotFragment();
        show(vvvSpot, SmartStoresVVVSpotFragment.TAG);
        vvvSpot.setSpot(spot);
    }

    private void showVVVMap() {
        SmartStoresVVVMapFragment vvvMap = new SmartStoresVVVMapFragment();
        show(vvvMap, SmartStoresVVVMapFragment.TAG);
        SmartStoresVVVMapActivity activity = (SmartStoresVVVMapActivity) vvvMap.getHostedActivity();
        activity.locationinfo = locationInfo;
        activity.loadVVVdata();
    }

    /**
     * Only the two map screens track location; any other fragment, or null, is left alone.
     */
    private void stopMyLocation(Fragment fragment) {
        if (fragment instanceof SmartStoresMapFragment) {
            ((SmartStoresMapActivity) ((ActivityHostFragment) fragment).getHostedActivity()).stopMyLocation();
        } else if (fragment instanceof SmartStoresVVVMapFragment) {
            ((SmartStoresVVVMapActivity) ((ActivityHostFragment) fragment).getHostedActivity()).stopMyLocation();
        }
    }

    /**
     * Reads the device's location again; the map activities hold this same locationInfo.
     */
    public void reloadLocation() {
        locationInfo.refresh(this);
    }

    /**
     * Stores the word and asks for the menu to be rebuilt; onPrepareOptionsMenu then reads it, so
     * MenuEnabled("map") shows normal and satellite and hides share.
     */
    public void MenuEnabled(String menu) {
        this.menu = menu;
        supportInvalidateOptionsMenu();
    }

    public void showLoading(boolean loading) {
        setSupportProgressBarIndeterminateVisibility(loading);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.share).setVisible(this.menu.equals("share"));
        menu.findItem(R.id.normal).setVisible(this.menu.equals("map"));
        menu.findItem(R.id.satellite).setVisible(this.menu.equals("map"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The top screen; each item below acts on it.
        Fragment fragment = shown();
        switch (item.getItemId()) {
        case R.id.share:
            // The code expects a promotion or VVV spot on top here, the screens for which the word
            // "share" is set.
            Intent share = fragment instanceof SmartStoresPromotionFragment
                    ? ((SmartStoresPromotionFragment) fragment).getShareIntent()
                    : ((SmartStoresVVVSpotFragment) fragment).getShareIntent();
            startActivity(Intent.createChooser(share, getString(R.string.menu_share)));
            return true;
        case R.id.normal:
        case R.id.satellite:
            // The item's id picks the layer word passed to whichever map screen is on top;
            // anything that is not the offers map is taken to be the VVV map.
            String layar = item.getItemId() == R.id.normal ? "normal" : "satellite";
            if (fragment instanceof SmartStoresMapFragment) {
                ((SmartStoresMapActivity) ((ActivityHostFragment) fragment).getHostedActivity()).setLayar(layar);
            } else {
                ((SmartStoresVVVMapActivity) ((ActivityHostFragment) fragment).getHostedActivity()).setLayar(layar);
            }
            return true;
        case R.id.vvv:
            showVVVMap();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Order matters: the leaving screen stops its spot work and location first and drops its offer
     * entry, then the pop is applied at once so shown() returns the screen now on top, whose kind
     * sets the menu word. On the places list the back stack is empty, so super finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = shown();
        if (fragment instanceof SmartStoresVVVSpotFragment) {
            ((SmartStoresVVVSpotFragment) fragment).cancel();
        }
        stopMyLocation(fragment);
        offers.remove(fragment);
        super.onBackPressed();
        getSupportFragmentManager().executePendingTransactions();
        fragment = shown();
        // Both map screens are ActivityHostFragments, as the casts in stopMyLocation show.
        if (fragment instanceof ActivityHostFragment) {
            MenuEnabled("map");
        } else if (fragment instanceof SmartStoresPromotionFragment
                || fragment instanceof SmartStoresVVVSpotFragment) {
            if (fragment instanceof SmartStoresPromotionFragment) {
                // Puts the returning promotion's own offer back into the static field, which a
                // later promotion may have overwritten, so share then uses that offer.
                SmartStoresPromotionFragment.offer = offers.get(fragment);
            }
            MenuEnabled("share");
        } else {
            MenuEnabled("null");
        }
    }
}
