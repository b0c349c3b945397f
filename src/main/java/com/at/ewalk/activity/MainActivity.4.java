package com.at.ewalk.activity;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.handler.BulkDownloadModeHandler;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.handler.MapHandlerListener;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.preferences.PreferencesActivity;
import com.at.ewalk.service.BulkDownloadService;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.ui.IconListAdapter;
import com.at.ewalk.ui.IconListDialog;
import com.at.ewalk.ui.KmlToKmzFileConversionDialog;
import com.at.ewalk.ui.SaveAsDialog;
import com.at.ewalk.utils.GpsHelper;
import com.at.ewalk.utils.Utils;
import com.at.gmkl.source.FileSource;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Main map screen. It hosts the navigation drawer and switches the options menu between normal,
 * external trek and bulk download modes.
 */
public class MainActivity extends CustomActivity implements MapHandlerListener,
        BulkDownloadModeHandler.BulkDownloadModeListener, SharedPreferences.OnSharedPreferenceChangeListener, IconListDialog.IconListDialogListener, FilePickerDialog.FilePickerDialogListener,
               SaveAsDialog.SaveAsDialogListener, GoogleApiClient.ConnectionCallbacks, GpsHelper.GPSHelperListener {

    private MapHandler _mapHandler;
    private BulkDownloadModeHandler _bulkDownloadModeHandler;


    private DrawerLayout _drawerLayout;
    private ListView _drawerList;
    private ActionBarDrawerToggle _drawerToggle;

    private ActionMode _actionMode;


    private Menu _menu;

    /**
     * Both maps are keyed by drawer position. The first gives the action code handled in
     * onDrawerItemSelected, and the second gives the package name for plugin entries (code 2).
     */
    private final Map<Integer, Integer> _menuItemsInternalActions = new HashMap<>();
    private final Map<Integer, String> _menuItemsPluginActions = new HashMap<>();

    /**
     * Tracks whether the info panel is shown, so it is hidden before entering bulk mode or
     * editing.
     */
    private boolean _isAdditionalInfosVisible = false;
    private boolean _isInitDone = false;



    private void onDrawerItemSelected(int position) {
        // The position must have an entry in this map; a missing key unboxes null and throws
        // NullPointerException.
        int activity = _menuItemsInternalActions.get(position);
        switch (activity) {
            case 0:
                Intent intentMap = new Intent(this, MapsActivity.class);
                startActivityForResult(intentMap, 0);
                break;
            case 1:
                Intent intentTreks = new Intent(this, TreksActivity.class);
                startActivityForResult(intentTreks, 1);
                break;
            case 2:
                // Plugin entries also need a package name in the plugin map. The intent is limited
                // to that package, and a plugin without a PICK_TREK activity shows a toast.
                String packageName = _menuItemsPluginActions.get(position);

                try {
                    Intent applicationsIntent = new Intent("com.at.ewalk.PICK_TREK");
                    applicationsIntent.setPackage(packageName);
                    applicationsIntent.putExtra("started-from-ewalk", true);
                    startActivityForResult(applicationsIntent, 2);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, R.string.main_activity_pick_activity_intent_not_found_for_plugin_toast_message, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                Intent intentPreferences = new Intent(this, PreferencesActivity.class);
                startActivityForResult(intentPreferences, 3);
                break;
            case 4:
                Intent intentPlugins = new Intent(this, PluginsActivity.class);
                startActivityForResult(intentPlugins, 4);
                break;
            case 5:
                Intent intentTutorial = new Intent(this, TutorialActivity.class);
                intentTutorial.putExtra("EXTRA_MUST_SHOW_MIGRATION_ASSISTANT_TUTORIAL", false);
                startActivity(intentTutorial);
                break;
            case 6:
                Intent webviewIntent = new Intent(this, WebviewActivity.class);
                webviewIntent.putExtra("title", getString(R.string.webview_activity_title_about));
                webviewIntent.putExtra("html-file", "html/pages/about.html");
                startActivity(webviewIntent);
                break;
            case 7:
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;
            case 8:
                Intent intentMigrationAssistant = new Intent(this, MigrationAssistantActivity.class);
                startActivityForResult(intentMigrationAssistant, 8);
                break;
        }

        // clear the selection, then close the drawer
        _drawerList.clearChoices();
        _drawerList.requestLayout();
        _drawerLayout.closeDrawer(_drawerList);
    }



    // Called to lock the drawer (disables Navigation drawer)
    public void lockDrawer() {
        _drawerToggle.setDrawerIndicatorEnabled(false); // disable "hamburger to arrow" drawable
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); // disable "gesture"
    }


    // Called to unlock the drawer (enables Navigation drawer)
    public void unlockDrawer() {
        _drawerToggle.setDrawerIndicatorEnabled(true);
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }


    /**
     * The adapter must be an IconListAdapter. Its items are fully replaced from getDrawerItems, so
     * the positions used as keys in the action maps must follow that list.
     */
    private void reloadDrawer() {
        IconListAdapter adapter = (IconListAdapter)_drawerList.getAdapter();
        adapter.clear();
        adapter.addAll(getDrawerItems());
        adapter.notifyDataSetChanged();
    }


    /**
     * Reloads maps or toggles the keep-screen-on flag only for these two keys; other keys are
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(PreferencesHelper.MAP_OPTIMISE_MAP_DISPLAYING_FOR_HIGH_RESOLUTION_DEVICES)) {
            _mapHandler.reloadMaps();
        } else if (key.equals(PreferencesHelper.MAP_KEEP_SCREEN_ON)) {
            if (PreferencesHelper.mustKeepScreenOn(MainActivity.this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only keeps the menu. Its items are built in onPrepareOptionsMenu once init is done.
        _menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before init is done the menu stays empty, because the handlers it queries may not exist
        // yet.
        if (_isInitDone) {
            // The menu is cleared before each inflate so that repeated prepares do not add the
            // same items twice.
            _menu.clear();
            if (_bulkDownloadModeHandler.isInBulkDownloadMode()) {
                getMenuInflater().inflate(R.menu.main_activity_menu_in_bulk_download_mode, _menu);
                for (int i = 0; i < _menu.size(); i++) {
                    setMenuItemEnabled(_menu.getItem(i), true);
                }
            } else {
                if (_mapHandler.isTrekFileLoaded()) {
                    boolean internalTrek = false;
                    // Only file sources whose path starts with the treks folder path count as
                    // internal. Any other source gets the external trek menu.
                    if (_mapHandler.getKmlFile().getSource() instanceof FileSource) {
                        FileSource fileSource = (FileSource)_mapHandler.getKmlFile().getSource();
                        internalTrek = fileSource.getFile().getAbsolutePath().startsWith(FileSystemHelper.getTreksFolder(this).getAbsolutePath());
                    }
                    if (internalTrek) {
                        getMenuInflater().inflate(R.menu.main_activity_menu, _menu);
                        for (int i = 0; i < _menu.size(); i++) {
                            setMenuItemEnabled(_menu.getItem(i), true);
                        }
                    } else {
                        // external trek
                        getMenuInflater().inflate(R.menu.main_activity_menu_external_trek_loaded, _menu);
                        for (int i = 0; i < _menu.size(); i++) {
                            setMenuItemEnabled(_menu.getItem(i), true);
                        }
                    }
                } else {
                    getMenuInflater().inflate(R.menu.main_activity_menu, _menu);
                    for (int i = 0; i < _menu.size(); i++) {
                        setMenuItemEnabled(_menu.getItem(i), true);
                    }

                    // With no trek loaded, close and edit stay visible but disabled. The menu
                    // resource must contain both ids, or findItem returns null.
                    MenuItem removeTrekFileItem = _menu.findItem(R.id.main_activity_menu_action_close_trek);
                    MenuItem editTrekFileItem = _menu.findItem(R.id.main_activity_menu_action_edit_trek);
                    setMenuItemEnabled(removeTrekFileItem, false);
                    setMenuItemEnabled(editTrekFileItem, false);
                }
            }
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle your other action bar items...
        // close drawer
        if (_drawerLayout.isDrawerOpen(Gravity.START)) {
            _drawerLayout.closeDrawer(Gravity.START);
        }

        // handle action bar items clicks
        int id = item.getItemId();
        if (id == R.id.main_activity_menu_action_load_trek) {
            onLoadTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_enter_bulk_download_mode) {
            onEnterBulkDownloadModeButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_new_trek) {
            onNewTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_edit_trek) {
            onEditTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_import_trek) {
            onImportTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_close_trek) {
            onCloseTrekButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_zoom_to_offline_map) {
            onZoomToAnOfflineMapButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_help) {
            onHelpButtonClicked();
            return true;
        } else if (id == android.R.id.home) {
            onHomeButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_cancel_bulk_download) {
            onCancelBulkDownloadButtonClicked();
            return true;
        } else if (id == R.id.main_activity_menu_action_start_bulk_download) {
            onStartBulkDownloadButtonClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void setMenuItemEnabled(MenuItem item, boolean enabled) {
        item.setEnabled(enabled);
        if (item.getIcon() != null) {
            // mutate() keeps the alpha change from spreading to other users of the same icon
            // drawable. 255 is opaque and 130 is about half.
            item.getIcon().mutate().setAlpha(enabled ? 255 : 130);
        }
    }


    public void clearMenu() {
        // Valid only after onCreateOptionsMenu has stored the menu; before that _menu is null.
        _menu.clear();
    }


    public void stopActionMode() {
        // No action mode may be running, so there may be nothing to finish.
        if (_actionMode != null) {
            _actionMode.finish();
        }
    }



    private void onEnterBulkDownloadModeButtonClicked() {

        // The checks run in order: no base map, bulk download forbidden, a download already
        // running, downloadable zoom range, then displayable zoom range. Only the first failing
        // one shows a dialog, and bulk mode starts only if all pass.
        if (_mapHandler.getBaseMapSource().getType() == BaseMapSource.Type.NONE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.main_activity_start_bulk_download_no_base_map_alert_title);
            builder.setMessage(R.string.main_activity_start_bulk_download_no_base_map_alert_message);

            builder.setPositiveButton(R.string.common_ok, null);

            // Opens the maps screen with request code 0, the same one used by the drawer's map
            // entry.
            builder.setNegativeButton(R.string.main_activity_start_bulk_download_no_base_map_alert_negative_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intentMap = new Intent(MainActivity.this, MapsActivity.class);
                    startActivityForResult(intentMap, 0);
                }
            });

            builder.show();

        } else if (!_mapHandler.getBaseMapSource().isBulkDownloadAllowed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.main_activity_start_bulk_download_forbidden_alert_title);
            builder.setMessage(R.string.main_activity_start_bulk_download_forbidden_alert_message);

            builder.setPositiveButton(R.string.common_ok, null);

            builder.setNegativeButton(R.string.main_activity_start_bulk_download_forbidden_alert_negative_button_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intentMap = new Intent(MainActivity.this, MapsActivity.class);
                    startActivityForResult(intentMap, 0);
                }
            });

            builder.show();
        } else if (BulkDownloadService.isRunning(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_start_bulk_download_already_running_alert_title);
            builder.setMessage(R.string.main_activity_start_bulk_download_already_running_alert_message);
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();

        } else {

            // check zoom level vs map source capabilities
            if (_mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel() != null) {
                int currentZoom = (int) _mapHandler.getCurrentZoomLevel();
                int maxZoom = _mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel();
                // The integer cast truncates the zoom, so 16.8 is checked as 16. When tiles of the
                // next zoom level are shown, the limit drops by one: with a maximum downloadable
                // level of 17, level 16 passes and level 17 is rejected.
                if (currentZoom > maxZoom + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_title);
                    // The limit shown in the message gets the same one-level offset as the check,
                    // so the user reads the zoom they must reach. "\\$1" escapes the dollar for
                    // the regex, and the replacement holds only digits.
                    builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_please_zoom_out_message).replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMaxDownloadableZoomLevel() + (!_mapHandler.mustShowTilesOfNextZoomLevel() ? 0 : -1))));
                    builder.setNegativeButton(R.string.common_cancel, null);
                    builder.show();
                    return;
                }
            }

            if (_mapHandler.getBaseMapSource().getMinDownloadableZoomLevel() != null) {
                int currentZoom = (int) _mapHandler.getCurrentZoomLevel();
                int minZoom = _mapHandler.getBaseMapSource().getMinDownloadableZoomLevel();
                // Same offset for the lower bound: with a minimum downloadable level of 5 and
                // next-level tiles shown, level 4 passes and level 3 is rejected.
                if (currentZoom < minZoom + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_title);
                    builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_for_download_at_this_zoom_level_alert_please_zoom_in_message).replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMinDownloadableZoomLevel() + (!_mapHandler.mustShowTilesOfNextZoomLevel() ? 0 : -1))));
                    builder.setNegativeButton(R.string.common_cancel, null);
                    builder.show();
                    return;
                }
            }

            // The displayable range is checked only after the optional downloadable range, so a
            // source without downloadable limits is still bounded by its display limits.
            int currentZoom = (int) _mapHandler.getCurrentZoomLevel();
            int maxZoom = _mapHandler.getBaseMapSource().getMaxZoomLevel();
            if (currentZoom > maxZoom + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_title);
                builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_please_zoom_out_message).replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMaxZoomLevel() + (!_mapHandler.mustShowTilesOfNextZoomLevel() ? 0 : -1))));
                builder.setNegativeButton(R.string.common_cancel, null);
                builder.show();

            } else {

                int currentZoom2 = (int) _mapHandler.getCurrentZoomLevel();
                int minZoom2 = _mapHandler.getBaseMapSource().getMinZoomLevel();
                if (currentZoom2 < minZoom2 + (_mapHandler.mustShowTilesOfNextZoomLevel() ? -1 : 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_title);
                    builder.setMessage(getString(R.string.main_activity_start_bulk_download_map_unavailable_at_this_zoom_level_alert_please_zoom_in_message).replaceAll("\\$1", "" + (_mapHandler.getBaseMapSource().getMinZoomLevel() + (!_mapHandler.mustShowTilesOfNextZoomLevel() ? 0 : -1))));
                    builder.setNegativeButton(R.string.common_cancel, null);
                    builder.show();

                } else {

                    // The info panel and point of interest marker are hidden before entering bulk
                    // mode, and the same is done before editing.
                    if (_isAdditionalInfosVisible) {
                        hideAdditionalInfos();
                        _mapHandler.hidePointOfInterestMarker();
                    }

                    // The storage permission is asked for only for plugin sources. If it is not
                    // yet granted, request code 4 is sent and bulk mode does not start on this
                    // click.
                    if (_mapHandler.getBaseMapSource().getType() != BaseMapSource.Type.PLUGIN || Utils.checkOrRequestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4)) {
                        _bulkDownloadModeHandler.startBulkDownloadMode();
                        // Rebuilds the options menu so onPrepareOptionsMenu inflates the bulk
                        // download menu.
                        invalidateOptionsMenu();
                    }

                }
            }
        }
    }

    private void onNewTrekButtonClicked() {
        SaveAsDialog dialog = SaveAsDialog.newInstance(getString(R.string.ui_alertdialog_save_as_title),
                FileSystemHelper.getTreksFolder(this));
        dialog.show(getFragmentManager(), "NEW_TREK_DIALOG");
    }

    private void onLoadTrekButtonClicked() {
        File rootFolder = FileSystemHelper.getTreksFolder(this);
        // With no kml or kmz file in the treks folder, an alert with no buttons is shown instead
        // of an empty picker.
        if (FileSystemHelper.getFilesInFolder(rootFolder, false, new String[]{"kml", "kmz"}).isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.main_activity_load_trek_file_alert_no_trek_title);
            builder.setMessage(R.string.main_activity_load_trek_file_alert_no_trek_message);
            builder.show();

        } else {
            FilePickerDialog dialog = FilePickerDialog.newInstance(this,
                    R.string.main_activity_load_trek_file_alert_root_folder_name,
                    rootFolder,
                    new String[]{"kml", "kmz"});
            dialog.show(getFragmentManager(), "OPEN_TREK_DIALOG");
        }
    }

    private void onEditTrekButtonClicked() {
        // hide additional infos if they are visible
        if (_isAdditionalInfosVisible) {
            hideAdditionalInfos();
            _mapHandler.hidePointOfInterestMarker();
        }

        // must convert kml file to kmz ?
        boolean mustConvertToKmz = _mapHandler.getKmlFile().getSource() instanceof FileSource && !_mapHandler.getKmlFile().getSource().isKmz();
        if (mustConvertToKmz) {
            KmlToKmzFileConversionDialog dialog = KmlToKmzFileConversionDialog.newInstance(((FileSource)_mapHandler.getKmlFile().getSource()).getFile());
            dialog.setListener(new KmlToKmzFileConversionDialog.KmlToKmzFileConversionListener() {
                @Override
                public void onPositiveButtonClick() {
                    try {
                        // The source is converted first, then the KML file is pointed at the
                        // converted source, and only then does edit mode start. An IOException
                        // leaves edit mode off and is only printed.
                        _mapHandler.getKmlFileInfos().convertSourceFileToKmz();
                        _mapHandler.getKmlFile().setSource(_mapHandler.getKmlFileInfos().getSource());
                        _actionMode = startSupportActionMode(_actionModeCallback);
                        _mapHandler.startEditionMode();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPositiveButtonClickWithNewName(File destinationFile) {
                    try {
                        // Same sequence, but the KMZ is written to the file the user named.
                        _mapHandler.getKmlFileInfos().convertSourceFileToKmz(destinationFile);
                        _mapHandler.getKmlFile().setSource(_mapHandler.getKmlFileInfos().getSource());
                        _actionMode = startSupportActionMode(_actionModeCallback);
                        _mapHandler.startEditionMode();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show(getFragmentManager(), "");

        } else {
            _actionMode = startSupportActionMode(_actionModeCallback);
            _mapHandler.startEditionMode();
        }
    }

}
