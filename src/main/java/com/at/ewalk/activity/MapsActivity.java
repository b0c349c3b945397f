/*
 * Hosts the map-source settings screen: a ViewPager of three pages (base maps, online overlays,
 * offline overlays) kept in step with three action-bar tabs, each side driving the other. The
 * options menu closes the screen or launches screens to add a base or overlay source, import an
 * offline source or show help. When an add or import screen returns any result other than
 * cancelled, onActivityResult reloads the matching page's list, switches to that page and sets
 * RESULT_MUST_RELOAD_MAPS as this activity's result.
 */
package com.at.ewalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.at.ewalk.R;
import com.at.ewalk.ui.MapsActivityTabsPagerAdapter;

public class MapsActivity extends CustomActivity implements ActionBar.TabListener {

	private ViewPager _viewPager;
    private ActionBar _actionBar;
    
    /**
     * Request codes the tab fragments pass when they start edit screens; public so the fragments
     * can reach them, and 3 to 5 so they stay distinct from the private codes 0 to 2 below.
     */
    public final static int EDIT_BASE_MAP_SOURCE_ACTIVITY = 3;
    public final static int EDIT_OVERLAY_MAP_SOURCE_ACTIVITY = 4;
    public final static int EDIT_OFFLINE_MAP_SOURCE_ACTIVITY = 5;
    
    /**
     * Request codes for screens launched from this activity's menu; onActivityResult switches on
     * them to pick the page to reload.
     */
    private final static int NEW_BASE_MAP_SOURCE_ACTIVITY = 0;
    private final static int NEW_OVERLAY_MAP_SOURCE_ACTIVITY = 1;
    private final static int IMPORT_OFFLINE_MAP_SOURCE_ACTIVITY = 2;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		
		// Shows the up arrow, which onOptionsItemSelected handles as a plain close.
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
		_viewPager = (ViewPager) findViewById(R.id.pager);
		_actionBar = getSupportActionBar();
		// Tabs and pages are linked only by index, so the tab order added below (base, online
		// overlay, offline overlay) must match the adapter's positions 0, 1 and 2.
		MapsActivityTabsPagerAdapter tabsPagerAdapter = new MapsActivityTabsPagerAdapter(this, getSupportFragmentManager());

        _viewPager.setAdapter(tabsPagerAdapter);
        _actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                
        _actionBar.addTab(_actionBar.newTab().setText(getString(R.string.maps_activity_basemap_tab_title))
                .setTabListener(this));
        _actionBar.addTab(_actionBar.newTab().setText(getString(R.string.maps_activity_online_overlay_tab_title))
                .setTabListener(this));
        _actionBar.addTab(_actionBar.newTab().setText(getString(R.string.maps_activity_offline_overlay_tab_title))
                .setTabListener(this));
        
        
        /**
         * on swiping the viewpager make respective tab selected
         * */
        _viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Keeps the tab bar in step when the user swipes; onTabSelected handles the opposite
            // direction.
            @Override
            public void onPageSelected(int position) {
                // on changing the page
                // make respected tab selected
                _actionBar.setSelectedNavigationItem(position);
            }
             
            // Scroll progress is not needed; only the page finally selected matters.
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
             
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// if user canceled activity, return
		if (resultCode == RESULT_CANCELED)
			return;
		
		FragmentPagerAdapter adapter;
		switch(requestCode) {
			case NEW_BASE_MAP_SOURCE_ACTIVITY:
				// Item 0 is cast to the base-map fragment, which relies on the adapter keeping
				// base maps at position 0.
				adapter = (FragmentPagerAdapter) _viewPager.getAdapter();
				MapsActivityBaseMapSourcesFragment baseMapsSourcesfragment = (MapsActivityBaseMapSourcesFragment) adapter.getItem(0);
                // RESULT_MUST_RELOAD_MAPS tells the caller that map sources changed. The fragments
                // set the same code.
                setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
				baseMapsSourcesfragment.reloadBaseMapsList();
				// Shows the page holding the new source; the page listener then selects its tab.
				_viewPager.setCurrentItem(0);
				break;
			case NEW_OVERLAY_MAP_SOURCE_ACTIVITY:
				adapter = (FragmentPagerAdapter) _viewPager.getAdapter();
				MapsActivityOverlayMapSourcesFragment overlayMapSourcesfragment = (MapsActivityOverlayMapSourcesFragment) adapter.getItem(1);
                setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
				overlayMapSourcesfragment.reloadOverlayMapSourcesList();
				_viewPager.setCurrentItem(1);
				break;
			case IMPORT_OFFLINE_MAP_SOURCE_ACTIVITY:
				adapter = (FragmentPagerAdapter) _viewPager.getAdapter();
				MapsActivityOfflineMapSourcesFragment offlineMapSourcesfragment = (MapsActivityOfflineMapSourcesFragment) adapter.getItem(2);
                setResult(MainActivity.RESULT_MUST_RELOAD_MAPS);
				offlineMapSourcesfragment.reloadOfflineMapSourcesList();
				_viewPager.setCurrentItem(2);
				break;
		}
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // on tab selected
        // show respected fragment view
        _viewPager.setCurrentItem(tab.getPosition());
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.maps_activity_menu, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Stays true for every item handled here; only unknown items defer to the superclass
		// result.
		boolean result = true;
		
		// handle tapping on the app icon
		int id = item.getItemId();
		// Home and validate both just close the screen. Any RESULT_MUST_RELOAD_MAPS has already
		// been set when a change happened.
		if (id == android.R.id.home || id == R.id.maps_activity_action_validate) {
			// Closing keeps whatever result was set earlier, so the caller reloads maps only if
			// something changed.
			finish();
		} else
			
		// handle tapping on Maps activity menu items
		if(id == R.id.maps_activity_action_new_base_map) {
			
			Intent newMapSourceIntent = new Intent(this, AddMapSourceActivity.class);
			// Base and overlay sources share one add screen and differ only by this TYPE extra,
			// which is the enum constant's name as a string.
			newMapSourceIntent.putExtra("TYPE", AddMapSourceActivity.Type.BASE_MAP_SOURCE.name());
			startActivityForResult(newMapSourceIntent, NEW_BASE_MAP_SOURCE_ACTIVITY);
		} else if(id == R.id.maps_activity_action_new_overlay_map) {
			
			Intent newMapSourceIntent = new Intent(this, AddMapSourceActivity.class);
			newMapSourceIntent.putExtra("TYPE", AddMapSourceActivity.Type.OVERLAY_MAP_SOURCE.name());
			startActivityForResult(newMapSourceIntent, NEW_OVERLAY_MAP_SOURCE_ACTIVITY);
		} else if(id == R.id.maps_activity_action_import_offline_map) {
			
			// Start the Offline Map Sources import
			Intent importIntent = new Intent(this, ImportOfflineMapSourceActivity.class);
			// Started for a result so that a successful import reloads the offline page in
			// onActivityResult.
			startActivityForResult(importIntent, IMPORT_OFFLINE_MAP_SOURCE_ACTIVITY);
		} else if(id == R.id.maps_activity_menu_action_help) {
			
			Intent helpIntent = new Intent(this, WebViewActivity.class);
			helpIntent.putExtra("title", getString(R.string.webview_activity_title_help));
			helpIntent.putExtra("html-file", "html/pages/help_maps_activity.html");
			// Started without a result, since viewing help changes no map source; the screen reads
			// the title and html-file extras.
			startActivity(helpIntent);
		} else {
			result = super.onOptionsItemSelected(item); 
		}
			
		return result;
	}
}
