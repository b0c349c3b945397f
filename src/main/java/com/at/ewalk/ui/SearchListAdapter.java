/*
 * Backs a search suggestion list that mixes three row kinds: search history entries, Google Places
 * autocomplete predictions wrapped as SearchAutocompleteItem, and Blend results from _w3w. The
 * Filter from getFilter calls getAutocomplete on the filter's worker thread, where it blocks on
 * the network. publishResults then replaces the adapter contents on the UI thread and tells the
 * SearchListAdapterListener whether results loaded, none matched, or no list came back. getView
 * picks the title, detail text and icon by each item's runtime type, and setBounds changes both
 * the Places search area and the Blend focus point for the next query.
 */
package com.at.ewalk.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.SearchHistoryItem;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.what3words.apiinstance.Blend;
import com.what3words.common.LatLng;
import com.what3words.sdk.android.W3wAndroidSDK;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SearchListAdapter extends ArrayAdapter<Object> implements Filterable {

    /**
     * Defines necessary listeners to respond to specific cases
     */
    public interface SearchListAdapterListener {

        /**
         * Called after the adapter has been refilled with a non-empty list.
         */
        void onResultsLoaded();

        /**
         * Called after the adapter was cleared because the search returned an empty list.
         */
        void onNoResultsFound();

        /**
         * Called after clearing when the search returned null: the Google client was disconnected,
         * the constraint was null, or Places failed and history had no match.
         */
        void onSearchTimeout();
    }

    /**
     * Helper class for Google autocomplete results
     */
    public class SearchAutocompleteItem {
        /**
         * description holds the prediction's full text, which getView later splits at commas for
         * display.
         */
        public String placeId;
        public String description;

        SearchAutocompleteItem(String placeId, String description)
        {
            this.placeId = placeId;
            this.description = description;
        }
    }


    // Google Autocomplete container
    private GoogleApiClient          _googleApiClient;
    /**
     * Read on every search: passed to Places as the search area, and its center is used as the
     * Blend focus.
     */
    private LatLngBounds             _bounds;
    private AutocompleteFilter       _filter;

    // Modules
    private W3wAndroidSDK _w3w;

    // Data
    private int _resourceId;

    // Listeners
    private SearchListAdapterListener _listener;

    /**
     * Public constructor
     *  @param context
     * @param resource
     * @param googleApiClient
     * @param bounds
     * @param filter
     * @param listener
     */
    public SearchListAdapter(Context context, int resource, W3wAndroidSDK w3w,  GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter, SearchListAdapterListener listener)
    {
        super(context, resource);
        // Kept so getView can inflate rows, with the same layout serving all three item kinds.
        _resourceId = resource;

        _w3w = w3w;
        this._googleApiClient = googleApiClient;
        this._bounds = bounds;
        this._filter = filter;
        this._listener = listener;
    }

    /**
     * Takes effect on the next filtering pass only; rows already shown are not refreshed.
     */
    public void setBounds(LatLngBounds bounds)
    {
        this._bounds = bounds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Rows are recycled, and each call rebinds all three views. Inflation casts the context to
        // Activity, so the adapter must be built with an Activity context.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(_resourceId, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview);
        TextView titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
        TextView detailsTextView = (TextView) convertView.findViewById(R.id.details_textview);
        Object item = getItem(position);
        if (item instanceof SearchHistoryItem) {
            SearchHistoryItem historyItem = (SearchHistoryItem) item;
            titleTextView.setText(historyItem.getTitle());
            detailsTextView.setText(historyItem.getDescription());
            imageView.setImageResource(R.drawable.ic_action_history_dark);
        }
        else if (item instanceof SearchAutocompleteItem) {
            SearchAutocompleteItem autocompleteItem = (SearchAutocompleteItem) item;
            // Splits the full text at commas: "Main Street, Springfield, USA" gives title "Main
            // Street" and details "Springfield, USA", while text with no comma leaves the details
            // empty.
            String[] predictionSplit = autocompleteItem.description.split(",\\s*");
            titleTextView.setText(predictionSplit[0]);
            StringBuilder builder = new StringBuilder();
            for (int i = 1; i < predictionSplit.length; i++) {
                builder.append(predictionSplit[i]);
                if (i < predictionSplit.length - 1) {
                    builder.append(", ");
                }
            }
            detailsTextView.setText(builder.toString());
            imageView.setImageResource(R.drawable.ic_action_place_dark);
        }
        else if (item instanceof Blend) {
            Blend blend = (Blend) item;
            titleTextView.setText(blend.threeWordAddress);
            detailsTextView.setText(getSecondLineText(blend));
            imageView.setImageResource(R.drawable.ic_logo_w3w);
        }
        return convertView;
    }

    /**
     * This class will apply the filter and act on results publication
     *
     * @return
     */
    @Override
    public Filter getFilter()
    {
        // A new Filter is returned per call. performFiltering runs off the UI thread, so the
        // blocking waits in getAutocomplete happen there, while publishResults runs on the UI
        // thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                if (constraint != null) {
                    ArrayList<Object> search = getAutocomplete(constraint);
                    // A null list from getAutocomplete becomes a null FilterResults, which
                    // publishResults reports as a timeout; an empty list still yields results with
                    // count 0.
                    if (search != null) {
                        FilterResults results = new FilterResults();
                        results.values = search;
                        results.count = search.size();
                        return results;
                    }
                }
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Without a listener the adapter contents are left unchanged.
                if (_listener != null) {
                    if (results != null) {
                        if (results.count > 0) {
                            clear();
                            addAll((ArrayList<Object>) results.values);
                            notifyDataSetChanged();
                            _listener.onResultsLoaded();
                        }
                        else {
                            clear();
                            notifyDataSetChanged();
                            _listener.onNoResultsFound();
                        }
                    }
                    else {
                        clear();
                        notifyDataSetChanged();
                        _listener.onSearchTimeout();
                    }
                }
            }
        };
    }

    /**
     * Performs search
     *
     * @param constraint
     * @return
     */
    private ArrayList<Object> getAutocomplete(CharSequence constraint)
    {
        ArrayList<Object> resultList = null;
        // A disconnected client returns null and skips the history and Blend searches entirely.
        if (_googleApiClient.isConnected()) {
            resultList = new ArrayList<>();
            if (Utils.hasInternetAccess(getContext())) {
                PendingResult<AutocompletePredictionBuffer> results = null;
                // Perform autocomplete with Google
                results = Places.GeoDataApi.getAutocompletePredictions(_googleApiClient, constraint.toString(), _bounds, _filter);
                // Blocks the worker thread for up to 60 seconds. On timeout the status is not
                // successful, so the history branch below handles it.
                AutocompletePredictionBuffer autocompletePredictions = results.await(60L, TimeUnit.SECONDS);
                // Confirm that the query completed successfully, otherwise fall back to search history
                final Status status = autocompletePredictions.getStatus();
                // On failure only history results are returned, or null if there are none. This
                // early return also skips the Blend search.
                if (!status.isSuccess()) {
                    autocompletePredictions.release();
                    resultList.addAll(SQLiteHelper.getInstance(getContext()).searchInHistory(constraint.toString(), 6));
                    return resultList.isEmpty() ? null : resultList;
                }
                // Copy the results into our own list
                Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                while (iterator.hasNext()) {
                    AutocompletePrediction prediction = iterator.next();
                    resultList.add(new SearchAutocompleteItem(prediction.getPlaceId(), prediction.getFullText(null).toString()));
                }
                // Release the buffer now that all data has been copied.
                autocompletePredictions.release();
                // History results from searchInHistory(…, 1) go in front of the predictions, so
                // the list reads history, predictions, then any blends.
                resultList.addAll(0, SQLiteHelper.getInstance(getContext()).searchInHistory(constraint.toString(), 1));
            }
            else {
                // No Internet, just return search history results
                resultList.addAll(0, SQLiteHelper.getInstance(getContext()).searchInHistory(constraint.toString(), 6));
            }

            // Blend results are appended last, and any exception is caught and printed, so a
            // failing Blend search still leaves the earlier items. An empty list is returned
            // as-is, which publishResults reports as no results rather than a timeout.
            if (_w3w != null) {
                try {
                    LatLng focus = new LatLng(_bounds.getCenter().latitude, _bounds.getCenter().longitude);
                    List<Blend> blendList = _w3w.standardBlend(constraint.toString(), focus);
                    resultList.addAll(blendList);
                } catch (Exception e) {
                    // Blend search failed
                    e.printStackTrace();
                }
            }
        }
        return resultList;
    }

    /**
     * Builds an android.resource URI from the package name and the id of the drawable named
     * "flag_" plus the lowercased reference; "GB" looks up flag_gb. getIdentifier returns 0 when
     * no such drawable exists.
     */
    private String getStringResourceUriForFlag(Context context, String flagReference)
    {
        String flagId = "flag_" + flagReference.toLowerCase();
        int resId = context.getResources().getIdentifier(flagId, "drawable", context.getPackageName());
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"+
               context.getPackageName() + "/" + resId;
    }

    /**
     * Pairs the default language with blend.country so the country name comes out in that
     * language; country "fr" with an English default gives "France", producing "<nearestPlace>,
     * France".
     */
    public static String getSecondLineText(Blend blend) {
        String displayCountry = new Locale(Locale.getDefault().getLanguage(), blend.country).getDisplayCountry();
        return blend.nearestPlace + ", " + displayCountry;
    }
}
