/*
 * Fills one preference screen, chosen by the "preferences_name" argument, and keeps the four KML
 * loader limit summaries showing current values. The summaries are first set from
 * PreferencesHelper when the screen is built. After that, each change to a stored value refreshes
 * them from the edited text, but only while the fragment is resumed and registered as a listener.
 */
package com.at.ewalk.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.at.ewalk.R;
import com.at.ewalk.model.PreferencesHelper;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no arguments the map screen is shown. A name that matches none of the three
		// branches adds no preferences, so the screen stays empty.
		String preferencesName = (getArguments() != null) ? getArguments().getString("preferences_name") : "map";
		if ("kml_loader".equals(preferencesName))
		{
			addPreferencesFromResource(R.xml.preferences_kml_loader);

			int markersCountLimit = PreferencesHelper.getMarkersCountLimit(this.getActivity());
			int polylinesCountLimit = PreferencesHelper.getPolylinesCountLimit(this.getActivity());
			int polygonsCountLimit = PreferencesHelper.getPolygonsCountLimit(this.getActivity());
			int groundOverlaysCountLimit = PreferencesHelper.getGroundOverlaysCountLimit(this.getActivity());

			Preference markersCountLimitPref = findPreference("KML_LOADER.MARKERS_COUNT_LIMIT");
			// The description's "$1" placeholder is replaced by the limit. For example, a limit of
			// 500 turns "max $1" into "max 500".
			markersCountLimitPref.setSummary(getString(R.string.preferences_kml_loader_markers_count_limit_description).replace("$1", ""+markersCountLimit));
			Preference polylinesCountLimitPref = findPreference("KML_LOADER.POLYLINES_COUNT_LIMIT");
			polylinesCountLimitPref.setSummary(getString(R.string.preferences_kml_loader_polylines_count_limit_description).replace("$1", ""+polylinesCountLimit));
			Preference polygonsCountLimitPref = findPreference("KML_LOADER.POLYGONS_COUNT_LIMIT");
			polygonsCountLimitPref.setSummary(getString(R.string.preferences_kml_loader_polygons_count_limit_description).replace("$1", ""+polygonsCountLimit));
			Preference groundOverlaysCountLimitPref = findPreference("KML_LOADER.GROUND_OVERLAYS_COUNT_LIMIT");
			groundOverlaysCountLimitPref.setSummary(getString(R.string.preferences_kml_loader_ground_overlays_count_limit_description).replace("$1", ""+groundOverlaysCountLimit));
		}
		else if ("map".equals(preferencesName))
			addPreferencesFromResource(R.xml.preferences_map);
		else if ("miscellaneous".equals(preferencesName))
			addPreferencesFromResource(R.xml.preferences_miscellaneous);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Listening only between onResume and onPause means changes made while the fragment is not
		// resumed do not reach it. Unregistering comes before super.onPause, so no callback
		// arrives during the base pause.
		PreferenceManager.getDefaultSharedPreferences(this.getActivity()).registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onPause()
	{
		PreferenceManager.getDefaultSharedPreferences(this.getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref;

		// Other keys are ignored, and so are keys of another screen (a screen left with back stays
		// resumed behind the headers). Each summary shows the text as stored, not the value
		// PreferencesHelper returns.
		if (findPreference(key) == null)
			return;
		// Keys on this screen other than the four limits leave the summaries unchanged.
		switch (key)
		{
			case "KML_LOADER.MARKERS_COUNT_LIMIT":
				pref = findPreference(key);
				// The cast presumes each limit key belongs to an edit-text preference. The same
				// "$1" substitution as in onCreate is used, this time with the preference's
				// current text.
				pref.setSummary(getString(R.string.preferences_kml_loader_markers_count_limit_description).replace("$1", ""+(((EditTextPreference) pref).getText())));
				break;
			case "KML_LOADER.POLYLINES_COUNT_LIMIT":
				pref = findPreference(key);
				pref.setSummary(getString(R.string.preferences_kml_loader_polylines_count_limit_description).replace("$1", ""+(((EditTextPreference) pref).getText())));
				break;
			case "KML_LOADER.POLYGONS_COUNT_LIMIT":
				pref = findPreference(key);
				pref.setSummary(getString(R.string.preferences_kml_loader_polygons_count_limit_description).replace("$1", ""+(((EditTextPreference) pref).getText())));
				break;
			case "KML_LOADER.GROUND_OVERLAYS_COUNT_LIMIT":
				pref = findPreference(key);
				pref.setSummary(getString(R.string.preferences_kml_loader_ground_overlays_count_limit_description).replace("$1", ""+(((EditTextPreference) pref).getText())));
				break;
		}
	}
}
