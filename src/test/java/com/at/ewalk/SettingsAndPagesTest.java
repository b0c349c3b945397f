/*
 * Checks the settings screens, the feedback screen, the help and About pages, and the information
 * and startup screens. Each screen is reached as a user would, through the drawer, a menu or a
 * button; the activity the app asks to start is then built with Robolectric from the captured
 * intent. Results are read back through PreferencesHelper or from the next started intent.
 * assertPage opens each help intent in WebViewActivity and also opens the asset, so a page missing
 * from the assets fails the test. help, openScreen and click are the shared helpers for menus and
 * preference screens.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.at.ewalk.activity.AddMapSourceActivity;
import com.at.ewalk.activity.AddOrHandleXYZMapSourceActivity;
import com.at.ewalk.activity.AddWMSMapSourceActivity;
import com.at.ewalk.activity.FeedbackActivity;
import com.at.ewalk.activity.HandleOfflineMapSourceActivity;
import com.at.ewalk.activity.HandleWMSMapSourceActivity;
import com.at.ewalk.activity.ImportOfflineMapSourceActivity;
import com.at.ewalk.activity.InformationActivity;
import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.MapsActivity;
import com.at.ewalk.activity.PluginsActivity;
import com.at.ewalk.activity.PolylineStatisticsActivity;
import com.at.ewalk.activity.StartupActivity;
import com.at.ewalk.activity.TreksActivity;
import com.at.ewalk.activity.WebViewActivity;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.preferences.PreferencesActivity;
import com.at.ewalk.preferences.PreferencesFragment;
import com.at.ewalk.ui.BasicDialog;
import com.at.ewalk.utils.Coordinate;
import com.at.ewalk.utils.Size;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings, feedback, help and about pages, and the information and startup screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPagesTest {

	@Test
	public void settingsShowEachScreenAndTheChosenCoordinatesFormatShowsOnTheMap() throws Exception {
		MainActivity activity = TestApp.start();
		PluginsTest.clickDrawer(activity, activity.getString(R.string.drawer_menu_item_settings));
		// The settings screen is started for a result; it is built from that captured intent.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		ListView headers = settings.getListView();
		List<String> titles = new ArrayList<>();
		// Header titles may be resource ids, so each title is resolved with the settings'
		// resources.
		for (int i = 0; i < headers.getAdapter().getCount(); i++) titles.add(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).getTitle(settings.getResources()).toString());
		assertEquals(Arrays.asList("Map", "Trek loading", "Miscellaneous"), titles);

		PreferenceScreen map = openScreen(settings, 0);
		assertEquals(7, map.getPreferenceCount());
		click(map, PreferencesHelper.MAP_COORDINATES_FORMAT);
		// Picks the fourth entry of the format list dialog; the next assertion shows which format
		// that is.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		TestApp.idle();
		assertEquals(Coordinate.ToStringMode.DEGREES_MINUTES_SECONDS_HEMISPHERE_DIRECTION, PreferencesHelper.getCoordinatesFormat(activity));

		// Back on the headers (the map screen stays resumed behind them), then the KML loader screen:
		// its limits count only while limiting is on, and a limit's summary follows its value.
		settings.onBackPressed();
		assertTrue(settings.getListView().isShown());
		PreferenceScreen kml = openScreen(settings, 1);
		// The first click turns limiting on; the markers limit is then set through its text
		// dialog.
		click(kml, PreferencesHelper.KML_LOADER_LIMIT_FEATURES_COUNT);
		click(kml, PreferencesHelper.KML_LOADER_MARKERS_COUNT_LIMIT);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(kml.findPreference(PreferencesHelper.KML_LOADER_MARKERS_COUNT_LIMIT).getSummary().toString().contains("5"));
		assertEquals(5, PreferencesHelper.getKmlLoaderRestrictions(activity).maxNumberOfMarkers);
		click(kml, PreferencesHelper.KML_LOADER_LIMIT_FEATURES_COUNT);
		// Once limiting is off, the markers limit reads as -1 rather than the 5 just entered.
		assertEquals(-1, PreferencesHelper.getKmlLoaderRestrictions(activity).maxNumberOfMarkers);
		settings.onBackPressed();
		// The third header, Miscellaneous, opens a screen with no preferences.
		assertEquals(0, openScreen(settings, 2).getPreferenceCount());
		settings.finish();

		// A long press on the map shows the point in the chosen format.
		Point p = TestApp.map(activity).getProjection().toScreenLocation(new LatLng(-45.1, 6.1));
		View layer = activity.findViewById(R.id.map_layer);
		long down = SystemClock.uptimeMillis();
		// Down and up share one down time with 800 ms of looper time between them, so the map
		// layer sees a held press rather than a tap.
		layer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		layer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
		TestApp.idle();
		String latitude = ((TextView) activity.findViewById(R.id.additional_infos_line1_value_textview)).getText().toString();
		String longitude = ((TextView) activity.findViewById(R.id.additional_infos_line2_value_textview)).getText().toString();
		// Matches text such as S 45° 6' 0.0" (hemisphere, degrees, minutes, decimal seconds).
		assertTrue(latitude, latitude.matches("S \\d+° \\d+' [\\d.]+\""));
		assertTrue(longitude, longitude.matches("E \\d+° \\d+' [\\d.]+\""));
	}

	@Test
	public void feedbackStoresTheStarsAndLeadsToTheStoreOrASupportMailAndShares() throws Exception {
		MainActivity activity = TestApp.start();
		PluginsTest.clickDrawer(activity, activity.getString(R.string.drawer_menu_item_feedback));
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		while (shadowOf(feedback).getNextStartedActivity() != null);
		feedback.findViewById(R.id.star_3).performClick();
		// Three stars store a note of 3 and open a dialog asking for written feedback.
		TestApp.idle();
		assertEquals(3, PreferencesHelper.getUserNote(feedback));
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		Button send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		send.performClick();
		// An empty message keeps the dialog open with its error shown, and nothing is started.
		assertTrue(dialog.isShowing() && dialog.findViewById(R.id.textview_error).getVisibility() == View.VISIBLE);
		assertNull(shadowOf(feedback).getNextStartedActivity());
		((EditText) dialog.findViewById(R.id.user_feedback_edittext)).setText("Nice maps");
		send.performClick();
		// The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; the address
		// is the mailto data's scheme-specific part.
		Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with the typed text, then the rating and the app version lines.
		assertTrue(body, body.startsWith("Nice maps\n\nRating: 3 / 5\nApp version: E-walk Pro 1.0 (build 1)\n"));

		feedback.findViewById(R.id.star_5).performClick();
		TestApp.idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With five stars, the dialog's positive button opens the store page instead of a mail.
		assertEquals("https://play.google.com/store/apps/details?id=com.at.ewalk.pro", shadowOf(feedback).getNextStartedActivity().getDataString());
		// The stars shown again come from the stored note.
		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// A new activity with no intent shows star 5 filled, read back from the stored note of 5.
		assertEquals(R.drawable.ic_action_star_filled_big_dark, shadowOf(((ImageView) again.findViewById(R.id.star_5)).getDrawable()).getCreatedFromResId());

		String store = "https://play.google.com/store/apps/details?id=com.at.ewalk.free";
		int[] buttons = {R.id.share_on_facebook_button, R.id.share_on_twitter_button, R.id.share_on_google_plus_button};
		// Expected web share links in the same order as the buttons; each shares the free
		// edition's store page.
		String[] urls = {"https://www.facebook.com/sharer/sharer.php?u=" + store, "http://www.twitter.com/intent/tweet?url=" + store + "&text=", "https://plus.google.com/share?url=" + store};
		for (int i = 0; i < buttons.length; i++) {
			feedback.findViewById(buttons[i]).performClick();
			assertEquals(urls[i], shadowOf(feedback).getNextStartedActivity().getDataString());
		}
		// With the Facebook app installed, the link is sent to it.
		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
		shadowOf(feedback.getPackageManager()).addActivityIfNotPresent(facebook);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(feedback.getPackageManager()).addIntentFilterForActivity(facebook, filter);
		feedback.findViewById(R.id.share_on_facebook_button).performClick();
		Intent share = shadowOf(feedback).getNextStartedActivity();
		// The share is then sent straight to that package with the store link as its text.
		assertEquals("com.facebook.katana " + store, share.getPackage() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
		feedback.findViewById(R.id.share_by_mail_button).performClick();
		mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Mail share uses a bare mailto: with the body from a string resource.
		assertEquals("mailto: " + feedback.getString(R.string.feedback_activity_share_by_mail_mail_body), mail.getDataString() + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		feedback.findViewById(R.id.contact_support_button).performClick();
		assertEquals("support@mail.example", ((Intent) shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
	}

	@Test
	public void helpMenusAndAboutOpenTheirPages() throws Exception {
		MainActivity activity = TestApp.start();
		PluginsTest.clickDrawer(activity, activity.getString(R.string.drawer_menu_item_about));
		assertPage(shadowOf(activity).getNextStartedActivity(), "About", "about.html");
		assertPage(help(activity, R.id.main_activity_menu_action_help), "Help", "help_main_activity.html");
		// Creating a trek named "walk" puts the main screen into edition mode, whose action mode
		// has its own help item.
		shadowOf(activity).clickMenuItem(R.id.main_activity_menu_action_new_trek);
		TestApp.idle();
		android.support.v7.app.AlertDialog name = (android.support.v7.app.AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("NEW_TREK_DIALOG")).getDialog();
		((EditText) name.findViewById(R.id.edittext_filename)).setText("walk");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		((ActionMode) TestApp.field(activity, "_actionMode")).getMenu().performIdentifierAction(R.id.main_activity_menu_action_help, 0);
		assertPage(shadowOf(activity).getNextStartedActivity(), "Help", "help_main_activity_edition_mode.html");

		// A real offline source, so HandleOfflineMapSourceActivity is given an id that exists.
		long offline = SQLiteHelper.getInstance(activity).addOfflineMapSource("Alps", "", new Size(256, 256), 0, 10, false, true, 0, MapSource.TileSetOrigin.NORTH_WEST, "EPSG:3857", null, 1, OfflineMapSource.Type.MBTILES, 45, 6, 46, 7).getId();
		// Each row is activity class, help menu id, expected page, then pairs of extra name and
		// value.
		Object[][] screens = {
				{MapsActivity.class, R.id.maps_activity_menu_action_help, "help_maps_activity.html"},
				{TreksActivity.class, R.id.treks_activity_menu_action_help, "help_treks_activity.html"},
				{PluginsActivity.class, R.id.plugins_activity_menu_action_help, "help_plugins_activity.html"},
				{ImportOfflineMapSourceActivity.class, R.id.import_offline_map_source_activity_menu_action_help, "help_import_offline_map_source_activity.html"},
				{HandleOfflineMapSourceActivity.class, R.id.handle_offline_map_source_activity_menu_action_help, "help_handle_offline_map_source_activity.html", "MAP_SOURCE_ID", offline},
				{AddMapSourceActivity.class, R.id.choose_new_map_source_protocol_activity_menu_action_help, "help_choose_new_map_source_protocol_activity.html", "TYPE", "BASE_MAP_SOURCE"},
				{AddOrHandleXYZMapSourceActivity.class, R.id.add_or_handle_xyz_map_source_activity_menu_action_help, "help_add_xyz_base_map_source_activity.html", "ACTION", "NEW", "TYPE", "BASE_MAP_SOURCE"},
				{AddOrHandleXYZMapSourceActivity.class, R.id.add_or_handle_xyz_map_source_activity_menu_action_help, "help_add_xyz_overlay_map_source_activity.html", "ACTION", "NEW", "TYPE", "OVERLAY_MAP_SOURCE"},
				{AddOrHandleXYZMapSourceActivity.class, R.id.add_or_handle_xyz_map_source_activity_menu_action_help, "help_handle_xyz_base_map_source_activity.html", "ACTION", "EDIT", "TYPE", "BASE_MAP_SOURCE", "MAP_SOURCE_ID", 5L},
				{AddOrHandleXYZMapSourceActivity.class, R.id.add_or_handle_xyz_map_source_activity_menu_action_help, "help_handle_xyz_overlay_map_source_activity.html", "ACTION", "EDIT", "TYPE", "OVERLAY_MAP_SOURCE", "MAP_SOURCE_ID", 0L},
				{AddWMSMapSourceActivity.class, R.id.add_or_handle_xyz_map_source_activity_menu_action_help, "help_add_wms_base_map_source_activity.html", "TYPE", "BASE_MAP_SOURCE"},
				{AddWMSMapSourceActivity.class, R.id.add_or_handle_xyz_map_source_activity_menu_action_help, "help_add_wms_overlay_map_source_activity.html", "TYPE", "OVERLAY_MAP_SOURCE"},
				{HandleWMSMapSourceActivity.class, R.id.add_or_handle_xyz_map_source_activity_menu_action_help, "help_handle_wms_base_map_source_activity.html", "TYPE", "BASE_MAP_SOURCE", "MAP_SOURCE_ID", 5L},
				{HandleWMSMapSourceActivity.class, R.id.add_or_handle_xyz_map_source_activity_menu_action_help, "help_handle_wms_overlay_map_source_activity.html", "TYPE", "OVERLAY_MAP_SOURCE", "MAP_SOURCE_ID", 0L},
				{PolylineStatisticsActivity.class, R.id.polyline_statistics_activity_menu_action_help, "help_polyline_statistics_activity.html"},
		};
		for (Object[] screen : screens) {
			Intent intent = new Intent(activity, (Class<?>) screen[0]);
			// Extras start at index 3 and come in name/value pairs; Long values go in as primitive
			// longs, all others as strings.
			for (int i = 3; i < screen.length; i += 2) {
				if (screen[i + 1] instanceof Long) intent.putExtra((String) screen[i], (long) (Long) screen[i + 1]);
				else intent.putExtra((String) screen[i], (String) screen[i + 1]);
			}
			// Each screen is created, started and resumed before its menu is built.
			Activity opened = Robolectric.buildActivity((Class<? extends Activity>) screen[0], intent).setup().get();
			assertPage(help(opened, (Integer) screen[1]), "Help", (String) screen[2]);
		}
	}

	@Test
	public void informationScreenShowsTheVersionAndOpensItsPages() throws Exception {
		InformationActivity information = Robolectric.buildActivity(InformationActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) information.findViewById(R.id.appVersionTextView)).getText().toString());
		information.findViewById(R.id.userManualButton).performClick();
		// These pages are checked without a title.
		assertPage(shadowOf(information).getNextStartedActivity(), null, "user-manual-index.html");
		information.findViewById(R.id.creditsbutton).performClick();
		assertPage(shadowOf(information).getNextStartedActivity(), null, "legal-notice.html");
		information.findViewById(R.id.contactSupportButton).performClick();
		// Support mail is checked through the chooser's wrapped intent, like the feedback screen.
		assertEquals("support@app.example", ((Intent) shadowOf(information).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
	}

	@Test
	public void startupPagesThroughTheTutorialAndFinishNeedsTheAgreement() throws Exception {
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			// The next button shows on the first five pages and is gone on the sixth.
			assertEquals(i < 5 ? View.VISIBLE : View.GONE, startup.findViewById(R.id.next_imagebutton).getVisibility());
			for (android.support.v4.app.Fragment page : startup.getSupportFragmentManager().getFragments()) {
				// Only the page with the user-visible hint counts; its first label is taken as the
				// page title.
				if (page.getUserVisibleHint()) titles.add(PluginsTest.texts(page.getView()).split(" \\| ")[0]);
			}
			startup.findViewById(R.id.next_imagebutton).performClick();
			TestApp.idle();
		}
		assertEquals(Arrays.asList("The map screen", "Maps", "Treks", "Recording", "Offline maps", "Privacy and terms of use"), titles);
		// The pro version asks no ads choice.
		assertEquals(View.GONE, startup.findViewById(R.id.adsConsentContainer).getVisibility());

		startup.findViewById(R.id.finish_button).performClick();
		TestApp.idle();
		// The dialog is the last fragment added to the manager.
		BasicDialog incomplete = (BasicDialog) startup.getSupportFragmentManager().getFragments().get(startup.getSupportFragmentManager().getFragments().size() - 1);
		assertEquals(startup.getString(R.string.startup_activity_user_consent_page_incomplete_form_popup_message_pro), ((TextView) incomplete.getDialog().findViewById(android.R.id.message)).getText().toString());
		// Without the agreement box ticked, finishing is refused and the tutorial stays pending.
		assertTrue(!startup.isFinishing() && PreferencesHelper.mustShowTutorial(startup));
		incomplete.dismiss();

		((CheckBox) startup.findViewById(R.id.privacyPolicyAndEulaCheckBox)).performClick();
		startup.findViewById(R.id.finish_button).performClick();
		assertTrue(startup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(startup).getResultCode());
		assertTrue(PreferencesHelper.didUserAgreedToPrivacyPolicyAndEula(startup));
		// No ads choice was asked, so none is stored and the value is null.
		assertNull(PreferencesHelper.doesUserWantPersonalisedAds(startup));
		assertFalse(PreferencesHelper.mustShowTutorial(startup));
	}

	/** Builds the screen's options menu and taps its item. */
	static Intent help(Activity activity, int id) throws Exception {
		// MainActivity keeps its built menu in the private _menu field; for any other activity a
		// fresh Menu comes from a PopupMenu and is filled by the activity's own
		// onCreateOptionsMenu and onPrepareOptionsMenu.
		Menu menu = activity instanceof MainActivity ? (Menu) TestApp.field(activity, "_menu") : new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		if (!(activity instanceof MainActivity)) {
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
		}
		assertTrue(activity + " has no help", menu.findItem(id) != null && menu.findItem(id).isVisible());
		// onOptionsItemSelected must report the item handled, and the intent it started is
		// returned.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The intent opens the page from the assets in WebViewActivity with the title. */
	static void assertPage(Intent intent, String title, String page) throws Exception {
		// Fails unless the intent targets WebViewActivity; the activity is then built from it.
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		if (title != null) assertEquals(title, web.getTitle().toString());
		// The page is loaded from the html/pages folder of the app's assets.
		assertEquals("file:///android_asset/html/pages/" + page, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// Opening the asset throws IOException if the file is missing, so a dead link fails the
		// test.
		web.getAssets().open("html/pages/" + page).close();
	}

	/** Taps the header and returns the screen it shows. */
	static PreferenceScreen openScreen(PreferencesActivity settings, int header) {
		// Tapping a header shows its preference screen; the first fragment in the manager is then
		// taken as the PreferencesFragment of that screen.
		settings.getListView().performItemClick(null, header, header);
		TestApp.idle();
		return ((PreferencesFragment) settings.getFragmentManager().getFragments().get(0)).getPreferenceScreen();
	}

	/**
	 * Finds the preference with this key in the root adapter and clicks it at its position, then
	 * idles so any dialog or change is processed; an unknown key fails with an AssertionError that
	 * names it.
	 */
	static void click(PreferenceScreen screen, String key) {
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
				screen.onItemClick(null, null, i, i);
				TestApp.idle();
				return;
			}
		}
		throw new AssertionError(key);
	}
}
