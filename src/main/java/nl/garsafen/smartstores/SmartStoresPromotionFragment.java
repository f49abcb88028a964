/*
 * Shows one store offer with its photo, texts, terms, address, phone and website links, and lets
 * the user redeem it by dragging a coupon image to the right. setOffer must run after onCreateView
 * has inflated the layout; it fills the views, wires the click handlers and restores the redeemed
 * look when the activity's prefs hold a non-empty value under the offer ID. onTouch animates the
 * coupon by swapping numbered drawable frames. A release past two-thirds of the screen width
 * checks the activity's stored position against the shop, with a 30 metre limit, and asks for a
 * fresh fix through MyLocationListener when too far, before sending a checkout request. A reply
 * with status "OK" marks the offer used in prefs; other outcomes restore the coupon through
 * setCouponBack and show a dialog.
 */
package nl.garsafen.smartstores;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nl.garsafen.smartstores.utils.AutoResizeTextView;
import nl.garsafen.smartstores.utils.OpenUDID_manager;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartStoresPromotionFragment  extends SherlockFragment  implements View.OnTouchListener{
	public static final String TAG = "promotionFragment";
	
	private View promoView;
	/**
	 * Static, so one offer is shared by every instance; the map, phone, share and checkout code
	 * read it when they run, not the item passed to setOffer.
	 */
	public static SmartStoresOfferItem offer;
	private AQuery aq;
	
	private ImageView coupon;
	private AutoResizeTextView couponkorting;
	/**
	 * step is the coupon frame index last computed in onTouch and drives the label fading; halfway
	 * is the x in pixels a release must reach to redeem.
	 */
	private int step, halfway;
	/**
	 * Pixel width of one animation frame; setOffer replaces the constructor value with the screen
	 * width divided by 21.
	 */
	private float steps;
	private VelocityTracker vTracker = null;
	private ProgressBar loader;
	private TextView activated, activatedsub;
	private String website,voorwaardenUrl;
	private int currentapiVersion = Build.VERSION.SDK_INT;
	/**
	 * True only between an ACTION_DOWN near the coupon's left edge and the end of that gesture.
	 */
	private boolean drag=false;
	/**
	 * True while a redemption is under way or done; the touch cleanup leaves the coupon hidden
	 * while it is set.
	 */
	private boolean activate=false;
	private LocationManager locationManager;
	private AutoResizeTextView coupontitel;
	private AutoResizeTextView couponbusiness;
	
	
	public SmartStoresPromotionFragment() {
		steps = 21.904762f;
		step=0;
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the container's layout params are not applied; promoView
		// is the root every later findViewById uses, so setOffer cannot run before this.
		promoView = inflater.inflate(R.layout.promotion, null);
		
		return promoView;
	}
  
 
  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

/**
 * Requires promoView and an attached activity, and non-null trcid, Voorwaarden, telephone and
 * website on the item, since methods are called on them; the literal string "null" marks an absent
 * value.
 */
public void setOffer(SmartStoresOfferItem item) {
		
		offer = item;
		activate=false;
		int screen_width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// Integer math: a 1080-pixel width gives 1080/3=360, times 2 is 720, so a release must be
		// at x of 720 or more.
		halfway = (screen_width/3)*2;
		steps = (screen_width/21);
		
		// load photo
		ImageView icon = (ImageView) promoView.findViewById(R.id.photo);
		// Clears the previous offer's photo so it does not show while the new one loads.
		icon.setImageResource(0);
		// 90 dp in pixels, truncated by the cast; at density 2.0 this is 180, so the URL ends in
		// "/180x180".
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
		String imgUrl = getResources().getString(R.string.baseURL)+"/offer/image/" + item.path +"/"+ width + "x" +width;
		AQuery aqImage = new AQuery(icon);
		aqImage.id(R.id.photo).image(imgUrl);
		
		AutoResizeTextView business = (AutoResizeTextView) promoView.findViewById(R.id.business);
		business.setText(item.business);
		
		AutoResizeTextView korting = (AutoResizeTextView) promoView.findViewById(R.id.korting);
		korting.setText(item.Korting);
		
		AutoResizeTextView title = (AutoResizeTextView) promoView.findViewById(R.id.title);
		title.setText(item.Title);
		
		// Stays null when Einde fails to parse, and the einde view is then given null.
		String eindeDatum = null;
		try {
			DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The month name follows the device's default locale.
			DateFormat outputFormat = new SimpleDateFormat("d MMMM yyyy");
			Date parsed = inputFormat.parse(item.Einde);
			eindeDatum = "Geldig t/m "+outputFormat.format(parsed);
		} catch (ParseException e) {
			
		}
		AutoResizeTextView einde = (AutoResizeTextView) promoView.findViewById(R.id.einde);
		einde.setText(eindeDatum);
		
		
		AutoResizeTextView actietekst = (AutoResizeTextView) promoView.findViewById(R.id.actietekst);
		actietekst.setText(item.Actietekst);
		
		
    ImageView voorwaardenknop = (ImageView) promoView.findViewById(R.id.voorwaardenknop);
		Button voorwaarden = (Button) promoView.findViewById(R.id.voorwaarden);
		ImageButton vvvbutton = (ImageButton) promoView.findViewById(R.id.vvvbutton);
		// A trcid longer than four characters selects the VVV link; a shorter one, including
		// empty, goes to the terms branch.
		if(item.trcid.length()>4){
			// VVV item: link to the VVV page instead of the terms
			voorwaarden.setOnClickListener(null);
			voorwaardenknop.setVisibility(View.INVISIBLE);
			voorwaarden.setVisibility(View.INVISIBLE);
			final String vvvurl="http://www.tourist-office.example/detail/i?item="+item.trcid;
			vvvbutton.setVisibility(View.VISIBLE);
			vvvbutton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	((SmartStoresMainActivity)getActivity()).mMixpanel.track("vvvClickWebsite",null);
	            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(vvvurl));
	            	startActivity(browserIntent);
	            }
	    });
		} else {
			vvvbutton.setVisibility(View.INVISIBLE);
			// original coupon
			voorwaardenUrl = item.Voorwaarden;
			// Compared case-insensitively here, while telephone and website use a case-sensitive
			// equals.
			if(!voorwaardenUrl.equalsIgnoreCase("null")){
				
				if (voorwaardenUrl.indexOf("http://") < 0 && voorwaardenUrl.indexOf("https://") < 0) {
					voorwaardenUrl="http://"+voorwaardenUrl;
				}
				
				if(URLUtil.isValidUrl(voorwaardenUrl)){
					voorwaardenknop.setVisibility(View.VISIBLE);
					voorwaarden.setVisibility(View.VISIBLE);
					voorwaarden.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View arg0) {
			            	((SmartStoresMainActivity)getActivity()).mMixpanel.track("voorwaardenClick",null);
			            	// Reads the field when clicked, so it uses whatever value the latest
			            	// setOffer stored.
			            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(voorwaardenUrl));
			            	startActivity(browserIntent);
			            }
			    });
				} else {
					voorwaarden.setOnClickListener(null);
					voorwaardenknop.setVisibility(View.INVISIBLE);
					voorwaarden.setVisibility(View.INVISIBLE);
				}
				
			} else {
				voorwaarden.setOnClickListener(null);
				voorwaardenknop.setVisibility(View.INVISIBLE);
				voorwaarden.setVisibility(View.INVISIBLE);
			}
			
		}
		
		ImageButton map = (ImageButton) promoView.findViewById(R.id.map);
		// The handler reads the static offer at tap time.
		map.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	((SmartStoresMainActivity)getActivity()).mMixpanel.track("mapClick",null);
    		      String uri = "geo:" + offer.longitude + "," + offer.latitude + "?q=" + offer.street + "+" + offer.city;
    		      startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(uri)));
            }
    });
    
   
		AutoResizeTextView adres = (AutoResizeTextView) promoView.findViewById(R.id.adres);
		adres.setText(item.street + "\n"
				+ item.zipcode + " " + item.city);
		
		ImageView telknop = (ImageView) promoView.findViewById(R.id.telknop);
		Button tel= (Button) promoView.findViewById(R.id.tel);
		// Case-sensitive, so only the exact text "null" hides the phone row.
		if (!item.telephone.equals("null")) {
			
			// dial:
			tel.setVisibility(View.VISIBLE);
			tel.setText(item.telephone);
			telknop.setVisibility(View.VISIBLE);
			tel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View arg0) {
	            	((SmartStoresMainActivity)getActivity()).mMixpanel.track("telefoonClick",null);
	            	// ACTION_CALL places the call directly instead of opening the dialer, which
	            	// Android allows only with the CALL_PHONE permission.
	            	Intent callintent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + offer.telephone));
	  			  	startActivity(callintent);
	            }
	    });
		} else{
			tel.setOnClickListener(null);
			tel.setVisibility(View.GONE);
			telknop.setVisibility(View.GONE);
		}
    
		ImageView webknop = (ImageView) promoView.findViewById(R.id.webknop);
		Button web = (Button) promoView.findViewById(R.id.web);
		// clickHandlerInternetLink:
		website = item.website;
		if (!website.equals("null")) {
			if (website.indexOf("http://") < 0 && website.indexOf("https://") < 0) {
				website="http://"+website;
			}
			
			if(URLUtil.isValidUrl(website)){
				webknop.setVisibility(View.VISIBLE);
				web.setText(item.website.replace("http://", ""));
				web.setVisibility(View.VISIBLE);
				web.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View arg0) {
		            	((SmartStoresMainActivity)getActivity()).mMixpanel.track("websiteClick",null);
		            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
		            	startActivity(browserIntent);
		            }
				});
			}else{
				web.setOnClickListener(null);
				webknop.setVisibility(View.GONE);
				web.setVisibility(View.GONE);
			}
		} else {
			web.setOnClickListener(null);
			webknop.setVisibility(View.GONE);
			web.setVisibility(View.GONE);
		}
		
		couponkorting = (AutoResizeTextView) promoView.findViewById(R.id.couponkorting);
		couponkorting.setText(item.Korting);
		coupontitel = (AutoResizeTextView) promoView.findViewById(R.id.coupontitel);
		coupontitel.setText(item.Title);
		couponbusiness = (AutoResizeTextView) promoView.findViewById(R.id.couponbusiness);
		couponbusiness.setText(item.business);
		coupon = (ImageView) promoView.findViewById(R.id.coupon);
		// Touches on the coupon go to onTouch on this fragment.
		coupon.setOnTouchListener(this);
		loader= (ProgressBar) promoView.findViewById(R.id.progressBar);
		activated=(TextView) promoView.findViewById(R.id.activated);
		activatedsub=(TextView) promoView.findViewById(R.id.activatedsub);
		
		// View.setAlpha exists from API 11, so older versions hide the labels instead of dimming
		// them.
		if(currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){ 
			activated.setAlpha(0.2f);
			activatedsub.setAlpha(0.2f);
		}else{
			activated.setVisibility(View.INVISIBLE);
			activatedsub.setVisibility(View.INVISIBLE);
		}
		// Resets the coupon first so a reused fragment does not keep the previous offer's redeemed
		// state.
		setCouponBack();
		// A non-empty stored value marks the offer redeemed; the checkout callbacks store "used".
		if(((SmartStoresMainActivity)getActivity()).prefs.getString(offer.ID)!=null){
			String id=((SmartStoresMainActivity)getActivity()).prefs.getString(offer.ID);
			if(id.length()>0){
				activate=true;
				usedCoupon();
			}else{
				if(currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){ 
					activated.setAlpha(0.2f);
					activatedsub.setAlpha(0.2f);
				}else{
					activated.setVisibility(View.INVISIBLE);
					activatedsub.setVisibility(View.INVISIBLE);
				}
			}
		}
		
	}
  /**
   * Builds a plain-text share from the static offer's title, discount and action text; a new
   * intent is returned on each call.
   */
  public Intent getShareIntent() {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_TEXT, offer.Title+" "+offer.Korting+": "+offer.Actietekst+" via www.coupon-app.example");
	    intent.setType("text/plain");
	    return intent;
	}



/**
 * Every branch returns true, consuming the event so that the MOVE and UP events of the gesture
 * keep arriving.
 */
public boolean onTouch(View v, MotionEvent event) {
	   int action = event.getAction();
	   switch (action) {
	      case MotionEvent.ACTION_DOWN:
	        // One tracker serves each gesture; a new DOWN clears it instead of obtaining another.
	        if(vTracker == null) {
	            vTracker = VelocityTracker.obtain();
	         }
	         else {
	            vTracker.clear();
	         }
	        vTracker.addMovement(event);
	         // x is relative to the coupon view, so only a press within 90 pixels of its left edge
	         // starts a drag; other gestures are consumed but change nothing.
	         if (event.getX()<90) {
	        	 drag=true;
	         }
	        return true;
	          
	      case MotionEvent.ACTION_MOVE:
	    	  
	         if (drag) {
	        	 
		    	  // Frame index is the touch x divided by the step width, rounded up. With a
		    	  // 1080-pixel screen, steps is 51 (1080/21 in integer math), so x=200 gives
		    	  // ceil(3.92)=4 and the frame name "coupon_00004": five digits, zero-padded.
		    	  step = (int) Math.ceil(event.getX() / steps) ;
		    	  int resID=getResources().getIdentifier(String.format("coupon_%05d", step) , "drawable", "nl.garsafen.smartstores");  
		    	  // getIdentifier returns 0 when no drawable has that name, so past the last frame
		    	  // the background keeps the last frame found.
		    	  if(resID>0){
		    		 coupon.setBackgroundResource(resID); 
		    	  }
		    	  
		    	  if (currentapiVersion  >= Build.VERSION_CODES.HONEYCOMB) {
			    	  setAlphaForLabels();
			      } else {
			    	  hideLabels();
			      }
		    	  
		    	 
		    	  vTracker.addMovement(event);
		          vTracker.computeCurrentVelocity(1000);
	         }
	         return true;
	         
	      case MotionEvent.ACTION_UP:
	    	  
	         // Captured before clearing drag so the test below still knows whether this gesture
	         // was a drag.
	         boolean dragged=drag;
	         drag=false;
	         // check if we need to scroll back; only a drag from the left edge activates
	         if(!dragged || event.getX()<halfway){
	        	 coupon.setBackgroundDrawable(getResources().getDrawable(R.drawable.coupon_00000));
	         } else {
				((SmartStoresMainActivity)getActivity()).mMixpanel.track("couponActivate",null);
				SmartStoresMainActivity activity = (SmartStoresMainActivity) getActivity();
				LocationInfo location = activity.locationInfo;
		        // Uses the activity's last stored fix, not a new one.
		        Float lat = location.lastLat;
		        Float lon = location.lastLong;
		        
		        Location my = new Location("");
		        my.setLatitude(lat);
		        my.setLongitude(lon);
			
			    Location shop = new Location("");
				shop.setLatitude(Double.parseDouble(offer.longitude));
			    shop.setLongitude(Double.parseDouble(offer.latitude));
					     
			    // distanceTo returns metres. Rounding keeps two decimals, so 29.996 becomes 30.0
			    // and fails the under-30 test.
			    double meterDistance = my.distanceTo(shop);
					
			    meterDistance=Math.round(meterDistance*100D)/100D;
				double maxMetersAllowed=30; //30m
				
				// The sound plays for any drag past halfway, before the distance decides the
				// outcome.
				MediaPlayer mp = MediaPlayer.create(getActivity().getBaseContext(), R.raw.paper);
	        	mp.start();
	        	
	        	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                public void onCompletion(MediaPlayer mp) {
	                mp.release();
	                }
	            });
	        	// The screen switches to the waiting state before the distance is known; failure
	        	// paths restore it through setCouponBack.
	        	loader.setVisibility(View.VISIBLE);
	        	
	        	// Set before the fall-through so the shared cleanup keeps the coupon hidden.
	        	activate=true;
	        	coupon.setVisibility(View.INVISIBLE);
	        	couponkorting.setVisibility(View.INVISIBLE);
	        	coupontitel.setVisibility(View.INVISIBLE);
	        	couponbusiness.setVisibility(View.INVISIBLE);
	        	
	        	// Strict less-than on the rounded value: 29.99 passes, 30.0 fails.
	        	if (meterDistance<maxMetersAllowed) {
	        		String url=getResources().getString(R.string.baseURL)+"/offer/checkout";
					  	
					  	Map<String, Object> params = new HashMap<String, Object>();
					  	// Sends the device id, shop, offer and the position the distance was
					  	// checked with.
					  	params.put("user", OpenUDID_manager.getOpenUDID());
					  	params.put("shop", offer.shopid);
					  	params.put("offer", offer.ID);
					    params.put("lat",lat);
					    params.put("lon",lon);
					    
					    // One AQuery is created lazily and reused by later checkouts, including
					    // the location listener's.
					    if(aq==null){
						 	aq = new AQuery(getActivity());
					    }
					    aq.ajax(url,params, JSONObject.class, new AjaxCallback<JSONObject>() {
					    	    @Override
					    	    public void callback(String url, JSONObject json, AjaxStatus status){
					    	        // A null result covers both a failed request and a reply that
					    	        // did not parse as JSON.
					    	        if(json != null){
					    	        	
										try {
											// json.get throws JSONException when "status" is
											// absent, which is handled like a non-OK reply.
											if(json.get("status").equals("OK")){
												loader.setVisibility(View.GONE);
												if (currentapiVersion  >= Build.VERSION_CODES.HONEYCOMB){
													activated.setAlpha(100f);
													activatedsub.setAlpha(100f);
					    	    	        	} else {
					    	    	        		activated.setVisibility(View.VISIBLE);
					    	    	        		activatedsub.setVisibility(View.VISIBLE);
					    	    	        	}
					    	    	        	((SmartStoresMainActivity)getActivity()).prefs.putString(offer.ID, "used");
											} else {
												activate=false;
												setCouponBack();
												showError();
											}
										} catch (JSONException e) {
											activate=false;
											setCouponBack();
											showError();
										}
					    	        } else {
					    	        	activate=false;
					    	        	setCouponBack();
					    	        	showError();
					    	        }
					    	    }
					    	});
					    
				  } else {
					  ((SmartStoresMainActivity)getActivity()).reloadLocation();
					  // requestSingleUpdate with Criteria exists from API 9; a null looper
					  // delivers the callback on the calling thread's looper, here the main
					  // thread.
					  if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD) {
						  locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				          Criteria criteria = new Criteria();
				          LocationListener mlocListener = new MyLocationListener();
				          locationManager.requestSingleUpdate(criteria, mlocListener, null);
					  } else {
						  // show dialog not neiboorhood of shop
			    		  showNotNeiboorhood();
					  }
				  }
	        	
	         }
	         // fall through to the common cleanup
	      case MotionEvent.ACTION_CANCEL:
	         // Also reached after ACTION_UP by fall-through; the tracker goes back to the pool and
	         // the next DOWN obtains a new one.
	         vTracker.recycle();
	         vTracker = null;
	         drag=false;
	         // Returns the coupon to frame 0 with full labels unless a redemption is under way.
	         if (!activate) {
	        	 coupon.setBackgroundDrawable(getResources().getDrawable(R.drawable.coupon_00000));
	        	 couponkorting.setVisibility(View.VISIBLE);
	        	 coupontitel.setVisibility(View.VISIBLE);
	        	 couponbusiness.setVisibility(View.VISIBLE);
		    	 if (currentapiVersion  >= Build.VERSION_CODES.HONEYCOMB) {
		    		 couponkorting.setAlpha(100f);
		    		 coupontitel.setAlpha(100f);
		    		 couponbusiness.setAlpha(100f);
		    	 } 
	         }
	         
	       
	         return true;
	         
	      default:
	    	 
	    	 return true;
	   }
	}
	 /**
	  * Clears activate and restores the coupon before the dialog, so the user can drag again.
	  */
	 private void showNotNeiboorhood() {
		activate=false;
		setCouponBack();
		AlertDialog.Builder popDialog = new AlertDialog.Builder(getActivity());
		// The title colour comes from an HTML font tag passed through Html.fromHtml.
		popDialog.setTitle(Html.fromHtml("<font color='#ad005c'>Coupon niet gebruikt</font>"));	
		popDialog.setMessage("U bent niet dicht genoeg in de buurt van de winkel\nProbeer het later opnieuw.");
		popDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
	
		popDialog.create();
		popDialog.show();
	}

	 /**
	  * Only shows the dialog; each caller resets activate and the coupon first.
	  */
	 private void showError() {
		
		AlertDialog.Builder popDialog = new AlertDialog.Builder(getActivity());
		popDialog.setTitle(Html.fromHtml("<font color='#ad005c'>Fout opgetreden</font>"));
		popDialog.setMessage("De coupon kon niet worden gebruikt door een fout, excuses voor het ongemak.");
		popDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
	
		popDialog.create();
		popDialog.show();
	}

	/**
	 * Redeemed look for an offer already found in prefs; the activated labels become opaque only
	 * on Honeycomb and later.
	 */
	private void usedCoupon (){
		coupon.setVisibility(View.INVISIBLE);
     	couponkorting.setVisibility(View.INVISIBLE);
     	coupontitel.setVisibility(View.INVISIBLE);
     	couponbusiness.setVisibility(View.INVISIBLE);
     	loader.setVisibility(View.INVISIBLE);
     	if (currentapiVersion  >= Build.VERSION_CODES.HONEYCOMB){
     		activated.setAlpha(100f);
     		activatedsub.setAlpha(100f);
     	}
	}
	/**
	 * Reverses the activation look; used when an offer loads and on every failure path.
	 */
	private void setCouponBack(){
		coupon.setVisibility(View.VISIBLE);
		coupon.setBackgroundDrawable(getResources().getDrawable(R.drawable.coupon_00000));
		couponkorting.setVisibility(View.VISIBLE);
   	 	coupontitel.setVisibility(View.VISIBLE);
		couponbusiness.setVisibility(View.VISIBLE);
		if (currentapiVersion  >= Build.VERSION_CODES.HONEYCOMB) {
			couponkorting.setAlpha(100f);
			coupontitel.setAlpha(100f);
			couponbusiness.setAlpha(100f);
			activated.setAlpha(0.2f);
     		activatedsub.setAlpha(0.2f);
	   	 } 
		loader.setVisibility(View.INVISIBLE);
	}
	 
	 /**
	  * With steps at 51, x=120 gives ceil(2.35)=3 and alpha 0.25; step 4 or more hides the labels,
	  * and step 0 leaves them at 100f.
	  */
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	 private void setAlphaForLabels() {
		 
		 float alpha=100f;
		 if (step==1) {
			 alpha=0.75f;
		 }
		 if (step==2) {
			 alpha=0.5f;
		 }
		 if (step==3) {
			 alpha=0.25f;
		 }
		 if (step>3) {
			 alpha=0.0f;
		 }
		 couponkorting.setAlpha(alpha);
		 coupontitel.setAlpha(alpha);
		 couponbusiness.setAlpha(alpha);
	 }
	 
	 /**
	  * Before Honeycomb the labels vanish on the first drag move; the touch cleanup shows them
	  * again when no redemption follows.
	  */
	 private void hideLabels() {
		 couponkorting.setVisibility(View.INVISIBLE);
		 coupontitel.setVisibility(View.INVISIBLE);
		 couponbusiness.setVisibility(View.INVISIBLE);
	 }
	 
	 /**
	  * An inner class so it can reach the fragment's views and fields; it receives the single fix
	  * requested when the stored position was too far.
	  */
	 public class MyLocationListener implements LocationListener
	 {

		
		public void onLocationChanged(Location loc)
	    {
			Location mysecond = new Location("");
			mysecond.setLatitude(loc.getLatitude());
			mysecond.setLongitude(loc.getLongitude());
			
			Location shop = new Location("");
			shop.setLatitude(Double.parseDouble(offer.longitude));
		    shop.setLongitude(Double.parseDouble(offer.latitude));
				     
		    double meterDistance = mysecond.distanceTo(shop);
				
		    meterDistance=Math.round(meterDistance*100D)/100D;
			double maxMetersAllowed=30; //30m
		    // Same 30 metre rule and two-decimal rounding as onTouch, applied to the fresh fix.
		    if (meterDistance<maxMetersAllowed) {
		    	loader.setVisibility(View.VISIBLE);
		    	
		    	String url=getResources().getString(R.string.baseURL)+"/offer/checkout";
				  	
				  	Map<String, Object> params = new HashMap<String, Object>();
				  	params.put("user", OpenUDID_manager.getOpenUDID());
				  	params.put("shop", offer.shopid);
				  	params.put("offer", offer.ID);
				    // Sends the fresh fix's coordinates, not the activity's stored ones.
				    params.put("lat",loc.getLatitude());
				    params.put("lon",loc.getLongitude());
				    
				    if(aq==null){
					 	aq = new AQuery(getActivity());
				    }
				    // Repeats the hiding done on release, so the state matches the onTouch
				    // checkout path before the request starts.
				    activate=true;
		        	coupon.setVisibility(View.INVISIBLE);
		        	couponkorting.setVisibility(View.INVISIBLE);
		        	coupontitel.setVisibility(View.INVISIBLE);
		        	couponbusiness.setVisibility(View.INVISIBLE);
				    aq.ajax(url,params, JSONObject.class, new AjaxCallback<JSONObject>() {
				    	    @Override
				    	    public void callback(String url, JSONObject json, AjaxStatus status){
				    	        if(json != null){
				    	        	
									try {
										if(json.get("status").equals("OK")){
											loader.setVisibility(View.GONE);
											if (currentapiVersion  >= Build.VERSION_CODES.HONEYCOMB){
												activated.setAlpha(100f);
												activatedsub.setAlpha(100f);
												
				    	    	        	} else {
				    	    	        		activated.setVisibility(View.VISIBLE);
				    	    	        		activatedsub.setVisibility(View.VISIBLE);
				    	    	        	}
				    	    	        	((SmartStoresMainActivity)getActivity()).prefs.putString(offer.ID, "used");
										} else {
											activate=false;
											setCouponBack();
											showError();
										}
									} catch (JSONException e) {
										activate=false;
										setCouponBack();
										showError();
									}
				    	        } else {
				    	        	activate=false;
				    	        	setCouponBack();
				    	        	showError();
				    	        }
				    	    }
				    	});
		    	
		    } else {
		    	// show dialog not neiboorhood of shop
		    	showNotNeiboorhood();
		    }
	    }

	    /**
	     * A disabled provider is treated like being too far from the shop.
	     */
	    public void onProviderDisabled(String provider)
	    {
	    	
	    	showNotNeiboorhood();
	    }


	    /**
	     * Required by the interface; enabling a provider triggers nothing.
	     */
	    public void onProviderEnabled(String provider)
	    {
	    	
	    }


	    /**
	     * Required by the interface; status changes are ignored.
	     */
	    public void onStatusChanged(String provider, int status, Bundle extras)
	    {

	    }
	 }
}
