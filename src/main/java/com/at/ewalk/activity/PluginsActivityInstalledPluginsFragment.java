/*
 * Lists the plugins PluginsHelper reports as installed and launches the one the user taps.
 * onCreateView finds the list and message views. onResume refreshes the list from PluginsHelper
 * and shows either the list or the message, depending on whether any plugin is present.
 * onItemClick asks the package manager for the plugin's launch intent and starts it.
 */
package com.at.ewalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.entity.PluginInfos;
import com.at.ewalk.ui.PluginListAdapter;

import java.util.ArrayList;

public class PluginsActivityInstalledPluginsFragment extends Fragment
    implements PluginListAdapter.OnItemClickListener {
  /**
   * Set in onCreateView; fetchInstalledPlugins relies on them, so it must run after that.
   */
  private ListView _listView;
  private TextView _textView;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View rootView =
        inflater.inflate(
            R.layout.activity_plugins_installed_plugins,
            container,
            false);

    this._listView = (ListView) rootView.findViewById(R.id.listview);
    this._textView = (TextView) rootView.findViewById(R.id.no_installed_plugin_textview);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refreshing on each resume keeps the list current when plugins are installed or removed
    // elsewhere.
    fetchInstalledPlugins();
  }

  public void fetchInstalledPlugins() {
    ArrayList<PluginInfos> pluginsInfos =
        PluginsHelper.getInstance(getActivity()).getPluginsInfos();

    // With no installed plugins, the list is hidden and the message is shown instead.
    if (pluginsInfos.size() > 0) {
      PluginListAdapter adapter =
          new PluginListAdapter(
              getActivity(),
              this._listView,
              pluginsInfos,
              PluginListAdapter.PluginInfosSource.INSTALLLED);
      adapter.setOnClickItemListener(this);
      this._listView.setAdapter(adapter);
      this._listView.setVisibility(View.VISIBLE);
      this._textView.setVisibility(View.GONE);
    } else {
      this._listView.setVisibility(View.GONE);
      this._textView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onItemClick(PluginInfos infos) {
    Intent intent = getActivity().getPackageManager()
                        .getLaunchIntentForPackage(infos.getPackageName());
    // getLaunchIntentForPackage returns null when the package has no launcher activity or is not
    // installed; the tap is then ignored.
    if (intent == null) {
      return;
    }
    // setFlags replaces, rather than adds to, any flags the launch intent already carried.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // A boolean extra lets the launched plugin tell that it was started from this list.
    intent.putExtra("started-from-ewalk", true);
    startActivity(intent);
  }
}
