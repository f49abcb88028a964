/*
 * Fetches a list of place names from the SmartStores server and shows them as fixed-height rows;
 * tapping a row asks the host activity to show that place's offers. onActivityCreated attaches the
 * click listener and an empty adapter, then starts an asynchronous JSON request. On success the
 * callback builds a new adapter from the results and swaps it in. setTestRow adds to the adapter
 * field, so it must not be called before onActivityCreated has run.
 */
package nl.garsafen.smartstores;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import nl.garsafen.smartstores.utils.AutoResizeTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartStoresPlacesListFragment extends SherlockListFragment {

    public static final String TAG = "placesListFragment";
    // List of places
    placeAdapter adapter;
    
    // Android Query library for round-trip to Smartstores
    private AQuery aq;
    // Action to take when a place is selected
    private AdapterView.OnItemClickListener selectPlace = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int i, long l) {
            Log.v(TAG, "onItemClick fired!");
            // The cast holds because the list adapters here only ever contain Place items.
            Place rowItem = (Place) parent.getItemAtPosition(i);
            Log.v(TAG, rowItem.place);
            ((SmartStoresMainActivity) getActivity()).showOffersIn(
                    rowItem.place);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // getListView in onActivityCreated needs this layout to supply a ListView with id
        // android.R.id.list.
        View v = inflater.inflate(R.layout.list, null);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView lv = getListView();
        // The listener is attached to the ListView itself, so it stays in force when the callback
        // later replaces the adapter.
        lv.setOnItemClickListener(selectPlace);
        // Create empty list and attach to this list fragment
        adapter = new placeAdapter(
                this.getActivity());
        setListAdapter(adapter);

        // Get places from SmartStores
        String URL = getResources().getString(R.string.baseURL) + "/offers/places";
        // Created once per fragment instance and reused on later onActivityCreated calls.
        if (aq == null) {
            aq = new AQuery(this.getActivity());
        }

        // Callback for ajax() call to SmartStores
        aq.ajax(URL, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A null json means the request failed or its body did not parse, so only the
                // status code can be reported.
                if (json != null) {
                    // Successful ajax call: iterate over resulting JSON array and add all places
                    try {
                        // Expects a body like {"results":["A","B"]}, which yields the rows A and
                        // B. A missing key throws and leads to the toast below.
                        JSONArray places = json.getJSONArray("results");
                        int max = places.length();
                        // An empty array leaves the empty adapter from onActivityCreated on
                        // screen.
                        if (max > 0) {
                            // Create new adapter
                            placeAdapter adapter = new placeAdapter(
                                    getActivity());
                            // Add place by place
                            for (int i = 0; i < max; i++) {
                                if (places.getString(i) != null) {
                                    // Each place is paired with a new blank Fragment; the frag
                                    // field is not read anywhere in this class.
                                    adapter.add(new Place(new Fragment(),
                                            places.getString(i)));
                                }
                            }
                            // Show the filled list
                            setListAdapter(adapter);
                        }
                    } catch (JSONException e) {
                        // Probably not valid JSON
                        Toast.makeText(
                                aq.getContext(),
                                "Fout bij het ophalen van de gegevens",
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else {
                    // ajax error, show error code
                    Toast.makeText(aq.getContext(), "Error:" + status.getCode(),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void setTestRow(LocationInfo ln) {
        // Builds the label from the last fix, e.g. latitude 52.1 and longitude 5.3 give "52.1 -
        // 5.3".
        adapter.add(new Place(new Fragment(), ln.lastLat + " - " + ln.lastLong));
        adapter.notifyDataSetChanged();
    }

    /**
     * Class Place to store info about a Place
     * 
     */
    private class Place {

        public Fragment frag;
        /**
         * This text is shown in the row and passed to showOffersIn on a tap.
         */
        public String place;

        public Place(Fragment frag, String place) {
            this.frag = frag;
            this.place = place;
        }
    }

    /**
     * Class to handle adapting Place records to views for the listView
     * 
     */
    public class placeAdapter extends ArrayAdapter<Place> {

        public placeAdapter(Context context) {
            // Resource id 0 is passed because getView below inflates each row itself and never
            // uses ArrayAdapter's own row inflation.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Place rowItem = getItem(position);

            // Row size is set only when a view is first inflated; recycled views already carry
            // these params.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater
                        .from(getContext());
                convertView = mInflater.inflate(R.layout.place_row, null);
                // Converts 45 dp to pixels for the current screen, e.g. a density of 2.0 gives 90
                // px; the cast drops any fraction.
                int pixels = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 45, getResources()
                                .getDisplayMetrics());
                ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, pixels);
                convertView.setLayoutParams(params);
            }
            // place_row must contain an AutoResizeTextView with id place, or this cast or the
            // setText call fails.
            AutoResizeTextView place = (AutoResizeTextView) convertView
                    .findViewById(R.id.place);
            place.setText(rowItem.place);
            return convertView;
        }

    }

}
