/*
 * Shows overlay map sources in a multiple-choice list: the sources from the local database come
 * first under an editable header, then each enabled plugin that can provide overlay map sources
 * and has a non-empty title adds its own header and sources. While the list is rebuilt, a map from
 * list position to plugin records which rows belong to a plugin, and toggle clicks use it to send
 * the change either to the database or to that plugin. A successful toggle sets the host
 * activity's result to RESULT_MUST_RELOAD_MAPS. The edit button opens a WMS or XYZ editor
 * according to the source's protocol, and a reload result from that editor is passed up to the
 * activity and rebuilds the list.
 */
package com.at.ewalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.at.ewalk.R;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OverlayMapSource;
import com.at.ewalk.ui.MapSourceListAdapter;
import com.at.ewalk.ui.MapSourceListAdapterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsActivityOverlayMapSourcesFragment extends Fragment
{
	/* members */
	private Map<Integer, String> _pluginMapSourcesIndexes	= new HashMap<>();
	/**
	 * Set only in onCreateView, before the adapter, and every reload walks this list.
	 */
	private List<String> 		_ewalkPlugins;	// list of plugins installed
	/**
	 * Stays null until onCreateView runs, so reloadOverlayMapSourcesList does nothing before then.
	 */
	private MapSourceListAdapter _mapsListViewAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* inflating layout */
		View rootView = inflater.inflate(R.layout.activity_maps_overlay_map_sources, container, false);

		/* retrieving list of installed plugins */
		_ewalkPlugins			= com.at.ewalk.model.PluginsHelper.getInstance(getActivity()).getPlugins();

		/* getting view(s) */
		ListView mapsListView		= (ListView) rootView.findViewById(R.id.onlineOverlayMapsListView);

		/* setting choice mode */
		mapsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		/* setting adapter */
		_mapsListViewAdapter		= new MapSourceListAdapter(getActivity(), mapsListView, new ArrayList<MapSourceListAdapterItem>());
		_mapsListViewAdapter.setOnClickListener(new MapSourceListAdapter.OnClickListener()
		{
			@Override
			public void onSourceSelected(MapSource source, int position)
			{
				// The key is the row's index in the full item list, and header rows count toward
				// it. With two database sources, the header is at 0 and the sources at 1 and 2. A
				// plugin header then sits at 3 and that plugin's first source at 4, so only 4 and
				// later map to a plugin. A null result means the row came from the database.
				String plugin = _pluginMapSourcesIndexes.get(position);
				if (plugin == null)
				{
					// The cast holds because only OverlayMapSource items are ever added to this
					// adapter.
					SQLiteHelper.getInstance(getActivity()).setOverlayMapSourceDisplayed((OverlayMapSource)source, source.isDisplayed());
				}
				else
				{
					// A failed write to the plugin is printed and the list is reloaded from the
					// stores; the result code below is then not set.
					try
					{
						PluginsHelper.getInstance(getActivity()).setOverlayMapSourceDisplayed(source.getId(), source.isDisplayed(), plugin);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						reloadOverlayMapSourcesList();
						return;
					}
				}
				// Reached only after the write succeeded, and it tells the caller to redraw its
				// maps.
				getActivity().setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
			}


			@Override
			public void onHandleButtonClick(MapSource source, int position)
			{
				OverlayMapSource overlayMapSource = (OverlayMapSource)source;
				// Protocols other than WMS and XYZ fall through, and their edit button does
				// nothing.
				switch (overlayMapSource.getProtocol()) {
					case WMS:
						Intent handleWMSMapSourceActivityIntent = new Intent(getActivity(), HandleWMSMapSourceActivity.class)
								.putExtra("MAP_SOURCE_ID", source.getId())
								.putExtra("TYPE", HandleWMSMapSourceActivity.Type.OVERLAY_MAP_SOURCE.name());
						// onActivityResult checks only the result code, so the request code is never
						// read back.
						startActivityForResult(handleWMSMapSourceActivityIntent, MapsActivity.EDIT_OVERLAY_MAP_SOURCE_ACTIVITY);
						break;
					case XYZ:
						Intent editIntent = new Intent(getActivity(), AddOrHandleXYZMapSourceActivity.class)
								.putExtra("ACTION", AddOrHandleXYZMapSourceActivity.Action.EDIT.name())
								.putExtra("MAP_SOURCE_ID", source.getId())
								.putExtra("TYPE", AddOrHandleXYZMapSourceActivity.Type.OVERLAY_MAP_SOURCE.name());
						startActivityForResult(editIntent, MapsActivity.EDIT_OVERLAY_MAP_SOURCE_ACTIVITY);
						break;
				}
			}
		});
		mapsListView.setAdapter(_mapsListViewAdapter);

		/* loading overlay map sources */
		reloadOverlayMapSourcesList();

		/* returning fragment layout */
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode)
		{
			case MainActivity.RESULT_MUST_RELOAD_MAPS:
				// Passes the editor's request up, so the caller still reloads after this screen
				// closes.
				getActivity().setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
				reloadOverlayMapSourcesList();
				break;
		}
	}

	/********/
	/* CORE */
	/********/
	public void reloadOverlayMapSourcesList()
	{
		// The adapter is created after _ewalkPlugins, so this check also keeps the loop below from
		// reading an unset plugin list.
		if (_mapsListViewAdapter != null)
		{
			/* building list adapter items */
			ArrayList<MapSourceListAdapterItem> listAdapterItems = new ArrayList<>();
			ArrayList<OverlayMapSource> internalOverlayMapSources = SQLiteHelper.getInstance(getActivity()).getOverlayMapSources();
			listAdapterItems.add(new MapSourceListAdapterItem(getString(R.string.maps_activity_editable_overlay_maps_header)));
			for (OverlayMapSource overlayMapSource : internalOverlayMapSources) {
				listAdapterItems.add(new MapSourceListAdapterItem(overlayMapSource));
			}
			// Must be cleared before rebuilding, or positions left from an older layout would send
			// toggles to the wrong plugin.
			_pluginMapSourcesIndexes.clear();
			for (String plugin : _ewalkPlugins)
			{
				// A plugin needs both the capability and the enabled flag, and one with a null or
				// empty title is skipped as well.
				if (PluginsHelper.getInstance(getActivity()).getPluginCapabilities(plugin).contains(PluginsHelper.PluginCapability.PROVIDE_OVERLAY_MAP_SOURCES)
						&& PluginsHelper.getInstance(getActivity()).isPluginEnabled(plugin))
				{
					/* getting plugin title */
					String pluginTitle = PluginsHelper.getInstance(getActivity()).getPluginTitle(plugin);

					/* adding plugin overlay map sources */
					if (pluginTitle != null && !pluginTitle.isEmpty())
					{
						/* retrieving plugin overlay map sources */
						ArrayList<OverlayMapSource> overlayMapSources = PluginsHelper.getInstance(getActivity()).getOverlayMapSourcesFromPlugin(plugin);
						// A plugin with no sources adds no header, so no empty section appears.
						if (!overlayMapSources.isEmpty())
						{
							/* adding plugin title */
							listAdapterItems.add(new MapSourceListAdapterItem(getString(R.string.maps_activity_plugin_overlay_maps_header).replace("$1", pluginTitle)));

							/* adding plugin overlay map sources, remembering which plugin owns each position */
							for (OverlayMapSource overlayMapSource : overlayMapSources)
							{
								// The put comes before the add, so size() is the index the new
								// item is about to take.
								_pluginMapSourcesIndexes.put(listAdapterItems.size(), plugin);
								listAdapterItems.add(new MapSourceListAdapterItem(overlayMapSource));
							}
						}
					}
				}
			}

			/* updating adapter */
			_mapsListViewAdapter.clear();
			_mapsListViewAdapter.addAll(listAdapterItems);
			_mapsListViewAdapter.notifyDataSetChanged();
		}
	}
}
