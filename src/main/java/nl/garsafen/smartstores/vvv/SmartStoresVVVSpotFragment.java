/*
 * Shows one spot in a fragment. It has an image slider driven by a JSON array, the name, address
 * and description texts, a button that opens the spot's web page, and an optional list of offers.
 * setSpot fills every view from a spot JSON object and must run after onCreateView, because it
 * looks up children of spotView. It shares the images field with the inner pager adapter and
 * stores the URL read later by the button and getShareIntent. cancel empties the slider after a
 * delay, and tapping an offer hands its item to the main activity.
 */
package nl.garsafen.smartstores.vvv;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;

import nl.garsafen.smartstores.R;
import nl.garsafen.smartstores.SmartStoresMainActivity;
import nl.garsafen.smartstores.SmartStoresOfferItem;
import nl.garsafen.smartstores.utils.AutoResizeTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartStoresVVVSpotFragment extends SherlockFragment {

    public static final String TAG = "VVVSpotFragment";
    private View spotView;
    /**
     * Created on the first setSpot and reused afterwards; it reads the images field directly, so
     * replacing that field and notifying refreshes the pager.
     */
    private PagerAdapter adapter;
    private ViewPager viewPager;
    /**
     * Shared with ImagePagerAdapter, whose page count is this array's length.
     */
    private JSONArray images;

    /**
     * Built from the spot's trcid in setSpot and read later by the button's click listener and by
     * getShareIntent.
     */
    private String vvvurl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        spotView = inflater.inflate(R.layout.vvvspot, null);
        return spotView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * spotView is dereferenced straight away, so calling this before onCreateView throws a
     * NullPointerException.
     */
    public void setSpot(JSONObject spot) {
        // Emptied first so the pager reports zero pages while it is reset.
        images = new JSONArray();
        viewPager = (ViewPager) spotView.findViewById(R.id.slider);
        if (adapter == null) {
            adapter = new ImagePagerAdapter();
        }
        // Detaching and reattaching the adapter makes the pager drop its current pages and ask
        // getCount again, so images from the previous spot vanish.
        viewPager.removeAllViews();
        viewPager.setAdapter(null);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The offer list and its bar are collapsed to zero height here and only sized again below
        // when the spot has acties, so a spot without any hides both.
        ListView acties = (ListView) spotView.findViewById(R.id.list);
        acties.getLayoutParams().height = 0;
        ImageView actiebalk = (ImageView) spotView.findViewById(R.id.vvvactieblak);
        actiebalk.getLayoutParams().height = 0;
        try {
            // Any missing key throws JSONException and jumps to the catch, so the views after that
            // point keep what they showed before.
            images = spot.getJSONArray("images");
            if (images.length() > 0) {
                adapter.notifyDataSetChanged();
            }
            AutoResizeTextView naam = (AutoResizeTextView) spotView.findViewById(R.id.naam);
            naam.setText(spot.getString("name"));
            AutoResizeTextView adres = (AutoResizeTextView) spotView.findViewById(R.id.straat);
            adres.setText(spot.getString("street") + " " + spot.getString("housenr"));
            AutoResizeTextView postplaats = (AutoResizeTextView) spotView.findViewById(R.id.postcodeplaats);
            postplaats.setText(spot.getString("zipcode") + " " + spot.getString("city"));
            AutoResizeTextView description = (AutoResizeTextView) spotView.findViewById(R.id.description);
            // Html.fromHtml turns the markup into plain text for display.
            description.setText(stripHtml(spot.getString("description")));
            vvvurl = "http://www.vvvmiddenlimburg.nl/detail/i?item=" + spot.getString("trcid");

            ImageButton vvvbutton = (ImageButton) spotView.findViewById(R.id.vvvbutton);
            vvvbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ((SmartStoresMainActivity) getActivity()).mMixpanel.track("vvvClickWebsite",null);
                    // vvvurl is read when the click happens, so it always opens the URL of the
                    // most recently set spot.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(vvvurl));
                    startActivity(browserIntent);
                }
            });
            if (spot.getJSONArray("acties").length() > 0) {
                Log.w("SmartStoresVVVSpotFragment", "" + spot.getJSONArray("acties").length());
                // Converts 30 dp to pixels for the current screen; at a density of 2.0 this gives
                // 60 px.
                actiebalk.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                // 85 dp matches the row height set in offersAdapter, so the list area is one row
                // tall.
                acties.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
                acties.setOnItemClickListener(selectOffer);
                acties.setSelector(R.drawable.sidemenu_selector);
                // A new adapter is built per spot; this local shadows the pager adapter field.
                offersAdapter adapter = new offersAdapter(getActivity());
                int max = spot.getJSONArray("acties").length();
                for (int i = 0; i < max; i++) {
                    JSONObject post = spot.getJSONArray("acties").getJSONObject(i);
                    // Every listed key must be present, since getString throws on a missing one
                    // and stops the loop before the list gets its adapter.
                    adapter.add(new SmartStoresOfferItem(new Fragment(), post.getString("id"), post.getString("Titel"), post.getString("Korting"), post.getString("Actietekst"), post.getString("Voorwaarden"), post.getString("path"), post.getString("Einde"), post.getString("shopid"), post.getString("business"), post.getString("street"), post.getString("housenr"), post.getString("zipcode"), post.getString("city"), post.getString("telephone"), post.getString("latitude"), post.getString("longitude"), post.getString("website"), post.getString("trcid")));
                }
                acties.setAdapter(adapter);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Casts the host to SmartStoresMainActivity, so this fragment only works inside that activity.
     */
    private AdapterView.OnItemClickListener selectOffer = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            SmartStoresOfferItem rowItem = (SmartStoresOfferItem) parent.getItemAtPosition(position);
            ((SmartStoresMainActivity) getActivity()).shopPromotion(rowItem);
        }
    };


    /**
     * Clears the slider 600 ms later; the new Handler binds to the calling thread's Looper, so
     * this must be called from a thread that has one, such as the UI thread. It does nothing if
     * setSpot never created the adapter.
     */
    public void cancel() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (adapter != null) {
                    images = new JSONArray();
                    viewPager.removeAllViews();
                    viewPager.setAdapter(null);
                    viewPager.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        }, 600);
    }

    /**
     * Combines the shown name with the stored spot URL into a plain-text share intent.
     */
    public Intent getShareIntent() {
        AutoResizeTextView naam = (AutoResizeTextView) spotView.findViewById(R.id.naam);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, naam.getText().toString() + " via SmartStores en VVV Middenlimburg " + vvvurl);
        share.setType("text/plain");
        return share;
    }

    /**
     * Each page is a new ImageView that AQuery fills asynchronously from baseURL plus
     * "/vvv/image/" plus the image's name.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images == null ? 0 : images.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page ImageView itself is the key returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = getActivity();
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (images != null) {
                try {
                    JSONObject image = images.getJSONObject(position);
                    String vvvimage = getResources().getString(R.string.baseURL) + "/vvv/image/" +  image.getString("name");
                    AQuery aqImage = new AQuery(imageView);
                    aqImage.id(imageView).image(vvvimage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The view must be added to the container here for the pager to display it.
            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public String stripHtml(String html) {
        return Html.fromHtml(html).toString();
    }

    public class offersAdapter extends ArrayAdapter<SmartStoresOfferItem> {

        public offersAdapter(Context context) {
            super(context, 0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SmartStoresOfferItem rowItem = getItem(position);
            // Recycled rows keep their views and sizing; only a newly inflated row gets the 85 dp
            // height.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
                int rowheight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
                AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowheight);
                convertView.setLayoutParams(lparams);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            AutoResizeTextView business = (AutoResizeTextView) convertView.findViewById(R.id.business);
            AutoResizeTextView korting = (AutoResizeTextView) convertView.findViewById(R.id.korting);
            AutoResizeTextView actietekst = (AutoResizeTextView) convertView.findViewById(R.id.actietekst);

            business.setText(rowItem.business);
            korting.setText(rowItem.Title);
            actietekst.setText(rowItem.Actietekst);
            int dps = 80;
            // The 80 dp icon size is converted to pixels and sent in the URL; at a density of 1.5
            // it becomes 120, so the URL ends in "/120x120".
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
            String imgUrl = getResources().getString(R.string.baseURL) + "/offer/image/" + rowItem.path + "/" + width + "x" + width;
            AQuery iconImage = new AQuery(icon);
            iconImage.id(R.id.row_icon).image(imgUrl);
            return convertView;
        }

    }

}
