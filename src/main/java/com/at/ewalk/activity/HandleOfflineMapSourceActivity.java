/*
 * Loads one offline map source by id and fills an edit form from it and from the tile-file
 * metadata read through MbTilesHelper. It then writes the edits back or deletes the source. Saving
 * runs validateForm first, which copies the form onto the shared _source only when the title
 * passes its checks. The save handler then writes either the file metadata plus the database row,
 * or the plugin copy. Deleting asks for confirmation, then runs on a background AsyncTask behind a
 * non-cancelable progress dialog and finishes from onPostExecute.
 */
package com.at.ewalk.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.utils.MbTilesHelper;

import java.util.Arrays;

/**
 * Edits or deletes one offline map source, stored either in the app database or in a plugin. It
 * expects the "MAP_SOURCE_ID" extra. A "MAP_SOURCE_PLUGIN_PACKAGE_NAME" extra switches every read,
 * save and delete to the plugin path. The screen finishes with RESULT_MUST_RELOAD_MAPS after a
 * save or delete, and RESULT_CANCELED on cancel or up.
 */
public class HandleOfflineMapSourceActivity extends CustomActivity {

    /**
     * Both exceptions are thrown by validateForm before _source is changed, and the save handler
     * catches them to show the matching message under the title field.
     */
    private class TooLongTitleException extends Exception {
        private static final long serialVersionUID = -6002863711169079505L;
    }

    private class EmptyTitleException extends Exception {
        private static final long serialVersionUID = -6002863711169079505L;
    }

    private EditText _titleEditText;
    private TextView _titleErrorTextView;
    private EditText _descriptionEditText;
    private Spinner _typeSpinner;
    private Spinner _formatSpinner;
    private Spinner _tileSetOriginSpinner;
    private EditText _zIndexEditText;

    /**
     * Loaded once in onCreate and non-null after it; validateForm writes the form values into it,
     * and the save and delete paths read it.
     */
    private OfflineMapSource _source;
    /**
     * A null value means the source lives in the app database; otherwise it names the plugin
     * holding the source and selects the plugin branch in save and delete.
     */
    private String _pluginPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_offline_map_source);

        // Configure action bar
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get views
        _titleEditText = (EditText) findViewById(R.id.title_edittext);
        _titleErrorTextView = (TextView) findViewById(R.id.title_error_textview);
        _descriptionEditText = (EditText) findViewById(R.id.description_edittext);
        _formatSpinner = (Spinner) findViewById(R.id.format_spinner);
        _typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        _tileSetOriginSpinner = (Spinner) findViewById(R.id.tile_set_origin_spinner);
        _zIndexEditText = (EditText) findViewById(R.id.zindex_edittext);

        Intent startingIntent = getIntent();
        // The id is -1 when the extra is missing; a null result from either lookup is handled just
        // below.
        long sourceId = startingIntent.getLongExtra("MAP_SOURCE_ID", -1);
        _pluginPackageName = startingIntent.getStringExtra("MAP_SOURCE_PLUGIN_PACKAGE_NAME");

        // Retrieve source information from database or plugin
        if (_pluginPackageName == null) {
            _source = SQLiteHelper.getInstance(this).getOfflineMapSourceWithId(sourceId);
        }
        else {
            // Some fields are not editable for map source from plugins
            findViewById(R.id.tile_set_origin_textview).setVisibility(View.GONE);
            // The hidden spinners still get their selections set further down, so validateForm
            // reads back the source's own tile set origin for plugin sources too.
            _tileSetOriginSpinner.setVisibility(View.GONE);
            findViewById(R.id.format_textview).setVisibility(View.GONE);
            _formatSpinner.setVisibility(View.GONE);
            findViewById(R.id.type_textview).setVisibility(View.GONE);
            _typeSpinner.setVisibility(View.GONE);

            _source = PluginsHelper.getInstance(this)
                    .getOfflineMapSourceWithIdFromPlugin(sourceId, _pluginPackageName);
        }

        // An unknown source stops onCreate with an exception, so all later code can treat _source
        // as non-null.
        if (_source == null)
            throw new IllegalArgumentException("Offline map source not found, neither in E-walk nor in plugins.");

        // The helper is created for both kinds of source and is final so the save listener can use
        // it; its format and type fill the spinners even when they are hidden.
        final MbTilesHelper helper = new MbTilesHelper(this, _source.getSourceFile());

        // Initialize view
        _titleEditText.setText(_source.getTitle());
        _descriptionEditText.setText(_source.getDescription());
        if (helper.getFormat() != null) {
            // Spinner positions follow the order of mbtiles_format_values, so the file's stored
            // format value is mapped to its index in that array.
            int index = Arrays.asList(getResources().getStringArray(R.array.mbtiles_format_values))
                    .indexOf(helper.getFormat().getValue());
            _formatSpinner.setSelection(index);
        }
        if (helper.getType() != null) {
            int index = Arrays.asList(getResources().getStringArray(R.array.mbtiles_type_values))
                    .indexOf(helper.getType().getValue());
            _typeSpinner.setSelection(index);
        }
        _zIndexEditText.setText("" + _source.getZIndex());
        // Position 0 stands for NORTH_WEST and every other origin maps to 1; validateForm maps the
        // position back through tile_set_origins_values, so that array's order must agree.
        _tileSetOriginSpinner.setSelection(_source.getTileSetOrigin() == MapSource.TileSetOrigin.NORTH_WEST ? 0 : 1);

        // Bind events
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        Button saveButton = (Button) findViewById(R.id.save_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // validateForm must run first: on a bad title it throws before touching
                    // _source, and on success it copies the form into _source so the writes below
                    // see the new title and description.
                    validateForm();

                    if (_pluginPackageName == null) {
                        // The selected spinner position indexes the value array, turning the label
                        // the user picked into the value stored in the file's metadata.
                        String typeValue = getResources().getStringArray(R.array.mbtiles_type_values)[_typeSpinner.getSelectedItemPosition()];
                        String formatValue = getResources().getStringArray(R.array.mbtiles_format_values)[_formatSpinner.getSelectedItemPosition()];

                        helper.insertMetadata("name", _source.getTitle());
                        helper.insertMetadata("description", _source.getDescription());
                        helper.insertMetadata("type", typeValue);
                        helper.insertMetadata("format", formatValue);
                        // After the four metadata writes, deleteJournal runs and then the database
                        // row is updated from _source; plugin sources skip the file writes and
                        // only pass _source to PluginsHelper.
                        helper.deleteJournal();
                        SQLiteHelper.getInstance(HandleOfflineMapSourceActivity.this).updateOfflineMapSource(_source);
                    }
                    else {
                        PluginsHelper.getInstance(HandleOfflineMapSourceActivity.this)
                                .updateOfflineMapSource(_source, _pluginPackageName);
                    }

                    // RESULT_MUST_RELOAD_MAPS (2) is neither RESULT_OK (-1) nor RESULT_CANCELED
                    // (0), so the caller must check for it to notice the change.
                    setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
                    finish();

                } catch (EmptyTitleException e) {
                    _titleErrorTextView.setText(R.string.handle_offline_map_source_activity_empty_title_error_textview_text);
                    _titleErrorTextView.setVisibility(View.VISIBLE);
                    _titleEditText.requestFocus();
                } catch (TooLongTitleException e) {
                    // The message holds a $1 placeholder, which is replaced by the same resource
                    // limit that validateForm checks against.
                    int maxMapNameLength = getResources().getInteger(R.integer.max_offline_map_name_length);
                    _titleErrorTextView.setText(getString(R.string.handle_offline_map_source_activity_too_long_title_error_textview_text)
                            .replace("$1", maxMapNameLength + ""));
                    _titleErrorTextView.setVisibility(View.VISIBLE);
                    _titleEditText.requestFocus();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.handle_offline_map_source_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finish activity when user hit the "home" icon in the action bar
        if (item.getItemId() == android.R.id.home) {
            // Up leaves with RESULT_CANCELED like the cancel button, so edits in the form are
            // dropped.
            setResult(RESULT_CANCELED);
            finish();
        }

        else if (item.getItemId() == R.id.handle_offline_map_source_activity_menu_action_delete) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.handle_offline_map_source_activity_delete_dialog_title);
            // $1 is replaced by the source's stored title, not by unsaved text in the field.
            builder.setMessage(getString(R.string.handle_offline_map_source_activity_delete_dialog_message)
                    .replace("$1", _source.getTitle()));
            builder.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ProgressDialog progressDialog = new ProgressDialog(HandleOfflineMapSourceActivity.this);
                    progressDialog.setMessage(getString(R.string.handle_offline_map_source_activity_delete_progress_dialog_message));
                    // Being non-cancelable keeps the dialog up until onPostExecute dismisses it
                    // once the delete has finished.
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            // This runs off the main thread and mirrors the save branch: a plugin
                            // source is deleted by id through its plugin, and a database source
                            // through SQLiteHelper.
                            if (_pluginPackageName == null) {
                                SQLiteHelper.getInstance(HandleOfflineMapSourceActivity.this)
                                        .deleteOfflineMapSource(_source);
                            }
                            else {
                                PluginsHelper.getInstance(HandleOfflineMapSourceActivity.this)
                                        .deleteOfflineMapSourceWithIdFromPlugin(_source.getId(), _pluginPackageName);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            progressDialog.dismiss();

                            setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
                            finish();
                        }
                    };

                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of queuing on the default serial executor.
                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();
        }

        // Open help page in the in-app web view when help menu item is clicked
        else if (item.getItemId() == R.id.handle_offline_map_source_activity_menu_action_help) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.webview_activity_title_help));
            intent.putExtra("html-file", "html/pages/help_handle_offline_map_source_activity.html");
            startActivity(intent);
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Validates form, checking title length
     */
    private void validateForm() throws EmptyTitleException, TooLongTitleException {
        // Hide error views
        _titleErrorTextView.setVisibility(View.GONE);

        // Get values from views
        String title = _titleEditText.getText().toString();
        String description = _descriptionEditText.getText().toString();
        // valueOf takes the enum name at the selected position in tile_set_origins_values, so
        // every entry there must match a TileSetOrigin constant name exactly.
        MapSource.TileSetOrigin tileSetOrigin = MapSource.TileSetOrigin.valueOf(
                getResources().getStringArray(R.array.tile_set_origins_values)[_tileSetOriginSpinner.getSelectedItemPosition()]);

        // A blank or non-numeric z-index falls back to 0; for example, "abc" or an empty field
        // both give 0.
        int zIndex = 0;
        try {
            zIndex = Integer.parseInt(_zIndexEditText.getText().toString());
        } catch (NumberFormatException ignored) {}

        int maxMapNameLength = getResources().getInteger(R.integer.max_offline_map_name_length);

        // The title is checked after all fields are read but before any setter runs, so a rejected
        // title leaves _source unchanged; a title exactly at the limit passes, and one character
        // more fails.
        if (title.isEmpty()) throw new EmptyTitleException();
        else if (title.length() > maxMapNameLength) throw new TooLongTitleException();

        // Set values on source
        _source.setTitle(title);
        _source.setDescription(description);
        _source.setTileSetOrigin(tileSetOrigin);
        _source.setZIndex(zIndex);
    }
}
