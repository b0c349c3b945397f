/*
 * Screen for creating, editing or deleting one XYZ web map source, either a base map or an
 * overlay, chosen by the "ACTION" and "TYPE" intent extras. onCreate builds the working `_source`
 * object, either as a new in-memory source with default values or loaded from SQLiteHelper by id,
 * and fills the form from it. Save runs validateForm, which copies the form into `_source` only
 * when every check passes, then inserts or updates the row. The two detect buttons probe the URL
 * schema on a background thread and move the spinners to the detected values. Any change that
 * reaches the database finishes with MainActivity.RESULT_MUST_RELOAD_MAPS.
 */
package com.at.ewalk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OverlayMapSource;
import com.at.ewalk.model.entity.WebMapSource;
import com.at.ewalk.utils.Size;

public class AddOrHandleXYZMapSourceActivity extends CustomActivity{

	/*
	 * STATIC
	 */
	public enum Action{
		NEW,
		EDIT;
	}
	
	public enum Type{
		BASE_MAP_SOURCE,
		OVERLAY_MAP_SOURCE;
	}
	
	
	/*
	 * OVERRIDE METHODS
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_or_handle_xyz_map_source);

		//show back button in actionbar
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		//UI
		_titleEditText = findViewById(R.id.title_edittext);
		_titleErrorTextView = findViewById(R.id.title_error_textview);
		_descriptionEditText = findViewById(R.id.description_edittext);
		_tileSetOriginSpinner = findViewById(R.id.tile_set_origin_spinner);
		_urlSchemaEditText = findViewById(R.id.url_schema_edittext);
		_urlSchemaErrorTextView = findViewById(R.id.url_schema_error_textview);
		_attributionEditText = findViewById(R.id.attribution_edittext);
		_bulkDownloadAllowedCheckBox = findViewById(R.id.bulk_download_allowed_checkbox);
		_cachingAllowedCheckBox = findViewById(R.id.caching_allowed_checkbox);
		_minZoomLevelSpinner = findViewById(R.id.min_zoom_level_spinner);
		_maxZoomLevelSpinner = findViewById(R.id.max_zoom_level_spinner);
		_zoomLevelsErrorTextView = findViewById(R.id.zoom_levels_error_textview);
		_detectZoomLevelsButton = findViewById(R.id.detect_zoom_levels_button);
		_tilesSizeSpinner = findViewById(R.id.tiles_size_spinner);
		_detectTilesSizeButton = findViewById(R.id.detect_tiles_size_button);
		final Button cancelButton = findViewById(R.id.cancel_button);
		final Button saveButton = findViewById(R.id.save_button);
		// Only the two buttons are checked here; the other views are used without a null check
		// later on.
		if(cancelButton == null || saveButton == null){
			throw new RuntimeException("Invalid layout");
		}

		//INIT
		Intent intent = getIntent();
		// The "ACTION" extra is required: Action.valueOf throws on a missing or unknown value, so
		// callers must pass "NEW" or "EDIT".
		_action = Action.valueOf(intent.getStringExtra("ACTION"));
		switch(_action){
			case NEW:
				_type = Type.valueOf(intent.getStringExtra("TYPE"));
				if(_type == Type.OVERLAY_MAP_SOURCE){
					// A new source starts with id -1, 256x256 tiles, zoom 0 to 21, the XYZ
					// protocol, "EPSG:3857" and a NORTH_WEST origin. Its position of -1 is
					// replaced at save time by the next free position.
					_source = new OverlayMapSource(-1L, null, null, new Size(256,256), 
							0, 21, false, true, -1, MapSource.TileSetOrigin.NORTH_WEST, "EPSG:3857",
							null, WebMapSource.Protocol.XYZ, false, true, null, null, null, null, 0);
				} else {
					_source = new BaseMapSource(-1L, null, null, new Size(256,256), 
							0, 21, false, true, -1, MapSource.TileSetOrigin.NORTH_WEST, "EPSG:3857",
							null, WebMapSource.Protocol.XYZ, false, true, null, null, null, null, BaseMapSource.Type.CUSTOM);
				}
				// These selections assume spinner index n holds zoom level n, so index 21 is zoom
				// 21, and tile-size index 0 is 256x256.
				_minZoomLevelSpinner.setSelection(0);
				_maxZoomLevelSpinner.setSelection(21);
				_tilesSizeSpinner.setSelection(0);
				break;
			case EDIT:
				_type = Type.valueOf(intent.getStringExtra("TYPE"));
				// The id defaults to -1 when the extra is absent, and that id is passed on to the
				// lookup unchanged.
				long sourceId = intent.getLongExtra("MAP_SOURCE_ID", -1);
				_source = _type==Type.OVERLAY_MAP_SOURCE?SQLiteHelper.getInstance(this).getOverlayMapSourceWithId(sourceId):SQLiteHelper.getInstance(this).getBaseMapSourceWithId(sourceId);
				this.setTitle(this.getString(R.string.add_or_handle_xyz_map_source_activity_title_editing));
				_titleEditText.setText(_source.getTitle());
				_descriptionEditText.setText(_source.getDescription());
				_urlSchemaEditText.setText(_source.getUrlSchema());
				_attributionEditText.setText(_source.getAttribution());
				_bulkDownloadAllowedCheckBox.setChecked(_source.isBulkDownloadAllowed());
				_cachingAllowedCheckBox.setChecked(_source.isCachingAllowed());
				// NORTH_WEST maps to index 0 and any other origin to index 1; validateForm maps
				// the index back through R.array.tile_set_origins_values, so that array must keep
				// this order.
				_tileSetOriginSpinner.setSelection(_source.getTileSetOrigin()==MapSource.TileSetOrigin.NORTH_WEST?0:1);
				int selectedTilesSizeIndex = 0;
				// Only an exact 512x512 size selects index 1; any other size, such as 384x384,
				// shows as 256x256 and is saved as 256x256 if the form is saved.
				if(_source.getTileSize().getWidth() == 512 && _source.getTileSize().getHeight() == 512){
					selectedTilesSizeIndex = 1;
				}
				_tilesSizeSpinner.setSelection(selectedTilesSizeIndex);
				// Relies on index equal to zoom level, as in the NEW branch; a stored min zoom of
				// 3 selects the item at index 3.
				_minZoomLevelSpinner.setSelection(_source.getMinZoomLevel());
				_maxZoomLevelSpinner.setSelection(_source.getMaxZoomLevel());
				break;
		}

		// The checkbox is only hidden for overlays. validateForm still reads its state, so an
		// overlay keeps the checkbox's initial value.
		if(_type == Type.OVERLAY_MAP_SOURCE){
			_bulkDownloadAllowedCheckBox.setVisibility(View.GONE);
		}
		
		//LISTENERS
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing has been written to the database yet, so any in-memory changes to
				// `_source` are discarded.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v2) {
				try{
					// If a check fails, validateForm throws before it changes `_source`, and the
					// matching catch block below shows the error.
					validateForm();
					switch(_action){
						case NEW:
							if(_source instanceof OverlayMapSource){
								OverlayMapSource source = (OverlayMapSource)_source;
								// The new row goes after the highest editable overlay position; if
								// that maximum is 4, the new source gets position 5.
								source.setPosition(SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this).getMaxEditableOverlayMapSourcePosition() + 1);
								SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this)
									.addOverlayMapSource(source.getTitle(), source.getDescription(), 
											source.getTileSize(), source.getMinZoomLevel(), source.getMaxZoomLevel(), source.isDisplayed(), 
											source.isEditable(), source.getPosition(), source.getTileSetOrigin(), source.getCoordinateReferenceSystem(), 
											source.getAttribution(), source.getProtocol(), source.isBulkDownloadAllowed(), 
											source.isCachingAllowed(), source.getUrlSchema(), source.getUserAgent(), 
											source.getMinDownloadableZoomLevel(), source.getMaxDownloadableZoomLevel(), source.getZIndex());
							} else {
								BaseMapSource source = (BaseMapSource)_source;
								// Same positioning rule as for overlays, but counted among the
								// editable base map sources.
								source.setPosition(SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this).getMaxEditableBaseMapSourcePosition() + 1);
								SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this)
									.addBaseMapSource(source.getTitle(), source.getDescription(), 
											source.getTileSize(), source.getMinZoomLevel(), source.getMaxZoomLevel(), source.isDisplayed(), 
											source.isEditable(), source.getPosition(), source.getTileSetOrigin(), source.getCoordinateReferenceSystem(), 
											source.getAttribution(), source.getProtocol(), source.isBulkDownloadAllowed(), 
											source.isCachingAllowed(), source.getUrlSchema(), source.getUserAgent(), 
											source.getMinDownloadableZoomLevel(), source.getMaxDownloadableZoomLevel(), source.getType());
							}
							break;
						case EDIT:
							if(_source instanceof OverlayMapSource){
								// Saves the object loaded in onCreate, which validateForm has just
								// updated from the form; its id identifies the row.
								SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this).updateOverlayMapSource((OverlayMapSource)_source);
							}else{
								SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this).updateBaseMapSource((BaseMapSource)_source);
							}
							break;
					}
					// RESULT_MUST_RELOAD_MAPS tells the caller that sources changed. Cancel and Up
					// return RESULT_CANCELED.
					setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
					finish();
				} catch(EmptyTitleException e) {
					_titleErrorTextView.setVisibility(View.VISIBLE);
					_titleEditText.requestFocus();
				} catch(InvalidUrlSchemaException e) {
					_urlSchemaErrorTextView.setVisibility(View.VISIBLE);
					_urlSchemaEditText.requestFocus();
				} catch(MinZoomLevelMustBeLowerThanMaxZoomLevelException e) {
					// Unlike the other two errors, this one moves no focus, because the zoom
					// spinners are not text fields.
					_zoomLevelsErrorTextView.setVisibility(View.VISIBLE);
				}
			}
		});
		_detectZoomLevelsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears any earlier URL error before the schema is checked again.
				_urlSchemaErrorTextView.setVisibility(View.GONE);
				final String urlSchema = _urlSchemaEditText.getText().toString();
				if(isUrlSchemaValid(urlSchema)){
					// Detection reads the schema from `_source`, so it is stored there first. The
					// change stays in memory and reaches the database only through Save.
					_source.setUrlSchema(urlSchema);
					(new AsyncTask<Void,Void,Integer[]>(){
						@Override
						protected void onPreExecute() {
							// Disabling the button keeps a second probe from starting while this
							// one is still running.
							_detectZoomLevelsButton.setEnabled(false);
						}
						@Override
						protected Integer[] doInBackground(Void... voids) {
							// Both probes run one after the other on the pool thread, and the pair
							// is returned as {min, max}.
							int minZoomLevel = WebMapSource.getMapSourceMinZoomLevel(_source);
							int maxZoomLevel = WebMapSource.getMapSourceMaxZoomLevel(_source);
							return new Integer[]{minZoomLevel, maxZoomLevel};
						}
						@Override
						protected void onPostExecute(Integer[] result) {
							ArrayAdapter<String> minZoomLevelSpinnerAdapter = (ArrayAdapter<String>)_minZoomLevelSpinner.getAdapter();
							// Looks up the spinner item by its text, so a detected zoom of 7
							// selects the item "7"; the adapters must be ArrayAdapter<String>
							// holding plain numbers.
							_minZoomLevelSpinner.setSelection(minZoomLevelSpinnerAdapter.getPosition(""+result[0]));
							ArrayAdapter<String> maxZoomLevelSpinnerAdapter = (ArrayAdapter<String>)_maxZoomLevelSpinner.getAdapter();
							_maxZoomLevelSpinner.setSelection(maxZoomLevelSpinnerAdapter.getPosition(""+result[1]));
							_detectZoomLevelsButton.setEnabled(true);
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					_urlSchemaErrorTextView.setVisibility(View.VISIBLE);
					_urlSchemaEditText.requestFocus();
				}
			}
		});
		_detectTilesSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_urlSchemaErrorTextView.setVisibility(View.GONE);
				final String urlSchema = _urlSchemaEditText.getText().toString();
				if(isUrlSchemaValid(urlSchema)){
					// Same flow as zoom detection: the schema is stored in `_source`, then the
					// tile size is probed off the UI thread.
					_source.setUrlSchema(urlSchema);
					(new AsyncTask<Void,Void,Size>(){
						@Override
						protected void onPreExecute() {
							_detectTilesSizeButton.setEnabled(false);
						}
						@Override
						protected Size doInBackground(Void... voids) {
							return WebMapSource.getMapSourceTilesSize(_source);
						}
						@Override
						protected void onPostExecute(Size result) {
							int selectedTilesSizeIndex = 0;
							// Maps the detected size onto the two spinner choices; any size other
							// than 512x512 falls back to index 0 (256x256).
							if(result.getWidth() == 512 && result.getHeight() == 512){
								selectedTilesSizeIndex = 1;
							}
							_tilesSizeSpinner.setSelection(selectedTilesSizeIndex);
							_detectTilesSizeButton.setEnabled(true);
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					_urlSchemaErrorTextView.setVisibility(View.VISIBLE);
					_urlSchemaEditText.requestFocus();
				}
			}
		});
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_or_handle_xyz_map_source_menu, menu);
		// A NEW source has no stored row yet, so Delete is hidden.
		if(_action == Action.NEW)
			menu.findItem(R.id.add_or_handle_xyz_map_source_activity_menu_action_delete).setVisible(false);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = true;

		if(item.getItemId() == android.R.id.home){
			setResult(RESULT_CANCELED);
			finish();
		} else if(item.getItemId() == R.id.add_or_handle_xyz_map_source_activity_menu_action_delete){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.add_or_handle_xyz_map_source_activity_delete_dialog_title);
			// "$1" in the message text is replaced by the source's title.
			builder.setMessage(getString(R.string.add_or_handle_xyz_map_source_activity_delete_dialog_message).replace("$1", _source.getTitle()));
			builder.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(_source instanceof BaseMapSource){
						SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this).deleteBaseMapSource((BaseMapSource)_source);
						// Deleting the displayed base map can leave none displayed; in that case
						// the base source stored with id 5 is marked displayed so a base map is
						// always shown.
						BaseMapSource displayedBaseMapSource = SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this).getDisplayedBaseMapSource();
						if(displayedBaseMapSource == null){
							BaseMapSource otmBaseMapSource = SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this).getBaseMapSourceWithId(5);
							otmBaseMapSource.setIsDisplayed(true);
							SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this).setDisplayedBaseMapSource(otmBaseMapSource);
						}
					} else if(_source instanceof OverlayMapSource){
						SQLiteHelper.getInstance(AddOrHandleXYZMapSourceActivity.this).deleteOverlayMapSource((OverlayMapSource) _source);
					}
					// Like Save, a deletion tells the caller to reload the maps.
					setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
					finish();
				}
			});
			builder.setNegativeButton(R.string.common_cancel, null);
			builder.show();
		} else if(item.getItemId() == R.id.add_or_handle_xyz_map_source_activity_menu_action_help){
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", getString(R.string.webview_activity_title_help));
			// Each of the four combinations of action and type opens its own help page.
			switch(_action){
				case NEW:
					switch(_type){
						case BASE_MAP_SOURCE:
							intent.putExtra("html-file", "html/pages/help_add_xyz_base_map_source_activity.html");
							break;
						case OVERLAY_MAP_SOURCE:
							intent.putExtra("html-file", "html/pages/help_add_xyz_overlay_map_source_activity.html");
							break;
					}
					break;
				case EDIT:
					switch(_type){
						case BASE_MAP_SOURCE:
							intent.putExtra("html-file", "html/pages/help_handle_xyz_base_map_source_activity.html");
							break;
						case OVERLAY_MAP_SOURCE:
							intent.putExtra("html-file", "html/pages/help_handle_xyz_overlay_map_source_activity.html");
							break;
					}
					break;
			}
			startActivity(intent);
		} else
			result = super.onOptionsItemSelected(item);
		
		return result;
	}
	
	
	
	
	/*
	 * APP METHODS
	 */
	private void validateForm() throws EmptyTitleException, InvalidUrlSchemaException, MinZoomLevelMustBeLowerThanMaxZoomLevelException{
		// All three error labels are hidden first, so after a new attempt only the error from that
		// attempt is visible.
		_titleErrorTextView.setVisibility(View.GONE);
		_urlSchemaErrorTextView.setVisibility(View.GONE);
		_zoomLevelsErrorTextView.setVisibility(View.GONE);
		String title = _titleEditText.getText().toString();
		String description = _descriptionEditText.getText().toString();
		String urlSchema = _urlSchemaEditText.getText().toString();
		String attribution = _attributionEditText.getText().toString();
		Size tileSize;
		// Spinner index 0 means 256x256 and any other index means 512x512, matching how onCreate
		// and tile detection choose indexes.
		if(_tilesSizeSpinner.getSelectedItemPosition()==0){
			tileSize = new Size(256,256);
		} else {
			tileSize = new Size(512,512);
		}
		// The spinner items are parsed as integers, so every item in the zoom spinners must be a
		// plain number string.
		int minZoomLevel = Integer.parseInt((String)_minZoomLevelSpinner.getSelectedItem());
		int maxZoomLevel = Integer.parseInt((String)_maxZoomLevelSpinner.getSelectedItem());
		boolean bulkDownloadAllowed = _bulkDownloadAllowedCheckBox.isChecked();
		boolean cachingAllowed = _cachingAllowedCheckBox.isChecked();
		// The selected index picks an enum name from R.array.tile_set_origins_values, and valueOf
		// turns it into a TileSetOrigin.
		MapSource.TileSetOrigin tileSetOrigin = MapSource.TileSetOrigin.valueOf(getResources().getStringArray(R.array.tile_set_origins_values)[_tileSetOriginSpinner.getSelectedItemPosition()]);
		
		//TITLE
		if(title.isEmpty())
			throw new EmptyTitleException();
		
		//URL SCHEMA
		if(!isUrlSchemaValid(urlSchema))
			throw new InvalidUrlSchemaException();
		
		//MIN ZOOM LEVEL AND MAX ZOOM LEVEL
		if(minZoomLevel >= maxZoomLevel)
			throw new MinZoomLevelMustBeLowerThanMaxZoomLevelException();
		
		// Reached only after all checks pass, so a rejected form never leaves `_source` half
		// updated.
		_source.setTitle(title);
		_source.setDescription(description);
		_source.setUrlSchema(urlSchema);
		_source.setTileSetOrigin(tileSetOrigin);
		_source.setAttribution(attribution);
		_source.setTileSize(tileSize);
		_source.setMinZoomLevel(minZoomLevel);
		_source.setMaxZoomLevel(maxZoomLevel);
		_source.setIsBulkDownloadAllowed(bulkDownloadAllowed);
		_source.setIsCachingAllowed(cachingAllowed);
		// Every saved base source, including an edited one, is marked CUSTOM.
		if(_source instanceof BaseMapSource){
			((BaseMapSource)_source).setType(BaseMapSource.Type.CUSTOM);
		}
	}
	
	private boolean isUrlSchemaValid(String urlSchema){
		return (urlSchema.startsWith("http://") || urlSchema.startsWith("https://")) && urlSchema.contains("{x}") && urlSchema.contains("{y}") && urlSchema.contains("{z}");
	}
	
	
	
	
	
	/*
	 * COMPONENTS
	 */
	private WebMapSource _source;
	/**
	 * These defaults hold only until onCreate reads the intent extras.
	 */
	private Action _action = Action.NEW;
	private Type _type = Type.BASE_MAP_SOURCE;
	private EditText _titleEditText;
	private TextView _titleErrorTextView;
	private EditText _descriptionEditText;
	private Spinner _tileSetOriginSpinner;
	private EditText _urlSchemaEditText;
	private TextView _urlSchemaErrorTextView;
	private EditText _attributionEditText;
	private CheckBox _bulkDownloadAllowedCheckBox;
	private CheckBox _cachingAllowedCheckBox;
	private Spinner _minZoomLevelSpinner;
	private Spinner _maxZoomLevelSpinner;
	private TextView _zoomLevelsErrorTextView;
	private Button _detectZoomLevelsButton;
	private Spinner _tilesSizeSpinner;
	private Button _detectTilesSizeButton;
	/**
	 * Thrown by validateForm and caught in the Save handler, which shows the matching error label.
	 */
	private class EmptyTitleException extends Exception{
		private static final long serialVersionUID = -6002863711169079505L;
	}
	/**
	 * Also stands for a failed isUrlSchemaValid check; the Save handler then shows the URL error
	 * and focuses the schema field.
	 */
	private class InvalidUrlSchemaException extends Exception{
		private static final long serialVersionUID = -6002863711169079505L;
	}
	/**
	 * Raised when the min zoom is not strictly below the max zoom.
	 */
	private class MinZoomLevelMustBeLowerThanMaxZoomLevelException extends Exception{
		private static final long serialVersionUID = -6002863711169079505L;
	}
}
