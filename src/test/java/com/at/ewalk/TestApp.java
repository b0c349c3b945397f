/*
 * Drives a Robolectric-run app the way the job tests need. start clears static singletons, builds
 * MainActivity through its lifecycle with the launcher intent, then pumps the main looper until
 * the activity's private init flag turns true. map, screen and field read state from an activity
 * that start returned, so start comes first. screen turns the view tree, drawer, latest dialog,
 * menu and queue of started activities into one line per section. It consumes that queue, so each
 * started activity is reported once. Callers compare the result by substring.
 */
package com.at.ewalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.activity.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the app as a launcher does and reads what its screen shows; shared by the job tests.
 */
public class TestApp {

	/**
	 * The application object Robolectric created for the running test.
	 */
	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Resolves the package's own launcher activity, as tapping the app icon would; the platform
	 * returns null if no launcher activity is declared.
	 */
	public static Intent launchIntent() {
		return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
	}

	/** Starts MainActivity with the launcher intent and runs the main looper until its init is done. */
	public static MainActivity start() {
		return start(launchIntent());
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, but its init work
	 * finishes later from posted tasks, hence the wait on the private flag.
	 */
	public static MainActivity start(Intent intent) {
		// Runs before the activity is built, so the new activity creates fresh singletons instead
		// of reusing an earlier test's.
		resetSingletons();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		final MainActivity activity = controller.get();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return (Boolean) field(activity, "_isInitDone");
			}
		});
		return activity;
	}

	/**
	 * A real start is a new process: the app's singletons must not keep an earlier test's context and
	 * database.
	 */
	public static void resetSingletons() {
		try {
			// For each of the two helper classes, both static fields are cleared; a missing class
			// or field ends the test with a RuntimeException.
			for (String name : new String[]{"com.at.ewalk.model.SQLiteHelper", "com.at.ewalk.model.PluginsHelper"}) {
				for (String f : new String[]{"_instance", "_context"}) {
					Field field = Class.forName(name).getDeclaredField(f);
					field.setAccessible(true);
					// The first null marks a static field, the second is the value stored.
					field.set(null, null);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper, letting worker threads go on, until the condition holds (20 s at most). */
	public static void idleUntil(Callable<Boolean> condition) {
		// The deadline is wall-clock time, not the looper's scheduler time, so sleeping below
		// counts toward it.
		long end = System.currentTimeMillis() + 20000;
		try {
			// The condition is checked before any idling, so one that already holds costs only the
			// final idle.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
				// Runs the tasks queued on the main looper; the 10 ms sleep gives worker threads
				// time to post their results back before the next check.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Runs whatever was posted along with the change that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The callback can only write to an effectively final holder, hence the one-slot array; the
	 * result is null if the callback has not run once the looper is idle.
	 */
	public static GoogleMap map(FragmentActivity activity) {
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		idle();
		return map[0];
	}

	/**
	 * Searches the runtime class first and then each superclass, so a private field declared in a
	 * parent is found, and a same-named field nearer the runtime class wins; past Object the last
	 * NoSuchFieldException is rethrown.
	 */
	public static Object field(Object object, String name) throws Exception {
		Class<?> c = object.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) throw e;
			}
		}
	}

	/** What the screen shows: action bar title, visible texts, drawer entries, menu items, started activities. */
	public static String screen(Activity activity) throws Exception {
		// Each section is one line, e.g. "Title: X", then "Texts: [A] [B]", then "Drawer: [Row1]
		// [Row2]", and so on; sections with nothing to read are left out, except Title, Texts and
		// Started.
		StringBuilder out = new StringBuilder();
		out.append("Title: ").append(activity.getTitle()).append('\n');
		out.append("Texts:");
		texts(activity.getWindow().getDecorView(), out);
		out.append('\n');
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		if (drawer != null && drawer.getAdapter() != null) {
			out.append("Drawer:");
			for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
				// Rows are built from the adapter with no recycled view, because texts skips
				// ListView children; rows scrolled out of sight are listed too.
				View row = drawer.getAdapter().getView(i, null, drawer);
				StringBuilder rowText = new StringBuilder();
				texts(row, rowText);
				out.append(" [").append(rowText.toString().trim()).append(']');
			}
			out.append('\n');
		}
		// Only the most recently created dialog is read, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("Dialog:");
			texts(dialog.getWindow().getDecorView(), out);
			out.append('\n');
		}
		// For MainActivity the menu is read from its private field; other activities use the
		// options menu that Robolectric recorded.
		Menu menu = activity instanceof MainActivity ? (Menu) field(activity, "_menu") : shadowOf(activity).getOptionsMenu();
		if (menu != null) {
			out.append("Menu:");
			for (int i = 0; i < menu.size(); i++) {
				// Hidden items are skipped, so the line lists only what a user could tap.
				if (menu.getItem(i).isVisible()) out.append(" [").append(menu.getItem(i).getTitle()).append(']');
			}
			out.append('\n');
		}
		Intent started;
		out.append("Started:");
		// Each call takes one intent off the queue, so a second screen() call reports only
		// activities started since the first; an intent without a component is shown by its
		// action.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			out.append(' ').append(started.getComponent() != null ? started.getComponent().getShortClassName() : started.getAction());
		}
		out.append('\n');
		return out.toString();
	}

	/**
	 * Walks the tree depth first in child order. A view that is not VISIBLE hides its whole
	 * subtree. A TextView with text prints its text; any other clickable view with a content
	 * description prints that description.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view.isClickable() && view.getContentDescription() != null) {
			out.append(" [").append(view.getContentDescription()).append(']');
		}
		// ListViews are not entered, since their children depend on scrolling; screen() reads the
		// drawer through its adapter instead.
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
