/*
 * Shows offers as pins on a tappable map and passes a tapped offer to the parent activity.
 * onCreate sets up the map, the pin overlay and its balloon listener. loadData later recenters on
 * the last known location and, when given JSON, rebuilds the overlays from its "results" array,
 * which it keeps in offers. A balloon tap reads that same array by pin index and builds a
 * SmartStoresOfferItem for the parent's shopPromotion, so loadData must have run before a tap. The
 * focused pin index is saved and restored through the "focused_1" bundle key.
 */
package nl.garsafen.smartstores.maps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;

import java.util.List;
import java.util.Locale;

import nl.garsafen.smartstores.R;
import nl.garsafen.smartstores.SmartStoresMainActivity;
import nl.garsafen.smartstores.SmartStoresOfferItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartStoresMapActivity extends MapActivity  {
	private TapControlledMapView mapView;
	private MapController mapController;
	/**
	 * Live overlay list of mapView; loadData clears it and re-adds the layers.
	 */
	private List<Overlay> mapOverlays;
	public MyLocationOverlay ownLocation;

	private SmartStoresItemOverlay itemizedOverlay;
	/**
	 * Set from outside; when null, loadData does not recenter the map.
	 */
	public LocationInfo locationinfo;
	/**
	 * Last loaded "results" array, set by loadData and read by index on balloon taps.
	 */
	public JSONArray offers;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.map);

	    // Sets the process-wide default locale to Dutch (Netherlands), which affects all later
	    // locale-dependent formatting in the app.
	    Locale.setDefault(new Locale("nl", "NL"));
	    
	    mapView = (TapControlledMapView) findViewById(R.id.mapview);
	    mapView.setClickable(true);
	    mapView.setBuiltInZoomControls(true);
	    // A single tap on the map closes any open balloon, and returning true marks the tap as
	    // handled.
	    mapView.setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public boolean onSingleTap(MotionEvent e) {
              itemizedOverlay.hideAllBalloons();
              return true;
            }
          });
	    
	    mapController = mapView.getController();
	    // GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated by
	    // intValue, giving about 52089633 for this latitude. The point is used only as the
	    // first-launch center.
	    Double lat = 52.089633 * 1E6;
	    Double lng = 5.619507 * 1E6;
	    GeoPoint point = new GeoPoint (lat.intValue(),lng.intValue());
	    mapOverlays = mapView.getOverlays();
	    Drawable drawable = this.getResources().getDrawable(R.drawable.pin);
	    itemizedOverlay = new SmartStoresItemOverlay(drawable, mapView);

    	// The tapped index is read directly from offers. Any missing key throws JSONException and
    	// the tap only logs it. The cast below needs the parent to be SmartStoresMainActivity.
    	itemizedOverlay.setOnBallonTapListener(0, new SmartStoresItemOverlay.OnBalloonTapListener() {
			@Override
			public void onBalloonTap(int index) {
				try {
					JSONObject offer = offers.getJSONObject(index);
					SmartStoresOfferItem item = new SmartStoresOfferItem(
							new Fragment(),
							offer.getString("id"),
							offer.getString("Titel"),
							offer.getString("Korting"),
							offer.getString("Actietekst"),
							offer.getString("Voorwaarden"),
							offer.getString("path"),
							offer.getString("Einde"),
							offer.getString("shopid"),
							offer.getString("business"),
							offer.getString("street"),
							offer.getString("housenr"),
							offer.getString("zipcode"),
							offer.getString("city"),
							offer.getString("telephone"),
							offer.getString("latitude"),
							offer.getString("longitude"),
							offer.getString("website"),
							offer.getString("trcid"));
					
					((SmartStoresMainActivity)getParent()).shopPromotion(item);
				} catch (JSONException e) {
					Log.w("JSONException", e.toString());
				}
			}
		});

    	itemizedOverlay.setShowClose(false);
    	itemizedOverlay.setShowDisclosure(true);
    	itemizedOverlay.setSnapToCenter(true);
	    // Only a fresh start centers the map at zoom 9. On recreation the saved focus index is
	    // reapplied, and -1 (no saved focus) or an index outside the current items is ignored.
	    if (icicle == null) {
		    mapController.animateTo(point);
		    mapController.setZoom(9);
	    } else {
	        int focused_index = icicle.getInt("focused_1", -1);
	        if (focused_index >= 0 && focused_index < itemizedOverlay.size()) {
	            itemizedOverlay.setFocus(itemizedOverlay.getItem(focused_index));
	        }
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    // Stops location updates while paused; ownLocation stays null until loadData first creates
	    // it.
	    if (ownLocation != null) ownLocation.disableMyLocation();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // The index is written only when a pin has focus, so onCreate's default of -1 means no
        // focus.
        if (itemizedOverlay.getFocus() != null) {
            outState.putInt("focused_1", itemizedOverlay.getLastFocusedIndex());
        }
        super.onSaveInstanceState(outState);
	}

	/**
	 * Zet locatie bepaling uit
	 */
	public void stopMyLocation() {
	    if (ownLocation != null) ownLocation.disableMyLocation();
	}

	/**
	 * Wijzig Layar
	 */
	public void setLayar(String layar) {
		// Any other value leaves the map mode unchanged, and a null argument throws
		// NullPointerException.
		if (layar.equals("normal")) mapView.setSatellite(false);
		if (layar.equals("satellite")) mapView.setSatellite(true);
	}

	public void loadData(JSONObject json) {
		// When a last known fix exists, the map jumps to it at street-level zoom 18, whether or
		// not json is given.
		if (locationinfo != null) {
			Float lat = locationinfo.lastLat;
			Float lng = locationinfo.lastLong;
			Double lat6 = lat * 1E6;
			Double lng6 = lng * 1E6;
			GeoPoint point = new GeoPoint (lat6.intValue(),lng6.intValue());
			mapController.animateTo(point);
			mapController.setZoom(18);
		}
		
		if (json != null)
	    {
			// Parsing runs on the UI thread, which draws the map, after the clear below.
			Runnable addToMap = new Runnable() {
                @Override
                public void run() {
            		try {
            			// offers is replaced here so balloon taps index the newest results. The
            			// tap listener reads entry i for pin i, so pins must be added in array
            			// order.
            			offers = json.getJSONArray("results");

            			for (int i = 0, l = offers.length(); i < l; i++) {
            				JSONObject offer = offers.getJSONObject(i);
        					Double lat6 = Double.parseDouble(offer.getString("latitude")) * 1E6;
        					Double lng6 = Double.parseDouble(offer.getString("longitude")) * 1E6;
        					GeoPoint point = new GeoPoint (lng6.intValue(),lat6.intValue());
        					OverlayItem overlayitem = new OverlayItem(
        							point,
        							offer.getString("business"),
        							offer.getString("Titel")+" "+offer.getString("Korting"));
        					
        					// An index that already holds a pin gets a new pin only when both its
        					// latitude and longitude differ from the existing one. Indexes past
        					// the current size always get a pin; for example, with two pins and
        					// three results, result 2 is always added.
        					if (itemizedOverlay.size() > i) {
        						OverlayItem thisoverlay = itemizedOverlay.getItem(i);
        						GeoPoint thispoint =thisoverlay.getPoint();
            					if (
            							((thispoint.getLatitudeE6() != point.getLatitudeE6()) &&
									    (thispoint.getLongitudeE6() != point.getLongitudeE6()))
            						 )
            					{
                					itemizedOverlay.addOverlay(overlayitem);
            					}
        					} else {
        						itemizedOverlay.addOverlay(overlayitem);
        					}
            			}
						itemizedOverlay.setBalloonBottomOffset(30);
	            		// The pin overlay goes back on the map only when it holds items, because
	            		// the clear in loadData removed it. A JSONException partway through skips
	            		// this step, so pins added so far stay off the map.
	            		if(itemizedOverlay.size()>0) mapOverlays.add(itemizedOverlay);
     	            	mapController.setZoom(18);
    					mapView.postInvalidate();
        				
        			}	catch (JSONException e) {
        				Log.w("JSONException", e.toString());
        			}
                }
			};
   
            // Open balloons are hidden before every overlay is removed, including the previous pin
            // layer.
            itemizedOverlay.hideAllBalloons();
			mapOverlays.clear();

			// The location overlay is created once and then reused. It is re-added because the
			// clear dropped it, and enableMyLocation starts updates that onPause and
			// stopMyLocation turn off.
			if (ownLocation == null) ownLocation = new MyLocationOverlay (this, mapView);
			mapView.getOverlays().add(ownLocation);
			mapView.postInvalidate();
			ownLocation.enableMyLocation();
			// runOnUiThread runs the parsing at once when already on the UI thread and otherwise
			// queues it.
			runOnUiThread(addToMap);
	    }
	}
}
