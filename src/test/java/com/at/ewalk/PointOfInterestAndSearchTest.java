/*
 * Checks the point of interest set by a long press and the search bar: typed coordinates, place
 * names answered by the FakeGeocoder shadow, and the search history. FakeGeocoder is reset before
 * each test, and each test then adds addresses or sets an error message. Lookups finish
 * asynchronously, so the helpers idle the main looper until the point-of-interest marker (read by
 * reflection from the map handler) or the results list reaches the expected state. touch, panel
 * and clipboard come from InspectAndStatisticsTest.
 */
package com.at.ewalk;

import static com.at.ewalk.InspectAndStatisticsTest.clipboard;
import static com.at.ewalk.InspectAndStatisticsTest.panel;
import static com.at.ewalk.InspectAndStatisticsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Address;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.activity.MainActivity;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.utils.Coordinate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Point of interest by long press, and search by coordinates, by place name (Geocoder) and in the
 * history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class PointOfInterestAndSearchTest {

	@Before
	public void setUp() {
		// FakeGeocoder's addresses and error are static, so without a reset one test's entries or
		// failure would reach the next.
		FakeGeocoder.reset();
	}

	private static Marker pointOfInterest(MainActivity activity) throws Exception {
		// Reads the marker from the private _mapHandler field; it is null until a point has been
		// set.
		return (Marker) TestApp.field(TestApp.field(activity, "_mapHandler"), "_pointOfInterestMarker");
	}

	/**
	 * Waits until the marker exists and has the title, because the address lookup ends after the
	 * touch returns.
	 */
	private static void waitForTitle(final MainActivity activity, final String title) {
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return pointOfInterest(activity) != null && title.equals(pointOfInterest(activity).getTitle());
			}
		});
	}

	@Test
	public void longPressShowsThePointWithItsAddressToCopy() throws Exception {
		MainActivity activity = TestApp.start();
		// Centres the map on the point at zoom 15 so touch() can reach it on screen.
		TestApp.map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.19, 5.72), 15));
		FakeGeocoder.add("Place Grenette", 45.19, 5.72).setAddressLine(1, "38000 Grenoble");

		touch(activity, new LatLng(45.19, 5.72), 800);
		waitForTitle(activity, "Place Grenette");
		Marker marker = pointOfInterest(activity);
		assertEquals("38000 Grenoble", marker.getSnippet());
		assertTrue(TestApp.map(activity).getMarkers().contains(marker));
		// The panel shows the position to four decimals: 45.19 becomes 45.1900.
		assertEquals("Position | 45.1900 | 5.7200", panel(activity));

		Point p = TestApp.map(activity).getProjection().toScreenLocation(marker.getPosition());
		// Taps 44 dp above the marker, converted to pixels by the screen density (44 px at density
		// 1.0); the assertion expects that tap to copy the title and snippet, one per line.
		touch(activity, new Point(p.x, p.y - Math.round(44 * activity.getResources().getDisplayMetrics().density)), 50);
		assertEquals("Place Grenette\n38000 Grenoble", clipboard());

		// A failed lookup leaves the new point without an address, with its position shown.
		FakeGeocoder.error = "no network";
		// A point 40 px right of and below the first marker, turned back into coordinates so it
		// can be compared with the new marker.
		LatLng other = TestApp.map(activity).getProjection().fromScreenLocation(new Point(p.x + 40, p.y + 40));
		touch(activity, other, 800);
		TestApp.idle();
		assertEquals(other.latitude, pointOfInterest(activity).getPosition().latitude, 1e-9);
		// With no address, the title is an empty string, not null.
		assertEquals("", pointOfInterest(activity).getTitle());
		assertTrue(panel(activity).startsWith("Position | "));
	}

	private static EditText startSearch(MainActivity activity) {
		// The search field lives in the action bar's custom view, which exists only after the
		// click has been processed, hence the idle.
		activity.findViewById(R.id.search_button).performClick();
		TestApp.idle();
		return (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.search_edittext);
	}

	/** Types the text and waits out the search delay. */
	private static void type(EditText edit, String text) {
		edit.setText(text);
		// idleFor moves the main looper's clock forward, so any task posted with a delay of up to
		// 600 ms runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private static String message(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.search_results_message_textview)).getText().toString();
	}

	private static ListView results(final MainActivity activity, final int count) {
		final ListView list = (ListView) activity.findViewById(R.id.search_results_listview);
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for both the expected row count and the progress bar leaving, so a list
				// still being filled is not read.
				return list.getAdapter().getCount() == count && activity.findViewById(R.id.search_results_progressbar).getVisibility() != View.VISIBLE;
			}
		});
		return list;
	}

	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Formats a row as "title / details".
		return ((TextView) row.findViewById(R.id.title_textview)).getText() + " / " + ((TextView) row.findViewById(R.id.details_textview)).getText();
	}

	@Test
	public void typedCoordinatesGiveTheirMarkerAndPanel() throws Exception {
		MainActivity activity = TestApp.start();
		type(startSearch(activity), "45.1, 6.2");
		// The card is shown only when the text parses as coordinates; tapping it sets the point.
		activity.findViewById(R.id.search_results_coordinate_detected_cardview).performClick();
		TestApp.idle();
		assertEquals(new LatLng(45.1, 6.2), pointOfInterest(activity).getPosition());
		assertEquals("Position | 45.1000 | 6.2000", panel(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.search_results_container).getVisibility());

		type(startSearch(activity), "n 45° 6' 0.5\" e 6° 12' 0\"");
		activity.findViewById(R.id.search_results_coordinate_detected_cardview).performClick();
		TestApp.idle();
		// 45° 6' 0.5" is 45 + 6/60 + 0.5/3600 = 45.100139, within 1e-4 of 45.1001.
		assertEquals(45.1001, pointOfInterest(activity).getPosition().latitude, 1e-4);
		assertEquals(6.2, pointOfInterest(activity).getPosition().longitude, 1e-9);
	}

	@Test
	public void aPlaceNameGivesPredictionsAndThePickedPlaceGoesToTheHistory() throws Exception {
		Address refuge = FakeGeocoder.add("Refuge du Goûter", 45.85, 6.83);
		refuge.setAddressLine(0, "Saint-Gervais-les-Bains, France");
		refuge.setPhone("+33 4 50 54 40 93");
		refuge.setUrl("http://refuge.example/");
		FakeGeocoder.add("Aiguille du Goûter", 45.84, 6.82);
		MainActivity activity = TestApp.start();
		EditText edit = startSearch(activity);
		assertEquals("No recent searches.", message(activity));
		type(edit, "goûter");
		// Both registered places match, so two predictions are expected, the first being the
		// refuge.
		ListView list = results(activity, 2);
		assertEquals("Refuge du Goûter / Saint-Gervais-les-Bains, France", row(list, 0));
		list.performItemClick(null, 0, 0);
		waitForTitle(activity, "Refuge du Goûter");
		assertEquals(new LatLng(45.85, 6.83), pointOfInterest(activity).getPosition());
		assertEquals("Position | 45.8500 | 6.8300", panel(activity));
		// The phone button shows because the picked address has a phone number.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.additional_infos_phone_call_button).getVisibility());
		activity.findViewById(R.id.additional_infos_website_button).performClick();
		assertEquals("http://refuge.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		// Picking a prediction stores it as the single history entry.
		assertEquals(1, SQLiteHelper.getInstance(activity).getHistorySize());

		// History: the picked place, then all of it, then picked again, then cleared.
		for (int i = 0; i < 6; i++) {
			// Six entries dated 0 to 5 seconds after the epoch, all older than the picked place.
			SQLiteHelper.getInstance(activity).addSearchHistoryItem(new Date(i * 1000L), "Old " + i, "", "old" + i, null, 45.0, 6.0, null, null);
		}
		startSearch(activity);
		// The short history shows 5 of the 7 entries, newest first, so the picked place is row 0.
		list = results(activity, 5);
		assertEquals("Refuge du Goûter / Saint-Gervais-les-Bains, France", row(list, 0));
		activity.findViewById(R.id.search_results_show_all_history_button).performClick();
		// Showing all gives 1 picked place + 6 old entries = 7 rows, and the button then hides.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.search_results_show_all_history_button).getVisibility());
		list.performItemClick(null, 0, 0);
		assertEquals("Refuge du Goûter", pointOfInterest(activity).getTitle());
		// Picking from the history brings back the stored website, so the website button shows
		// again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.additional_infos_website_button).getVisibility());
		startSearch(activity);
		activity.findViewById(R.id.search_results_delete_history_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(0, SQLiteHelper.getInstance(activity).getHistorySize());
		assertEquals("No recent searches.", message(activity));
	}

	@Test
	public void coordinatesParseInEachFormat() {
		assertPosition(45.1, 6.2, "45.1, 6.2");
		// Hemisphere letters set the sign: S and W give negative values.
		assertPosition(-45.1, -6.2, "S45.1 W6.2");
		// Letters may come in either order: here longitude is written first.
		assertPosition(45.1, 6.2, "E 6.2, N 45.1");
		// Degrees followed by decimal minutes: 45 6.0 is 45.1 and -6 12.0 is -6.2.
		assertPosition(45.1, -6.2, "45 6.0 -6 12.0");
		assertPosition(45.1, 6.2, "e 6° 12' 0'' n 45° 6' 0''");
		assertNull(Coordinate.fromString("Grenoble"));
		// A single number is not a coordinate pair, so null is returned.
		assertNull(Coordinate.fromString("45.1"));
	}

	private static void assertPosition(double latitude, double longitude, String text) {
		Coordinate coordinate = Coordinate.fromString(text);
		// The input text is the assertion message, so a failure names the format that broke.
		assertEquals(text, latitude, coordinate.getLatitude(), 1e-9);
		assertEquals(text, longitude, coordinate.getLongitude(), 1e-9);
	}

	@Test
	public void textThatIsNeitherGivesTheCodesMessages() throws Exception {
		MainActivity activity = TestApp.start();
		EditText edit = startSearch(activity);
		type(edit, "zzqx");
		waitForMessage(activity, "No result.");
		// From here the geocoder fails, and the search shows the connection message instead of "No
		// result.".
		FakeGeocoder.error = "service not available";
		type(edit, "zzqy");
		waitForMessage(activity, "Searching needs an internet connection.");
		// Neither text parses as coordinates, so the coordinates card stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.search_results_coordinate_detected_cardview).getVisibility());
	}

	private static void waitForMessage(final MainActivity activity, final String text) {
		TestApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// isShown also requires every ancestor to be visible, so a message that is set but
				// sits in a hidden container does not count.
				return text.equals(message(activity)) && activity.findViewById(R.id.search_results_message_textview).isShown();
			}
		});
	}
}
