package com.at.ewalk.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.at.ewalk.activity.MapsActivityBaseMapSourcesFragment;
import com.at.ewalk.activity.MapsActivityOfflineMapSourcesFragment;
import com.at.ewalk.activity.MapsActivityOverlayMapSourcesFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter providing the fragments for the tabs pager managing the layers: base, overlay, offline.
 *
 */
public class MapsActivityTabsPagerAdapter extends FragmentPagerAdapter {
	private Context _context;
	private FragmentManager _fragmentManager;
	private Map<Integer, String> _fragmentsTags = new HashMap<>();

	public MapsActivityTabsPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		_context = context;
		_fragmentManager = fm;
	}

	@Override
	public int getCount() {
		// Three tabs in a fixed order: 0 base, 1 overlay, 2 offline. This must match the switch in
		// getItem.
		return 3;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;

		// Check if the fragment is already registered. If yes returns its reference to prevent duplicates.
		if (_fragmentsTags.containsKey(position)) {
			// The tag was recorded by instantiateItem. If the manager no longer holds that
			// fragment, this returns null.
			fragment = _fragmentManager.findFragmentByTag(_fragmentsTags.get(position));
		}
		else {
			// If the fragment is not yet registered, create a new instance and register it.
			switch (position) {
				case 0:
					fragment = Fragment.instantiate(_context, MapsActivityBaseMapSourcesFragment.class.getName());
					break;
				case 1:
					fragment = Fragment.instantiate(_context, MapsActivityOverlayMapSourcesFragment.class.getName());
					break;
				case 2:
					fragment = Fragment.instantiate(_context, MapsActivityOfflineMapSourcesFragment.class.getName());
					break;
				default:
					// Positions outside 0–2 have no fragment.
					return null;
			}
		}

		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Register the newly created fragments and apply the page number to the fragments tags object.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Records the tag the fragment manager gave this page so getItem can find the same
		// instance later.
		_fragmentsTags.put(position, fragment.getTag());

		return fragment;
	}
}
