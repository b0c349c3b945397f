package com.at.ewalk.handler;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.SearchHistoryItem;
import com.at.ewalk.ui.SearchListAdapter;
import com.at.ewalk.utils.Coordinate;
import com.at.ewalk.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melnykov.fab.FloatingActionButton;
import com.what3words.apiinstance.Blend;
import com.what3words.sdk.android.W3wAndroidSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manage everything related to user's search.
 */
public class SearchHandler {

    /**
     * This covers the whole globe. It serves as the autocomplete bounds until startSearchMode
     * replaces them with the map's bounds.
     */
    private static final LatLngBounds BOUNDS_WORLD = new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 180));

    private MainActivity _context;
    private MapHandler _mapHandler; // The current MapHandler
    private GoogleApiClient _googleApiClient; // Passed to the Places API when searching

    private Handler _searchHandler; // Handler for searching (search is not instant)
    private Runnable _searchRunnable; // Runnable for searching
    private boolean _isInSearchMode = false; // True if the search mode is activated (search mode is when the user has clicked on the search FAB)

    private LinearLayout _searchResultsContainer; // The search results container
    private ProgressBar _searchResultsProgressBar; // The search results progress bar (shown while searching)
    private ListView _searchResultsListView; // The search results list view
    private TextView _searchResultsMessageTextView; // The search results message text view (message shown to inform user)
    private TextView _searchErrorMessageNoInternetAccessTextView; // The search error message (no internet access)
    private CardView _searchResultsCoordinateDetectedCardView; // The search results card view (item shown when a coordinate is searched: it is the unique entry of the result)
    private TextView _searchResultsTitleBarTextView; // The search results title bar (title of the container to inform user)
    private LinearLayout _searchResultsHistoryButtonsContainer; // The search results history buttons container (container which contains Delete All History button)
    private Button _searchResultsShowAllHistoryButton; // Search results history button: show all history

    private SearchListAdapter _searchAutocompleteAdapter; // Search history and autocompleted list item adapter


    /**
     * Constructor.
     */
    public SearchHandler(MainActivity context, MapHandler mapHandler, W3wAndroidSDK w3w, GoogleApiClient googleApiClient) {
        this._context = context;
        this._mapHandler = mapHandler;
        this._googleApiClient = googleApiClient;


        // Ensure that running code is executed on the UI thread
        this._context.runOnUiThread(new Runnable() {

            // A Handler built with no Looper argument binds to the calling thread's Looper.
            // Building it inside runOnUiThread ties it to the main thread, so the delayed search
            // runnable can touch views. If the constructor itself runs off the main thread,
            // _searchHandler stays null until this runnable has run.
            @Override
            public void run() {

                // Create the handler
                _searchHandler = new Handler();
            }
        });

        // Get widgets
        FloatingActionButton searchButton = (FloatingActionButton) this._context.findViewById(R.id.search_button);
        this._searchResultsContainer = (LinearLayout) this._context.findViewById(R.id.search_results_container);
        this._searchResultsProgressBar = (ProgressBar) this._context.findViewById(R.id.search_results_progressbar);
        // The list view's grandparent and the message text views' parents must be CardViews. The
        // widget switchers cast them and toggle the card, not the inner view.
        this._searchResultsListView = (ListView) this._context.findViewById(R.id.search_results_listview);
        this._searchResultsMessageTextView = (TextView) this._context.findViewById(R.id.search_results_message_textview);
        this._searchErrorMessageNoInternetAccessTextView = (TextView) this._context.findViewById(R.id.search_results_no_internet_access_error_message_textview);
        this._searchResultsCoordinateDetectedCardView = (CardView) this._context.findViewById(R.id.search_results_coordinate_detected_cardview);
        this._searchResultsTitleBarTextView = (TextView) this._context.findViewById(R.id.search_results_title_bar_textview);
        this._searchResultsHistoryButtonsContainer = (LinearLayout) this._context.findViewById(R.id.search_results_history_buttons_container);
        Button searchResultsDeleteHistoryButton = (Button) this._context.findViewById(R.id.search_results_delete_history_button);
        this._searchResultsShowAllHistoryButton = (Button) this._context.findViewById(R.id.search_results_show_all_history_button);

        // Set search results list view
        this._searchAutocompleteAdapter = new SearchListAdapter(this._context, R.layout.activity_main_search_results_address_list_item, w3w, this._googleApiClient, BOUNDS_WORLD, null, new SearchListAdapter.SearchListAdapterListener() {

            @Override
            public void onResultsLoaded() {

                showSearchResultsWidgets();
                // The list height is sized to its items, so it is recomputed after every content
                // change.
                Utils.setListViewHeightBasedOnItems(_searchResultsListView);
            }

            @Override
            public void onNoResultsFound() {

                showSearchMessageWidgets(R.string.main_activity_search_message_no_result);
            }

            @Override
            public void onSearchTimeout() {

                showSearchMessageWidgets(R.string.main_activity_search_message_no_internet_access);
            }
        });
        // One adapter serves both the history list and autocomplete results. Callers clear it
        // before loading either kind.
        this._searchResultsListView.setAdapter(this._searchAutocompleteAdapter);
        this._searchResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Hide keyboard
                Utils.hideKeyboard(_context);

                // This is shown for every item type. For history and Blend items, stopSearchMode
                // runs right after and hides the container.
                showSearchInProgressWidgets();

                // The adapter mixes three item types: Places autocomplete items, stored history
                // items and three-word Blend results.
                Object item = _searchAutocompleteAdapter.getItem(position);

                if (item instanceof SearchListAdapter.SearchAutocompleteItem) {

                    final SearchListAdapter.SearchAutocompleteItem autocompleteItem = (SearchListAdapter.SearchAutocompleteItem) item;

                    // The lookup is asynchronous. The progress widgets shown above stay until the
                    // callback fires.
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(_googleApiClient, autocompleteItem.placeId);
                    placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {

                        @Override
                        public void onResult(@NonNull PlaceBuffer places) {

                            // Stop search mode
                            stopSearchMode();

                            if (!places.getStatus().isSuccess()) {

                                // The buffer is released on both paths. On failure nothing is
                                // shown, but search mode has already been stopped above.
                                places.release();
                            }
                            else {

                                // The lookup asks for a single ID, so the first entry is the
                                // result.
                                final Place place = places.get(0);

                                // Automatically add the result to the search history (if it's not already in history)
                                if (!SQLiteHelper.getInstance(_context).containsSearchHistoryItemWithPlaceId(place.getId())) {

                                    // Place getters can return null here. Each field is then
                                    // stored as null rather than as text.
                                    String name = null;
                                    if (place.getName() != null)
                                        name = place.getName().toString();

                                    String address = null;
                                    if (place.getAddress() != null)
                                        address = place.getAddress().toString();

                                    String placeApiAttribution = null;
                                    if (places.getAttributions() != null)
                                        placeApiAttribution = places.getAttributions().toString();

                                    String placeApiPhoneNumber = null;
                                    if (place.getPhoneNumber() != null)
                                        placeApiPhoneNumber = place.getPhoneNumber().toString();

                                    String placeApiWebsiteUri = null;
                                    if (place.getWebsiteUri() != null)
                                        placeApiWebsiteUri = place.getWebsiteUri().toString();

                                    SQLiteHelper.getInstance(_context).addSearchHistoryItem(new Date(), name, address, place.getId(), placeApiAttribution, place.getLatLng().latitude, place.getLatLng().longitude, placeApiPhoneNumber, placeApiWebsiteUri);

                                    // We limit the history size (no need to keep everything)
                                    SQLiteHelper.getInstance(_context).limitHistorySize(30);
                                }

                                // Show the result
                                showSearchResult(place, places.getAttributions());

                                // Release the PlaceBuffer to prevent a memory leak
                                places.release();
                            }
                        }
                    });
                }
                else if (item instanceof SearchHistoryItem) {

                    // Stop search mode
                    stopSearchMode();

                    // Show the result
                    SearchHistoryItem historyItem = (SearchHistoryItem) item;

                    // First, re-order the list (to move the current element at the top)
                    historyItem.setDate(new Date());
                    // This stores the refreshed date, so the item's new position lasts beyond this
                    // session.
                    SQLiteHelper.getInstance(_context).updateSearchHistoryItem(historyItem);

                    // Show search result
                    showSearchResult(historyItem);
                }
                else if (item instanceof Blend) {

                    // Stop search mode
                    stopSearchMode();

                    final Blend blend = (Blend) item;

                    // Add the result to the search history (if it's not already in history)
                    if (!SQLiteHelper.getInstance(_context).containsSearchHistoryItemWithPlaceId(blend.threeWordAddress)) {

                        // A three-word result has no Places ID or extra details. Its name is the
                        // three-word address, and its address is the adapter's second line.
                        String name = blend.threeWordAddress;
                        String address = SearchListAdapter.getSecondLineText(blend);
                        String placeApiAttribution = null;
                        String placeApiPhoneNumber = null;
                        String placeApiWebsiteUri = null;

                        // The three-word address stands as the place ID, which the check above
                        // looks for, and the position comes from the three-word result itself.
                        SQLiteHelper.getInstance(_context).addSearchHistoryItem(new Date(), name, address, blend.threeWordAddress, placeApiAttribution, blend.latLng.lat, blend.latLng.lng, placeApiPhoneNumber, placeApiWebsiteUri);

                        // We limit the history size (no need to keep everything)
                        SQLiteHelper.getInstance(_context).limitHistorySize(30);
                    }

                    // Show the result
                    showSearchResult(blend);
                }
            }
        });

        // Set click listener on "Delete Search History" button
        searchResultsDeleteHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(_context);

                builder.setTitle(R.string.main_activity_search_results_clear_history_alertdialog_title);
                builder.setMessage(R.string.main_activity_search_results_clear_history_alertdialog_message);
                builder.setIcon(R.drawable.ic_action_warning_dark);
                // A null listener makes Cancel just dismiss the dialog.
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.setPositiveButton(R.string.main_activity_search_results_clear_history_alertdialog_positive_button_title, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Delete search history
                        SQLiteHelper.getInstance(_context).clearSearchHistory();

                        // The list view is hidden behind the message, so the adapter's stale items
                        // are not visible.
                        showSearchMessageWidgets(R.string.main_activity_search_message_empty_history);
                    }
                });

                builder.show();
            }
        });

        // Set click listener on "Show All History" button
        this._searchResultsShowAllHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Get search history
                ArrayList<SearchHistoryItem> searchHistoryItems = SQLiteHelper.getInstance(_context).getSearchHistoryItems();
                // The button is hidden after loading because the full history is now listed.
                if (searchHistoryItems.size() > 0) {

                    // Set history buttons container visibility to "Visible"
                    showSearchHistoryWidgets();

                    // Load search history
                    _searchAutocompleteAdapter.clear();
                    _searchAutocompleteAdapter.addAll(searchHistoryItems);
                    Utils.setListViewHeightBasedOnItems(_searchResultsListView);

                    // Hide "Show All History" button
                    _searchResultsShowAllHistoryButton.setVisibility(View.GONE);
                }
                else {

                    showSearchMessageWidgets(R.string.main_activity_search_message_empty_history);
                }
            }
        });

        // Set click listener on search result card view (coordinate detected card view)
        this._searchResultsCoordinateDetectedCardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Get coordinate
                Coordinate coordinate = (Coordinate) _searchResultsCoordinateDetectedCardView.getTag();

                // Stop search mode
                stopSearchMode();

                // Show the result
                showSearchResult(coordinate.getLatitude(), coordinate.getLongitude());
            }
        });

        // Set click listener on the search FAB (floating action button)
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                startSearchMode();
            }
        });
    }

    /**
     * Is the SearchHandler in Search Mode (i.e. Search Results are shown) or not.
     *
     * @return True if the SearchHandler is currently in Search Mode, False otherwise
     */
    public boolean isInSearchMode() {

        return _isInSearchMode;
    }

    /**
     * Start the "search mode" (this method shows search EditText hint with search history and mark this state as "InSearchMode").
     */
    private void startSearchMode() {

        ActionBar actionBar = _context.getSupportActionBar();
        // Without an action bar the whole setup is skipped and _isInSearchMode stays false.
        if (actionBar != null) {

            // Stop current action mode (if applicable)
            _context.stopActionMode();

            // Lock drawer
            _context.lockDrawer();

            // Clear top-right buttons
            _context.clearMenu();

            // Set custom view display
            actionBar.setDisplayShowCustomEnabled(true);

            // Set the new custom view
            actionBar.setCustomView(R.layout.activity_main_search_action_bar);

            // Set map bounds for autocomplete adapter
            this._searchAutocompleteAdapter.setBounds(_mapHandler.getBounds());

            // Get the custom view
            View searchView = actionBar.getCustomView();

            final EditText searchEditText = (EditText) searchView.findViewById(R.id.search_edittext);
            ImageButton resetSearchImageButton = (ImageButton) searchView.findViewById(R.id.reset_search_image_button);

            // This holds at most 5 entries, fetched once per entry into search mode. The
            // TextWatcher and reset button below fetch the history again when the text is cleared.
            final ArrayList<SearchHistoryItem> searchHistoryItems = SQLiteHelper.getInstance(_context).getSearchHistoryItems(5);

            // Set search results container visibility to visible
            _searchResultsContainer.setVisibility(View.VISIBLE);

            // No internet access: Show error message
            if (!Utils.hasInternetAccess(_context)) {

                showSearchNoInternetAccessErrorMessage();
            }
            // Internet access: hide error message (if not already hidden)
            else {

                hideSearchNoInternetAccessErrorMessage();
            }

            // If there is at least one item in search history, show search history
            if (searchHistoryItems.size() > 0) {

                // Set history buttons containers visibility to "Visible"
                showSearchHistoryWidgets();

                // Show/hide "Show All History" button
                if (SQLiteHelper.getInstance(_context).getHistorySize() < 6)
                    _searchResultsShowAllHistoryButton.setVisibility(View.GONE);
                else
                    _searchResultsShowAllHistoryButton.setVisibility(View.VISIBLE);

                // Load search history
                _searchAutocompleteAdapter.clear();
                _searchAutocompleteAdapter.addAll(searchHistoryItems);
                Utils.setListViewHeightBasedOnItems(_searchResultsListView);
            }
            // If there is no item in the history, show message
            else {

                // Make EditText requesting focus
                searchEditText.requestFocus();

                // Show keyboard
                Utils.showKeyboard(_context, searchEditText);

                showSearchMessageWidgets(R.string.main_activity_search_message_empty_history);
            }

            // setCustomView(int) inflates a new view on each call, so these listeners attach to a
            // fresh EditText each time search mode starts.
            searchEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable editable) {

                    // Stop possible running search
                    _searchHandler.removeCallbacks(_searchRunnable);

                    // There is no text
                    if (editable.length() == 0) {

                        ArrayList<SearchHistoryItem> currentHistoryItems = SQLiteHelper.getInstance(_context).getSearchHistoryItems(5);
                        if (currentHistoryItems.size() > 0) {

                            // Set history buttons containers visibility to "Visible"
                            showSearchHistoryWidgets();

                            // Show/hide "Show All History" button
                            if (SQLiteHelper.getInstance(_context).getHistorySize() < 6)
                                _searchResultsShowAllHistoryButton.setVisibility(View.GONE);
                            else
                                _searchResultsShowAllHistoryButton.setVisibility(View.VISIBLE);

                            // Load search history
                            _searchAutocompleteAdapter.clear();
                            _searchAutocompleteAdapter.addAll(currentHistoryItems);
                            Utils.setListViewHeightBasedOnItems(_searchResultsListView);
                        }
                        else {

                            showSearchMessageWidgets(R.string.main_activity_search_message_empty_history);
                        }
                    }
                    // There is some text
                    else {

                        // Run new search (delayed 500ms)
                        _searchRunnable = new Runnable() {

                            @Override
                            public void run() {

                                // The text is read when the runnable runs, not when it was posted.
                                // A typed coordinate takes precedence over autocomplete, and it is
                                // stored as the card's tag for the card's click listener.
                                Coordinate coordinate = Coordinate.fromString(editable.toString());
                                if (coordinate != null) {

                                    showSearchCoordinateDetectedWidgets();

                                    // Attach coordinate data to card view
                                    _searchResultsCoordinateDetectedCardView.setTag(coordinate);
                                }
                                else {

                                    // Filter results
                                    _searchAutocompleteAdapter.getFilter().filter(editable);
                                }
                            }
                        };
                        _searchHandler.postDelayed(_searchRunnable, /*Delay*/500);
                    }
                }
            });

            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

                    boolean consumed = false;

                    // Pressing the search key searches at once, without waiting for the delay.
                    // Empty text that is not a coordinate only hides the keyboard. Only this
                    // action is consumed, so other IME actions keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        String searchedString = searchEditText.getText().toString();

                        Coordinate coordinate = Coordinate.fromString(searchedString);
                        if (coordinate != null) {

                            showSearchCoordinateDetectedWidgets();

                            // Attach coordinate data to card view
                            _searchResultsCoordinateDetectedCardView.setTag(coordinate);
                        }
                        else if (searchedString.length() > 0) {

                            // The adapter's listener callbacks replace the progress bar with
                            // results, a "no result" message or a timeout message.
                            showSearchInProgressWidgets();

                            // Filter results
                            _searchAutocompleteAdapter.getFilter().filter(searchedString);
                        }

                        // Hide keyboard
                        Utils.hideKeyboard(_context);

                        consumed = true;
                    }

                    return consumed;
                }
            });

            // Set click listener on "Reset Search" image button
            resetSearchImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // If text is empty, stop everything
                    if (searchEditText.getText().toString().isEmpty()) {

                        // Exit search mode
                        stopSearchMode();
                    }
                    else {

                        // Clear EditText text
                        searchEditText.setText("");

                        // Clearing the text above already fires afterTextChanged with an empty
                        // Editable. That cancels any pending delayed search before this reload.
                        ArrayList<SearchHistoryItem> currentHistoryItems = SQLiteHelper.getInstance(_context).getSearchHistoryItems(5);
                        if (currentHistoryItems.size() > 0) {

                            // Set history buttons containers visibility to "Visible"
                            showSearchHistoryWidgets();

                            // Hide "Show All History" button if history is short
                            if (SQLiteHelper.getInstance(_context).getHistorySize() < 6)
                                _searchResultsShowAllHistoryButton.setVisibility(View.GONE);
                            else
                                _searchResultsShowAllHistoryButton.setVisibility(View.VISIBLE);

                            // Reset list view so that it will show history
                            _searchAutocompleteAdapter.clear();
                            _searchAutocompleteAdapter.addAll(currentHistoryItems);
                            Utils.setListViewHeightBasedOnItems(_searchResultsListView);
                        }
                        else {

                            showSearchMessageWidgets(R.string.main_activity_search_message_empty_history);
                        }
                    }
                }
            });

            // The flag is set only after the custom view and listeners are in place.
            _isInSearchMode = true;
        }
    }

    /**
     * Exit from "search mode".
     */
    public void stopSearchMode() {

        ActionBar actionBar = _context.getSupportActionBar();
        // Without an action bar nothing is restored and _isInSearchMode keeps its value.
        if (actionBar != null) {

            // Hide the keyboard
            Utils.hideKeyboard(_context);

            // Restore custom view display
            actionBar.setDisplayShowCustomEnabled(false);

            // Unlock drawer
            _context.unlockDrawer();

            // Hide search results container
            _searchResultsContainer.setVisibility(View.GONE);

            // Reset top-right buttons
            _context.invalidateOptionsMenu();

            // invalidateOptionsMenu above rebuilds the menu that clearMenu emptied when search
            // mode started.
            _isInSearchMode = false;
        }
    }

    /**
     * Show widgets for search history mode.
     */
    private void showSearchHistoryWidgets() {

        // Hide progress bar
        _searchResultsProgressBar.setVisibility(View.GONE);

        // Hide message
        ((CardView) _searchResultsMessageTextView.getParent()).setVisibility(View.GONE);

        // Hide coordinate detected card view
        _searchResultsCoordinateDetectedCardView.setVisibility(View.GONE);

        // Show list view
        ((CardView) _searchResultsListView.getParent().getParent()).setVisibility(View.VISIBLE);

        // Show history buttons container
        _searchResultsHistoryButtonsContainer.setVisibility(View.VISIBLE);

        // Set proper title
        _searchResultsTitleBarTextView.setText(R.string.main_activity_search_results_title_bar_title_history);
    }

    /**
     * Show widgets for search results (non-history) mode.
     */
    private void showSearchResultsWidgets() {

        // Hide progress bar
        _searchResultsProgressBar.setVisibility(View.GONE);

        // Hide message
        ((CardView) _searchResultsMessageTextView.getParent()).setVisibility(View.GONE);

        // Hide coordinate detected card view
        _searchResultsCoordinateDetectedCardView.setVisibility(View.GONE);

        // Show list view
        ((CardView) _searchResultsListView.getParent().getParent()).setVisibility(View.VISIBLE);

        // Hide history buttons container
        _searchResultsHistoryButtonsContainer.setVisibility(View.GONE);

        // Set proper title
        _searchResultsTitleBarTextView.setText(R.string.main_activity_search_results_title_bar_title_results);
    }

    /**
     * Show widgets for search "search in progress" mode.
     */
    private void showSearchInProgressWidgets() {

        // Show progress bar
        _searchResultsProgressBar.setVisibility(View.VISIBLE);

        // Hide message
        ((CardView) _searchResultsMessageTextView.getParent()).setVisibility(View.GONE);

        // Hide coordinate detected card view
        _searchResultsCoordinateDetectedCardView.setVisibility(View.GONE);

        // Hide list view
        ((CardView) _searchResultsListView.getParent().getParent()).setVisibility(View.GONE);
    }

    /**
     * Show widgets for search "coordinate detected" mode.
     */
    private void showSearchCoordinateDetectedWidgets() {

        // Hide progress bar
        _searchResultsProgressBar.setVisibility(View.GONE);

        // Hide message
        ((CardView) _searchResultsMessageTextView.getParent()).setVisibility(View.GONE);

        // Show coordinate detected card view
        _searchResultsCoordinateDetectedCardView.setVisibility(View.VISIBLE);

        // Hide list view
        ((CardView) _searchResultsListView.getParent().getParent()).setVisibility(View.GONE);
    }

    /**
     * Show search error message (no internet access).
     */
    private void showSearchNoInternetAccessErrorMessage() {

        // Show no internet access error message text view
        ((CardView) _searchErrorMessageNoInternetAccessTextView.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Hide search error messages.
     */
    private void hideSearchNoInternetAccessErrorMessage() {

        // Hide no internet access error message text view
        ((CardView) _searchErrorMessageNoInternetAccessTextView.getParent()).setVisibility(View.GONE);
    }

    /**
     * Show search message widgets with specified resourceId as text.
     *
     * @param resourceId Message text resource ID
     */
    private void showSearchMessageWidgets(int resourceId) {

        // Hide progress bar
        _searchResultsProgressBar.setVisibility(View.GONE);

        // Show message
        ((CardView) _searchResultsMessageTextView.getParent()).setVisibility(View.VISIBLE);

        // Hide coordinate detected card view
        _searchResultsCoordinateDetectedCardView.setVisibility(View.GONE);

        // Hide list view
        ((CardView) _searchResultsListView.getParent().getParent()).setVisibility(View.GONE);

        // Update message
        _searchResultsMessageTextView.setText(resourceId);
    }

    /**
     * Show the search result by specifying latitude/longitude manually.
     *
     * @param latitude  Result latitude
     * @param longitude Result longitude
     */
    private void showSearchResult(final double latitude, final double longitude) {

        // First, show PointOfInterest marker on the map
        _mapHandler.showPointOfInterestMarker(latitude, longitude, /*title*/"", /*subtitle*/"");

        // Center map on the specified position
        _mapHandler.centerToPosition(latitude, longitude, true);

        // Show additional informations on the map
        _context.showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), latitude, longitude);

        // Get the address from coordinate using Geocoder (executed outside the UI thread)
        AsyncTask<Void, Void, Address> loadAddress = new AsyncTask<Void, Void, Address>() {

            @Override
            protected Address doInBackground(Void... params) {

                Address address = null;

                try {

                    Geocoder geocoder = new Geocoder(_context);
                    // Geocoder does blocking network I/O, hence the background thread. Only the
                    // first match is requested.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses.size() > 0) {

                        address = addresses.get(0);
                    }
                    else {

                        address = null;
                    }
                }
                catch (IOException e) {

                    // On an I/O failure the marker keeps the empty title and subtitle it was given
                    // before this task started.
                    address = null;
                }

                return address;
            }

            @Override
            protected void onPostExecute(Address address) {

                if (address != null) {

                    int maxLines = address.getMaxAddressLineIndex() + 1;

                    String markerTitle = null;
                    String markerSubtitle = null;
                    if (maxLines == 0) {

                        markerTitle = address.getAddressLine(0);
                    }
                    else if (maxLines > 0) {

                        markerTitle = address.getAddressLine(0);
                        markerSubtitle = "";
                        for (int line = 1; line < maxLines; line++) {

                            markerSubtitle += address.getAddressLine(line);
                            if (line < maxLines - 1)
                                markerSubtitle += "\n";
                        }
                    }

                    // Update existing PointOfInterest marker
                    _mapHandler.showPointOfInterestMarker(latitude, longitude, markerTitle, markerSubtitle);
                }
            }
        };
        // THREAD_POOL_EXECUTOR runs lookups in parallel instead of on the default serial executor,
        // so one slow lookup does not queue behind another.
        loadAddress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Show the search result using Place API result (Place item contains all informations you need to show a place search result, even its attribution).
     *
     * @param place       Google Places API result place item
     * @param attribution Google Places API result place attribution
     */
    private void showSearchResult(Place place, CharSequence attribution) {

        // The address and attribution are joined with a "<br>" break. The attribution is added
        // only when it is non-empty.
        StringBuilder markerMessageBuilder = new StringBuilder();
        markerMessageBuilder.append(place.getAddress());
        if (attribution != null && !attribution.toString().isEmpty()) {

            markerMessageBuilder.append("<br>");
            markerMessageBuilder.append(attribution);
        }

        // First, show PointOfInterest marker on the map
        _mapHandler.showPointOfInterestMarker(place.getLatLng().latitude, place.getLatLng().longitude, place.getName() != null ? place.getName().toString() : null, markerMessageBuilder.toString());

        // Center map on the specified position
        _mapHandler.centerToPosition(place.getLatLng().latitude, place.getLatLng().longitude, true);

        // Show additional informations on the map
        String phoneNumber = place.getPhoneNumber() != null ? place.getPhoneNumber().toString() : null;
        // A null phone number or website is passed through as null.
        _context.showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), place.getLatLng().latitude, place.getLatLng().longitude, phoneNumber, place.getWebsiteUri());
    }

    /**
     * Show the search result using a SearchHistoryItem.
     *
     * @param historyItem SearchHistoryItem to be displayed
     */
    private void showSearchResult(SearchHistoryItem historyItem) {

        StringBuilder markerMessageBuilder = new StringBuilder();
        markerMessageBuilder.append(historyItem.getDescription());
        if (historyItem.getAttribution() != null && !historyItem.getAttribution().isEmpty()) {

            markerMessageBuilder.append("<br>");
            markerMessageBuilder.append(historyItem.getAttribution());
        }

        // First, show PointOfInterest marker on the map
        _mapHandler.showPointOfInterestMarker(historyItem.getLatitude(), historyItem.getLongitude(), historyItem.getTitle(), markerMessageBuilder.toString());

        // Center map on the specified position
        _mapHandler.centerToPosition(historyItem.getLatitude(), historyItem.getLongitude(), true);

        // Show additional informations on the map
        Uri websiteUri = null;
        // History stores the website as a string, so it is turned back into a Uri only when
        // present.
        if (historyItem.getWebsiteUrl() != null)
            websiteUri = Uri.parse(historyItem.getWebsiteUrl());
        _context.showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), historyItem.getLatitude(), historyItem.getLongitude(), historyItem.getPhoneNumber(), websiteUri);
    }

    /**
     * Show the search result using a Blend (Autocomplete What3Words result) as parameter.
     *
     * @param blend Autocompleted What3Words result to be displayed
     */
    private void showSearchResult(Blend blend) {

        // First, show PointOfInterest marker on the map
        _mapHandler.showPointOfInterestMarker(blend.latLng.lat, blend.latLng.lng, blend.threeWordAddress, SearchListAdapter.getSecondLineText(blend));

        // Center map on the specified position
        _mapHandler.centerToPosition(blend.latLng.lat, blend.latLng.lng, true);

        // Show additional informations on the map
        _context.showAdditionalInfosForMarker(_mapHandler.getPointOfInterestMarkerId(), blend.latLng.lat, blend.latLng.lng, null, null);
    }

    /**
     * Call this method when the application acquired an internet access (can be Wifi, Mobile 4G or whatever), to update this SearchHandler state.
     */
    public void onInternetAccessAcquired() {

        // findViewById returns null when the layout lacks the view, so the message is toggled only
        // if it was found.
        if (_searchErrorMessageNoInternetAccessTextView != null)
            hideSearchNoInternetAccessErrorMessage();
    }

    /**
     * Call this method when the application lost internet access (can be Wifi, Mobile 4G or whatever), to update this SearchHandler state.
     */
    public void onInternetAccessLost() {

        // This shows the card even outside search mode, but the card stays unseen while the
        // results container is hidden.
        if (_searchErrorMessageNoInternetAccessTextView != null)
            showSearchNoInternetAccessErrorMessage();
    }
}
