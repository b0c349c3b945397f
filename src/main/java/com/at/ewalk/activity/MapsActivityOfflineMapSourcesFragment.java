/*
 * Builds and manages the offline-overlay tab: a multiple-choice list of offline sources from the
 * local database and from each enabled plugin that provides them, or a message with an inline
 * download icon when there are none. Ticking a row stores its displayed flag either in the
 * database or through PluginsHelper for the owning plugin. The handle button opens the offline
 * edit screen with the source id and plugin package name. reloadOfflineMapSourcesList rebuilds the
 * rows and the position-to-plugin map; it runs when the view is created, after edits and after a
 * failed plugin update.
 */
package com.at.ewalk.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.ui.MapSourceListAdapter;
import com.at.ewalk.ui.MapSourceListAdapterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsActivityOfflineMapSourcesFragment extends Fragment {

	private ListView _mapsListView;
	private TextView _noSourcesMessageTextView;
	private MapSourceListAdapter _mapsListViewAdapter;
	
	/**
	 * Row index to owning plugin package, keyed as in the base-map tab; rows without an entry are
	 * headers or local database sources.
	 */
	private Map<Integer, String> _pluginMapSourcesIndexes = new HashMap<Integer, String>();
	private List<String> _ewalkPlugins;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
		
		View rootView = inflater.inflate(R.layout.activity_maps_offline_map_sources, container, false);
		_ewalkPlugins = PluginsHelper.getInstance(getActivity()).getPlugins();
		_mapsListView = (ListView) rootView.findViewById(R.id.offline_overlay_maps_listView);
		
        // Multiple choice, unlike base maps, since several offline overlays can be displayed
        // together.
        _mapsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
		_noSourcesMessageTextView = (TextView) rootView.findViewById(R.id.no_offline_map_message_textview);
		
		_mapsListViewAdapter = new MapSourceListAdapter(getActivity(), _mapsListView, new ArrayList<MapSourceListAdapterItem>());
		
		_mapsListViewAdapter.setOnClickListener(new MapSourceListAdapter.OnClickListener() {

			@Override
			public void onSourceSelected(MapSource source, int position) {
				
				String plugin = _pluginMapSourcesIndexes.get(position);
        		if (plugin == null) {
        			// Stores the isDisplayed value the source carries when the listener runs, so
        			// ticking and unticking go through the same call.
        			SQLiteHelper.getInstance(getActivity()).setOfflineMapSourceDisplayed((OfflineMapSource) source, source.isDisplayed());
        		} else {
        			try {
        				PluginsHelper.getInstance(getActivity()).setOfflineMapSourceDisplayed(source.getId(), source.isDisplayed(), plugin);
        			} catch (Exception e) {
        				e.printStackTrace();
        				// Show the state the plugin actually kept.
        				reloadOfflineMapSourcesList();
        				// Returning here skips setResult, since no change was stored.
        				return;
        			}
        		}
				
				getActivity().setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
			}

			@Override
			public void onHandleButtonClick(MapSource source, int position) {
				
				// The lookup is null for local sources, so the edit screen then receives a null
				// MAP_SOURCE_PLUGIN_PACKAGE_NAME extra.
				String plugin = _pluginMapSourcesIndexes.get(position);
				Intent editIntent = new Intent(getActivity(), HandleOfflineMapSourceActivity.class);
				editIntent.putExtra("MAP_SOURCE_ID", source.getId());
				editIntent.putExtra("MAP_SOURCE_PLUGIN_PACKAGE_NAME", plugin);
				// Started from the fragment, so the result comes back to this fragment's
				// onActivityResult.
				startActivityForResult(editIntent, MapsActivity.EDIT_OFFLINE_MAP_SOURCE_ACTIVITY);
			}
		});
				
		_mapsListView.setAdapter(_mapsListViewAdapter);
		
        reloadOfflineMapSourcesList();

        return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_MUST_RELOAD_MAPS: the map sources were changed
		if(resultCode == MainActivity.RESULT_MUST_RELOAD_MAPS) {
			// Passes the change on as the activity's result before rebuilding the list.
			getActivity().setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
            reloadOfflineMapSourcesList();
		}
	}
	
    /**
     * Reload the lists of overlay offline maps
     */
    @SuppressWarnings("deprecation")
	public void reloadOfflineMapSourcesList() {
    	
    	// The adapter is created in onCreateView, so a call before the view exists does nothing.
    	if (_mapsListViewAdapter != null) {
    	
	    	ArrayList<MapSourceListAdapterItem> items = new ArrayList<MapSourceListAdapterItem>();
			
			ArrayList<OfflineMapSource> offlineMapSources = SQLiteHelper.getInstance(getActivity()).getOfflineMapSources();
	
			// The local header is added only when there are local sources to follow it.
			if (offlineMapSources.isEmpty() == false) {
				
				items.add(new MapSourceListAdapterItem(getString(R.string.maps_activity_editable_offline_maps_header)));
				for (OfflineMapSource offlineMapSource : offlineMapSources)
					items.add(new MapSourceListAdapterItem(offlineMapSource));
			}
			_pluginMapSourcesIndexes.clear();
			// Stays true unless some plugin contributes at least one source; together with an
			// empty local list it selects the empty-state message.
			boolean noOfflineMapsInPlugins = true;
	        for (String plugin : _ewalkPlugins) {
	        	if (PluginsHelper.getInstance(getActivity()).getPluginCapabilities(plugin).contains(PluginsHelper.PluginCapability.PROVIDE_OFFLINE_MAP_SOURCES)) {
	        		if(PluginsHelper.getInstance(getActivity()).isPluginEnabled(plugin) == true) {
			       String pluginName = PluginsHelper.getInstance(getActivity()).getPluginTitle(plugin);
			       if(pluginName != null && pluginName.isEmpty() == false) {
			    	   ArrayList<OfflineMapSource> pluginOfflineMapSources = PluginsHelper.getInstance(getActivity()).getOfflineMapSourcesFromPlugin(plugin);
		        	   if (pluginOfflineMapSources.isEmpty() == false) {
		        		   noOfflineMapsInPlugins = false;
		        		   items.add(new MapSourceListAdapterItem(getString(R.string.maps_activity_plugin_offline_maps_header).replace("$1", pluginName)));
			        	   for (OfflineMapSource offlineMapSource : pluginOfflineMapSources) {
			        		   // Key is the index the source is about to take. Example: header at
			        		   // 0, three local sources at 1 to 3, plugin header at 4, so that
			        		   // plugin's sources are keyed 5, 6 and onward.
			        		   _pluginMapSourcesIndexes.put(items.size(), plugin);
			        		   items.add(new MapSourceListAdapterItem(offlineMapSource));
			        	   }
		        	   }
			       }
	        		}
	        	}
	        }
	        
	        // When both lists are empty the list is hidden and the message shown, otherwise the
	        // reverse, so exactly one of the two views is visible.
	        if(offlineMapSources.isEmpty() && noOfflineMapsInPlugins) {
	        	_mapsListView.setVisibility(View.GONE);
	        	_noSourcesMessageTextView.setVisibility(View.VISIBLE);

	        	// replace the "$1" placeholder of the message with the download icon
	        	String text = getString(R.string.maps_activity_offline_map_source_empty_list_textview);
        		Drawable icon = getResources().getDrawable(R.drawable.ic_action_download_dark);
        		if (icon != null) {
        			// Sizes the icon to a square of the text's line height so it sits in line with
        			// the words.
        			icon.setBounds(0, 0, _noSourcesMessageTextView.getLineHeight(), _noSourcesMessageTextView.getLineHeight());
        			ImageSpan imageSpan = new ImageSpan(icon);
        			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        			int index = text.indexOf("$1");
        			// The span covers the two characters of $1, so the icon is drawn in their
        			// place; if the drawable is null the text keeps whatever the layout set.
        			ssb.setSpan(imageSpan, index, index + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        			_noSourcesMessageTextView.setText(ssb);
        		}
	        } else {
	        	_mapsListView.setVisibility(View.VISIBLE);
	        	_noSourcesMessageTextView.setVisibility(View.GONE);
	        }
	        
	        // The adapter's contents are swapped in one pass once the new list is complete.
	        _mapsListViewAdapter.clear();
	        _mapsListViewAdapter.addAll(items);
	        _mapsListViewAdapter.notifyDataSetChanged();
    	}
    }
}
