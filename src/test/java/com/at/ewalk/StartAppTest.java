package com.at.ewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.at.ewalk.activity.MainActivity;
import com.google.android.gms.maps.GoogleMap;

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
		System.out.println(screen);
		assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
		assertEquals(1, map.getTileOverlays().size());
		assertTrue(screen, screen.contains("Drawer:"));
	}
}
