package com.at.ewalk.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.service.TrackingService;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.GpxHelper;
import com.at.gmkl.source.FileSource;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melnykov.fab.FloatingActionButton;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class MainActivity extends CustomActivity implements
        MapHandlerListener,
        BulkDownloadModeHandler.BulkDownloadModeListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        IconListDialog.IconListDialogListener,
        FilePickerDialog.FilePickerDialogListener,
        SaveAsDialog.SaveAsDialogListener,
        GoogleApiClient.ConnectionCallbacks,
        GpsHelper.GPSHelperListener {

    private enum UserLocationState {OFF, SHOW_USER_POSITION, TRACK_USER_POSITION}

    private File _trackingServiceTrekFile;
    private boolean _trackingServiceSaveTrackInNewTrekFile;
    private MapHandler _mapHandler;
    private FloatingActionButton _trackingButton;
    private ProgressDialog _trackingServiceFinishedProgressDialog;
    private GpsHelper _gpsHelper;
    private AdView _adView;

    private ActionMode _actionMode;
    private boolean _isAdditionalInfosVisible = false;


    @Override
    public void onDestinationSelected(SaveAsDialog dialog, File destination) {
        // Dispatches on the tag the dialog was shown with. An unknown tag does nothing.
        switch (dialog.getTag()) {
            case "SAVE_TRACKING_IN_NEW_TREK_DIALOG":
                _trackingServiceFinishedProgressDialog = ProgressDialog.show(this, getString(R.string.tracking_service_saving_dialog_title), getString(R.string.tracking_service_saving_dialog_message), true);
                // The target file and flag are kept in fields, not locals, so they outlive this
                // call after the service is stopped.
                _trackingServiceTrekFile = destination;
                _trackingServiceSaveTrackInNewTrekFile = true;
                Intent trackingServiceIntend = new Intent(this, TrackingService.class);
                stopService(trackingServiceIntend);
                _trackingButton.setImageResource(R.drawable.ic_action_rec_grey);
                break;
            case "NEW_TREK_DIALOG":
                _mapHandler.closeTrek();
                // The extra info panel and its markers are hidden before edition mode starts on
                // the new trek.
                if (_isAdditionalInfosVisible == true) {
                    hideAdditionalInfos();
                    _mapHandler.hidePointOfInterestMarker();
                    _mapHandler.hideUserLocationInfoWindow();
                }
                _actionMode = startSupportActionMode(_actionModeCallback);
                _mapHandler.createNewTrek(destination);
                _mapHandler.startEditionMode();
                break;
            case "STREAM_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG":
                Intent intent = getIntent();
                Uri uri = intent.getData();
                // The new name swaps every ".gpx" in the chosen name for ".kmz", so "walk.gpx"
                // becomes "walk.kmz". A name without ".gpx" is kept unchanged.
                File kmzDestination = new File(destination.getParentFile(), destination.getName().replace(".gpx", ".kmz"));
                try {
                    // The content stream is read and converted synchronously on the calling
                    // thread.
                    GpxHelper.convertToKmz(getContentResolver().openInputStream(uri), kmzDestination);
                    _mapHandler.loadTrek(kmzDestination, true);
                } catch (ParserConfigurationException | XPathExpressionException | IOException | SAXException | TransformerException e) {
                    Toast.makeText(this, R.string.main_activity_kml_stream_intent_handling_import_trek_error, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;
            // The braces give this case its own scope, so progressDialog and task can be declared
            // again in the external-trek case.
            case "HTTP_INTENT_HANDLING_IMPORT_GPX_TREK_DIALOG": {
                final File kmzDestinationBis = new File(destination.getParentFile(), destination.getName().replace(".gpx", ".kmz"));
                final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.main_activity_gpx_file_handling_import_and_convert_trek_title), getString(R.string.main_activity_gpx_file_handling_import_and_convert_trek_message));
                AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
                    @Override
                    protected Exception doInBackground(Void... params) {
                        Intent intent = getIntent();
                        Uri uri = intent.getData();
                        try {
                            // Opening the URL is network I/O, so it runs in doInBackground off the
                            // main thread. Android rejects network calls on the main thread.
                            GpxHelper.convertToKmz(new URL(uri.toString()).openStream(), kmzDestinationBis);
                            return null;
                        } catch (ParserConfigurationException | XPathExpressionException | IOException | SAXException | TransformerException e) {
                            // The exception is returned rather than thrown so that onPostExecute,
                            // on the UI thread, can dismiss the dialog and report it.
                            return e;
                        }
                    }

                    @Override
                    protected void onPostExecute(Exception exception) {
                        progressDialog.dismiss();
                        if (exception == null) {
                            _mapHandler.loadTrek(kmzDestinationBis, true);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.main_activity_gpx_file_handling_import_and_convert_trek_error, Toast.LENGTH_LONG).show();
                            exception.printStackTrace();
                        }
                    }
                };
                // THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks instead of
                // waiting in the default serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            case "IMPORT_AND_CONVERT_GPX_FILE_DIALOG":
                // These locals were declared in the stream case above. A switch shares one scope,
                // so they are only reassigned here and must be assigned before use.
                intent = getIntent();
                uri = intent.getData();
                kmzDestination = new File(destination.getParentFile(), destination.getName().replace(".gpx", ".kmz"));
                try {
                    GpxHelper.convertToKmz(getContentResolver().openInputStream(uri), kmzDestination);
                    _mapHandler.loadTrek(kmzDestination, true);
                } catch (ParserConfigurationException | XPathExpressionException | IOException | SAXException | TransformerException e) {
                    Toast.makeText(this, R.string.main_activity_gpx_stream_intent_handling_import_trek_error, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;
            case "IMPORT_EXTERNAL_TREK_DIALOG": {
                final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.main_activity_trek_importation_progress_dialog_title), getString(R.string.main_activity_trek_importation_progress_dialog_title));
                AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
                    @Override
                    protected Exception doInBackground(Void... params) {
                        try {
                            // A KMZ source is copied byte for byte, and both the file and its
                            // infos then point at the copy.
                            if (_mapHandler.getKmlFile().getSource().isKmz()) {
                                FileSystemHelper.copy(_mapHandler.getKmlFile().getSource().openStream(MainActivity.this), new FileOutputStream(destination));
                                _mapHandler.getKmlFile().setSource(new FileSource(destination));
                                _mapHandler.getKmlFileInfos().setSource(new FileSource(destination));
                            } else {
                                // A non-KMZ source is copied raw and then converted. The order
                                // matters: the infos get the copy first, convert it, and only then
                                // does the KML file take the converted source from the infos.
                                FileSystemHelper.copy(_mapHandler.getKmlFile().getSource().openStream(MainActivity.this), new FileOutputStream(destination));
                                _mapHandler.getKmlFileInfos().setSource(new FileSource(destination));
                                _mapHandler.getKmlFileInfos().convertSourceFileToKmz();
                                _mapHandler.getKmlFile().setSource(_mapHandler.getKmlFileInfos().getSource());
                            }
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e;
                        }
                    }

                    @Override
                    protected void onPostExecute(Exception exception) {
                        progressDialog.dismiss();
                        invalidateOptionsMenu();
                        if (exception != null) {
                            Toast.makeText(MainActivity.this, R.string.main_activity_kml_stream_intent_handling_import_trek_error, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Skipped while the GPS helper has not been created.
        if (_gpsHelper != null) {
            _gpsHelper.onGoogleApiClientConnected();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }


    private void loadAd() {
        final LinearLayout adContainerLayout = (LinearLayout) findViewById(R.id.ad_container_layout);
        final TextView noInternetAccessMessageTextView = (TextView) findViewById(R.id.no_internet_access_message_textview);
        noInternetAccessMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market scheme opens the store app. The web URL is used when no activity
                    // handles it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.at.ewalk.pro"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.at.ewalk.pro"));
                    startActivity(intent);
                }
            }
        });
        // A previous ad view is removed and destroyed before it is replaced. The no-internet
        // message shows again until the new ad loads.
        if (_adView != null) {
            adContainerLayout.removeView(_adView);
            _adView.destroy();
            noInternetAccessMessageTextView.setVisibility(View.VISIBLE);
        }
        _adView = new AdView(this);
        _adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _adView.setAdUnitId("YOUR_AD_UNIT_ID");
        _adView.setAdSize(AdSize.SMART_BANNER);
        // The ad stays hidden until onAdLoaded. If loading never succeeds, the no-internet message
        // stays visible instead.
        _adView.setVisibility(View.GONE);
        _adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                _adView.setVisibility(View.VISIBLE);
                noInternetAccessMessageTextView.setVisibility(View.GONE);
            }
        });
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("YOUR_TEST_DEVICE_ID_1");
        builder.addTestDevice("YOUR_TEST_DEVICE_ID_2");
        AdRequest adRequest = builder.build();
        _adView.loadAd(adRequest);
        adContainerLayout.addView(_adView);
        adContainerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when Play Services report SUCCESS. Otherwise it shows a dialog whose
     * buttons both finish this activity, and the positive button first opens the store entry for
     * Play Services.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_google_play_services_problem_alert_title);
            builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            });
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                    }
                    MainActivity.this.finish();
                }
            };
            switch (result) {
                case ConnectionResult.SERVICE_MISSING:
                    builder.setMessage(R.string.main_activity_google_play_services_missing_alert_message);
                    builder.setPositiveButton(R.string.main_activity_google_play_services_missing_alert_positive_button, listener);
                    builder.show();
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    builder.setMessage(R.string.main_activity_google_play_services_needs_update_alert_message);
                    builder.setPositiveButton(R.string.main_activity_google_play_services_needs_update_alert_positive_button, listener);
                    builder.show();
                    break;
                default:
                    // replaceAll takes a regex, so "\\$1" matches the literal text "$1" in the
                    // message, which is replaced by the error string.
                    builder.setMessage(getString(R.string.main_activity_google_play_services_problem_alert_message).replaceAll("\\$1", googleAPI.getErrorString(result)));
                    builder.setPositiveButton(R.string.main_activity_google_play_services_problem_alert_positive_button, listener);
                    builder.show();
                    break;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null when the provider gives a row without a display name column, and "" when there
     * is no row and the uri has no last path segment.
     */
    private String getUriDisplayName(Uri uri) {
        String name = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Note it's called "Display Name".  This is
                // provider-specific, and might not necessarily be the file name.
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (columnIndex >= 0) {
                    name = cursor.getString(columnIndex);
                }
            } else {
                // Fallback to the last path segment if metadata isn't available.
                name = uri.getLastPathSegment();
                if (name == null) {
                    name = "";
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Resolution order: the provider's mime_type column, then the extension of the display name,
     * then the extension of the uri string, then ContentResolver.getType. Never returns null; ""
     * means unknown.
     */
    private String getIntentMimeType(Uri uri) {
        String mimeType = null;
        String displayName = null;
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, "mime_type"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Note it's called "Display Name".  This is
                // provider-specific, and might not necessarily be the file name.
                int nameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int mimeTypeColumnIndex = cursor.getColumnIndex("mime_type");
                if (nameColumnIndex >= 0) {
                    displayName = cursor.getString(nameColumnIndex);
                }
                if (mimeTypeColumnIndex >= 0) {
                    mimeType = cursor.getString(mimeTypeColumnIndex);
                }
                if (mimeType != null && !mimeType.isEmpty()) {
                    // Returning from inside try still runs the finally block, so the cursor is
                    // always closed.
                    return mimeType;
                }
                if (displayName != null) {
                    mimeType = null;
                    String extension = MimeTypeMap.getFileExtensionFromUrl(displayName);
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    // The known map may have no type for these extensions, so KML, KMZ and GPX are
                    // mapped by suffix. The suffix match is case-sensitive, so ".KML" falls
                    // through.
                    if (mimeType == null) {
                        if (displayName.endsWith(".kml")) {
                            mimeType = "application/vnd.google-earth.kml+xml";
                        } else if (displayName.endsWith(".kmz")) {
                            mimeType = "application/vnd.google-earth.kmz";
                        } else if (displayName.endsWith(".gpx")) {
                            mimeType = "application/gpx+xml";
                        }
                    }
                    if (mimeType != null && !mimeType.isEmpty()) {
                        return mimeType;
                    }
                }
            }
        } catch (IllegalArgumentException ignore) {
            ignore.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fallback to the uri itself, then to the content resolver
        mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) {
            String uriString = uri.toString();
            if (uriString.endsWith(".kml")) {
                mimeType = "application/vnd.google-earth.kml+xml";
            } else if (uriString.endsWith(".kmz")) {
                mimeType = "application/vnd.google-earth.kmz";
            } else if (uriString.endsWith(".gpx")) {
                mimeType = "application/gpx+xml";
            }
        }
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = getContentResolver().getType(uri);
            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = "";
            }
        }
        return mimeType;
    }

    /**
     * The match is exact and case-sensitive, so a type with parameters such as "; charset" is not
     * recognised. A null argument throws NullPointerException in the string switch. Results of
     * getIntentMimeType are never null.
     */
    private boolean isKmlMimeType(String mimeType) {
        switch (mimeType) {
            case "application/vnd.google-earth.kml+xml":
            case "application/vnd.google-earth.kml":
            case "application/kml":
            case "text/kml":
            case "text/kml+xml":
            case "text/xml+kml":
                return true;
        }
        return false;
    }

    /**
     * Accepts the same set of variant spellings as the KML check, for KMZ.
     */
    private boolean isKmzMimeType(String mimeType) {
        switch (mimeType) {
            case "application/vnd.google-earth.kmz":
            case "application/kmz":
            case "application/vnd.google-earth.kmz+xml":
            case "text/kmz":
            case "text/kmz+xml":
            case "text/xml+kmz":
                return true;
        }
        return false;
    }

    /**
     * Accepts several variant spellings for GPX, including the vnd.google-earth prefix.
     */
    private boolean isGpxMimeType(String mimeType) {
        switch (mimeType) {
            case "application/vnd.google-earth.gpx":
            case "application/gpx":
            case "application/vnd.google-earth.gpx+xml":
            case "application/gpx+xml":
            case "text/gpx":
            case "text/gpx+xml":
            case "text/xml+gpx":
                return true;
        }
        return false;
    }
}
