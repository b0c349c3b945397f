/*
 * Hosts the app's preference screens as a list of headers and, in two-pane mode, opens the general
 * preferences fragment first. The headers the framework builds are kept in a static list, which
 * onCreate and isValidFragment later read.
 */
package com.at.ewalk.preferences;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.at.ewalk.R;
import com.at.ewalk.ui.AppCompatPreferenceActivity;

import java.util.List;

public class PreferencesActivity extends AppCompatPreferenceActivity
{
	// Attributes
	// **********
	private static List<Header> _headers;

	// Init
	// ****
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The extra must be set before super.onCreate, because the base activity reads it there to
		// choose the first fragment.
		final String defaultFragment = PreferencesFragment.class.getName();
		if (onIsMultiPane())
			getIntent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, defaultFragment);

		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Preload the default fragment (only when in 2 panes mode)
		if (onIsMultiPane())
			for (Header header : _headers)
				if (defaultFragment.equals(header.fragment))
				{
					// By now super.onCreate has called onBuildHeaders, so _headers is filled.
					// Switching makes the matching header the current one beside the fragment
					// already requested.
					switchToHeader(header);
					break;
				}
	}

	@SuppressLint("Override")
	@Override protected boolean isValidFragment(String fragmentName)
	{
		// Only the default fragment and fragments named by loaded headers may open. This check
		// also works before onBuildHeaders runs, while _headers is still null.
		if (PreferencesFragment.class.getName().equals(fragmentName))
			return true;
		if (fragmentName != null && _headers != null)
			for (Header header : _headers)
				if (fragmentName.equals(header.fragment))
					return true;
		return false;
	}

	@Override
	public void onBuildHeaders(List<Header> target)
	{
		// The list is kept by reference, so it holds the entries the next line loads.
		_headers = target;
		loadHeadersFromResource(R.xml.activity_preferences_headers, target);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
