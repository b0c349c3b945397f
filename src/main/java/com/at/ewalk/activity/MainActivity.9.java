package com.at.ewalk.activity;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.handler.SearchHandler;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.service.TrackingService;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListAdapter;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.utils.Coordinate;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.Utils;
import com.at.gmkl.model.KmlFileInfos;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melnykov.fab.FloatingActionButton;
import com.what3words.apiinstance.W3wPosition;
import com.what3words.common.LatLng;
import com.what3words.sdk.android.W3wAndroidSDK;
import java.io.File;

public class MainActivity extends CustomActivity
        implements MapHandlerListener, BulkDownloadModeHandler.BulkDownloadModeListener,
        SharedPreferences.OnSharedPreferenceChangeListener, IconListDialog.IconListDialogListener,
        FilePickerDialog.FilePickerDialogListener, SaveAsDialog.SaveAsDialogListener,
        GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {

    /*==========================================================================================
     * ENUMS
     *=========================================================================================*/
    private enum UserLocationState {
        /**
         * OFF shows no position, SHOW_USER_POSITION shows it, TRACK_USER_POSITION also follows it.
         */
        OFF, SHOW_USER_POSITION, TRACK_USER_POSITION
    }
    ;

    /*==========================================================================================
     * PRIVATE FIELDS
     *=========================================================================================*/
    // [others] MapHandler / Handlers
    private MapHandler _mapHandler;                         // the MapHandler responsible for managing the map

    // [la] HUD
    private LinearLayout _additionalInfosContainer;                      // container of the additional infos view
    private LinearLayout _hudContainer;                      // container of the HUD view
    private FloatingActionButton _trackingButton;

    // [la] Search fragment
    private SearchHandler _searchHandler;

    // [others] W3W
    private W3wAndroidSDK _w3w; // W3W SDK entry point

    // Location states
    private UserLocationState _userLocationRequestedState = UserLocationState.OFF;

    // Tracking service
    private ProgressDialog _trackingServiceFinishedProgressDialog;
    private File _trackingServiceTrekFile;
    private boolean _trackingServiceSaveTrackInNewTrekFile;

    // Others
    private int _geoAppsCount;

    private boolean _isAdditionalInfosVisible = false;
    private ImageView _additionalInfosImageView;
    private TextView _additionalInfosLine1ValueTextView;
    private TextView _additionalInfosLine2ValueTextView;

    private ImageButton _additionalInfosPhoneCallButton;
    private ImageButton _additionalInfosWebsiteButton;
    private ImageButton _additionalInfosTrackingStatisticsButton;
    private ImageButton _additionalInfosShareMarkerPositionButton;
    private TextView _additionalInfosLabelTextView;
    /**
     * Marker fields describe the item currently shown in the info panel and are read later by the
     * share dialog.
     */
    private String _additionalInfosMarkerId;
    private double _additionalInfosMarkerLatitude;
    private double _additionalInfosMarkerLongitude;
    private String _additionalInfosMarkerPhoneNumber;
    private Uri _additionalInfosMarkerWebsiteUri;
    private String _additionalInfosPolylineId;
    private int _additionalInfosPolylineNearestPointIndex;
    private TextView _additionalInfosLine3ValueTextView;
    private boolean _isAdditionalInfosRelativeToTrek;

    public void showAdditionalInfosForMarker(String markerId, double latitude, double longitude, String phoneNumber, Uri websiteUri) {
        // True only for markers that are neither the point of interest marker nor the user
        // location marker.
        _isAdditionalInfosRelativeToTrek = !markerId.equals(_mapHandler.getPointOfInterestMarkerId()) && !markerId.equals(_mapHandler.getUserLocationMarkerId());
        _additionalInfosLine1ValueTextView.setVisibility(View.VISIBLE);
        _additionalInfosLine2ValueTextView.setVisibility(View.VISIBLE);
        _additionalInfosLine3ValueTextView.setVisibility(View.VISIBLE);

        _additionalInfosLine3ValueTextView.setVisibility(View.GONE);

        _additionalInfosMarkerId = markerId;
        _additionalInfosMarkerLatitude = latitude;
        _additionalInfosMarkerLongitude = longitude;
        _additionalInfosMarkerPhoneNumber = phoneNumber;
        _additionalInfosMarkerWebsiteUri = websiteUri;
        _additionalInfosPolylineId = null;
        // -1 means no polyline point is selected while a marker is shown.
        _additionalInfosPolylineNearestPointIndex = -1;

        _additionalInfosTrackingStatisticsButton.setVisibility(View.GONE);
        // With no geo apps, the share button's visibility is left as it was.
        if (_geoAppsCount > 0)
            _additionalInfosShareMarkerPositionButton.setVisibility(View.VISIBLE);
        _additionalInfosLabelTextView.setText(R.string.main_activity_additional_infos_marker_position_label_textview);

        // An empty phone number is treated like a null one and hides the call button.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            _additionalInfosPhoneCallButton.setVisibility(View.VISIBLE);
            // The listener is replaced on every call so it dials the number of the marker now
            // shown.
            _additionalInfosPhoneCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start call
                    Intent intent = new Intent(
                            Intent.ACTION_DIAL,
                            Uri.parse("tel:"+phoneNumber)
                    );
                    startActivity(intent);
                }
            });
        } else
            _additionalInfosPhoneCallButton.setVisibility(View.GONE);

        if (websiteUri == null)
            _additionalInfosWebsiteButton.setVisibility(View.GONE);
        else {
            _additionalInfosWebsiteButton.setVisibility(View.VISIBLE);
            _additionalInfosWebsiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show website
                    Intent i = new Intent(Intent.ACTION_VIEW, websiteUri);
                    startActivity(i);
                }
            });
        }

        // set icon
        _additionalInfosImageView.setImageBitmap(com.at.gmkl.utils.Utils.getDefaultMarkerBitmap(this));
        // The point of interest marker always keeps the default icon.
        if (!markerId.equals(_mapHandler.getPointOfInterestMarkerId())) {
            _mapHandler.loadMarkerIcon(markerId, new KmlFileInfos.MarkerIconLoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap) {
                    if (bitmap != null) {
                        _additionalInfosImageView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        final Coordinate coordinate = new Coordinate(latitude, longitude);
        final Coordinate.ToStringMode mode = PreferencesHelper.getCoordinatesFormat(this);
        final int decimals = PreferencesHelper.getCoordinatesFormatDecimals(this);

        _additionalInfosLine1ValueTextView.setText(coordinate.getLatitude(mode, decimals));
        _additionalInfosLine2ValueTextView.setText(coordinate.getLongitude(mode, decimals));
        // The third line shows "-" until the what3words result is applied.
        _additionalInfosLine3ValueTextView.setText("-");

        final W3wPosition position;
        // reverseGeocode is called on the current thread before the texts are posted; without the
        // SDK the third line stays "-".
        if (_w3w != null)
            position = _w3w.reverseGeocode(new LatLng(latitude, longitude));
        else {
            position = null;
            Log.e("MainActivity", "W3W SDK is null");
        }

        // The final texts are set on the UI thread, repeating the coordinates so all three lines
        // are written together.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _additionalInfosLine1ValueTextView.setText(coordinate.getLatitude(mode, decimals));
                _additionalInfosLine2ValueTextView.setText(coordinate.getLongitude(mode, decimals));
                _additionalInfosLine3ValueTextView.setText(position == null ? "-" : position.threeWordAddr);
            }
        });

        // move bottom about 1cm
        if (!_isAdditionalInfosVisible) {

            final int hudContainerParamsBottomMargin;
            final int additionalInfosContainerParamsInitialBottomMargin;
            final FrameLayout.LayoutParams hudContainerParams = (FrameLayout.LayoutParams) _hudContainer.getLayoutParams();
            final FrameLayout.LayoutParams additionalInfosContainerParams = (FrameLayout.LayoutParams) _additionalInfosContainer.getLayoutParams();
            hudContainerParamsBottomMargin = hudContainerParams.bottomMargin;
            additionalInfosContainerParamsInitialBottomMargin = additionalInfosContainerParams.bottomMargin;

            ValueAnimator animation = ValueAnimator.ofInt(Utils.dpToPx(this, 0), Utils.dpToPx(this, 65));
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated offset is added to the margin captured before the animation
                    // starts, e.g. an initial bottom margin of 16px ends at 16px plus dpToPx(65).
                    additionalInfosContainerParams.bottomMargin = (Integer) animation.getAnimatedValue() + additionalInfosContainerParamsInitialBottomMargin;
                    _additionalInfosContainer.setLayoutParams(additionalInfosContainerParams);
                    hudContainerParams.bottomMargin = (Integer) animation.getAnimatedValue() + hudContainerParamsBottomMargin;
                    _hudContainer.setLayoutParams(hudContainerParams);
                    // set map padding
                    int mapVerticalPadding = (int) (int) animation.getAnimatedValue();
                    // Top and bottom map padding are set to the same value, so the centre of the
                    // visible map area stays where it was.
                    _mapHandler.setMapPadding(0, mapVerticalPadding, 0, mapVerticalPadding);
                }
            });
            // With tension 2, the overshoot briefly lifts the containers past 65dp before they
            // settle.
            animation.setInterpolator(new OvershootInterpolator(2.f));
            animation.setDuration(300L);
            animation.start();

            _isAdditionalInfosVisible = true;
        }
    }

    /**
     * Only call while the panel is shown: the base margins are found by subtracting the 65dp added
     * on show, so calling it while hidden would push both containers 65dp below their base.
     */
    public void hideAdditionalInfos() {
        // move bottom about 1cm
        final int hudContainerParamsBottomMargin;
        final int additionalInfosContainerParamsInitialBottomMargin;
        final FrameLayout.LayoutParams hudContainerParams = (FrameLayout.LayoutParams) _hudContainer.getLayoutParams();
        final FrameLayout.LayoutParams additionalInfosContainerParams = (FrameLayout.LayoutParams) _additionalInfosContainer.getLayoutParams();
        hudContainerParamsBottomMargin = hudContainerParams.bottomMargin - Utils.dpToPx(this, 65);
        additionalInfosContainerParamsInitialBottomMargin = additionalInfosContainerParams.bottomMargin - Utils.dpToPx(this, 65);

        ValueAnimator animation = ValueAnimator.ofInt(Utils.dpToPx(this, 65), Utils.dpToPx(this, 0));
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                additionalInfosContainerParams.bottomMargin = (Integer) animation.getAnimatedValue() + additionalInfosContainerParamsInitialBottomMargin;
                _additionalInfosContainer.setLayoutParams(additionalInfosContainerParams);
                hudContainerParams.bottomMargin = (Integer) animation.getAnimatedValue() + hudContainerParamsBottomMargin;
                _hudContainer.setLayoutParams(hudContainerParams);
                // set map padding
                int mapVerticalPadding = (int) (int) animation.getAnimatedValue();
                _mapHandler.setMapPadding(0, mapVerticalPadding, 0, mapVerticalPadding);
                // Any clicked polyline point marker is hidden on every frame, so it is gone once
                // the panel closes.
                _mapHandler.setClickedPolylinePointMarkerVisible(false);
            }
        });
        animation.setInterpolator(new AnticipateInterpolator(2.f));
        animation.setDuration(300L);
        animation.start();

        // Cleared immediately, not when the animation ends, so a marker tapped during the hide
        // animation starts a new show animation.
        _isAdditionalInfosVisible = false;
    }

    /*==========================================================================================
     * INTERNET ACCESS
     *=========================================================================================*/
    private void onInternetAccessAcquired() {
        // Either handler may still be null; each is notified only if present, while plugins are
        // always notified.
        if (_searchHandler != null) {
            _searchHandler.onInternetAccessAcquired();
        }
        if (_mapHandler != null) {
            // Maps are reloaded so tiles that failed without a connection can load now.
            _mapHandler.reloadMaps();
        }

        // send event to plugins
        PluginsHelper.getInstance(this).broadcastEvent(PluginsHelper.Event.INTERNET_ACCESS_ACQUIRED);
    }
    /**
     * Maps are left as they are when access is lost; only search and plugins are told.
     */
    private void onInternetAccessLost() {
        if (_searchHandler != null) {
            _searchHandler.onInternetAccessLost();
        }

        // send event to plugins
        PluginsHelper.getInstance(this).broadcastEvent(PluginsHelper.Event.INTERNET_ACCESS_LOST);
    }

    /*==========================================================================================
     * INTERFACE | IconListDialogListener IMPLEMENTATION
     *=========================================================================================*/
    @Override
    public void onItemClick(IconListDialog iconListDialog, IconListAdapter.IconListItem iconListItem) {
        // Only the share position dialog is handled; clicks from other icon list dialogs are
        // ignored.
        switch (iconListDialog.getTag()) {
            case "SHARE_GPS_POSITION_DIALOG":
                iconListDialog.dismiss();
                Intent intent = (Intent) iconListItem.getTag();
                Uri uri = intent.getData();
                if (uri.toString().startsWith("geo:") || uri.toString().startsWith("google.navigation:") || uri.toString().startsWith("google.streetview:")) {
                    // The placeholders $lat, $lon and $zoom in the app's URI template are replaced
                    // by the selected marker's values, e.g. a latitude of 48.85 becomes "48.85".
                    uri = Uri.parse(uri.toString().replace("$lat", ""+ _additionalInfosMarkerLatitude).replace("$lon", ""+ _additionalInfosMarkerLongitude).replace("$zoom", ""+ _mapHandler.getCurrentZoomLevel()));
                    intent.setData(uri);
                }
                else if (uri.toString().startsWith("sms:")) {
                    Coordinate coordinate = new Coordinate(_additionalInfosMarkerLatitude, _additionalInfosMarkerLongitude);
                    Coordinate.ToStringMode mode = PreferencesHelper.getCoordinatesFormat(this);
                    int decimals = PreferencesHelper.getCoordinatesFormatDecimals(this);

                    // SMS apps get the coordinates in the user's chosen format and decimals as the
                    // message body, e.g. "latitude, longitude".
                    String smsBody = coordinate.getLatitude(mode, decimals)+", "+coordinate.getLongitude(mode, decimals);
                    intent.putExtra("sms_body", smsBody);
                }
                // The started app is kept out of this task's history and may open in a separate
                // task.
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                );
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /*==========================================================================================
     * INTERFACE | FilePickerDialogListener IMPLEMENTATION
     *=========================================================================================*/
    @Override
    public void onFileSelected(FilePickerDialog filePickerDialog, File selectedFile) {
        switch (filePickerDialog.getTag()) {
            case "OPEN_TREK_DIALOG":
                // Following the user is lowered to only showing their position before a trek is
                // loaded.
                if (_userLocationRequestedState == UserLocationState.TRACK_USER_POSITION) {
                    _userLocationRequestedState = UserLocationState.SHOW_USER_POSITION;
                    updateLocationButtonImage();
                }
                // An open info panel is closed together with the point of interest marker and the
                // user location info window, since it refers to what was shown before.
                if (_isAdditionalInfosVisible) {
                    hideAdditionalInfos();
                    _mapHandler.hidePointOfInterestMarker();
                    _mapHandler.hideUserLocationInfoWindow();
                }
                _mapHandler.loadTrek(selectedFile, true);
                break;
            case "SAVE_TRACKING_IN_EXISTING_TREK_DIALOG":
                // show progress dialog
                _trackingServiceFinishedProgressDialog = ProgressDialog.show(
                        this,
                        getString(R.string.tracking_service_saving_dialog_title),
                        getString(R.string.tracking_service_saving_dialog_message),
                        true
                );
                // The target file and the append mode are recorded before the service is stopped,
                // so they are already set when the stop takes effect.
                _trackingServiceTrekFile = selectedFile;
                // False means the track is written into the chosen existing trek file instead of a
                // new one.
                _trackingServiceSaveTrackInNewTrekFile = false;

                stopService(new Intent(this, TrackingService.class));
                _trackingButton.setImageResource(R.drawable.ic_action_rec_grey);
                break;
            default:
                break;
        }
    }
}
