/*
 * Hosts a pager of plugin fragments, installed and available, driven by two action-bar tabs. The
 * tabs and the pager are kept in step both ways: selecting a tab moves the pager, and swiping a
 * page selects the matching tab. The menu closes the screen or opens a help page in the web view.
 * reloadPlugins reaches both fragments through the pager adapter and makes each fetch its list
 * again.
 */
package com.at.ewalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.at.ewalk.R;
import com.at.ewalk.ui.PluginsActivityTabsPagerAdapter;

public class PluginsActivity extends CustomActivity implements ActionBar.TabListener
{
	/* members */
	private ViewPager		_viewPager;
	private ActionBar		_actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* setting layout */
		setContentView(R.layout.activity_plugins);

		/* setting up actionbar */
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		/* getting views */
		_viewPager			= (ViewPager) findViewById(R.id.pager);

		/* setting up children fragments */
		_actionBar = getSupportActionBar();
		PluginsActivityTabsPagerAdapter tabsPagerAdapter = new PluginsActivityTabsPagerAdapter(getSupportFragmentManager());
		_viewPager.setAdapter(tabsPagerAdapter);
		// Tab navigation mode is set before the tabs are added.
		_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


		/* adding installed and available plugins tabs */
		_actionBar.addTab(_actionBar.newTab().setText(getString(R.string.plugins_activity_installed_plugins_tab_title)).setTabListener(this));
		// A tab's position is used directly as the page index, so these tabs must be added in the
		// same order as the adapter's pages.
		_actionBar.addTab(_actionBar.newTab().setText(getString(R.string.plugins_activity_available_plugins_tab_title)).setTabListener(this));

		/* adding change page on swipe listener */
		_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				/* changing action bar to selected page reported */
				_actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Moving the pager fires onPageSelected, which selects this same tab again.
		_viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		/* inflating menu */
		getMenuInflater().inflate(R.menu.plugins_activity_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Home and validate both simply close the screen, and nothing is saved here.
		if (itemId == android.R.id.home || itemId == R.id.maps_activity_action_validate)
		{
			finish();
			return true;
		}
		else if (itemId == R.id.plugins_activity_menu_action_help)
		{
			Intent helpIntent = new Intent(this, WebViewActivity.class);
			helpIntent.putExtra("title", getString(R.string.webview_activity_title_help));
			helpIntent.putExtra("html-file", "html/pages/help_plugins_activity.html");
			startActivity(helpIntent);
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Both fragments are fetched again, so either tab shows the current plugin state after a
	 * change.
	 */
	public void reloadPlugins()
	{
        ((PluginsActivityTabsPagerAdapter)_viewPager.getAdapter()).getAvailablePluginsFragment().fetchAvailablePlugins();
        ((PluginsActivityTabsPagerAdapter)_viewPager.getAdapter()).getInstalledPluginsFragment().fetchInstalledPlugins();
	}
}
