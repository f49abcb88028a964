/*
 * Exercises the promotion screen: dragging the coupon to check an offer out, the location readings
 * and server replies that accept or refuse it, and the buttons that show or hide by the offer's
 * fields. Offers are built here, the drag is replayed as raw touch events, and its progress is
 * read from the coupon's background frame resource.
 */
package nl.garsafen.smartstores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SmartStoresPromotionFragmentTest extends SmartStoresTestBase {

    @Before
    public void paperSound() {
        // Robolectric's media player needs info for each source it plays; the coupon's paper sound
        // is declared 400 ms long and ready without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://nl.garsafen.smartstores/" + R.raw.paper),
                new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    /**
     * Builds an offer for one shop, putting longitude in the latitude slot and latitude in the
     * longitude slot, as the offer item expects.
     */
    private static SmartStoresOfferItem offer(String id, String shopid, String voorwaarden, String telephone,
            String website, String trcid) {
        return new SmartStoresOfferItem(new Fragment(), id, "Gratis koffie", "100%", "Bij elke vlaai",
                voorwaarden, "munt-vlaai", "2027-12-31 23:59:59", shopid, "Cafe De Munt", "Markt", "12",
                "6041 EL", "Roermond", telephone, String.valueOf(SHOP_LNG), String.valueOf(SHOP_LAT), website, trcid);
    }

    private static SmartStoresOfferItem munt() {
        // Offer 101 at shop 11, with every link and the phone filled in and no VVV id.
        return offer("101", "11", "http://www.demunt.example/voorwaarden", "0475-123456", "http://www.demunt.example", "");
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    /**
     * The resource id the coupon background was created from, which tells which animation frame is
     * shown.
     */
    private int frame() {
        return shadowOf(view(R.id.coupon).getBackground()).getCreatedFromResId();
    }

    private void touch(int action, float x) {
        // Touch events go straight to the coupon view, at height 10.
        view(R.id.coupon).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /** Drags the coupon from its left edge to x and lets go. */
    private void swipe(float x) {
        touch(MotionEvent.ACTION_DOWN, 5);
        touch(MotionEvent.ACTION_MOVE, x);
        touch(MotionEvent.ACTION_UP, x);
        settle();
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    /**
     * A coupon that has been put back is visible on its first frame, and offer 101 is not marked
     * in prefs.
     */
    private void assertCouponBack() {
        assertEquals(View.VISIBLE, view(R.id.coupon).getVisibility());
        assertEquals(R.drawable.coupon_00000, frame());
        assertEquals("", activity.prefs.getString("101"));
    }

    @Test
    public void swipeNearShopChecksOutAndOfferStaysUsed() throws Exception {
        serve();
        at(SHOP_LAT, SHOP_LNG);
        start().shopPromotion(munt());
        // Frames follow the finger in steps of width/21 pixels: on a 480-pixel screen 480 / 21 =
        // 22, so x = 44 is frame 2 and x = 242 is frame 11.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        touch(MotionEvent.ACTION_DOWN, 5);
        touch(MotionEvent.ACTION_MOVE, width / 21 * 2);
        assertEquals(R.drawable.coupon_00002, frame());
        // At frame 2 the discount text is half transparent.
        assertEquals(0.5f, view(R.id.couponkorting).getAlpha(), 0);
        touch(MotionEvent.ACTION_MOVE, width / 21 * 11);
        assertEquals(R.drawable.coupon_00011, frame());
        // Letting go at the right edge near the shop checks the offer out: the activated mark
        // appears and prefs store "used" under its id.
        touch(MotionEvent.ACTION_UP, width - 1);
        settle();
        assertEquals(100f, view(R.id.activated).getAlpha(), 0);
        assertEquals("used", activity.prefs.getString("101"));

        // Reopening a used offer hides the coupon.
        activity.onBackPressed();
        activity.shopPromotion(munt());
        assertEquals(View.INVISIBLE, view(R.id.coupon).getVisibility());
    }

    @Test
    public void swipeAwayFromShopChecksOutOnlyOnANearFreshFix() throws Exception {
        serve();
        // Away from the shop the swipe alone decides nothing; the verdict comes with the next
        // location update.
        at(51.0, 5.9);
        start().shopPromotion(munt());
        at(51.1, 5.9);
        swipe(activity.getWindowManager().getDefaultDisplay().getWidth() - 1);
        // After the swipe the shared location holds the latest reading, 51.1.
        assertEquals(51.1f, activity.locationInfo.lastLat, 1e-4);
        shadowOf(locationManager()).simulateLocation(location(51.1, 5.9));
        settle();
        // A new reading that is still away brings the refusal dialog and puts the coupon back.
        assertEquals("Coupon niet gebruikt", dialogTitle());
        assertCouponBack();

        ShadowAlertDialog.reset();
        swipe(activity.getWindowManager().getDefaultDisplay().getWidth() - 1);
        // A reading at the shop checks the offer out without a dialog.
        shadowOf(locationManager()).simulateLocation(location(SHOP_LAT, SHOP_LNG));
        settle();
        assertNull(dialogTitle());
        assertEquals("used", activity.prefs.getString("101"));

        swipe(activity.getWindowManager().getDefaultDisplay().getWidth() - 1);
        // Turning GPS off while a reading is awaited also refuses.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();
        assertEquals("Coupon niet gebruikt", dialogTitle());
    }

    @Test
    public void couponComesBackWhenReleasedEarlyOrRefused() throws Exception {
        serve();
        at(SHOP_LAT, SHOP_LNG);
        // Shop 99 with the word "null" for links; the device is at the shop, so only the drag and
        // the server decide.
        start().shopPromotion(offer("101", "99", "null", "null", "null", ""));
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // Let go at half width: the coupon returns and no dialog shows.
        swipe(width / 2);
        assertNull(dialogTitle());
        assertCouponBack();

        // A press and release at the edge with no move does not count as a swipe.
        touch(MotionEvent.ACTION_DOWN, width - 1);
        touch(MotionEvent.ACTION_UP, width - 1);
        settle();
        assertNull(dialogTitle());
        assertCouponBack();

        // A full swipe for this offer gets the error dialog and the coupon back.
        swipe(width - 1);
        assertEquals("Fout opgetreden", dialogTitle());
        assertCouponBack();

        ShadowAlertDialog.reset();
        // With the server gone, the swipe ends the same way.
        server.stop();
        server = null;
        swipe(width - 1);
        assertEquals("Fout opgetreden", dialogTitle());
        assertCouponBack();
    }

    @Test
    public void promotionButtonsFollowTheOffer() throws Exception {
        serve();
        at(SHOP_LAT, SHOP_LNG);
        // Dutch locale, so the end date's month name is Dutch.
        Locale.setDefault(new Locale("nl", "NL"));
        start().shopPromotion(offer("103", "13", "www.winkel.example/voorwaarden", "0475-1", "www.winkel.example", "null"));
        // "2027-12-31 23:59:59" is shown as its date only, with the month in words.
        assertEquals("Geldig t/m 31 december 2027", ((TextView) view(R.id.einde)).getText().toString());
        // A trcid of "null" hides the VVV button.
        assertEquals(View.INVISIBLE, view(R.id.vvvbutton).getVisibility());
        view(R.id.voorwaarden).performClick();
        assertEquals(Uri.parse("http://www.winkel.example/voorwaarden"), shadowOf(activity).getNextStartedActivity().getData());
        view(R.id.tel).performClick();
        assertEquals(Uri.parse("tel:0475-1"), shadowOf(activity).getNextStartedActivity().getData());
        view(R.id.map).performClick();
        // The map button uses latitude then longitude, swapped back from the item's fields, and
        // searches on street and city.
        assertEquals("geo:" + SHOP_LAT + "," + SHOP_LNG + "?q=Markt+Roermond",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // The web button shows the address as given.
        assertEquals("www.winkel.example", ((TextView) view(R.id.web)).getText().toString());

        // Fields holding the word "null" hide their buttons, the conditions as INVISIBLE and phone
        // and web as GONE; a trcid links the VVV button to that item.
        activity.shopPromotion(offer("102", "12", "null", "null", "null", "vvv-12345"));
        assertEquals(View.INVISIBLE, view(R.id.voorwaarden).getVisibility());
        assertEquals(View.GONE, view(R.id.tel).getVisibility());
        assertEquals(View.GONE, view(R.id.web).getVisibility());
        view(R.id.vvvbutton).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("item=vvv-12345"));

        // Offer 104, marked used beforehand, opens without a coupon; https links are kept as they
        // are.
        activity.prefs.putString("104", "used");
        activity.shopPromotion(offer("104", "14", "https://www.winkel.example/voorwaarden", "null", "https://www.winkel.example", ""));
        assertEquals(View.INVISIBLE, view(R.id.coupon).getVisibility());
        view(R.id.voorwaarden).performClick();
        assertEquals(Uri.parse("https://www.winkel.example/voorwaarden"), shadowOf(activity).getNextStartedActivity().getData());
        view(R.id.web).performClick();
        assertEquals(Uri.parse("https://www.winkel.example"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
