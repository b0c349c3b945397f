/*
 * Imports an offline map from a user-picked file in two background steps, each run by its own task
 * fragment found by a tag. The tag also comes back as the taskId in the callbacks. Picking a file,
 * after a storage permission check, starts a fetch task that reads the file's tiles metadata into
 * activity fields, and onPostExecute uses them to fill the form. The import button reads the form
 * on the UI thread, then runs an import task inside a database transaction. That task adds the map
 * row, places the file under a name built from the row id, writes metadata and commits, or rolls
 * back and deletes the file. onResume replays onPreExecute for tasks still running, and the bundle
 * methods keep form state and fetched values across recreation.
 */
package com.at.ewalk.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.ui.FilePickerDialog;
import com.at.ewalk.utils.AsyncTaskFragment;
import com.at.ewalk.utils.MbTilesHelper;
import com.at.ewalk.utils.Size;
import com.at.ewalk.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Lets the user pick an .mbtiles file, reads its metadata in the background, then registers it in
 * the database and copies or moves it into the maps folder. Cancel and Up finish with
 * RESULT_CANCELED, and a finished import finishes with RESULT_MUST_RELOAD_MAPS.
 */
public class ImportOfflineMapSourceActivity extends CustomActivity implements FilePickerDialog.FilePickerDialogListener, AsyncTaskFragment.AsyncTaskFragmentListener {

    /**
     * Tag of the file picker; onFileSelected(dialog, file) acts only on a dialog with this tag.
     */
    private static final String IMPORT_OFFLINE_MAP_DIALOG = "IMPORT_OFFLINE_MAP_DIALOG";
    /**
     * Each task tag both finds its fragment and is the taskId that onPreExecute and onPostExecute
     * switch on.
     */
    private static final String FETCH_MAP_INFOS_ASYNC_TASK_FRAGMENT = "FETCH_MAP_INFOS_ASYNC_TASK_FRAGMENT";
    private static final String IMPORT_MAP_ASYNC_TASK_FRAGMENT = "IMPORT_MAP_ASYNC_TASK_FRAGMENT";
    private TextView _invalidFileErrorTextView;
    private ProgressBar _progressBar;
    private AsyncTaskFragment _fetchMapInfosAsyncTaskFragment;
    private AsyncTaskFragment _importMapAsyncTaskFragment;
    /**
     * Also sets the extension of the stored file, so MBTILES gives names ending in ".mbtiles".
     */
    private OfflineMapSource.Type _selectedFileType;
    /**
     * Tile size, zoom range and bounds are set by the fetch task, passed unchanged to
     * addOfflineMapSource and saved across recreation.
     */
    private Size _tileSize;
    private LinearLayout _detailsLayout;
    private int _minZoomLevel;
    private int _maxZoomLevel;
    private EditText _nameEditText;
    private Button _importButton;

    /**
     * Matched in onRequestPermissionsResult to reopen the picker once permission arrives.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 0;

    private EditText _chooseFileEditText;
    private File _selectedMapFile;
    private EditText _descriptionEditText;
    /**
     * _description, _name, _format and _type only prefill the form after fetching and are not put
     * in the saved bundle.
     */
    private String _description;
    private EditText _zIndexEditText;
    private Spinner _formatSpinner;
    private String _name;
    private MbTilesHelper.Format _format;
    private Spinner _typeSpinner;
    private Spinner _tileSetOriginSpinner;
    private TextView _nameErrorTextView;
    private MbTilesHelper.Type _type;
    private double _south;
    private double _west;
    private double _north;
    private double _east;
    /**
     * Created by onPreExecute for the import task, and dismissed both in onPause and when the
     * import ends.
     */
    private ProgressDialog _progressDialog;
    /**
     * Checked means the picked file is copied; unchecked means it is moved with renameTo.
     */
    private RadioButton _copyRadioButton;

    /**
     * A default is needed because onSaveInstanceState calls name() on this field even before any
     * file is checked.
     */
    public ImportOfflineMapSourceActivity() {
        _selectedFileType = OfflineMapSource.Type.MBTILES;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_offline_map_source);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The choose and cancel buttons throw when absent from the layout, while the other views
        // are used without a check.
        Button chooseFileButton = (Button) findViewById(R.id.choose_file_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        _progressBar = (ProgressBar) findViewById(R.id.progressbar);
        _chooseFileEditText = (EditText) findViewById(R.id.choose_file_edittext);
        _invalidFileErrorTextView = (TextView) findViewById(R.id.invalid_file_error_textview);
        _detailsLayout = (LinearLayout) findViewById(R.id.details_linear_layout);

        _nameEditText = (EditText) findViewById(R.id.name_edittext);
        _nameErrorTextView = (TextView) findViewById(R.id.name_error_textview);
        _descriptionEditText = (EditText) findViewById(R.id.description_edittext);
        _formatSpinner = (Spinner) findViewById(R.id.format_spinner);
        _typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        _tileSetOriginSpinner = (Spinner) findViewById(R.id.tile_set_origin_spinner);
        _zIndexEditText = (EditText) findViewById(R.id.zindex_edittext);
        _copyRadioButton = (RadioButton) findViewById(R.id.copyRadioButton);
        _importButton = (Button) findViewById(R.id.import_button);

        // Matches the value the import falls back to when the field cannot be parsed.
        _zIndexEditText.setText("0");

        // Both fragments are fetched on every create, so a recreated activity gets back the
        // fragments with the same tags.
        _fetchMapInfosAsyncTaskFragment = AsyncTaskFragment.getRetainedOrNewFragment(this, FETCH_MAP_INFOS_ASYNC_TASK_FRAGMENT);
        _importMapAsyncTaskFragment = AsyncTaskFragment.getRetainedOrNewFragment(this, IMPORT_MAP_ASYNC_TASK_FRAGMENT);
        if (chooseFileButton != null) {
            chooseFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When this returns true the picker opens now; with the same request code,
                    // onRequestPermissionsResult opens it after a grant.
                    if (Utils.checkOrRequestPermissions(ImportOfflineMapSourceActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},  REQUEST_READ_EXTERNAL_STORAGE_PERMISSION)){
                        showFilePicker();
                    }
                }
            });
        } else {
            throw new RuntimeException("Choose file button not found");
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        } else {
            throw new RuntimeException("Cancel button not found");
        }
        _importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onImportButtonClicked();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After recreation the progress bar or dialog is shown again for a task still running,
        // because onPause dismissed the dialog and the views were rebuilt.
        if(_fetchMapInfosAsyncTaskFragment.isRunning()){
            onPreExecute(_fetchMapInfosAsyncTaskFragment.getTag());
        }
        if(_importMapAsyncTaskFragment.isRunning()){
            onPreExecute(_importMapAsyncTaskFragment.getTag());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(_progressDialog != null){
            _progressDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onRestoreInstanceState; visibility is stored as a
        // boolean, so INVISIBLE comes back as GONE.
        outState.putString("choose_file_edittext_text", _chooseFileEditText.getText().toString());
        outState.putBoolean("_progress_bar_visible", _progressBar.getVisibility() == View.VISIBLE);
        outState.putBoolean("invalid_file_error_textview_visible", _invalidFileErrorTextView.getVisibility() == View.VISIBLE);
        outState.putBoolean("details_layout_visible", _detailsLayout.getVisibility() == View.VISIBLE);
        outState.putString("map_name_edittext_text", _nameEditText.getText().toString());
        outState.putBoolean("map_name_error_textview_visible", _nameErrorTextView.getVisibility() == View.VISIBLE);
        outState.putInt("tile_set_origin_spinner_value", _tileSetOriginSpinner.getSelectedItemPosition());
        outState.putBoolean("import_button_enabled", _importButton.isEnabled());
        // Stays null until a file is picked; a File is Serializable, so it fits the bundle.
        outState.putSerializable("selected_map_file", _selectedMapFile);
        outState.putString("selected_file_type", _selectedFileType.name());
        outState.putParcelable("tile_size", _tileSize);
        outState.putInt("min_zoom_level", _minZoomLevel);
        outState.putInt("max_zoom_level", _maxZoomLevel);

        outState.putDouble("south", _south);
        outState.putDouble("west", _west);
        outState.putDouble("north", _north);
        outState.putDouble("east", _east);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _chooseFileEditText.setText(savedInstanceState.getString("choose_file_edittext_text"));
        _progressBar.setVisibility(savedInstanceState.getBoolean("_progress_bar_visible") ? View.VISIBLE : View.GONE);
        _invalidFileErrorTextView.setVisibility(savedInstanceState.getBoolean("invalid_file_error_textview_visible") ? View.VISIBLE : View.GONE);
        _detailsLayout.setVisibility(savedInstanceState.getBoolean("details_layout_visible") ? View.VISIBLE : View.GONE);
        _nameEditText.setText(savedInstanceState.getString("map_name_edittext_text"));
        _nameErrorTextView.setVisibility(savedInstanceState.getBoolean("map_name_error_textview_visible") ? View.VISIBLE : View.GONE);
        _tileSetOriginSpinner.setSelection(savedInstanceState.getInt("tile_set_origin_spinner_value"));
        _importButton.setEnabled(savedInstanceState.getBoolean("import_button_enabled"));
        _selectedMapFile = (File) savedInstanceState.getSerializable("selected_map_file");
        // Reads back the name stored by onSaveInstanceState; the constructor default keeps that
        // name non-null.
        _selectedFileType = OfflineMapSource.Type.valueOf(savedInstanceState.getString("selected_file_type"));
        _tileSize = savedInstanceState.getParcelable("tile_size");
        _minZoomLevel = savedInstanceState.getInt("min_zoom_level");
        _maxZoomLevel = savedInstanceState.getInt("max_zoom_level");

        _south = savedInstanceState.getDouble("south");
        _west = savedInstanceState.getDouble("west");
        _north = savedInstanceState.getDouble("north");
        _east = savedInstanceState.getDouble("east");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any one denied permission counts as a denial, and an empty grantResults array leaves
        // granted true.
        boolean granted = true;
        for(int result : grantResults){
            if(result != PackageManager.PERMISSION_GRANTED){
                granted = false;
                break;
            }
        }
        // Other request codes are ignored.
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_PERMISSION:
                if (granted) {
                    showFilePicker();
                } else {
                    Toast.makeText(ImportOfflineMapSourceActivity.this, R.string.denied_permission_read_external_storage, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /*
     * Menu options features
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.import_offline_map_source_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true, and anything else is left to the superclass.
        boolean result = true;
        // Up ends the screen exactly as the Cancel button does.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (item.getItemId() == R.id.import_offline_map_source_activity_menu_action_help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.webview_activity_title_help));
            // Asset page shown by WebViewActivity, passed under the "html-file" key.
            intent.putExtra("html-file", "html/pages/help_import_offline_map_source_activity.html");
            startActivity(intent);
        } else {result = super.onOptionsItemSelected(item);}
        return result;
    }

    /**
     * Records the file and shows its name, then replaces the fetch task and runs it; the task's
     * Boolean reaches onPostExecute.
     */
    private void onFileSelected(File file){
        _selectedMapFile = file;
        _chooseFileEditText.setText(file.getName());
        _fetchMapInfosAsyncTaskFragment.setTask(new AsyncTaskFragment.Task() {
            @Override
            protected Object doInBackground(Object... params) {
                MbTilesHelper helper = new MbTilesHelper(ImportOfflineMapSourceActivity.this, _selectedMapFile);
                Boolean valid;
                // A file is accepted only if its schema passes and a tile size is found; a valid
                // schema with no tile size still gives false.
                if(helper.isSchemaValid() && helper.getTilesSize() != null){
                    // Results go into activity fields because the task returns only a Boolean;
                    // onPostExecute reads them back.
                    _tileSize = helper.getTilesSize();
                    _minZoomLevel = helper.getMinZoomLevel();
                    _maxZoomLevel = helper.getMaxZoomLevel();
                    _selectedFileType = OfflineMapSource.Type.MBTILES;
                    _south = helper.getSouth();
                    _west = helper.getWest();
                    _north = helper.getNorth();
                    _east = helper.getEast();
                    _name = helper.getName();
                    _description = helper.getDescription();
                    _format = helper.getFormat();
                    _type = helper.getType();
                    helper.deleteJournal();
                    valid = true;
                } else {
                    // The journal is removed on the invalid path too, so a rejected file is left
                    // without one.
                    helper.deleteJournal();
                    valid = false;
                }
                return valid;
            }
        });
        _fetchMapInfosAsyncTaskFragment.execute();
    }

    /**
     * Validates the name, snapshots the form into finals for the task, then starts the import with
     * the spinner's tile set origin.
     */
    private void onImportButtonClicked() {

        final String mapName = _nameEditText.getText().toString();
        final String mapDescription = _descriptionEditText.getText().toString();
        // Only an empty string is rejected, so a name of spaces passes.
        if (mapName.isEmpty()) {
            _nameErrorTextView.setVisibility(View.VISIBLE);
        } else {
            // Recopy information from widgets, to make it usable in the async task
            final String name = _nameEditText.getText().toString();
            final String description = _descriptionEditText.getText().toString();
            // Spinner positions index the parallel values arrays, so each array must list items in
            // the same order as its spinner.
            final String type = getResources().getStringArray(R.array.mbtiles_type_values)[_typeSpinner.getSelectedItemPosition()];
            final String format = getResources().getStringArray(R.array.mbtiles_format_values)[_formatSpinner.getSelectedItemPosition()];
            final boolean copy = _copyRadioButton.isChecked();
            int zIndexTmp;
            try {
                // Empty, non-numeric or out-of-int-range text falls back to 0, for example "abc"
                // gives 0 and "-2" gives -2.
                zIndexTmp = Integer.parseInt(_zIndexEditText.getText().toString());
            } catch (NumberFormatException e){
                zIndexTmp = 0;
            }

            // Needs a final copy because the anonymous task captures it.
            final int zIndex = zIndexTmp;

            // Stops a running import before its task is replaced.
            if(_importMapAsyncTaskFragment.isRunning()){ _importMapAsyncTaskFragment.cancel(true); }
            _importMapAsyncTaskFragment.setTask(new AsyncTaskFragment.Task() {
                @Override
                protected Object doInBackground(Object... params) {
                    // Comes from execute(tileSetOrigin) below.
                    MapSource.TileSetOrigin origin = (MapSource.TileSetOrigin) params[0];
                    // Everything up to commit or rollback runs in this one transaction.
                    SQLiteHelper.getInstance(ImportOfflineMapSourceActivity.this).begin();
                    File newFile = null;
                    // Appends after the highest position, for example a maximum of 4 gives 5.
                    final int mapPosition = SQLiteHelper.getInstance(ImportOfflineMapSourceActivity.this).getMaxOfflineMapSourcePosition() + 1;
                    // Stored with the EPSG:3857 projection; the returned row id is needed to name
                    // the stored file.
                    long mapId = SQLiteHelper.getInstance(ImportOfflineMapSourceActivity.this)
                            .addOfflineMapSource(mapName, mapDescription, _tileSize, _minZoomLevel, _maxZoomLevel, true, true, mapPosition, origin, "EPSG:3857",
                                    null, zIndex, _selectedFileType, _south, _west, _north, _east).getId();
                    try {
                        // For example, id 12 with type MBTILES gives map_12.mbtiles in the maps
                        // folder.
                        newFile = new File(FileSystemHelper.getMapsFolder(ImportOfflineMapSourceActivity.this), "map_" + mapId + "." + _selectedFileType.name().toLowerCase());
                        // If an old file cannot be deleted, this is only logged and the copy or
                        // rename still runs.
                        if(newFile.exists()){
                            if(!newFile.delete()){
                                Log.w(getClass().getName(), "Unable to remove existing offline map source: " + newFile.getAbsolutePath());
                            }
                        }
                        // With copy checked the picked file stays where it was. Otherwise it is
                        // moved, and a failed rename throws, so it reaches the catch block.
                        if(copy){ com.at.gmkl.utils.Utils.copy(_selectedMapFile, newFile); }
                        else if(!_selectedMapFile.renameTo(newFile)){throw new IOException("Error renaming file " + _selectedMapFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());}

                        // Metadata goes into the stored file, so a copied original keeps its own.
                        // The name, description, format and type from the form replace what the
                        // fetch read.
                        MbTilesHelper helper = new MbTilesHelper(ImportOfflineMapSourceActivity.this, newFile);
                        helper.insertMetadata("name", name);
                        helper.insertMetadata("description", description);
                        helper.insertMetadata("format", format);
                        helper.insertMetadata("type", type);
                        helper.insertMetadata("version", "1.1");

                        helper.deleteJournal();

                        // The row is committed only once the file is in place and its metadata
                        // is written.
                        SQLiteHelper.getInstance(ImportOfflineMapSourceActivity.this).commit();

                    } catch (Exception e) {
                        // Cancel all insert/update/delete if an exception occurs
                        e.printStackTrace();
                        // Undoes the row insert made at the start of this transaction.
                        SQLiteHelper.getInstance(ImportOfflineMapSourceActivity.this).rollback();

                        // Remove the map file
                        if(newFile != null && newFile.exists()){
                            if(!newFile.delete()){
                                Log.w(getClass().getName(), "Unable to remove failed imported offline map source: " + newFile.getAbsolutePath());
                            }
                        }
                    }
                    // The result is unused; onPostExecute handles the import the same whether it
                    // succeeded or not.
                    return null;
                }
            });
            // Each values entry must be an exact TileSetOrigin constant name, or valueOf throws
            // IllegalArgumentException.
            final MapSource.TileSetOrigin tileSetOrigin = MapSource.TileSetOrigin.valueOf(getResources().getStringArray(R.array.tile_set_origins_values)[_tileSetOriginSpinner.getSelectedItemPosition()]);
            _importMapAsyncTaskFragment.execute(tileSetOrigin);
        }
    }

    @Override
    public void onFileSelected(FilePickerDialog dialog, File file) {
        // Results from any other picker tag are ignored.
        switch (dialog.getTag()) {
            case IMPORT_OFFLINE_MAP_DIALOG:
                onFileSelected(file);
                break;
        }
    }

    @Override
    public void onPreExecute(String taskId) {
        switch (taskId){
            case FETCH_MAP_INFOS_ASYNC_TASK_FRAGMENT:
                _detailsLayout.setVisibility(View.GONE);
                _progressBar.setVisibility(View.VISIBLE);
                // Import stays disabled while metadata loads, so it cannot start with fields from
                // a half-read file.
                _importButton.setEnabled(false);
                break;
            case IMPORT_MAP_ASYNC_TASK_FRAGMENT:
                // Indeterminate and not cancelable, so the user waits until onPostExecute
                // dismisses it.
                _progressDialog = ProgressDialog.show(this, getString(R.string.import_offline_map_source_activity_copying_file_dialog_title), getString(R.string.import_offline_map_source_activity_copying_file_dialog_message), true);
                _progressDialog.setCancelable(false);
                _progressDialog.setIndeterminate(true);
                break;
        }
    }

    /**
     * No progress is reported and cancellation needs no UI change, so both are empty.
     */
    @Override
    public void onProgressUpdate(String taskId, Object... values) {}

    @Override
    public void onCancelled(String taskId) {}

    @Override
    public void onPostExecute(String taskId, Object result) {
        switch (taskId){
            case FETCH_MAP_INFOS_ASYNC_TASK_FRAGMENT:
                // Unboxes the Boolean returned by the fetch task.
                boolean valid = (boolean) result;
                _progressBar.setVisibility(View.GONE);
                if (valid) {
                    _invalidFileErrorTextView.setVisibility(View.GONE);
                    _detailsLayout.setVisibility(View.VISIBLE);
                    _nameErrorTextView.setVisibility(View.GONE);
                    // With no name in the metadata, the file name without its extension is used,
                    // for example "alps.mbtiles" gives "alps".
                    if(_name != null && !_name.isEmpty()){
                        _nameEditText.setText(_name);
                    } else {
                        String extension = FileSystemHelper.getFileExtension(_selectedMapFile);
                        _nameEditText.setText(_selectedMapFile.getName().replace("."+extension, ""));
                    }
                    _descriptionEditText.setText(_description);
                    if(_format != null){
                        // Maps the stored format value to its spinner position through the values
                        // array, in the same order used at import.
                        int position = Arrays.asList(getResources().getStringArray(R.array.mbtiles_format_values)).indexOf(_format.getValue());
                        _formatSpinner.setSelection(position);
                    }
                    if(_type != null){
                        int position = Arrays.asList(getResources().getStringArray(R.array.mbtiles_type_values)).indexOf(_type.getValue());
                        _typeSpinner.setSelection(position);
                    }
                    _importButton.setEnabled(true);
                } else {
                    _invalidFileErrorTextView.setVisibility(View.VISIBLE);
                    _detailsLayout.setVisibility(View.GONE);
                    _importButton.setEnabled(false);
                }
                break;

            case IMPORT_MAP_ASYNC_TASK_FRAGMENT:
                if(_progressDialog != null){ _progressDialog.dismiss(); }
                // RESULT_MUST_RELOAD_MAPS tells the caller that the import path ran.
                setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
                finish();
                break;
        }
    }

    /**
     * Opens the picker at the SD card folder, showing only "mbtiles" files, under the tag that
     * onFileSelected checks.
     */
    private void showFilePicker() {
        File sdCardFolder = FileSystemHelper.getSDCardFolder();
        FilePickerDialog filePicker = FilePickerDialog.newInstance(getString(R.string.import_offline_map_source_activity_choose_file_alert_title), sdCardFolder, new String[]{"mbtiles"});
        filePicker.show(getFragmentManager(), IMPORT_OFFLINE_MAP_DIALOG);
    }
}
