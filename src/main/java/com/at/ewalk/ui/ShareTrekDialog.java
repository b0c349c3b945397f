/*
 * Shows a dialog listing the apps that can receive a trek file, either as the original Google
 * Earth-type file or as a GPX copy made on demand, and passes the tapped entry to the hosting
 * activity. onCreateDialog builds the view, restores saved state and fills the list. Toggling the
 * checkbox reloads the list. The two background loaders share _loadGeneration so that only the
 * newest load reaches the adapter, and _trekConvertedInGpx lets a later GPX load reuse an earlier
 * conversion.
 */
package com.at.ewalk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.at.ewalk.R;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.utils.GpxHelper;
import com.at.ewalk.utils.Utils;
import com.at.jkp.KmlFileParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class ShareTrekDialog extends DialogFragment {
	private static String EXTRA_TITLE = "EXTRA_TITLE";
	private static String EXTRA_TREK = "EXTRA_TREK";
	private static String STATE_TREK_CONVERTED_IN_GPX = "STATE_TREK_CONVERTED_IN_GPX";
	private static String STATE_CONVERT_TO_GPX_CHECKBOX_CHECKED = "STATE_CONVERT_TO_GPX_CHECKBOX_CHECKED";
	private CheckBox _convertToGpxCheckBox;
	private File _trek;
	private File _trekConvertedInGpx;
	private ProgressBar _progressBar;
	private ListView _listView;
	private IconListAdapter _listViewAdapter;
	/**
	 * Raised by each background load, and a load's result is applied only if its captured value
	 * still equals this field. For example, toggling the checkbox twice starts loads 1 and 2; if
	 * load 1 finishes last, 1 != 2 and its items are dropped.
	 */
	private int _loadGeneration;
	
	/**
	 * Implemented by the hosting activity to receive the chosen entry; if the activity does not
	 * implement it, taps on the list do nothing.
	 */
	public interface ShareTrekDialogListener {
        public void onItemClick(ShareTrekDialog dialog, IconListAdapter.IconListItem item);
	}
	
	/**
	 * Stores the resolved title string and the trek file in the arguments bundle, so they survive
	 * recreation of the fragment.
	 */
	public static ShareTrekDialog newInstance(Context ctx, int titleRes, File trek) {
		ShareTrekDialog frag = new ShareTrekDialog();
		Bundle args = new Bundle(4);
		args.putString(EXTRA_TITLE, ctx.getString(titleRes));
		args.putSerializable(EXTRA_TREK, trek);
		frag.setArguments(args);
		return frag;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = getArguments().getString(EXTRA_TITLE);
		_trek = (File)getArguments().getSerializable(EXTRA_TREK);
		final ShareTrekDialogListener listener = (getActivity() instanceof ShareTrekDialogListener ? (ShareTrekDialogListener)getActivity() : null);
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(title);

        // Inflate the layout for this fragment
	    LinearLayout linearLayout = new LinearLayout(getActivity());
	    getActivity().getLayoutInflater().inflate(R.layout.alertdialog_share_trek, linearLayout);
	    builder.setView(linearLayout);

	    _listView = (ListView)linearLayout.findViewById(R.id.listview);
	    _convertToGpxCheckBox = (CheckBox)linearLayout.findViewById(R.id.convertToGpxCheckbox);
	    _progressBar = (ProgressBar)linearLayout.findViewById(R.id.progressBar);

	    _listViewAdapter = new IconListAdapter(getActivity(), new ArrayList<IconListAdapter.IconListItem>(), R.layout.ui_alertdialog_icon_list_list_item);
	    _listView.setAdapter(_listViewAdapter);

	    // Restores the GPX copy and checkbox state before the first load, so a recreated dialog
	    // shows the same list and can reuse the earlier conversion.
	    if (savedInstanceState != null) {
	    	_trekConvertedInGpx = (File)savedInstanceState.getSerializable(STATE_TREK_CONVERTED_IN_GPX);
		    _convertToGpxCheckBox.setChecked(savedInstanceState.getBoolean(STATE_CONVERT_TO_GPX_CHECKBOX_CHECKED, false));
	    }

	    // On creation the KML list is filled synchronously, while the GPX list always loads in the
	    // background because it may need a conversion.
	    if (_convertToGpxCheckBox.isChecked())
		    showGpxApps();
	    else
	    	showKmlAppsSync();

	    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			    if (listener != null) {
				    IconListAdapter.IconListItem item = _listViewAdapter.getItem(position);
				    listener.onItemClick(ShareTrekDialog.this, item);
			    }
		    }
	    });

	    // Reads the checkbox state after the click to pick which list to load; each call starts a
	    // new generation that supersedes any load still running.
	    _convertToGpxCheckBox.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    if (_convertToGpxCheckBox.isChecked()) {
				    showGpxApps();
			    } else {
				    showKmlApps();
			    }
		    }
	    });

	    return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(STATE_TREK_CONVERTED_IN_GPX, _trekConvertedInGpx);
		outState.putSerializable(STATE_CONVERT_TO_GPX_CHECKBOX_CHECKED, _convertToGpxCheckBox.isChecked());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Queries apps for the original trek on the calling thread and builds one entry per share
	 * intent from the name and icon extras the intent carries.
	 */
	private void showKmlAppsSync() {
		_listViewAdapter.clear();
		ArrayList<IconListAdapter.IconListItem> items = new ArrayList<>();
		ArrayList<Intent> shareFileApps = Utils.getShareFileApps(getActivity(), _trek, "application/vnd.google-earth.*");
		for (int i = 0; i < shareFileApps.size(); ++i) {
			// Get app name from intent
			Intent intent = shareFileApps.get(i);
			String appName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
			Bitmap bitmap = (Bitmap)intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
			items.add(new IconListAdapter.IconListItem(appName, bitmap, true, intent));
		}
		_listViewAdapter.addAll(items);
		_listViewAdapter.notifyDataSetChanged();
	}

	private void showKmlApps() {
		final Activity activity = getActivity();
		// Taken before the thread starts so the UI callback can tell whether a newer load has
		// replaced this one.
		final int generation = ++_loadGeneration;
		_listViewAdapter.clear();
		_listViewAdapter.notifyDataSetChanged();
		_listView.setVisibility(View.GONE);
		_progressBar.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Waits about 300 ms before querying; an interrupt only ends the wait early, and
				// the load continues.
				try { Thread.sleep(300); } catch (InterruptedException e) { }
				final ArrayList<IconListAdapter.IconListItem> items = new ArrayList<>();
				ArrayList<Intent> shareFileApps = Utils.getShareFileApps(activity, _trek, "application/vnd.google-earth.*");
				for (int i = 0; i < shareFileApps.size(); ++i) {
					// Get app name from intent
					Intent intent = shareFileApps.get(i);
					String appName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
					Bitmap bitmap = (Bitmap)intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
					items.add(new IconListAdapter.IconListItem(appName, bitmap, true, intent));
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A stale result: a later load has already cleared the adapter, so these
						// items must not be appended.
						if (generation != _loadGeneration)
							return;
						_listViewAdapter.addAll(items);
						_listViewAdapter.notifyDataSetChanged();
						_listView.setVisibility(View.VISIBLE);
						_progressBar.setVisibility(View.GONE);
					}
				});
			}
		});
		thread.start();
	}

	private void showGpxApps() {
		final Activity activity = getActivity();
		final int generation = ++_loadGeneration;
		_listViewAdapter.clear();
		_listViewAdapter.notifyDataSetChanged();
		_listView.setVisibility(View.GONE);
		_progressBar.setVisibility(View.VISIBLE);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try { Thread.sleep(300); } catch (InterruptedException e) { }
				final ArrayList<IconListAdapter.IconListItem> items = new ArrayList<>();
				try {
					// If a trek conversion was already ran, use existing; otherwise, create a new one
					File dest = _trekConvertedInGpx;
					// Converts only when there is no earlier copy or its file is gone. The temp
					// name keeps the trek name up to its last dot, so walk.kml gives the prefix
					// walk-- and a file such as walk--123.gpx in the temp folder. The creator
					// label names the free build, or the paid build with its version name.
					if (dest == null || !dest.exists()) {
						String fileName = _trek.getName();
						String prefix = fileName.substring(0, fileName.lastIndexOf(".")) + "--";
						dest = File.createTempFile(prefix, ".gpx", FileSystemHelper.getTempFolder(activity));
						boolean runningFreeVersion = Utils.isRunningFreeVersion(activity);
						String appPackageName = activity.getApplicationContext().getPackageName();
						String appVersionName = Utils.getAppVersionName(activity, appPackageName);
						String creator = "E-walk " + (runningFreeVersion ? "Free" : "Pro v" + appVersionName);
						GpxHelper.convertToGpx(_trek, dest, creator);
						// Set only after a successful conversion, so a failed conversion is tried
						// again on the next GPX load.
						_trekConvertedInGpx = dest;
					}
					ArrayList<Intent> shareFileApps = Utils.getShareFileApps(activity, dest, "application/gpx+xml");
					for (int i = 0; i < shareFileApps.size(); ++i) {
						// Get app name from intent
						Intent intent = shareFileApps.get(i);
						String appName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
						Bitmap bitmap = (Bitmap)intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
						items.add(new IconListAdapter.IconListItem(appName, bitmap, true, intent));
					}
				} catch (KmlFileParser.InvalidKmlFileException
						| ParserConfigurationException
						| SAXException
						| TransformerException
						| IOException e) {
					// After a failure the error is printed and the callback still runs, so the
					// spinner is replaced, with an empty list if the conversion itself failed.
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (generation != _loadGeneration)
							return;
						_listViewAdapter.addAll(items);
						_listViewAdapter.notifyDataSetChanged();
						_listView.setVisibility(View.VISIBLE);
						_progressBar.setVisibility(View.GONE);
					}
				});
			}
		});
		thread.start();
	}
}
