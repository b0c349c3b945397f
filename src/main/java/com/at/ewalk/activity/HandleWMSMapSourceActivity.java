/*
 * Edits or deletes one stored WMS map source, either a base map or an overlay, chosen by the type
 * and id passed in the intent. onCreate loads the record from SQLiteHelper and copies it into the
 * form. Save runs validateForm, which copies the fields back into the shared _source only when the
 * title and URL schema pass, and then writes it to the database. The options menu offers a
 * confirmed delete and a help page for the type. Save and delete end with
 * MainActivity.RESULT_MUST_RELOAD_MAPS, while cancel and up end with RESULT_CANCELED.
 */
package com.at.ewalk.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.OverlayMapSource;
import com.at.ewalk.model.entity.WebMapSource;

public class HandleWMSMapSourceActivity extends CustomActivity {
	// intent constant
	public enum Type {
		/**
		 * Callers pass one of these names as a string in the "TYPE" extra, and onCreate parses it
		 * with valueOf.
		 */
		BASE_MAP_SOURCE, OVERLAY_MAP_SOURCE;
	}
	/**
	 * This default is replaced in onCreate before any other method reads it.
	 */
	private Type _type = Type.BASE_MAP_SOURCE;
	
	private EditText _titleEditText;
	private TextView _titleErrorTextView;
	private EditText _descriptionEditText;
	private EditText _urlSchemaEditText;
	private TextView _urlSchemaErrorTextView;
	private EditText _attributionEditText;
	private CheckBox _bulkDownloadAllowedCheckBox;
	private CheckBox _cachingAllowedCheckBox;
	
	/**
	 * Loaded in onCreate and changed in place by validateForm. The save and delete calls pick
	 * their SQLiteHelper method from this object's runtime class, not from _type.
	 */
	private WebMapSource _source;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handle_wms_map_source);
		if (getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// view bindings
		_titleEditText = (EditText)findViewById(R.id.title_edittext);
		_titleErrorTextView = (TextView)findViewById(R.id.title_error_textview);
		_descriptionEditText = (EditText)findViewById(R.id.description_edittext);
		_urlSchemaEditText = (EditText)findViewById(R.id.url_schema_edittext);
		_urlSchemaErrorTextView = (TextView)findViewById(R.id.url_schema_error_textview);
		_attributionEditText = (EditText)findViewById(R.id.attribution_edittext);
		_bulkDownloadAllowedCheckBox = (CheckBox)findViewById(R.id.bulk_download_allowed_checkbox);
		_cachingAllowedCheckBox = (CheckBox)findViewById(R.id.caching_allowed_checkbox);
		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		Button saveButton = (Button)findViewById(R.id.save_button);
		
		// retrieve intent parameters
		Intent intent = getIntent();
		// Enum.valueOf throws if the extra is missing (null) or is not exactly one of the constant
		// names, so the activity cannot start without a valid TYPE.
		_type = Type.valueOf(intent.getStringExtra("TYPE"));
		// There is no create path, so the id must name an existing record of the given type,
		// because the next lines read its fields directly.
		long sourceId = intent.getLongExtra("MAP_SOURCE_ID", -1);
		
		// handling source attributes
		_source = (_type==Type.OVERLAY_MAP_SOURCE) ? SQLiteHelper.getInstance(this).getOverlayMapSourceWithId(sourceId) : SQLiteHelper.getInstance(this).getBaseMapSourceWithId(sourceId);
		// The title is always the editing one, since this screen only handles existing sources.
		setTitle(getString(R.string.add_or_handle_xyz_map_source_activity_title_editing));
		_titleEditText.setText(_source.getTitle());
		_descriptionEditText.setText(_source.getDescription());
		_urlSchemaEditText.setText(_source.getUrlSchema());
		_attributionEditText.setText(_source.getAttribution());
		_bulkDownloadAllowedCheckBox.setChecked(_source.isBulkDownloadAllowed());
		_cachingAllowedCheckBox.setChecked(_source.isCachingAllowed());
		// For overlays the checkbox is only hidden, so it still holds the loaded value, and
		// validateForm writes that same value back unchanged.
		if (_type == Type.OVERLAY_MAP_SOURCE)
			_bulkDownloadAllowedCheckBox.setVisibility(View.GONE);
		
		// specific listeners
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validateForm throws before it calls any setter, so on invalid input _source is
				// untouched and nothing is written.
				try {
					validateForm();
					if (_source instanceof OverlayMapSource)
						SQLiteHelper.getInstance(HandleWMSMapSourceActivity.this).updateOverlayMapSource((OverlayMapSource)_source);
					else SQLiteHelper.getInstance(HandleWMSMapSourceActivity.this).updateBaseMapSource((BaseMapSource)_source);
					// RESULT_MUST_RELOAD_MAPS, not RESULT_OK, is what callers must check for after a save.
					setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
					finish();
				} catch (EmptyTitleException e) {
					// The label stays visible until the next save attempt, when validateForm hides
					// it again.
					_titleErrorTextView.setVisibility(View.VISIBLE);
					_titleEditText.requestFocus();
				} catch (InvalidUrlSchemaException e) {
					_urlSchemaErrorTextView.setVisibility(View.VISIBLE);
					_urlSchemaEditText.requestFocus();
				}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_or_handle_xyz_map_source_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up and delete branches finish the activity, while the delete dialog finishes it
		// later, only if the user confirms.
		boolean isProcessed = true;
		if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (item.getItemId() == R.id.add_or_handle_xyz_map_source_activity_menu_action_delete) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.add_or_handle_xyz_map_source_activity_delete_dialog_title);
			// "$1" in the message is replaced by the title. The title is still the stored one,
			// because a successful validation saves and finishes before this menu can be used
			// again.
			builder.setMessage(getString(R.string.add_or_handle_xyz_map_source_activity_delete_dialog_message).replace("$1", _source.getTitle()));
			builder.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (_source instanceof BaseMapSource) {
						SQLiteHelper.getInstance(HandleWMSMapSourceActivity.this).deleteBaseMapSource((BaseMapSource)_source);
						// Deleting the displayed base source leaves none marked displayed. In that
						// case the record with id 5 is marked displayed, so a base layer is still
						// selected.
						BaseMapSource displayedBaseMapSource = SQLiteHelper.getInstance(HandleWMSMapSourceActivity.this).getDisplayedBaseMapSource();
						if (displayedBaseMapSource == null) {
							BaseMapSource defaultSource = SQLiteHelper.getInstance(HandleWMSMapSourceActivity.this).getBaseMapSourceWithId(5);
							defaultSource.setIsDisplayed(true);
							SQLiteHelper.getInstance(HandleWMSMapSourceActivity.this).setDisplayedBaseMapSource(defaultSource);
						}
					} else if (_source instanceof OverlayMapSource) {
						SQLiteHelper.getInstance(HandleWMSMapSourceActivity.this).deleteOverlayMapSource((OverlayMapSource)_source);
					}
					setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
					finish();
				}
			});
			// A null listener just dismisses the dialog and leaves the source in place.
			builder.setNegativeButton(R.string.common_cancel, null);
			builder.show();
		} else if (item.getItemId() == R.id.add_or_handle_xyz_map_source_activity_menu_action_help) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", getString(R.string.webview_activity_title_help));
			// Each type gets its own help page, so a new Type constant needs its own case here, or
			// the intent carries no "html-file" extra.
			switch(_type) {
			case BASE_MAP_SOURCE: {
				intent.putExtra("html-file", "html/pages/help_handle_wms_base_map_source_activity.html");
				break;
			}	
			case OVERLAY_MAP_SOURCE: {
				intent.putExtra("html-file", "html/pages/help_handle_wms_overlay_map_source_activity.html");
				break;
			}
			}
			startActivity(intent);
		} else {
			// Items not handled here, such as those from the parent class, go to the parent
			// handler.
			isProcessed = super.onOptionsItemSelected(item);
		}
		return isProcessed;
	}
	
	/**
	 * Validate the form.
	 * @throws EmptyTitleException
	 * @throws InvalidUrlSchemaException
	 */
	private void validateForm() throws EmptyTitleException, InvalidUrlSchemaException {
		// retrieving form data
		_titleErrorTextView.setVisibility(View.GONE);
		// Both labels are hidden before checking, so an error fixed since the last attempt no
		// longer shows.
		_urlSchemaErrorTextView.setVisibility(View.GONE);
		String title = _titleEditText.getText().toString();
		String description = _descriptionEditText.getText().toString();
		String urlSchema = _urlSchemaEditText.getText().toString();
		String attribution = _attributionEditText.getText().toString();
		boolean bulkDownloadAllowed = _bulkDownloadAllowedCheckBox.isChecked();
		boolean cachingAllowed = _cachingAllowedCheckBox.isChecked();
		
		// validating form data
		if  (title.isEmpty())
			throw new EmptyTitleException();
		// The title is checked first, so when both fields are invalid only the title error is
		// shown.
		if (!isUrlSchemaValid(urlSchema))
			throw new InvalidUrlSchemaException();
		
		// assigning values
		_source.setTitle(title);
		_source.setDescription(description);
		_source.setUrlSchema(urlSchema);
		_source.setAttribution(attribution);
		_source.setIsBulkDownloadAllowed(bulkDownloadAllowed);
		_source.setIsCachingAllowed(cachingAllowed);
		// Any base source saved from this screen is retyped as CUSTOM.
		if (_source instanceof BaseMapSource)
			((BaseMapSource) _source).setType(BaseMapSource.Type.CUSTOM);
	}
	/**
	 * Checks conditions for a valid WMS url schema.
	 * @return true if the url schema is valid
	 */
	private boolean isUrlSchemaValid(String urlSchema){
		// Lowercasing makes every check case-insensitive, so "REQUEST=GetMap" matches
		// "request=getmap". validateForm still stores the schema exactly as typed.
		String lowerCaseUrlSchema = urlSchema.toLowerCase();
		// WMS 1.1.1: start with "http(s)://", must contain "request=getmap", "layers=", "srs={srs}", "bbox={bbox}", "width={width}", "height={height}", "format="
		if (lowerCaseUrlSchema.contains("version=1.1.1")){
			if (!lowerCaseUrlSchema.startsWith("http://") && !lowerCaseUrlSchema.startsWith("https://")) return false;
			if (!lowerCaseUrlSchema.contains("request=getmap")) return false;
			if (!lowerCaseUrlSchema.contains("layers=")) return false;
			if (!lowerCaseUrlSchema.contains("srs={srs}")) return false;
			if (!lowerCaseUrlSchema.contains("bbox={bbox}")) return false;
			if (!lowerCaseUrlSchema.contains("width={width}")) return false;
			if (!lowerCaseUrlSchema.contains("height={height}")) return false;
			if (!lowerCaseUrlSchema.contains("format=")) return false;
			return true;
		}
		// WMS 1.3.0: start with "http(s)://", must contain "request=getmap", "layers=", "crs={crs}", "bbox={bbox}", "width={width}", "height={height}", "format="
		if (lowerCaseUrlSchema.contains("version=1.3.0")){
			// The 1.3.0 rules are the same as the 1.1.1 rules, except that "crs={crs}" replaces
			// "srs={srs}". A 1.3.0 schema that still uses "srs={srs}" is rejected.
			if (!lowerCaseUrlSchema.startsWith("http://") && !lowerCaseUrlSchema.startsWith("https://")) return false;
			if (!lowerCaseUrlSchema.contains("request=getmap")) return false;
			if (!lowerCaseUrlSchema.contains("layers=")) return false;
			if (!lowerCaseUrlSchema.contains("crs={crs}")) return false;
			if (!lowerCaseUrlSchema.contains("bbox={bbox}")) return false;
			if (!lowerCaseUrlSchema.contains("width={width}")) return false;
			if (!lowerCaseUrlSchema.contains("height={height}")) return false;
			if (!lowerCaseUrlSchema.contains("format=")) return false;
			return true;
		}
		// A schema with no recognised version, for example "version=1.0.0" or no version at all,
		// is always invalid.
		return false;
	}
	
	// thrown by field validator
	private class EmptyTitleException extends Exception {
		/**
		 * These exceptions carry no message. They only tell the save handler which error label to
		 * show and which field to focus.
		 */
		private static final long serialVersionUID = -6002863711169079505L;
	}
	private class InvalidUrlSchemaException extends Exception {
		private static final long serialVersionUID = -6002863711169079505L;
	}
	
}
