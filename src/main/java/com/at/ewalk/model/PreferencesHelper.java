/*
 * Reads and writes the app's persisted settings through static getters and setters over the
 * context's default SharedPreferences, each pair tied to one public key constant. Every setter
 * opens its own Editor, writes or removes one key and commits it. Getters supply a fixed default
 * when the key is absent. Several numeric settings are stored as strings and parsed on read, and
 * getKmlLoaderRestrictions combines the KML loader settings into one Restrictions object. The
 * nested enums turn stored names back into constants, returning null for unknown text so that
 * callers can fall back to a default or to the device locale.
 */
package com.at.ewalk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.at.ewalk.utils.Coordinate;
import com.at.ewalk.utils.Size;
import com.at.gmkl.Restrictions;

import java.util.Locale;

/**
 * Holds no state of its own: everything lives in the preferences store, so a value written through
 * one context is read back through any other context of the same app.
 */
public class PreferencesHelper
{
	// Application state
	public static String APP_BUILD_NUMBER = "APP_BUILD_NUMBER";
	/**
	 * Read with a default of false, so a fresh install reports the assets as not yet installed.
	 */
	public static String ASSETS_INSTALLATION_DONE = "ASSETS_INSTALLATION_DONE";
	public static String SHOW_TUTORIAL = "SHOW_TUTORIAL";

	// User note
	public static String USER_NOTE = "USER_NOTE";

	// User consent
	public static String USER_AGREED_TO_PRIVACY_POLICY_AND_EULA = "USER_CONSENT.AGREED_TO_PRIVACY_POLICY_AND_EULA";
	/**
	 * The presence or absence of this key carries meaning: absence is read as no choice made, not
	 * as false.
	 */
	public static String USER_WANTS_PERSONALISED_ADS = "USER_CONSENT.WANTS_PERSONALISED_ADS";

	// KML loader
	public static String KML_LOADER_GROUND_OVERLAYS_IMAGES_MAX_SIZE = "KML_LOADER.GROUND_OVERLAYS_IMAGES_MAX_SIZE";
	/**
	 * The four count limits and the maximum image size are stored as strings and this flag as a
	 * boolean; putting a different type under one of these keys would make the matching getter
	 * throw ClassCastException.
	 */
	public static String KML_LOADER_LIMIT_FEATURES_COUNT = "KML_LOADER.LIMIT_FEATURES_COUNT";
	public static String KML_LOADER_MARKERS_COUNT_LIMIT = "KML_LOADER.MARKERS_COUNT_LIMIT";
	public static String KML_LOADER_POLYLINES_COUNT_LIMIT = "KML_LOADER.POLYLINES_COUNT_LIMIT";
	public static String KML_LOADER_POLYGONS_COUNT_LIMIT = "KML_LOADER.POLYGONS_COUNT_LIMIT";
	public static String KML_LOADER_GROUND_OVERLAYS_COUNT_LIMIT = "KML_LOADER.GROUND_OVERLAYS_COUNT_LIMIT";

	// Map
	public static String MAP_KEEP_SCREEN_ON = "MAP.KEEP_SCREEN_ON";
	public static String MAP_OPTIMISE_MAP_DISPLAYING_FOR_HIGH_RESOLUTION_DEVICES = "MAP.OPTIMISE_MAP_DISPLAYING_FOR_HIGH_RESOLUTION_DEVICES";
	/**
	 * One stored level drives both getGpsMinUpdateTime and getGpsMinUpdateDistance, so they always
	 * change together.
	 */
	public static String MAP_GPS_UPDATES_FREQUENCY = "MAP.GPS_UPDATES_FREQUENCY";
	public static String MAP_COORDINATES_FORMAT = "MAP.COORDINATES_FORMAT";
	public static String MAP_POLYLINE_ADDITIONAL_INFO = "MAP.POLYLINE_ADDITIONAL_INFO";
	public static String MAP_LENGTH_UNITS_SYSTEM = "MAP.LENGTH_SYSTEM_OF_UNITS";
	public static String MAP_SPEED_UNITS_SYSTEM = "MAP.SPEED_SYSTEM_OF_UNITS";

	// Migration assistant
	public static String MIGRATION_ASSISTANT_IS_MIGRATION_DONE = "MIGRATION_ASSISTANT.IS_MIGRATION_DONE";

	public static SharedPreferences getSharedPreferences(Context context)
	{
		// Android caches the preferences instance per file, so calling this on every get or set
		// does not reread the file each time.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static Editor getEditor(Context context)
	{
		// Each call returns a new Editor, and its changes become visible only once commit is
		// called on it.
		return getSharedPreferences(context).edit();
	}

	public static int getAppBuildNumber(Context context)
	{
		// Returns -1 when no build number has ever been saved.
		return getSharedPreferences(context).getInt(APP_BUILD_NUMBER, -1);
	}

	public static void setAppBuildNumber(Context context, int buildNumber)
	{
		Editor editor = getEditor(context);
		editor.putInt(APP_BUILD_NUMBER, buildNumber);
		// commit writes synchronously and blocks the calling thread until the value is stored; the
		// same applies to every setter below.
		editor.commit();
	}

	public static boolean isAssetsInstallationDone(Context context)
	{
		return getSharedPreferences(context).getBoolean(ASSETS_INSTALLATION_DONE, false);
	}

	public static void setAssetsInstallationDone(Context context, boolean isAssetsInstallationDone)
	{
		Editor editor = getEditor(context);
		editor.putBoolean(ASSETS_INSTALLATION_DONE, isAssetsInstallationDone);
		editor.commit();
	}

	public static boolean mustShowTutorial(Context context)
	{
		// Defaults to true, so the tutorial is due until something stores false.
		return getSharedPreferences(context).getBoolean(SHOW_TUTORIAL, true);
	}

	public static void setMustShowTutorial(Context context, boolean mustShowTutorial)
	{
		Editor editor = getEditor(context);
		editor.putBoolean(SHOW_TUTORIAL, mustShowTutorial);
		editor.commit();
	}

	public static int getUserNote(Context context)
	{
		// Returns -1 while the user has not given a note.
		return getSharedPreferences(context).getInt(USER_NOTE, -1);
	}

	public static void setUserNote(Context context, int userNote)
	{
		Editor editor = getEditor(context);
		editor.putInt(USER_NOTE, userNote);
		editor.commit();
	}

	public static boolean didUserAgreedToPrivacyPolicyAndEula(Context context)
	{
		return getSharedPreferences(context).getBoolean(USER_AGREED_TO_PRIVACY_POLICY_AND_EULA, false);
	}

	public static void setDidUserAgreedToPrivacyPolicyAndEula(Context context, boolean didUserAgree)
	{
		Editor editor = getEditor(context);
		editor.putBoolean(USER_AGREED_TO_PRIVACY_POLICY_AND_EULA, didUserAgree);
		editor.commit();
	}

	/**
	 * Null when the user has made no choice yet.
	 */
	public static Boolean doesUserWantPersonalisedAds(Context context)
	{
		SharedPreferences preferences = getSharedPreferences(context);
		// getBoolean alone cannot signal absence, so contains is checked first; the false default
		// is never returned.
		return preferences.contains(USER_WANTS_PERSONALISED_ADS) ? preferences.getBoolean(USER_WANTS_PERSONALISED_ADS, false) : null;
	}

	/**
	 * Null, as the pro version saves, removes the choice.
	 */
	public static void setDoesUserWantPersonalisedAds(Context context, Boolean personalisedAds)
	{
		Editor editor = getEditor(context);
		if (personalisedAds == null)
			editor.remove(USER_WANTS_PERSONALISED_ADS);
		else
			editor.putBoolean(USER_WANTS_PERSONALISED_ADS, personalisedAds);
		editor.commit();
	}

	public static Size getMaxGroundOverlaysSize(Context context)
	{
		// With no stored value the default "256" gives a 256 by 256 size. A stored "-1" gives
		// Size(-1, -1), and any non-numeric text makes parseInt throw NumberFormatException.
		int size = Integer.parseInt(getSharedPreferences(context).getString(KML_LOADER_GROUND_OVERLAYS_IMAGES_MAX_SIZE, "256"));

		return new Size(size, size);
	}

	public static void setMaxGroundOverlaysSize(Context context, Size size)
	{
		Editor editor = getEditor(context);

		// Stored as strings, since the getter reads them back with getString()
		if (size.getWidth() == 64 && size.getHeight() == 64)
		{
			editor.putString(KML_LOADER_GROUND_OVERLAYS_IMAGES_MAX_SIZE, "64");
		}
		else if (size.getWidth() == 128 && size.getHeight() == 128)
		{
			editor.putString(KML_LOADER_GROUND_OVERLAYS_IMAGES_MAX_SIZE, "128");
		}
		else if (size.getWidth() == 256 && size.getHeight() == 256)
		{
			editor.putString(KML_LOADER_GROUND_OVERLAYS_IMAGES_MAX_SIZE, "256");
		}
		else if (size.getWidth() == 512 && size.getHeight() == 512)
		{
			editor.putString(KML_LOADER_GROUND_OVERLAYS_IMAGES_MAX_SIZE, "512");
		}
		else if (size.getWidth() == 1024 && size.getHeight() == 1024)
		{
			editor.putString(KML_LOADER_GROUND_OVERLAYS_IMAGES_MAX_SIZE, "1024");
		}
		else if (size.getWidth() == 2048 && size.getHeight() == 2048)
		{
			editor.putString(KML_LOADER_GROUND_OVERLAYS_IMAGES_MAX_SIZE, "2048");
		}
		else
		{
			// Any size outside the six square values, for example 300 by 200 or 100 by 100, is
			// stored as "-1".
			editor.putString(KML_LOADER_GROUND_OVERLAYS_IMAGES_MAX_SIZE, "-1");
		}

		editor.commit();
	}

	public static boolean getLimitFeaturesCount(Context context)
	{
		// Defaults to false, meaning feature counts are not limited.
		return getSharedPreferences(context).getBoolean(KML_LOADER_LIMIT_FEATURES_COUNT, false);
	}

	public static void setLimitFeaturesCount(Context context, boolean limitFeaturesCount)
	{
		Editor editor = getEditor(context);
		editor.putBoolean(KML_LOADER_LIMIT_FEATURES_COUNT, limitFeaturesCount);
		editor.commit();
	}

	public static int getMarkersCountLimit(Context context)
	{
		// Defaults to 100; the setter stores the number as text, so 250 is saved as "250" and
		// parsed back to 250.
		return Integer.parseInt(getSharedPreferences(context).getString(KML_LOADER_MARKERS_COUNT_LIMIT, "100"));
	}

	public static void setMarkersCountLimit(Context context, int markersCountLimit)
	{
		Editor editor = getEditor(context);
		editor.putString(KML_LOADER_MARKERS_COUNT_LIMIT, String.valueOf(markersCountLimit));
		editor.commit();
	}

	public static int getPolylinesCountLimit(Context context)
	{
		return Integer.parseInt(getSharedPreferences(context).getString(KML_LOADER_POLYLINES_COUNT_LIMIT, "100"));
	}

	public static void setPolylinesCountLimit(Context context, int polylinesCountLimit)
	{
		Editor editor = getEditor(context);
		editor.putString(KML_LOADER_POLYLINES_COUNT_LIMIT, String.valueOf(polylinesCountLimit));
		editor.commit();
	}

	public static int getPolygonsCountLimit(Context context)
	{
		return Integer.parseInt(getSharedPreferences(context).getString(KML_LOADER_POLYGONS_COUNT_LIMIT, "100"));
	}

	public static void setPolygonsCountLimit(Context context, int polygonsCountLimit)
	{
		Editor editor = getEditor(context);
		editor.putString(KML_LOADER_POLYGONS_COUNT_LIMIT, String.valueOf(polygonsCountLimit));
		editor.commit();
	}

	public static int getGroundOverlaysCountLimit(Context context)
	{
		return Integer.parseInt(getSharedPreferences(context).getString(KML_LOADER_GROUND_OVERLAYS_COUNT_LIMIT, "100"));
	}

	public static void setGroundOverlaysCountLimit(Context context, int groundOverlayCountLimit)
	{
		Editor editor = getEditor(context);
		editor.putString(KML_LOADER_GROUND_OVERLAYS_COUNT_LIMIT, String.valueOf(groundOverlayCountLimit));
		editor.commit();
	}

	public static Restrictions getKmlLoaderRestrictions(Context context)
	{
		// If the flag is false, the four count limits become Restrictions.NO_LIMIT whatever limits
		// are stored, while the image size limit still applies. With the flag true and nothing
		// else stored, each count is 100 and images are capped at 256 by 256.
		boolean limitFeaturesCount = PreferencesHelper.getLimitFeaturesCount(context);
		Size maxGroundOverlaysSize = PreferencesHelper.getMaxGroundOverlaysSize(context);

		Restrictions r = new Restrictions();
		r.maxNumberOfMarkers = limitFeaturesCount ? PreferencesHelper.getMarkersCountLimit(context) : Restrictions.NO_LIMIT;
		r.maxNumberOfPolylines = limitFeaturesCount ? PreferencesHelper.getPolylinesCountLimit(context) : Restrictions.NO_LIMIT;
		r.maxNumberOfPolygons = limitFeaturesCount ? PreferencesHelper.getPolygonsCountLimit(context) : Restrictions.NO_LIMIT;
		r.maxNumberOfGroundOverlays = limitFeaturesCount ? PreferencesHelper.getGroundOverlaysCountLimit(context) : Restrictions.NO_LIMIT;
		// The Size comes from a single parsed number, so width and height are always equal here.
		r.maxGroundOverlaysImagesWidth = (int) maxGroundOverlaysSize.getWidth();
		r.maxGroundOverlaysImagesHeight = (int) maxGroundOverlaysSize.getHeight();

		return r;
	}

	/*
	 * Map preferences.
	 */
	public static boolean mustKeepScreenOn(Context context)
	{
		return getSharedPreferences(context).getBoolean(PreferencesHelper.MAP_KEEP_SCREEN_ON, true);
	}

	public static boolean mustOptimiseMapDisplayingForHighResolutionDevices(Context context)
	{
		return getSharedPreferences(context).getBoolean(PreferencesHelper.MAP_OPTIMISE_MAP_DISPLAYING_FOR_HIGH_RESOLUTION_DEVICES,
		                                                false);
	}

	public static long getGpsMinUpdateTime(Context context)
	{
		// For example, "LOW" gives 10000 ms. Any unrecognised string falls to the default branch
		// and behaves like "NORMAL".
		switch (getSharedPreferences(context).getString(PreferencesHelper.MAP_GPS_UPDATES_FREQUENCY, "NORMAL"))
		{
			case "VERY_HIGH":
				return 1000;
			case "HIGH":
				return 1000;
			case "NORMAL":
				return 2000;
			case "LOW":
				return 10000;
			case "VERY_LOW":
				return 30000;
			default:
				return 2000;
		}
	}

	public static long getGpsMinUpdateDistance(Context context)
	{
		// Reads the same key as the time method, so "LOW" gives 10 here, paired with 10000 ms
		// there; unknown text gives 5, as "NORMAL" does.
		switch (getSharedPreferences(context).getString(PreferencesHelper.MAP_GPS_UPDATES_FREQUENCY, "NORMAL"))
		{
			case "VERY_HIGH":
				return 1;
			case "HIGH":
				return 2;
			case "NORMAL":
				return 5;
			case "LOW":
				return 10;
			case "VERY_LOW":
				return 50;
			default:
				return 5;
		}
	}

	public static Coordinate.ToStringMode getCoordinatesFormat(Context context)
	{
		// valueOf requires the stored text to match a constant name exactly, otherwise it throws
		// IllegalArgumentException.
		return Coordinate.ToStringMode.valueOf(getSharedPreferences(context).getString(PreferencesHelper.MAP_COORDINATES_FORMAT,
		                                                                               "DECIMAL_DEGREES_SIGNED"));
	}

	/**
	 * @param context the Android context
	 * @return the number of decimals that must be displayed for the coordinates that user wants to be displayed in the
	 *         UI (depends of current coordinates format settings)
	 */
	public static int getCoordinatesFormatDecimals(Context context)
	{
		// Both degrees-minutes-seconds formats get 2 decimals, and every other format gets 4.
		switch (getCoordinatesFormat(context))
		{
			case DEGREES_MINUTES_SECONDS_SIGNED:
				return 2;
			case DEGREES_MINUTES_SECONDS_HEMISPHERE_DIRECTION:
				return 2;
			default:
				return 4;
		}
	}

	/**
	 * Stored by name() in the setter below; fromString is its inverse.
	 */
	public enum TrackingPolylineAdditionalInfoMode
	{
		LENGTH_AND_DURATION_AND_AVERAGE_SPEED, CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED;

		public static TrackingPolylineAdditionalInfoMode fromString(String string)
		{
			// Unknown text returns null, while a null string makes the switch throw
			// NullPointerException.
			switch (string)
			{
				case "LENGTH_AND_DURATION_AND_AVERAGE_SPEED":
					return LENGTH_AND_DURATION_AND_AVERAGE_SPEED;
				case "CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED":
					return CLICKED_POINT_TIME_STAMP_AND_CLICKED_POINT_ALTITUDE_AND_CLICKED_POINT_SPEED;
				default:
					return null;
			}
		}
	}

	public static TrackingPolylineAdditionalInfoMode getTrackingPolylineAdditionalInfoMode(Context context)
	{
		String mode = getSharedPreferences(context).getString(MAP_POLYLINE_ADDITIONAL_INFO,
		                                                      "LENGTH_AND_DURATION_AND_AVERAGE_SPEED");
		TrackingPolylineAdditionalInfoMode r = TrackingPolylineAdditionalInfoMode.fromString(mode);
		// Stored text that matches no constant falls back to the same mode as the default.
		r = (r == null) ? TrackingPolylineAdditionalInfoMode.LENGTH_AND_DURATION_AND_AVERAGE_SPEED : r;
		return r;
	}

	public static void setTrackingPolylineAdditionalInfoMode(Context context, TrackingPolylineAdditionalInfoMode info)
	{
		Editor editor = getEditor(context);
		// A null info throws NullPointerException here before anything is written.
		editor.putString(MAP_POLYLINE_ADDITIONAL_INFO, info.name());
		editor.commit();
	}

	public enum UnitsSystem
	{
		INTERNATIONAL, IMPERIAL;

		public static UnitsSystem fromString(String string)
		{
			switch (string)
			{
				case "INTERNATIONAL":
					return INTERNATIONAL;
				case "IMPERIAL":
					return IMPERIAL;
				default:
					return null;
			}
		}
	}

	public static UnitsSystem getLengthUnitsSystem(Context context)
	{
		// The default "AUTO" matches no UnitsSystem name, so fromString returns null and the
		// device locale decides.
		String mode = getSharedPreferences(context).getString(MAP_LENGTH_UNITS_SYSTEM, "AUTO");
		UnitsSystem r = UnitsSystem.fromString(mode);

		if (r == null)
		{
			// The country codes for the United States, Liberia and Myanmar give IMPERIAL. Any
			// other country gives INTERNATIONAL, so en_US gives IMPERIAL while fr_FR, or a locale
			// with an empty country, gives INTERNATIONAL.
			switch (Locale.getDefault().getCountry())
			{
				case "US":
				case "LR":
				case "MM":
					// imperial system
					r = UnitsSystem.IMPERIAL;
					break;
				default:
					// international system
					r = UnitsSystem.INTERNATIONAL;
					break;
			}
		}

		return r;
	}

	public static UnitsSystem getSpeedUnitsSystem(Context context)
	{
		// Resolved independently of the length setting, so a user can combine, for example,
		// imperial lengths with international speeds.
		String mode = getSharedPreferences(context).getString(MAP_SPEED_UNITS_SYSTEM, "AUTO");
		UnitsSystem r = UnitsSystem.fromString(mode);

		if (r == null)
		{
			switch (Locale.getDefault().getCountry())
			{
				case "US":
				case "LR":
				case "MM":
					// imperial system
					r = UnitsSystem.IMPERIAL;
					break;
				default:
					// international system
					r = UnitsSystem.INTERNATIONAL;
					break;
			}
		}

		return r;
	}

	public enum AddressingSystem
	{
		GPS_COORDINATES, WHAT3WORD;

		/**
		 * Follows the same pattern as the other enums: unknown text returns null and a null string
		 * throws NullPointerException.
		 */
		public static AddressingSystem fromString(String string)
		{
			switch (string)
			{
				case "GPS_COORDINATES":
					return GPS_COORDINATES;
				case "WHAT3WORD":
					return WHAT3WORD;
				default:
					return null;
			}
		}
	}

	public static boolean isMigrationDone(Context context)
	{
		// Defaults to false until setMigrationDone stores true.
		return getSharedPreferences(context).getBoolean(MIGRATION_ASSISTANT_IS_MIGRATION_DONE, false);
	}

	public static void setMigrationDone(Context context, boolean isMigrationDone)
	{
		Editor editor = getEditor(context);
		editor.putBoolean(MIGRATION_ASSISTANT_IS_MIGRATION_DONE, isMigrationDone);
		editor.commit();
	}
}
