/*
 * Read-only content provider that hands whole tables of the app's SQLite database to a calling
 * app, but only after checking the caller's package name and signing certificate hash. onCreate
 * registers six paths under the authority formed from the app's package name plus
 * ".MigrationAssistantContentProvider". query maps the URI to a table through that matcher and
 * returns a cursor over all of the table's rows. Writes and type lookups do nothing. The
 * application context kept by onCreate is used later for package manager and signature lookups, so
 * onCreate must run before any query.
 */
package com.at.ewalk.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.support.annotation.NonNull;

import com.at.ewalk.model.SQLiteHelper;
import com.commonsware.cwac.security.SignatureUtils;

import java.security.NoSuchAlgorithmException;

public class MigrationAssistantContentProvider extends ContentProvider {

	private static final int BASE_MAP_SOURCE = 1;
	private static final int OVERLAY_MAP_SOURCE = 2;
	private static final int OFFLINE_MAP_SOURCE = 3;
	private static final int TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION = 4;
	private static final int TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION = 5;
	private static final int TABLE_SEARCH_HISTORY_ITEM = 6;
	/**
	 * Static, so one matcher is shared by every instance of the provider; its match codes are the
	 * constants above, and any other path yields NO_MATCH.
	 */
	private static final UriMatcher _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);


	private Context _context;


	@Override
	public boolean onCreate() {

		// Ensures there is a context
		if (getContext() == null) {
			// Without a context neither the authority nor the database could be resolved, so
			// creation fails outright.
			throw new IllegalStateException();
		}

		_context = getContext().getApplicationContext();

		_uriMatcher.addURI(
				_context.getPackageName() + ".MigrationAssistantContentProvider",
				"base_map_source",
				BASE_MAP_SOURCE);
		_uriMatcher.addURI(
				_context.getPackageName() + ".MigrationAssistantContentProvider",
				"overlay_map_source",
				OVERLAY_MAP_SOURCE);
		_uriMatcher.addURI(
				_context.getPackageName() + ".MigrationAssistantContentProvider",
				"offline_map_source",
				OFFLINE_MAP_SOURCE);
		_uriMatcher.addURI(
				_context.getPackageName() + ".MigrationAssistantContentProvider",
				"default_base_map_source_title_and_description",
				TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION);
		_uriMatcher.addURI(
				_context.getPackageName() + ".MigrationAssistantContentProvider",
				"default_overlay_map_source_title_and_description",
				TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION);
		_uriMatcher.addURI(
				_context.getPackageName() + ".MigrationAssistantContentProvider",
				"search_history_item",
				TABLE_SEARCH_HISTORY_ITEM);

		return true;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// Check the identity of the caller
		if (isCalledByEwalkPro()) {

			Cursor cursor = null;
			// An unregistered path matches no case and leaves the cursor null. Every case passes
			// null for selection and selection arguments, so those parameters are ignored and all
			// rows come back, shaped only by projection and sortOrder.
			switch (_uriMatcher.match(uri)) {
			case BASE_MAP_SOURCE:
				SQLiteDatabase database = SQLiteHelper.getInstance(getContext()).getReadableDatabase();
				cursor = database.query(
						"BASE_MAP_SOURCE",
						projection,
						null,
						null,
						null,
						null,
						sortOrder);
				break;
			case OVERLAY_MAP_SOURCE:
				database = SQLiteHelper.getInstance(getContext()).getReadableDatabase();
				cursor = database.query(
						"OVERLAY_MAP_SOURCE",
						projection,
						null,
						null,
						null,
						null,
						sortOrder);
				break;
			case OFFLINE_MAP_SOURCE:
				database = SQLiteHelper.getInstance(getContext()).getReadableDatabase();
				cursor = database.query(
						"OFFLINE_MAP_SOURCE",
						projection,
						null,
						null,
						null,
						null,
						sortOrder);
				break;
			case TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION:
				database = SQLiteHelper.getInstance(getContext()).getReadableDatabase();
				cursor = database.query(
						"TABLE_DEFAULT_BASE_MAP_SOURCE_TITLE_AND_DESCRIPTION",
						projection,
						null,
						null,
						null,
						null,
						sortOrder);
				break;
			case TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION:
				database = SQLiteHelper.getInstance(getContext()).getReadableDatabase();
				cursor = database.query(
						"TABLE_DEFAULT_OVERLAY_MAP_SOURCE_TITLE_AND_DESCRIPTION",
						projection,
						null,
						null,
						null,
						null,
						sortOrder);
				break;
			case TABLE_SEARCH_HISTORY_ITEM:
				database = SQLiteHelper.getInstance(getContext()).getReadableDatabase();
				cursor = database.query(
						"SEARCH_HISTORY_ITEM",
						projection,
						null,
						null,
						null,
						null,
						sortOrder);
				break;
			}
			return cursor;
		}
		// A caller that fails the identity check gets null, the same result as an unknown path.
		return null;
	}

	@Override
	public String getType(@NonNull Uri uri) {
		return null;
	}

	/**
	 * Read-only: insert returns no URI, and delete and update report zero changed rows.
	 */
	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private String[] getCallingPackages() {
		int callingUid = Binder.getCallingUid();
		// Uid 0 is the root user; it yields null, which the check below treats as not allowed.
		if (callingUid == 0) {
			return null;
		}
		PackageManager packageManager = _context.getPackageManager();
		// A uid may be shared by several packages, so an array comes back, or null if the uid has
		// no packages.
		return packageManager.getPackagesForUid(callingUid);
	}

	private boolean isCalledByEwalkPro() {

		boolean isCalledByEwalkPro = false;
		String[] callingPackages = getCallingPackages();

		if (callingPackages != null) {
			try {
				// Only the two expected package names are considered; each must also match its own
				// fixed certificate hash, and the first package that passes ends the loop with
				// true.
				for (String callingPackage : callingPackages) {
					if (callingPackage.equals("com.at.ewalk.pro")) {
						String releasePackageSignatureHash = SignatureUtils.getSignatureHash(_context, callingPackage); // Extra check
						if (releasePackageSignatureHash.equals("F5:30:D1:E7:9C:FD:21:60:23:51:68:3C:C8:A2:30:B6:7A:23:B7:C4:43:EE:6A:F0:1F:B3:FC:F8:E2:49:7E:BB")) {
							isCalledByEwalkPro = true;
							break;
						}
					} else if (callingPackage.equals("com.at.ewalk.dev")) {
						String devPackageSignatureHash = SignatureUtils.getSignatureHash(_context, callingPackage); // Extra check
						if (devPackageSignatureHash.equals("4C:8E:6F:D3:D4:2D:A1:67:FC:1C:36:CB:27:9D:F1:57:99:65:B9:DA:E8:A4:F4:D6:19:4D:2C:AB:6E:9F:60:88")) {
							isCalledByEwalkPro = true;
							break;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
				// A lookup failure is only logged; it ends the loop, so later packages are not
				// checked and the result stays false.
				e.printStackTrace();
			}
		}
		return isCalledByEwalkPro;
	}
}
