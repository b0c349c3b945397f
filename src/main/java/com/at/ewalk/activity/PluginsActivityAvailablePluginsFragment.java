/*
 * Lists the plugins described in a bundled JSON asset that are not yet installed, and offers to
 * open a store page for the one the user taps. onCreateView finds the list and message views;
 * onResume then calls fetchAvailablePlugins, which reads the asset, drops entries whose package
 * PluginsHelper reports as installed, and either binds a PluginListAdapter or shows the message.
 * fetchAvailablePlugins uses those views, so it needs onCreateView to have run first. A tap
 * reaches onItemClick, which shows a dialog whose install button opens the store.
 */
package com.at.ewalk.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.PluginsHelper;
import com.at.ewalk.model.entity.PluginInfos;
import com.at.ewalk.ui.PluginListAdapter;
import com.at.ewalk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginsActivityAvailablePluginsFragment extends Fragment
    implements PluginListAdapter.OnItemClickListener {
  /**
   * Set in onCreateView; fetchAvailablePlugins shows exactly one of these two views.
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
            R.layout.activity_plugins_available_plugins,
            container,
            false);

    this._listView = (ListView) rootView.findViewById(R.id.listview);
    this._textView =
        (TextView) rootView.findViewById(R.id.all_available_plugins_installed_textview);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refetching on every resume means a plugin installed while the user was away drops off the
    // list on return.
    fetchAvailablePlugins();
  }

  public void fetchAvailablePlugins() {
    ArrayList<String> installedPluginsPackageNames =
        PluginsHelper.getInstance(getActivity()).getPlugins();
    ArrayList<PluginInfos> availableAndNotInstalledPluginsInfos =
        new ArrayList<PluginInfos>();

    try {
      // Trying to fetch localized file
      String pluginsInfosFile = "plugins_infos/plugins_infos.json";
      String localizedPluginsInfosFile = "plugins_infos-" +
          Utils.getLanguage() + "/plugins_infos.json";
      AssetManager assets = getActivity().getAssets();
      // If Utils.getLanguage() returned "fr", the path tried is
      // "plugins_infos-fr/plugins_infos.json"; when that asset is missing, the default file is
      // used.
      pluginsInfosFile =
          Utils.assetExists(getActivity(), localizedPluginsInfosFile)
              ? localizedPluginsInfosFile
              : pluginsInfosFile;

      InputStream stream = assets.open(pluginsInfosFile);
      String pluginsInfosString;
      try {
        pluginsInfosString =
            new String(Utils.getByteArrayFromInputStream(stream));
      } finally {
        // Closing in finally releases the asset stream even when reading it throws.
        stream.close();
      }
      JSONArray pluginsInfos = new JSONArray(pluginsInfosString);

      for (int i = 0; i < pluginsInfos.length(); i++) {
        // Each element is expected to be an object carrying all six string keys read below.
        JSONObject pluginInfos = (JSONObject) pluginsInfos.get(i);

        // A per-entry catch means an entry missing a key is logged and skipped, while the
        // remaining entries still load.
        try {
          String packageName = pluginInfos.getString("packageName");

          // Only packages absent from PluginsHelper's installed list are kept.
          if (!installedPluginsPackageNames.contains(packageName)) {
            String title = pluginInfos.getString("title");
            String shortDescription = pluginInfos.getString("shortDescription");
            String description = pluginInfos.getString("description");
            String author = pluginInfos.getString("author");
            String contact = pluginInfos.getString("contact");

            availableAndNotInstalledPluginsInfos.add(
                new PluginInfos(
                    packageName,
                    title,
                    shortDescription,
                    description,
                    author,
                    contact,
                    true));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } catch (IOException | JSONException e) {
      e.printStackTrace();
    }

    // When nothing remains, the list is hidden and the message is shown. An adapter set on an
    // earlier resume stays attached but unseen.
    if (availableAndNotInstalledPluginsInfos.size() > 0) {
      PluginListAdapter adapter =
          new PluginListAdapter(
              getActivity(),
              this._listView,
              availableAndNotInstalledPluginsInfos,
              PluginListAdapter.PluginInfosSource.AVAILABLE);
      // Registering this fragment sends taps on list rows to onItemClick.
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
  public void onItemClick(final PluginInfos infos) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(infos.getTitle());
    builder.setMessage(infos.getDescription());

    // With a null listener, Cancel only dismisses the dialog.
    builder.setNegativeButton(R.string.common_cancel, null);
    builder.setPositiveButton(
        R.string.plugins_activity_available_plugins_tab_install_button,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // The market: URI is tried first. If no installed activity handles it, the
            // ActivityNotFoundException falls back to the same package's Play Store web page.
            try {
              startActivity(
                  new Intent(
                      Intent.ACTION_VIEW,
                      Uri.parse("market://details?id=" + infos.getPackageName())));
            } catch (ActivityNotFoundException e) {
              startActivity(
                  new Intent(
                      Intent.ACTION_VIEW,
                      Uri.parse(
                          "https://play.google.com/store/apps/details?id=" +
                          infos.getPackageName())));
            }
          }
        });

    builder.show();
  }
}
