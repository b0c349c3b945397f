/*
 * Handles a launcher shortcut tap without showing any UI. It connects a Google API client and
 * wraps it in a GpsHelper. If a location provider is enabled it starts TrackingService, otherwise
 * it shows a short toast asking for GPS. Both branches finish at once, and onDestroy then undoes
 * the provider watching and the client connection.
 */
package com.at.ewalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.service.TrackingService;
import com.at.ewalk.utils.GpsHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;

/**
 * Intermediary activity started from the app shortcut: starts the tracking service if a location provider is enabled,
 * otherwise asks the user to turn the GPS on.
 */
public class StartTrackingShortcutDummyActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {

    private GoogleApiClient _googleApiClient;
    private GpsHelper _gpsHelper;

    /////// ANDROID OVERRIDDEN METHODS //////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGoogleApiClient();
        // Created after initGoogleApiClient so the helper gets a built client; the activity is
        // passed both as context and as listener.
        _gpsHelper = new GpsHelper(this, _googleApiClient, this);
        _gpsHelper.startRequestingProvidersStatusChanges();

        // Checked right after registration, without waiting for the asynchronous client connection
        // to complete.
        if (_gpsHelper.isAnyProviderEnabled()) {
            Intent trackingServiceIntent = new Intent(this, TrackingService.class);
            startService(trackingServiceIntent);
            // Finishing in both branches keeps the activity off screen; onDestroy then releases
            // the helper and the client.
            finish();
        } else {
            askUserToTurnGPSOn();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops provider watching before disconnecting the client the helper was built with.
        _gpsHelper.stopRequestingProvidersStatusChanges();
        _googleApiClient.disconnect();
        super.onDestroy();
    }

    private void initGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(Places.GEO_DATA_API);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        _googleApiClient = builder.build();
        _googleApiClient.connect();
    }

    /////// OWN PUBLIC METHODS //////////////////////////////////////
    public void askUserToTurnGPSOn() {
        Toast.makeText(this, R.string.shortcut_start_tracking_enable_gps_message, Toast.LENGTH_SHORT)
                .show();
    }

    /////// INTERFACES METHODS //////////////////////////////////////
    @Override
    public void onConnected(Bundle bundle) {
        // Guards against the connection callback arriving while the helper field is still
        // unassigned.
        if (_gpsHelper != null) {
            _gpsHelper.onGoogleApiClientConnected();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Left empty because the activity finishes inside onCreate and acts on none of the location
     * events.
     */
    @Override // GpsHelper.GPSHelperListener
    public void onLastKnowLocationRetrieved(Location location) {
    }

    @Override // GpsHelper.GPSHelperListener
    public void onFirstLocationUpdate(Location location) {
    }

    @Override // GpsHelper.GPSHelperListener
    public void onLocationUpdate(Location location) {
    }

    @Override // GpsHelper.GPSHelperListener
    public void onAnyProviderEnabled() {
    }

    @Override // GpsHelper.GPSHelperListener
    public void onAllProvidersDisabled() {
    }
}
