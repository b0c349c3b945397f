/*
 * Fills a ListView with header rows and map source rows; each map source row shows its title, a
 * check mark, an optional description and, for editable sources, a handle button. The adapter
 * registers itself as the list's item click listener. A click updates the displayed flags on the
 * MapSource objects according to the list's choice mode, redraws the rows, then notifies the
 * OnClickListener set by the caller. Handle button clicks reach onClick, which finds the row
 * through the position stored in the button's tag. Offline sources get a description built from
 * their file size and zoom levels, which may be lowered by one on high-density screens.
 */
package com.at.ewalk.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.model.entity.MapSource;
import com.at.ewalk.model.entity.OfflineMapSource;
import com.at.ewalk.utils.Utils;

import java.util.ArrayList;

/**
 * Source of the rows of a ListFragment for the map sources called on the maps activity.
 */
public class MapSourceListAdapter extends ArrayAdapter<MapSourceListAdapterItem> implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Both flags are read once in the constructor, so this adapter does not see a later preference
	 * change.
	 */
	private boolean _isHighDensityScreenDevice;
	private boolean _mustOptimiseMapDisplayingForHighResolutionDevices;

	// Source of click's events
	public static class OnClickListener {
		/**
		 * Both callbacks have empty bodies, so a caller overrides only the one it needs.
		 */
		public void onSourceSelected(MapSource mapSource, int position) {
		}

		public void onHandleButtonClick(MapSource mapSource, int position) {
		}
	}

	private OnClickListener _listener;

	public MapSourceListAdapter(Context context, ListView listView, ArrayList<MapSourceListAdapterItem> list) {
		super(context, R.layout.activity_maps_web_map_sources_list_item, list);
		_isHighDensityScreenDevice = Utils.isHighDensityScreenDevice(context);
		_mustOptimiseMapDisplayingForHighResolutionDevices = PreferencesHelper
				.mustOptimiseMapDisplayingForHighResolutionDevices(context);
		// The adapter handles item clicks itself, which is why the ListView is passed to the
		// constructor.
		listView.setOnItemClickListener(this);
	}

	/**
	 * Set the listener for the click's events
	 */
	public void setOnClickListener(OnClickListener listener) {
		_listener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return MapSourceListAdapterItem.RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// MAP_SOURCE is type 0 and HEADER is type 1, so the list only hands back a convertView of
		// the same kind, and the null checks in getView are enough.
		return getItem(position).getRowType().ordinal();
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked or selected.
		return getItem(position).getRowType() != MapSourceListAdapterItem.RowType.HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MapSourceListAdapterItem item = getItem(position);

		if (item.getRowType() == MapSourceListAdapterItem.RowType.HEADER) {
			TextView titleTextView;
			View separatorView;

			if (convertView == null) {
				LayoutInflater inflateur = ((Activity) getContext()).getLayoutInflater();
				convertView = inflateur.inflate(R.layout.activity_maps_map_sources_list_header, parent, false);
			}
			titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
			separatorView = convertView.findViewById(R.id.separator_view);

			String header = item.getHeader();

			titleTextView.setText(header);
			// The separator line above a header is hidden only for a header at the top of the
			// list.
			separatorView.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
		}
		else {
			TextView titleTextView, descriptionTextView;
			CheckedTextView checkedTextView, checkedTextViewSingle, checkedTextViewMultiple;
			ImageButton handleButton;

			if (convertView == null) {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				convertView = inflater.inflate(R.layout.activity_maps_web_map_sources_list_item, parent, false);
			}

			// The parent must be a ListView, because its choice mode picks which check mark view
			// is used.
			ListView listView = (ListView) parent;
			MapSource mapSource = item.getMapSource();

			handleButton = (ImageButton) convertView.findViewById(R.id.handle_imagebutton);
			titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
			descriptionTextView = (TextView) convertView.findViewById(R.id.description_textview);
			checkedTextViewSingle = (CheckedTextView) convertView.findViewById(R.id.checkedtextview_single);
			checkedTextViewMultiple = (CheckedTextView) convertView.findViewById(R.id.checkedtextview_multiple);
			// Multiple choice shows the multiple-check view and hides the single one; any other
			// mode does the reverse.
			if (listView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
				checkedTextView = checkedTextViewMultiple;
				checkedTextViewSingle.setVisibility(View.GONE);
			}
			else {
				checkedTextView = checkedTextViewSingle;
				checkedTextViewMultiple.setVisibility(View.GONE);
			}

			titleTextView.setText(mapSource.getTitle());

			checkedTextView.setChecked(mapSource.isDisplayed());

			// In case the current item is an offline map source, write right away its min/max zoom levels
			// and file size
			if (mapSource instanceof OfflineMapSource) {
				OfflineMapSource offlineMapSource = (OfflineMapSource) mapSource;
				// If the current device is an high resolution device and the option "Optimize map
				// displaying for high-resolution devices" is set and offline map source uses 256x256
				// tiles then decrement the zoom levels to display
				boolean hiResOptimisation = mapSource.getTileSize().getWidth() == 256d
						&& mapSource.getTileSize().getHeight() == 256d && _isHighDensityScreenDevice
						&& _mustOptimiseMapDisplayingForHighResolutionDevices;

				int minZoomLevel = mapSource.getMinZoomLevel() - (hiResOptimisation ? 1 : 0);
				if (minZoomLevel < 0) minZoomLevel = 0;
				int maxZoomLevel = mapSource.getMaxZoomLevel() - (hiResOptimisation ? 1 : 0);

				// The string resource holds the placeholders $1, $2 and $3 for minimum zoom,
				// maximum zoom and file size.
				String sDescription = getContext().getString(R.string.maps_activity_offline_map_source_details_textview);
				sDescription = sDescription.replace("$1", "" + minZoomLevel);
				sDescription = sDescription.replace("$2", "" + maxZoomLevel);
				sDescription = sDescription.replace("$3", "" + Utils.fileSizeToString(offlineMapSource.getSourceFile()));

				descriptionTextView.setText(sDescription);
				descriptionTextView.setVisibility(View.VISIBLE);
				// A recycled row may have had its title stretched for a source without a
				// description, so its height is put back.
				restoreTitleHeight(titleTextView);
			}
			else if (mapSource.getDescription() != null && !mapSource.getDescription().isEmpty()) {
				descriptionTextView.setText(mapSource.getDescription());
				descriptionTextView.setVisibility(View.VISIBLE);
				restoreTitleHeight(titleTextView);
			}
			else {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
				// The layout height is saved in the tag only the first time, so a reused row never
				// overwrites it with MATCH_PARENT.
				if (titleTextView.getTag() == null) titleTextView.setTag(layoutParams.height);
				layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
				titleTextView.setLayoutParams(layoutParams);
				descriptionTextView.setVisibility(View.GONE);
			}

			if (mapSource.isEditable()) {
				// Display the "handle" icon and associate its on-click listener
				handleButton.setTag(position);
				handleButton.setOnClickListener(this);
				handleButton.setVisibility(View.VISIBLE);
			}
			else {
				handleButton.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Gives the title back the height from its layout, kept in its tag when it was enlarged.
	 */
	private static void restoreTitleHeight(TextView titleTextView) {
		Object tag = titleTextView.getTag();
		// No tag means the title was never stretched and still has its layout height.
		if (tag != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
			layoutParams.height = (Integer) tag;
			titleTextView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MapSourceListAdapterItem item = getItem(position);
		if (item.getRowType() != MapSourceListAdapterItem.RowType.HEADER) {
			MapSource mapSource = getItem(position).getMapSource();
			ListView listView = (ListView) parent;
			// Single choice clears the displayed flag on every map source row, then sets it on the
			// clicked one; other modes toggle only the clicked source.
			if (listView.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
				// The only visible map source must be the selected one
				for (int i = 0; i < getCount(); i++) {
					MapSourceListAdapterItem mapSourceListAdapterItem = getItem(i);
					if (mapSourceListAdapterItem.getRowType() == MapSourceListAdapterItem.RowType.MAP_SOURCE) {
						getItem(i).getMapSource().setIsDisplayed(false);
					}
				}
				mapSource.setIsDisplayed(true);
			}
			else {
				mapSource.setIsDisplayed(!mapSource.isDisplayed());
			}

			// The rows are redrawn so the check marks follow the changed flags.
			notifyDataSetChanged();

			if (_listener != null) {
				_listener.onSourceSelected(mapSource, position);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The tag holds the row position set in getView.
		int position = (int) view.getTag();
		MapSourceListAdapterItem item = getItem(position);

		if (_listener != null) {
			switch (view.getId()) {
				case R.id.handle_imagebutton:
					_listener.onHandleButtonClick(item.getMapSource(), position);
					break;
			}
		}
	}
}
