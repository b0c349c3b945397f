/*
 * Supplies the two tabs of a pager, with installed plugins at position 0 and available plugins at
 * position 1. Both fragments are created once in the constructor, and getItem and the two getters
 * return those same instances, so callers reach the objects handed to the pager.
 */
package com.at.ewalk.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.at.ewalk.activity.PluginsActivityAvailablePluginsFragment;
import com.at.ewalk.activity.PluginsActivityInstalledPluginsFragment;

public class PluginsActivityTabsPagerAdapter extends FragmentPagerAdapter {
    private PluginsActivityInstalledPluginsFragment _installedPluginsFragment;
    private PluginsActivityAvailablePluginsFragment _availablePluginsFragment;

    public PluginsActivityTabsPagerAdapter(FragmentManager fm) {
        super(fm);
        _installedPluginsFragment = new PluginsActivityInstalledPluginsFragment();
        _availablePluginsFragment = new PluginsActivityAvailablePluginsFragment();
    }

    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case 0:
                return _installedPluginsFragment;
            case 1:
                return _availablePluginsFragment;
            default:
                // Not reached while getCount returns 2, since the pager only asks for positions 0
                // and 1.
                return null;
        }
    }

    @Override
    public int getCount() {
        // This count must stay in step with the cases handled in getItem.
        return 2;
    }

    public PluginsActivityInstalledPluginsFragment getInstalledPluginsFragment() {
        return _installedPluginsFragment;
    }

    public PluginsActivityAvailablePluginsFragment getAvailablePluginsFragment() {
        return _availablePluginsFragment;
    }
}
