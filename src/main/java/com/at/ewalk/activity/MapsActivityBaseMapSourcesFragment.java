/*
 * Builds and manages the base-map tab: a single-choice list with a "none" entry, core sources,
 * editable sources and one section per enabled plugin that provides base maps. Choosing a row
 * makes it the only displayed base map by clearing the displayed flag in every plugin's content
 * provider and in the local database, then setting it where that source lives. The handle button
 * opens the XYZ or WMS edit screen. reloadBaseMapsList rebuilds both the rows and the
 * position-to-plugin map that tells local and plugin sources apart; it runs when the view is
 * created and after edits.
 */
package com.at.ewalk.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.at.ewalk.R;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.SQLiteHelper;
import com.at.ewalk.model.entity.BaseMapSource;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.ui.MapSourceListAdapter;
import com.at.ewalk.ui.MapSourceListAdapterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsActivityBaseMapSourcesFragment extends Fragment {

	/**
	 * Created in onCreateView; reloadBaseMapsList does nothing while it is still null.
	 */
	private MapSourceListAdapter _mapsListViewAdapter;
	
	/**
	 * Maps a row index to the package name of the plugin owning that source. Rows without an entry
	 * (the none entry, headers, core and editable sources) belong to the local database.
	 */
	private Map<Integer, String> _pluginMapSourcesIndexes = new HashMap<Integer, String>();
	private List<String> _ewalkPlugins;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle args) {
		
		View rootView = inflater.inflate(R.layout.activity_maps_base_maps_sources, container, false);
		_ewalkPlugins = PluginsHelper.getInstance(getActivity()).getPlugins();
		
		ListView mapsListView = (ListView) rootView.findViewById(R.id.base_map_listview);

		// Single choice because only one base map is displayed at a time.
		mapsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		_mapsListViewAdapter = new MapSourceListAdapter(getActivity(), mapsListView, new ArrayList<MapSourceListAdapterItem>());
		
		_mapsListViewAdapter.setOnClickListener(new MapSourceListAdapter.OnClickListener() {
			
			@Override
			public void onSourceSelected(MapSource source, int position) {
				// A null lookup means the row is a local source, the "none" entry included.
				String plugin = _pluginMapSourcesIndexes.get(position);
        		if (plugin == null) {
					// Clear the displayed flag in every plugin, then update the core table (useful when switching from a plugin base map to a core base map)
					try {
						// Plugins are cleared first so a plugin base map chosen earlier stops
						// showing when a local one is picked. An exception in one plugin skips the
						// remaining plugins, but the local source is still set after the catch.
						for (String pluginPackageName : _ewalkPlugins) {
							ContentValues cv = new ContentValues();
		    				cv.put("is_displayed", Integer.valueOf(0));
		    				getActivity().getContentResolver().update(
		    						Uri.parse("content://" + pluginPackageName + "/base_map_source"), cv, null, null);
		    			}
					} catch (Exception e) {e.printStackTrace();}
					
					SQLiteHelper.getInstance(getActivity()).setDisplayedBaseMapSource((BaseMapSource) source);
				} else {
					try {
						// Clearing the local choice and then every plugin leaves nothing
						// displayed, so the update below makes the chosen plugin row the only
						// flagged one.
						SQLiteHelper.getInstance(getActivity()).setDisplayedBaseMapSource(null);
						
						for (String pluginPackageName : _ewalkPlugins) {
							ContentValues cv = new ContentValues();
	    					cv.put("is_displayed", Integer.valueOf(0));
	    					getActivity().getContentResolver().update(
	    							Uri.parse("content://" + pluginPackageName + "/base_map_source"), cv, null, null);
	    				}
		    				
		    			ContentValues cv = new ContentValues();
		    			cv.put("is_displayed", Integer.valueOf(1));
	    				// Only the row whose id_base_map_source equals the source id is flagged,
	    				// and only in the owning plugin's provider.
	    				getActivity().getContentResolver().update(
	    						Uri.parse("content://" + plugin + "/base_map_source"), cv, "id_base_map_source = ?",
	    						new String[] {String.valueOf(source.getId())});
					} catch (Exception e) {e.printStackTrace();}
        		}
        		
				// Set on every selection so the caller reloads its maps when this screen closes.
				getActivity().setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
			}

			@Override
			public void onHandleButtonClick(MapSource source, int position) {
				
				BaseMapSource baseMapSource = (BaseMapSource) source;
				
				// Only XYZ and WMS sources have an edit screen; any other protocol ignores the
				// button. Both screens are started from the fragment, so their results arrive in
				// this fragment's onActivityResult.
				switch(baseMapSource.getProtocol()) {
					case XYZ :
						Intent editIntent = new Intent(getActivity(), AddOrHandleXYZMapSourceActivity.class);
						editIntent.putExtra("ACTION", AddOrHandleXYZMapSourceActivity.Action.EDIT.name());
						editIntent.putExtra("MAP_SOURCE_ID", source.getId());
						editIntent.putExtra("TYPE", AddOrHandleXYZMapSourceActivity.Type.BASE_MAP_SOURCE.name());
						startActivityForResult(editIntent, MapsActivity.EDIT_BASE_MAP_SOURCE_ACTIVITY);
						break;
					case WMS :
						Intent modifyWMSIntent = new Intent(getActivity(), HandleWMSMapSourceActivity.class);
						modifyWMSIntent.putExtra("MAP_SOURCE_ID", source.getId());
						modifyWMSIntent.putExtra("TYPE", HandleWMSMapSourceActivity.Type.BASE_MAP_SOURCE.name());
						startActivityForResult(modifyWMSIntent, MapsActivity.EDIT_BASE_MAP_SOURCE_ACTIVITY);
						break;
					default:
						break;
				}
			}
		});
				
		mapsListView.setAdapter(_mapsListViewAdapter);
		
        reloadBaseMapsList();
        
        return rootView;
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_MUST_RELOAD_MAPS: the map sources were changed
		if(resultCode == MainActivity.RESULT_MUST_RELOAD_MAPS) {
			// Passes the change on as the activity's result before rebuilding the list, so the
			// caller also reloads.
			getActivity().setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
            reloadBaseMapsList();
		}
	}
	
    /**
     * Reload the list of base maps
     */
    public void reloadBaseMapsList() {
    
    	if (_mapsListViewAdapter != null) {
    		
    		ArrayList<MapSourceListAdapterItem> items = new ArrayList<MapSourceListAdapterItem>();
    				
    		BaseMapSource noneBaseMapSource = SQLiteHelper.getInstance(getActivity()).getNoneBaseMapSource();
    		
    		ArrayList<BaseMapSource> coreBaseMapSources = SQLiteHelper.getInstance(getActivity()).getCoreBaseMapSources();
			
			ArrayList<BaseMapSource> editableBaseMapSources = SQLiteHelper.getInstance(getActivity()).getEditableBaseMapSources();
			
			// Row order: the "none" source at index 0, a header, the core sources, then an
			// editable header with its sources only if there are any, then the plugin sections.
			items.add(new MapSourceListAdapterItem(noneBaseMapSource));
			
    		items.add(new MapSourceListAdapterItem(getString(R.string.maps_activity_not_editable_base_maps_header)));
			
			for (BaseMapSource baseMapSource : coreBaseMapSources)
				items.add(new MapSourceListAdapterItem(baseMapSource));
			
			if(editableBaseMapSources.isEmpty() == false) {

				items.add(new MapSourceListAdapterItem(getString(R.string.maps_activity_editable_base_maps_header)));
				for (BaseMapSource baseMapSource : editableBaseMapSources)
					items.add(new MapSourceListAdapterItem(baseMapSource));
			}
			// Cleared alongside the item rebuild so indexes from the previous list never point at
			// the wrong rows.
			_pluginMapSourcesIndexes.clear();
			// One try covers every plugin: an exception stops the remaining plugins, but the rows
			// gathered so far are still shown.
			try {
				for (String plugin : _ewalkPlugins) {
					// A plugin gets a section only if it declares base-map capability, is enabled,
					// has a non-empty title and returns at least one source; the title replaces $1
					// in the header text.
					if (PluginsHelper.getInstance(getActivity()).getPluginCapabilities(plugin).contains(PluginsHelper.PluginCapability.PROVIDE_BASE_MAP_SOURCES)) {
						if (PluginsHelper.getInstance(getActivity()).isPluginEnabled(plugin) == true) {
					       String pluginName = PluginsHelper.getInstance(getActivity()).getPluginTitle(plugin);
					       if(pluginName != null && pluginName.isEmpty() == false) {
					    	   ArrayList<BaseMapSource> pluginBaseMapSources = PluginsHelper.getInstance(getActivity()).getBaseMapSourcesFromPlugin(plugin);
					    	   if (pluginBaseMapSources.isEmpty() == false) {
					    		   items.add(new MapSourceListAdapterItem(getString(R.string.maps_activity_plugin_base_maps_header).replace("$1", pluginName)));
							       for (BaseMapSource baseMapSource : pluginBaseMapSources) {
							    	   // The key is items.size() read before the add, which is the
							    	   // index the source is about to take. Example: none at 0,
							    	   // header at 1, two core sources at 2 and 3, no editable
							    	   // ones, plugin header at 4, so the plugin's two sources are
							    	   // keyed 5 and 6.
							    	   _pluginMapSourcesIndexes.put(items.size(), plugin);
							    	   items.add(new MapSourceListAdapterItem(baseMapSource));
							       }
				               }
					       }
			            }
					}
				}
			} catch (Exception e) {e.printStackTrace();}
			
			// The adapter's contents are swapped in one pass once the new list is complete.
			_mapsListViewAdapter.clear();
			_mapsListViewAdapter.addAll(items);
			_mapsListViewAdapter.notifyDataSetChanged();
    	}
    }
}
