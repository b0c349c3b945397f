/*
 * Starts the app as a launcher would, prints the screen summary from TestApp.screen, and checks
 * the startup state: the map type, the single tile overlay, the drawer, the action and menu
 * entries, the base map source, the tracker, the error reporter and the first dynamic shortcut.
 */
package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.activity.StartTrackingShortcutDummyActivity;
import com.at.ewalk.handler.MapHandler;
import com.at.ewalk.pro.application.ProApplication;
import com.google.android.gms.maps.GoogleMap;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher does and prints what the screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void startsOnTheMapWithTheDefaultBaseMap() throws Exception {
		MainActivity activity = TestApp.start();
		GoogleMap map = TestApp.map(activity);
		String screen = TestApp.screen(activity);
		// The summary is printed so a failing run shows the whole screen in the test output, and
		// it is also passed as the failure message of each check below.
		System.out.println(screen);
		// With no built-in map type and exactly one tile overlay, the map's tiles come only from
		// that overlay.
		assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
		assertEquals(1, map.getTileOverlays().size());
		assertTrue(screen, screen.contains("Drawer:"));
		assertTrue(screen, screen.contains("[My location] [Record track]") && screen.contains("[Tutorial]") && screen.contains("Menu: [Load a trek] [New trek]"));
		// The handler is a private field of the activity, so it is read through TestApp.field.
		assertEquals("Open Street Map", ((MapHandler) TestApp.field(activity, "_mapHandler")).getBaseMapSource().getTitle());
		ProApplication application = (ProApplication) activity.getApplication();
		assertNotNull(application.getTracker());
		assertNotNull(ACRA.getErrorReporter());
		// get(0) throws if the application registered no dynamic shortcut, which fails the test
		// before the intent is checked.
		ShortcutInfo shortcut = application.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
		assertEquals(StartTrackingShortcutDummyActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
	}
}
