/*
 * Shows tourist-info points on a Google map inside a parent SmartStoresMainActivity. onCreate
 * builds three item overlays, one per category, and gives each a balloon-tap listener. That
 * listener looks up the tapped index in the list that fed the overlay and hands the JSON object to
 * the parent. loadVVVdata centers the map on the last known location, turns on the user-location
 * overlay and, only while offers is null, fetches nearby points. It sorts the results into three
 * lists and fills the overlays on the UI thread. loadData instead clears the map and shows a given
 * result set in the first overlay alone.
 */
package nl.garsafen.smartstores.vvv;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.garsafen.smartstores.R;
import nl.garsafen.smartstores.SmartStoresMainActivity;
import nl.garsafen.smartstores.maps.SmartStoresItemOverlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getParent() result is cast to SmartStoresMainActivity, so this activity only works when
 * hosted by that activity.
 */
public class SmartStoresVVVMapActivity extends MapActivity {

	private TapControlledMapView mapView;
	/**
	 * Null until loadVVVdata first runs, which is why onPause and stopMyLocation check it before
	 * disabling.
	 */
	public MyLocationOverlay userLocation;
	private MapController mapController;
	private SmartStoresItemOverlay itemizedOverlay;
	private SmartStoresItemOverlay VVVOverlay;
	private SmartStoresItemOverlay VVVSmartLidOverlay;

	private List<Overlay> mapOverlays;

	/**
	 * Null until a response is parsed, and loadVVVdata fetches only while it is null. loadData
	 * also overwrites it.
	 */
	public JSONArray offers;

	private AQuery aq;
	
	/**
	 * vvvpoints holds results whose partnerlevel is not "-1" and whose acties array is empty.
	 * vvvsmartpoints holds those with a non-empty acties array, and vvvstores those with
	 * partnerlevel "-1". Each parse appends to these lists and nothing clears them.
	 */
	private ArrayList<JSONObject> vvvpoints = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> vvvsmartpoints = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> vvvstores = new ArrayList<JSONObject>();

	/**
	 * Set from outside; both loaders recenter the map on lastLat/lastLong only when it is
	 * non-null.
	 */
	public LocationInfo locationinfo;


	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.vvvmap);
		
		ImageButton vvvbutton = (ImageButton) findViewById(R.id.vvvbottombutton);
		vvvbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				((SmartStoresMainActivity)SmartStoresVVVMapActivity.this.getParent()).mMixpanel.track("vvvClickWebsite", null);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.tourist-info.example"));
				startActivity(browserIntent);
			}
		});

		

		// Locale.setDefault changes the default for the whole app process, not only this screen.
		Locale.setDefault(new Locale("nl", "NL"));

		mapView = (TapControlledMapView) findViewById(R.id.mapview);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);


		// A tap on the map outside the markers closes the open balloons in all three overlays.
		// Returning true consumes the tap.
		mapView.setOnSingleTapListener(new OnSingleTapListener() {
			@Override
			public boolean onSingleTap(MotionEvent e) {
				itemizedOverlay.hideAllBalloons();
				VVVOverlay.hideAllBalloons();
				VVVSmartLidOverlay.hideAllBalloons();
				return true;
			}
		});

		mapController = mapView.getController();

		// default map center
		// GeoPoint takes integer microdegrees: 52.089633 * 1E6 = 52089633. intValue() truncates
		// any fraction.
		Double geoLat = 52.089633 *1E6;
		Double geoLng = 5.619507 *1E6;
		GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());          

		// This is the map view's own overlay list, so adding to it or clearing it changes what is
		// drawn.
		mapOverlays = mapView.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.vvvmiddenlimburglidpin);
		itemizedOverlay = new SmartStoresItemOverlay(drawable, mapView);

		// The index is a position within this overlay and is resolved against vvvpoints.
		itemizedOverlay.setOnBallonTapListener(0, new SmartStoresItemOverlay.OnBalloonTapListener() {
			public void onBalloonTap(int index) {
				JSONObject spot = vvvpoints.get(index);
				((SmartStoresMainActivity)getParent()).showVVVSpot(spot);
				((SmartStoresMainActivity)getParent()).MenuEnabled("share");
			}
		});

		// Balloons show no close button, show a disclosure marker and snap the map to the tapped
		// item.
		itemizedOverlay.setShowClose(false);
		itemizedOverlay.setShowDisclosure(true);
		itemizedOverlay.setSnapToCenter(true);
		
		//normal vvvs
		
		VVVOverlay = new SmartStoresItemOverlay(this.getResources().getDrawable(R.drawable.vvvmiddenlimburgpin), mapView);

		// Resolves taps against vvvstores, which holds the partnerlevel "-1" results.
		VVVOverlay.setOnBallonTapListener(0, new SmartStoresItemOverlay.OnBalloonTapListener() {
			public void onBalloonTap(int index) {
				JSONObject spot = vvvstores.get(index);
				((SmartStoresMainActivity)getParent()).showVVVSpot(spot);
				((SmartStoresMainActivity)getParent()).MenuEnabled("share");
			}
		});

		VVVOverlay.setShowClose(false);
		VVVOverlay.setShowDisclosure(true);
		VVVOverlay.setSnapToCenter(true);
		
		//smartlid vvv
		
		
		
		VVVSmartLidOverlay = new SmartStoresItemOverlay(this.getResources().getDrawable(R.drawable.vvvmiddenlimburgsmartpin), mapView);

		// Resolves taps against vvvsmartpoints, which holds the results with a non-empty acties
		// array.
		VVVSmartLidOverlay.setOnBallonTapListener(0, new SmartStoresItemOverlay.OnBalloonTapListener() {
			public void onBalloonTap(int index) {
				JSONObject spot = vvvsmartpoints.get(index);
				((SmartStoresMainActivity)getParent()).showVVVSpot(spot);
				((SmartStoresMainActivity)getParent()).MenuEnabled("share");
			}
		});

		VVVSmartLidOverlay.setShowClose(false);
		VVVSmartLidOverlay.setShowDisclosure(true);
		VVVSmartLidOverlay.setSnapToCenter(true);



		// Handle onCreate event
		if (icicle == null) {
			// this is the initial creation of this activity, so zoom/center the map

			mapController.animateTo(point);

			mapController.setZoom(9);

		} 
		else {
			// the activity is being recreated; restore the focused item
			int focusedIndex = icicle.getInt("focused_1", -1);
			// The default of -1, used when no focus was saved, fails the >= 0 test, and the upper
			// bound skips indexes beyond the items present.
			if (focusedIndex >= 0 && focusedIndex < itemizedOverlay.size()) {
				itemizedOverlay.setFocus(itemizedOverlay.getItem(focusedIndex));
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (userLocation != null) {
			// Stops location updates while the activity is paused.
			userLocation.disableMyLocation();
		}

	}

	@Override
	protected boolean isRouteDisplayed() {


		// MapActivity requires this answer; no route is ever drawn here.
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save the state of the map

		//handle if there's an item currently in focus (i.e. the info balloon is displayed)
		if (itemizedOverlay.getFocus() != null) {
			// Uses the same "focused_1" key that onCreate reads back.
			outState.putInt("focused_1", itemizedOverlay.getLastFocusedIndex());
		}

		super.onSaveInstanceState(outState);
	}

	public void stopMyLocation(){
		if (userLocation != null) {
			userLocation.disableMyLocation();
		} 
	}
	/**
	 * Only "normal" and "satellite" change the view; any other string leaves it unchanged, and
	 * layar must be non-null.
	 */
	public void setLayar(String layar){
		if (layar.equals("normal")){
			mapView.setSatellite(false);
		}
		if (layar.equals("satellite")){
			mapView.setSatellite(true);
		}
	}

	public void loadVVVdata() {

		if (locationinfo!=null){
			Float latitude = locationinfo.lastLat;
			Float longitude = locationinfo.lastLong;
			// The Float is widened to double and scaled to microdegrees, so 52.1f gives about
			// 52100000 after truncation. Float precision makes the last digits approximate.
			Double geoLat = latitude*1E6;
			Double geoLng = longitude*1E6;
			GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());          
			mapController.animateTo(point);
			mapController.setZoom(16);
		}


		// The location overlay is created and added once; later calls reuse it.
		if (userLocation == null) {
			userLocation  = new MyLocationOverlay(this, mapView);
			mapView.getOverlays().add(userLocation);
		}

		// postInvalidate asks for a redraw and may be called from any thread.
		mapView.postInvalidate();
		userLocation.enableMyLocation();
		
		// The request is only sent while offers is null. The callback sets offers from the
		// response, so later calls skip the fetch.
		if (offers == null)
		{
			((SmartStoresMainActivity)getParent()).MenuEnabled("null");
			((SmartStoresMainActivity)getParent()).showLoading(true);

			//create the url
			String vvvpointsurl = getResources().getString(R.string.baseURL) + "/vvv/"+ locationinfo.lastLat +"/"+ locationinfo.lastLong;
			
			// One AQuery instance, bound to the parent activity, is kept for later requests.
			if (aq == null) {
				aq = new AQuery(((SmartStoresMainActivity) getParent()));
			}
			
			aq.ajax(vvvpointsurl, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					
					// A null json means the request failed, so only the loading indicator and the
					// "map" menu state are reset.
					if (json != null) {
						// Parsing and filling the overlays run on the UI thread, which draws the map.
						Runnable addToMap = new Runnable() {
							@Override
							public void run() {

								try {

									// offers is set before the loop, so even if a later entry
									// fails to parse, no further fetch happens.
									offers = json.getJSONArray("results");

									int len = offers.length();
									for (int i = 0; i < len; i++) {
										JSONObject vvvpoint = offers.getJSONObject(i);
										// A missing "partnerlevel" or "acties" key throws
										// JSONException, which skips the remaining sorting and
										// every overlay update below.
										String level = vvvpoint.getString("partnerlevel");
										if (level.equalsIgnoreCase("-1")){
											vvvstores.add(vvvpoint);
										}
										else{
										JSONArray acties = vvvpoint.getJSONArray("acties");
										if (acties.length()>0){
											vvvsmartpoints.add(vvvpoint);
										}
										else {
											vvvpoints.add(vvvpoint);
										}
										}
									}
									
									//normal vvv balloons
									
									
									for (int i = 0; i < vvvpoints.size(); i++) {
										
										JSONObject spot = vvvpoints.get(i);

										// Coordinates arrive as strings. A non-numeric value
										// throws NumberFormatException, which the JSONException
										// handler does not catch.
										Double geoLat = Double.parseDouble(spot.getString("latitude"))*1E6;
										Double geoLng = Double.parseDouble(spot.getString("longitude"))*1E6;

										String snippet = stripHtml(spot.getString("description"));

										// A 55-character description becomes its first 40
										// characters followed by " ...".
										if (snippet.length() > 40) {
											snippet = snippet.substring(0, 40) + " ...";
										}
										
										GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());

										OverlayItem overlayItem = new OverlayItem(point, spot.getString("name"), snippet);

										// If the overlay already holds an item at position i, the
										// new item is added only when both its latitude and
										// longitude differ from that item's. Otherwise it is added
										// outright.
										if (itemizedOverlay.size() > i) { 
											OverlayItem temp = itemizedOverlay.getItem(i);
											GeoPoint tempGP = temp.getPoint();
											if(tempGP.getLatitudeE6() != point.getLatitudeE6() && tempGP.getLongitudeE6() != point.getLongitudeE6())
											{
											itemizedOverlay.addOverlay(overlayItem);
											}
										} else {
											itemizedOverlay.addOverlay(overlayItem);
										}

									}

									// Moves the balloon 30 units up from the marker point so it
									// clears the pin.
									itemizedOverlay.setBalloonBottomOffset(30);
									
									//normal stores
									
									
									for (int i = 0; i < vvvstores.size(); i++) {
										
										JSONObject spot = vvvstores.get(i);

										Double geoLat = Double.parseDouble(spot.getString("latitude"))*1E6;
										Double geoLng = Double.parseDouble(spot.getString("longitude"))*1E6;

										String snippet = stripHtml(spot.getString("description"));

										if (snippet.length() > 40) {
											snippet = snippet.substring(0, 40) + " ...";
										}
										
										GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());

										OverlayItem overlayItem = new OverlayItem(point, spot.getString("name"), snippet);

										if (VVVOverlay.size() > i) { 
											OverlayItem temp = VVVOverlay.getItem(i);
											GeoPoint tempGP = temp.getPoint();
											if(tempGP.getLatitudeE6() != point.getLatitudeE6() && tempGP.getLongitudeE6() != point.getLongitudeE6())
											{
												VVVOverlay.addOverlay(overlayItem);
											}
										} else {
											VVVOverlay.addOverlay(overlayItem);
										}

									}

									VVVOverlay.setBalloonBottomOffset(30);
									
									
									//smartlid vvv
									
									for (int i = 0; i < vvvsmartpoints.size(); i++) {
										
										JSONObject spot = vvvsmartpoints.get(i);

										Double geoLat = Double.parseDouble(spot.getString("latitude"))*1E6;
										Double geoLng = Double.parseDouble(spot.getString("longitude"))*1E6;

										String snippet = stripHtml(spot.getString("description"));

										if (snippet.length() > 40) {
											snippet = snippet.substring(0, 40) + " ...";
										}
										
										GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());

										OverlayItem overlayItem = new OverlayItem(point, spot.getString("name"), snippet);

										if (VVVSmartLidOverlay.size() > i) { 
											OverlayItem temp = VVVSmartLidOverlay.getItem(i);
											GeoPoint tempGP = temp.getPoint();
											if(tempGP.getLatitudeE6() != point.getLatitudeE6() && tempGP.getLongitudeE6() != point.getLongitudeE6())
											{
												VVVSmartLidOverlay.addOverlay(overlayItem);
											}
										} else {
											VVVSmartLidOverlay.addOverlay(overlayItem);
										}

									}

									
									VVVSmartLidOverlay.setBalloonBottomOffset(30);
									// The overlays are drawn in list order, so store pins are
									// drawn over smart-partner pins, which are drawn over plain
									// points.
									mapOverlays.add(itemizedOverlay);
									mapOverlays.add(VVVSmartLidOverlay);
									mapOverlays.add(VVVOverlay);
									mapController.setZoom(16);

								} catch (JSONException e) {
									// A parse error is only logged, and the loading state is still
									// cleared below.
									Log.w("JSONException", e.toString());
								}
								((SmartStoresMainActivity) getParent()).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((SmartStoresMainActivity) getParent()).showLoading(false);
										((SmartStoresMainActivity) getParent()).MenuEnabled("map");
									}
								});

							}
						};
						// All overlay changes happen on this activity's UI thread.
						runOnUiThread(addToMap);
					} else {
						((SmartStoresMainActivity) getParent()).showLoading(false);
						((SmartStoresMainActivity) getParent()).MenuEnabled("map");
					}
				}
			});		               
		}
	}

	/**
	 * Shows a given result set in itemizedOverlay only, using "business" as the title and "Titel"
	 * plus "Korting" as the snippet, at zoom 18.
	 */
	public void loadData(JSONObject json) {
	
		if (locationinfo!=null){

			Float latitude = locationinfo.lastLat;
			Float longitude = locationinfo.lastLong;
			Double geoLat = latitude*1E6;
			Double geoLng = longitude*1E6;
			GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());          
			mapController.animateTo(point);
			mapController.setZoom(18);
		}

		if (json != null) {
			Runnable addToMap = new Runnable() {
				@Override
				public void run() {

					try {

						offers = json.getJSONArray("results");

						int len = offers.length();
						for (int i = 0; i < len; i++) {
							JSONObject offer = offers.getJSONObject(i);

							Double geoLat = Double.parseDouble(offer.getString("latitude"))*1E6;
							Double geoLng = Double.parseDouble(offer.getString("longitude"))*1E6;


							GeoPoint point = new GeoPoint(geoLng.intValue(), geoLat.intValue());

							OverlayItem overlayItem = new OverlayItem(point, offer.getString("business"), offer.getString("Titel") + " " + offer.getString("Korting"));
							
												
							// itemizedOverlay's items are never removed, so position i is compared
							// against items left from earlier loads.
							if (itemizedOverlay.size() > i) { 
								OverlayItem temp = itemizedOverlay.getItem(i);
								GeoPoint tempGP = temp.getPoint();
								if(tempGP.getLatitudeE6() != point.getLatitudeE6() && tempGP.getLongitudeE6() != point.getLongitudeE6())
								{
								itemizedOverlay.addOverlay(overlayItem);
								}
							} else {
								itemizedOverlay.addOverlay(overlayItem);
							}

						}

						itemizedOverlay.setBalloonBottomOffset(30);
						// Puts itemizedOverlay back on the map, since the list was cleared before
						// this runnable ran.
						mapOverlays.add(itemizedOverlay);
						mapController.setZoom(18);

					} catch (JSONException e) {
						Log.w("JSONException", e.toString());
					}

				}
			};
			// Before the new items are added, balloons are hidden and every overlay is removed,
			// including the three VVV overlays. The user-location overlay is added back so it
			// stays visible.
			itemizedOverlay.hideAllBalloons();
			mapOverlays.clear();
			if (userLocation != null) {
				mapOverlays.add(userLocation);
			}
			runOnUiThread(addToMap);

		}
	}

	/**
	 * Html.fromHtml drops tags and decodes entities, so "<b>A&amp;B</b>" becomes "A&B".
	 */
	public String stripHtml(String html) {
		return Html.fromHtml(html).toString();
	}

}
