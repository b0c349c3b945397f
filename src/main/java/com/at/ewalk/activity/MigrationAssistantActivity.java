package com.at.ewalk.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.ewalk.R;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.model.entity.SearchHistoryItem;
import com.at.ewalk.utils.AsyncTaskFragment;
import com.at.ewalk.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies data from the package in FREE_VERSION_PACKAGE_NAME into this one, then guides the user
 * through uninstalling it. _currentScreen picks the button action: 0 starts the import, 1 and 3
 * open the uninstaller, 2 closes.
 */
public class MigrationAssistantActivity extends CustomActivity implements AsyncTaskFragment.AsyncTaskFragmentListener
{
	/* miscellaneous */
	public static final String FREE_VERSION_PACKAGE_NAME = "com.at.ewalk.free";
	
	/* requests */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_DO_MIGRATION	= 0;
	/**
	 * Shares the value 0 with the permission request code. The two arrive through different
	 * callbacks, so they don't collide.
	 */
	private static final int DELETE_FREE_VERSION_INTENT									= 0;

	/* members */
	private ScrollView _scrollView;
	private TextView _textView;
	private Button _button;
	private ProgressBar _progressBar;
	private int _currentScreen	= 0;	// current screen to display

	/* migration tasks */
	private AsyncTaskFragment _importDataAsyncTaskFragment;

	/* constants */
	private static SimpleDateFormat _databaseDateFormat	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US); // database date format

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* setting content view */
		setContentView(R.layout.activity_migration_assistant);

		/* setting up actionbar */
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		/* getting views */
		_scrollView	= (ScrollView) findViewById(R.id.scrollview);
		_textView	= (TextView) findViewById(R.id.textview);
		_button		= (Button) findViewById(R.id.button);
		_progressBar	= (ProgressBar) findViewById(R.id.progressbar);

		Integer freeEwalkVersionCode			= com.at.ewalk.utils.Utils.getAppVersionCode(this, FREE_VERSION_PACKAGE_NAME);
		Integer thisEwalkVersionCode			= com.at.ewalk.utils.Utils.getAppVersionCode(this, getApplicationContext().getPackageName());
		String freeEwalkVersionName = com.at.ewalk.utils.Utils.getAppVersionName(this, FREE_VERSION_PACKAGE_NAME);
		String thisEwalkVersionName = com.at.ewalk.utils.Utils.getAppVersionName(this, getApplicationContext().getPackageName());
		// The update prompt shows only when all four values are non-null and the version codes
		// differ. On that path the migration button is never wired up, so no import can start.
		if (freeEwalkVersionCode != null && thisEwalkVersionCode != null && freeEwalkVersionName != null && thisEwalkVersionName != null && !freeEwalkVersionCode.equals(thisEwalkVersionCode)) {
			String updateRequiredTextViewText = getString(R.string.migration_assistant_activity_update_required_textview).replace("$1", freeEwalkVersionName).replace("$2", thisEwalkVersionName);
			_textView.setText(updateRequiredTextViewText);
			_button.setText(R.string.migration_assistant_activity_update_required_button);
			_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The market: scheme opens a store app. If no activity handles it, the
						// same package page is opened as a web URL.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FREE_VERSION_PACKAGE_NAME));
						startActivity(intent);
					}
					catch (ActivityNotFoundException anfe)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + FREE_VERSION_PACKAGE_NAME));
						startActivity(intent);
					}
				}
			});
		} else {
			// After an earlier migration this goes straight to screen 3 and offers the uninstall
			// again without re-importing.
			if (PreferencesHelper.isMigrationDone(this)) {
				_textView.setText(R.string.migration_assistant_activity_migration_already_done_screen_textview);
				_button.setText(R.string.migration_assistant_activity_migration_already_done_screen_button);
				_currentScreen = 3;
			}

			/* restoring import task state */
			_importDataAsyncTaskFragment = AsyncTaskFragment.getRetainedOrNewFragment(this, "IMPORT_DATA_ASYNC_TASK_FRAGMENT");
			if (_importDataAsyncTaskFragment.isRunning()) {
				onPreExecute(_importDataAsyncTaskFragment.getTag());
			}

			/* setting up views */
			_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (_currentScreen) {
						case 0:
							/* checking required permission */
							if (com.at.ewalk.utils.Utils.checkOrRequestPermissions(MigrationAssistantActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_DO_MIGRATION)) {
								/* permission granted, doing migration */
								startMigration();
							}
							break;
						case 1:
						case 3:
							/* opening default uninstall intent to get rid of Ewalk free version */
							Uri packageURI = Uri.parse("package:com.at.ewalk.free");
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							startActivityForResult(uninstallIntent, DELETE_FREE_VERSION_INTENT);
							break;
						case 2:
							/* closing assistant */
							finish();
							break;
					}
				}
			});
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		boolean granted = grantResults.length > 0;
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
				break;
			}
		}

		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_TO_DO_MIGRATION:
				if (granted)
				{
					startMigration();
				}
				else
				{
					Toast.makeText(this, R.string.denied_permission_write_external_storage, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/*******************/
	/* IMPORT CONTENT */
	/*****************/
	private void importData() {

		// Runs on the background task. Each import step commits its own batch. The done flag is
		// set only after all five steps return, so an exception in any step leaves it unset.
		importBaseMapSources();
		importOverlayMapSources();
		importOfflineMapSources();
		importTreks();
		importSearchHistory();

		/* flagging migration as done */
		PreferencesHelper.setMigrationDone(this, true);
	}

	private void importBaseMapSources() {

		/* setting database helper in begin state */
		SQLiteHelper.getInstance(this).begin();

		/* importing
		 * ========
		 *  - base map sources
		 *  - default base map sources titles and descriptions
		 */

		/* getting base map sources from free version content provider */
		Cursor baseMapSourcesCursor = getContentResolver().query(Uri.parse("content://com.at.ewalk.free.MigrationAssistantContentProvider/base_map_source"), null, null, null, null);
		// A null cursor leaves the local table untouched. Otherwise the local rows are deleted
		// before inserting, so the import replaces the data rather than merging it.
		if (baseMapSourcesCursor != null)
		{
			/* clear database base map sources table */
			SQLiteHelper.getInstance(this).deleteBaseMapSources();

			/* walking through base map sources list */
			while (baseMapSourcesCursor.moveToNext()) {
				SQLiteHelper.getInstance(this).addBaseMapSource(SQLiteHelper.getInstance(this).createBaseMapSourceFromCursor(baseMapSourcesCursor));
			}
			baseMapSourcesCursor.close();
		}
		
		/* getting default base map sources titles and descriptions from free version content provider */
		Cursor defaultBaseMapSourcesTitlesAndDescriptionsCursor = getContentResolver().query(Uri.parse("content://com.at.ewalk.free.MigrationAssistantContentProvider/default_base_map_source_title_and_description"), null, null, null, null);
		if (defaultBaseMapSourcesTitlesAndDescriptionsCursor != null)
		{
			/* clear database default base map sources titles and descriptions table */
			SQLiteHelper.getInstance(this).deleteDefaultBaseMapSourceTitlesAndDescriptions();

			/* walking through default base map sources title and description list */
			while (defaultBaseMapSourcesTitlesAndDescriptionsCursor.moveToNext())
			{
				/* extracting data */
				int defaultBaseMapSourceTitleAndDescriptionId	= defaultBaseMapSourcesTitlesAndDescriptionsCursor.getInt(defaultBaseMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("id_default_base_map_source_title_and_description"));
				int defaultBaseMapSourceTitleAndDescriptionBaseMapSourceId = defaultBaseMapSourcesTitlesAndDescriptionsCursor.getInt(defaultBaseMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("id_base_map_source"));
				String defaultBaseMapSourceTitleAndDescriptionLanguage			= defaultBaseMapSourcesTitlesAndDescriptionsCursor.getString(defaultBaseMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("language"));
				String defaultBaseMapSourceTitleAndDescriptionTitle				= defaultBaseMapSourcesTitlesAndDescriptionsCursor.getString(defaultBaseMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("title"));
				String defaultBaseMapSourceTitleAndDescriptionDescription		= defaultBaseMapSourcesTitlesAndDescriptionsCursor.getString(defaultBaseMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("description"));

				/* adding default base map source title and description to database */
				SQLiteHelper.getInstance(this).addDefaultBaseMapSourceTitleAndDescription(defaultBaseMapSourceTitleAndDescriptionId, defaultBaseMapSourceTitleAndDescriptionBaseMapSourceId, defaultBaseMapSourceTitleAndDescriptionLanguage, defaultBaseMapSourceTitleAndDescriptionTitle, defaultBaseMapSourceTitleAndDescriptionDescription);
			}
			defaultBaseMapSourcesTitlesAndDescriptionsCursor.close();
		}

		/* committing changes */
		SQLiteHelper.getInstance(this).commit();
	}

	private void importOverlayMapSources() {

		/* setting database helper in begin state */
		SQLiteHelper.getInstance(this).begin();

		/* importing
		 * ========
		 *  - overlay map sources
		 *  - default overlay map sources titles and descriptions
		 */

		/* getting overlay map sources from free version content provider */
		Cursor overlayMapSourcesCursor = getContentResolver().query(Uri.parse("content://com.at.ewalk.free.MigrationAssistantContentProvider/overlay_map_source"), null, null, null, null);
		if (overlayMapSourcesCursor != null)
		{
			/* clear database overlay map sources table */
			SQLiteHelper.getInstance(this).deleteOverlayMapSources();

			/* walking through overlay map sources list */
			while (overlayMapSourcesCursor.moveToNext()) {
				SQLiteHelper.getInstance(this).addOverlayMapSource(SQLiteHelper.getInstance(this).createOverlayMapSourceFromCursor(overlayMapSourcesCursor));
			}
			overlayMapSourcesCursor.close();
		}

		/* getting default overlay map sources titles and descriptions from free version content provider */
		Cursor defaultOverlayMapSourcesTitlesAndDescriptionsCursor = getContentResolver().query(Uri.parse("content://com.at.ewalk.free.MigrationAssistantContentProvider/default_overlay_map_source_title_and_description"), null, null, null, null);
		if (defaultOverlayMapSourcesTitlesAndDescriptionsCursor != null)
		{
			/* clear database default overlay map sources titles and descriptions table */
			SQLiteHelper.getInstance(this).deleteDefaultOverlayMapSourceTitlesAndDescripitions();

			/* walking through default overlay map sources title and description list */
			while (defaultOverlayMapSourcesTitlesAndDescriptionsCursor.moveToNext())
			{
				/* extracting data */
				int defaultOverlayMapSourceTitleAndDescriptionId	= defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getInt(defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("id_default_overlay_map_source_title_and_description"));
				int defaultOverlayMapSourceTitleAndDescriptionOverlayMapSourceId = defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getInt(defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("id_overlay_map_source"));
				String defaultOverlayMapSourceTitleAndDescriptionLanguage			= defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getString(defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("language"));
				String defaultOverlayMapSourceTitleAndDescriptionTitle				= defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getString(defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("title"));
				String defaultOverlayMapSourceTitleAndDescriptionDescription		= defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getString(defaultOverlayMapSourcesTitlesAndDescriptionsCursor.getColumnIndex("description"));

				/* adding default overlay map source title and description to database */
				SQLiteHelper.getInstance(this).addDefaultOverlayMapSourceTitleAndDescripition(defaultOverlayMapSourceTitleAndDescriptionId, defaultOverlayMapSourceTitleAndDescriptionOverlayMapSourceId, defaultOverlayMapSourceTitleAndDescriptionLanguage, defaultOverlayMapSourceTitleAndDescriptionTitle, defaultOverlayMapSourceTitleAndDescriptionDescription);
			}
			defaultOverlayMapSourcesTitlesAndDescriptionsCursor.close();
		}

		/* committing changes */
		SQLiteHelper.getInstance(this).commit();
	}

	private void importOfflineMapSources() {

		/* setting database helper in begin state */
		SQLiteHelper.getInstance(this).begin();

		/* importing
		 * ========
		 *  - offline map sources
		 */

		/* getting offline map sources from free version content provider */
		Cursor offlineMapSourcesCursor = getContentResolver().query(Uri.parse("content://com.at.ewalk.free.MigrationAssistantContentProvider/offline_map_source"), null, null, null, null);
		if (offlineMapSourcesCursor != null)
		{
			/* clear database offline map sources table */
			SQLiteHelper.getInstance(this).deleteOfflineMapSources();

			/* walking through offline map sources list */
			while (offlineMapSourcesCursor.moveToNext()) {
				OfflineMapSource offlineMapSource = SQLiteHelper.getInstance(this).createOfflineMapSourceFromCursor(offlineMapSourcesCursor);

				/* database entry is added if and only if source file exists and could be renamed */
				File destFile = offlineMapSource.getSourceFile();
				// The old path is the destination path with this package name swapped for the free
				// one; replace swaps every occurrence. Example: ".../<this package>/maps/a"
				// becomes ".../com.at.ewalk.free/maps/a". A row is stored only if that file
				// existed and was moved.
				File freeVersionFile = new File(destFile.getAbsolutePath().replace(getApplicationContext().getPackageName(), FREE_VERSION_PACKAGE_NAME));
				if (freeVersionFile.exists() && freeVersionFile.renameTo(destFile)) {
					SQLiteHelper.getInstance(this).addOfflineMapSource(offlineMapSource);
				}
			}
			offlineMapSourcesCursor.close();
		}

		/* committing changes */
		SQLiteHelper.getInstance(this).commit();
	}

	private void importTreks() {
		/* moving files from free version treks folder to pro version treks folder
		 * ====================================================================
		 * no database entry created / updated
		 */
		File destFile = FileSystemHelper.getTreksFolder(this);
		// The treks folder is moved whole and gets no database entries. Any existing destination
		// folder is set aside first and removed only once the move succeeds, so the free
		// package's treks replace the local ones.
		File freeVersionTreksFolder = new File(destFile.getAbsolutePath().replace(getApplicationContext().getPackageName(), FREE_VERSION_PACKAGE_NAME));
		if (!freeVersionTreksFolder.exists()) {
			return;
		}
		File backup = new File(destFile.getAbsolutePath() + ".old");
		if (destFile.exists() && !destFile.renameTo(backup)) {
			Log.w(this.getClass().getName(), "Unable to set aside destination folder: " + destFile.getAbsolutePath());
			return;
		}
		if (!freeVersionTreksFolder.renameTo(destFile)) {
			Log.w(this.getClass().getName(), "Unable to delete origin file: " + freeVersionTreksFolder.getAbsolutePath());
			if (backup.exists()) {
				backup.renameTo(destFile);
			}
		} else if (backup.exists()) {
			FileSystemHelper.deleteRecursively(backup);
		}
	}

	private void importSearchHistory() {

		/* setting database helper in begin state */
		SQLiteHelper.getInstance(this).begin();

		/* importing
		 * ========
		 *  - search history items
		 */

		/* getting search history items from free version content provider */
		Cursor searchHistoryItemsCursor = getContentResolver().query(Uri.parse("content://com.at.ewalk.free.MigrationAssistantContentProvider/search_history_item"), null, null, null, null);
		if (searchHistoryItemsCursor != null)
		{
			/* clearing database search history */
			SQLiteHelper.getInstance(this).clearSearchHistory();

			/* walking through search history items list */
			while (searchHistoryItemsCursor.moveToNext())
			{
				/* extracting data */
				long searchHistoryItemId				= searchHistoryItemsCursor.getLong(searchHistoryItemsCursor.getColumnIndex("id_search_history_item"));
				Date searchHistoryItemDate				= null;
				try
				{
					// The pattern must match the provider's date strings. If parsing fails the
					// date stays null and the item is still imported.
					searchHistoryItemDate				= _databaseDateFormat.parse(searchHistoryItemsCursor.getString(searchHistoryItemsCursor.getColumnIndex("date")));
				}
				catch (ParseException pe)
				{
					pe.printStackTrace();
				}
				String searchHistoryItemTitle			= searchHistoryItemsCursor.getString(searchHistoryItemsCursor.getColumnIndex("title"));
				String searchHistoryItemDescription		= searchHistoryItemsCursor.getString(searchHistoryItemsCursor.getColumnIndex("description"));
				String searchHistoryItemPlaceId			= searchHistoryItemsCursor.getString(searchHistoryItemsCursor.getColumnIndex("place_id"));
				String searchHistoryItemAttribution		= searchHistoryItemsCursor.getString(searchHistoryItemsCursor.getColumnIndex("attribution"));
				Double searchHistoryItemLatitude		= searchHistoryItemsCursor.getDouble(searchHistoryItemsCursor.getColumnIndex("latitude"));
				Double searchHistoryItemLongitude		= searchHistoryItemsCursor.getDouble(searchHistoryItemsCursor.getColumnIndex("longitude"));
				String searchHistoryItemPhoneNumber		= searchHistoryItemsCursor.getString(searchHistoryItemsCursor.getColumnIndex("phone_number"));
				String searchHistoryItemWebSiteUrl		= searchHistoryItemsCursor.getString(searchHistoryItemsCursor.getColumnIndex("website_url"));

				/* creating search history item */
				SearchHistoryItem searchHistoryItem = new SearchHistoryItem(searchHistoryItemId, searchHistoryItemDate, searchHistoryItemTitle, searchHistoryItemDescription, searchHistoryItemPlaceId, searchHistoryItemAttribution, searchHistoryItemLatitude, searchHistoryItemLongitude, searchHistoryItemPhoneNumber, searchHistoryItemWebSiteUrl);

				/* adding search history item to database */
				SQLiteHelper.getInstance(this).addSearchHistoryItem(searchHistoryItem);
			}
			searchHistoryItemsCursor.close();
		}

		/* committing changes */
		SQLiteHelper.getInstance(this).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case DELETE_FREE_VERSION_INTENT:
				/* if free version is uninstalled */
				if (!com.at.ewalk.utils.Utils.isAppInstalled(this, FREE_VERSION_PACKAGE_NAME)) {
					_textView.setText(R.string.migration_assistant_activity_third_screen_textview);
					_button.setText(R.string.migration_assistant_activity_third_screen_button);
					_currentScreen = 2;
				}
				break;
		}
	}
	

	/******************************/
	/* ASYNC_TASK_FRAGMENT CALLS */
	/****************************/
	@Override
	public void onPreExecute(String fragmentTag)
	{
		_scrollView.setVisibility(View.GONE);
		_progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgressUpdate(String fragmentTag, Object... progress)
	{

	}

	@Override
	public void onCancelled(String fragmentTag)
	{

	}

	@Override
	public void onPostExecute(String fragmentTag, Object result)
	{
		_scrollView.setVisibility(View.VISIBLE);
		_progressBar.setVisibility(View.GONE);

		_textView.setText(R.string.migration_assistant_activity_second_screen_textview);
		_button.setText(R.string.migration_assistant_activity_second_screen_button);
		// The import only starts from screen 0, so this moves to screen 1, the uninstall step.
		_currentScreen++;
	}

	private void startMigration()
	{
		/* setting async task to import data from content provider to local database */
		_importDataAsyncTaskFragment.setTask(new AsyncTaskFragment.Task()
		{
			// This runs off the UI thread, so nothing called from importData may touch views.
			@Override
			protected Object doInBackground(Object... params)
			{
				/* updating ewalk database */
				importData();
				return null;
			}
		});

		/* starting async task to import data from content provider to local database */
		_importDataAsyncTaskFragment.execute();
	}
}
