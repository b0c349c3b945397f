/*
 * Checks the migration assistant against a simulated free edition. installFreeEdition adds the
 * free edition's package info and registers a provider running this build's
 * MigrationAssistantContentProvider under a context that reports the free package name, and it
 * records each query's outcome in _answers. The @Before signing gets every such query refused. The
 * tests therefore check what the assistant still does without data: it keeps this build's rows,
 * moves the free edition's treks folder, marks the migration done and offers the uninstall.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.MigrationAssistantActivity;
import com.at.ewalk.contentprovider.MigrationAssistantContentProvider;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.ui.IconListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The migration assistant, with the free edition installed. The free edition's provider answers only callers signed
 * with its fixed key, so here it refuses this build, signed with a test key.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

	/**
	 * Package name of the free edition; its treks folder path and provider authority are derived
	 * from it.
	 */
	static final String FREE = "com.at.ewalk.free";

	@Before
	public void signThisBuildWithATestKey() {
		ShadowPackageManager packageManager = shadowOf(TestApp.context().getPackageManager());
		// Gives this build's package a made-up signature and maps this process's uid to the
		// package, so a lookup of the caller's packages finds this build with that signature.
		packageManager.getInternalMutablePackageInfo(TestApp.context().getPackageName()).signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
		packageManager.setPackagesForUid(Process.myUid(), TestApp.context().getPackageName());
	}

	@Test
	public void assistantOfferedInTheDrawerImportsNothingWhenTheFreeEditionRefusesAndMovesTheTreks() throws Exception {
		installFreeEdition();
		// The free edition's treks folder is this build's path with the package name swapped, the
		// layout the assistant is expected to read from.
		File freeTreks = new File(FileSystemHelper.getTreksFolder(TestApp.context()).getAbsolutePath().replace(TestApp.context().getPackageName(), FREE));
		freeTreks.mkdirs();
		new File(freeTreks, "lake.kmz").createNewFile();
		// Counted before the migration, so the later check shows that the refused imports added no
		// rows.
		int baseMapSources = SQLiteHelper.getInstance(TestApp.context()).getBaseMapSources().size();

		MainActivity activity = TestApp.start();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// The assistant is expected as the drawer's last item.
		int last = drawer.getAdapter().getCount() - 1;
		assertEquals(activity.getString(R.string.drawer_menu_item_migration_assistant), ((IconListAdapter.IconListItem) drawer.getAdapter().getItem(last)).getTitle());
		drawer.performItemClick(null, last, last);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		MigrationAssistantActivity assistant = migrate(intent);
		TextView text = (TextView) assistant.findViewById(R.id.textview);

		// The refused queries leave this build's rows as they were; the treks folder is moved over.
		assertEquals(Arrays.asList("base_map_source refused", "default_base_map_source_title_and_description refused", "overlay_map_source refused",
				"default_overlay_map_source_title_and_description refused", "offline_map_source refused", "search_history_item refused"), _answers);
		assertEquals(baseMapSources, SQLiteHelper.getInstance(assistant).getBaseMapSources().size());
		assertTrue(new File(FileSystemHelper.getTreksFolder(assistant), "lake.kmz").exists());
		assertTrue(PreferencesHelper.isMigrationDone(assistant));

		assistant.findViewById(R.id.button).performClick();
		Intent uninstall = shadowOf(assistant).getNextStartedActivityForResult().intent;
		// The uninstall goes through an ACTION_DELETE intent whose package: URI names the free
		// edition.
		assertEquals(Intent.ACTION_DELETE + " package:" + FREE, uninstall.getAction() + " " + uninstall.getDataString());
		// The package is removed before the result comes back, as after a real uninstall, and the
		// assistant then shows its third screen.
		shadowOf(TestApp.context().getPackageManager()).removePackage(FREE);
		shadowOf(assistant).receiveResult(uninstall, 0, null);
		assertEquals(assistant.getString(R.string.migration_assistant_activity_third_screen_textview), text.getText().toString());
	}

	@Test
	public void thisBuildsTreksStayWhenTheFreeEditionHasNone() throws Exception {
		installFreeEdition();
		File mine = new File(FileSystemHelper.getTreksFolder(TestApp.context()), "mine.kmz");
		mine.getParentFile().mkdirs();
		mine.createNewFile();
		TestApp.start();
		migrate(new Intent(TestApp.context(), MigrationAssistantActivity.class));
		assertTrue(mine.exists());
	}

	/** Starts the assistant with the storage permission granted and runs the migration to its second screen. */
	static MigrationAssistantActivity migrate(Intent intent) {
		// The permission is granted after setup but before the button press that starts the
		// migration.
		final MigrationAssistantActivity assistant = Robolectric.buildActivity(MigrationAssistantActivity.class, intent).setup().get();
		shadowOf((Application) TestApp.context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final TextView text = (TextView) assistant.findViewById(R.id.textview);
		assistant.findViewById(R.id.button).performClick();
		// The migration runs in the background, and the second screen's text marks its end.
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.getText().toString().equals(assistant.getString(R.string.migration_assistant_activity_second_screen_textview));
			}
		});
		return assistant;
	}

	@Test
	public void providerRefusesCallersWhoseSignatureHashDiffers() {
		// Creates the provider under this build's own authority; each query below comes from a
		// different caller and must return null.
		Robolectric.buildContentProvider(MigrationAssistantContentProvider.class).create();
		Uri uri = Uri.parse("content://" + TestApp.context().getPackageName() + ".MigrationAssistantContentProvider/base_map_source");
		assertNull(TestApp.context().getContentResolver().query(uri, null, null, null, null));
		ShadowPackageManager packageManager = shadowOf(TestApp.context().getPackageManager());
		PackageInfo dev = new PackageInfo();
		dev.packageName = "com.at.ewalk.dev";
		dev.signatures = new Signature[] {new Signature(new byte[] {4, 5, 6})};
		// First a package with another signature, then a package name never installed here; both
		// are refused like this build.
		packageManager.installPackage(dev);
		packageManager.setPackagesForUid(Process.myUid(), "com.at.ewalk.dev");
		assertNull(TestApp.context().getContentResolver().query(uri, null, null, null, null));
		packageManager.setPackagesForUid(Process.myUid(), "com.at.ewalk.other");
		assertNull(TestApp.context().getContentResolver().query(uri, null, null, null, null));
	}

	/** The free edition, same version as this build, with its MigrationAssistantContentProvider. */
	final List<String> _answers = new ArrayList<>();

	void installFreeEdition() {
		PackageInfo free = new PackageInfo();
		free.packageName = FREE;
		free.versionCode = 1;
		free.versionName = "1.0";
		free.applicationInfo = new ApplicationInfo();
		free.applicationInfo.packageName = FREE;
		ProviderInfo info = new ProviderInfo();
		info.authority = FREE + ".MigrationAssistantContentProvider";
		info.packageName = FREE;
		info.name = MigrationAssistantContentProvider.class.getName();
		info.applicationInfo = free.applicationInfo;
		free.providers = new ProviderInfo[] {info};
		shadowOf(TestApp.context().getPackageManager()).installPackage(free);
		// getApplicationContext returns the wrapper itself, so code that goes through the
		// application context still sees the free package name.
		Context freeContext = new ContextWrapper(TestApp.context()) {
			@Override
			public String getPackageName() {
				return FREE;
			}

			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
		MigrationAssistantContentProvider provider = new MigrationAssistantContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
				// Wraps the real query, so each table's outcome is recorded as "refused" or
				// "answered" after its last path segment.
				Cursor rows = super.query(uri, projection, selection, selectionArgs, sortOrder);
				_answers.add(uri.getLastPathSegment() + (rows == null ? " refused" : " answered"));
				return rows;
			}
		};
		// attachInfo binds the provider to the free context and authority, and
		// registerProviderInternal routes queries for that authority to this instance.
		provider.attachInfo(freeContext, info);
		ShadowContentResolver.registerProviderInternal(info.authority, provider);
	}
}
