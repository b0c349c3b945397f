/*
 * Turns IconListItem objects into list rows: item rows show an icon and a title from a layout
 * chosen at construction, and separator rows use a fixed separator layout. getView tells recycled
 * views apart by their tag, because only item rows carry a ViewHolder. It takes the icon from the
 * item's bitmap, or else decodes the item's resource id. IconListItem is Parcelable, so an array
 * of items can travel in a Bundle and be rebuilt with the same row type, title, icon, enabled flag
 * and tag.
 */
package com.at.ewalk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.ewalk.R;

import java.util.ArrayList;

/**
 * Source of the rows of a list of icon items
 *
 */
public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconListItem> {
	private final LayoutInflater _inflater;
	/**
	 * Layout inflated for item rows only; it must contain views with the ids imageview and
	 * textview, which getView looks up.
	 */
	private int _layoutResId;

	/**
	 * Constructor using the default layout
	 */
	public IconListAdapter(Context context, IconListItem[] items) {
		super(context, R.layout.ui_icon_list_list_item, items);
		_layoutResId = R.layout.ui_icon_list_list_item;
		_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Constructor using a custom layout
	 */
	public IconListAdapter(Context context, IconListItem[] items, int layoutResId) {
		super(context, layoutResId, items);
		_layoutResId = layoutResId;
		_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Constructor using the default layout
	 */
	public IconListAdapter(Context context, ArrayList<IconListItem> items) {
		super(context, R.layout.ui_icon_list_list_item, items);
		_layoutResId = R.layout.ui_icon_list_list_item;
		_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Constructor using a custom layout
	 */
	public IconListAdapter(Context context, ArrayList<IconListItem> items, int layoutResId) {
		super(context, layoutResId, items);
		_layoutResId = layoutResId;
		_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getViewTypeCount() {
		return IconListItem.RowType.values().length;
	}

	@Override
	public boolean isEnabled(int position) {
		// Separators come from the no-argument constructor, which leaves the enabled flag false,
		// so separator rows cannot be clicked, just like disabled items.
		return getItem(position).isEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		IconListItem item = getItem(position);
		if (item.getRowType() == IconListItem.RowType.SEPARATOR) {
			// Separator views carry no tag, so a recycled view with a ViewHolder tag came from an
			// item row and is not reused for a separator.
			if (view == null || view.getTag() != null) {
				view = _inflater.inflate(R.layout.ui_icon_list_list_separator, parent, false);
			}
		}
		else {
			if (view == null || view.getTag() == null) {
				// the view is not yet created, or was used by a separator
				view = _inflater.inflate(_layoutResId, parent, false);
				// The holder is stored as the tag so that later reuse skips the findViewById
				// lookups and marks the view as an item row.
				viewHolder = new ViewHolder();
				viewHolder.imageview = ((ImageView) view.findViewById(R.id.imageview));
				viewHolder.textview = ((TextView) view.findViewById(R.id.textview));
				view.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) view.getTag();
			}

			Bitmap iconBitmap;
			// A bitmap given to the item wins; otherwise the resource is decoded again on every
			// bind.
			if (getItem(position).getIcon() != null) {
				iconBitmap = getItem(position).getIcon();
			}
			else {
				iconBitmap = BitmapFactory.decodeResource(getContext().getResources(),
						getItem(position).getIconResourceId());
			}
			viewHolder.imageview.setImageBitmap(iconBitmap);
			viewHolder.textview.setText(getItem(position).getTitle());
			// Disabled items keep their row, but the icon is dimmed to 60% opacity and the text
			// shows its disabled state.
			viewHolder.imageview.setAlpha(getItem(position).isEnabled() ? 1f : 0.6f);
			viewHolder.textview.setEnabled(getItem(position).isEnabled());
		}
		return view;
	}

	private class ViewHolder {
		ImageView imageview;
		TextView textview;
	}

	/**
	 * Element of the list associated to an icon and a text
	 *
	 */
	public static class IconListItem implements Parcelable {
		public enum RowType {
			ITEM, SEPARATOR
		}

		private String _title;
		private boolean _enabled;
		/**
		 * Stays 0 for items built from a bitmap.
		 */
		private int _iconResourceId;
		private Bitmap _icon;
		/**
		 * Caller data carried with the item, including through a Parcel, and handed back by
		 * getTag.
		 */
		private Parcelable _tag;
		private RowType _rowType;

		/**
		 * Constructor for regular icon/text row, using a resource id
		 */
		public IconListItem(String title, int iconResourceId, boolean enabled) {
			_title = title;
			_iconResourceId = iconResourceId;
			_enabled = enabled;
			_rowType = RowType.ITEM;
		}

		/**
		 * Constructor for regular icon/text row, using a resource id
		 */
		public IconListItem(String title, int iconResourceId, boolean enabled, Parcelable tag) {
			_title = title;
			_iconResourceId = iconResourceId;
			_enabled = enabled;
			_tag = tag;
			_rowType = RowType.ITEM;
		}

		/**
		 * Constructor for regular icon/text row, using a bitmap
		 */
		public IconListItem(String title, Bitmap icon, boolean enabled, Parcelable tag) {
			_title = title;
			_icon = icon;
			_enabled = enabled;
			_tag = tag;
			_rowType = RowType.ITEM;
		}

		/**
		 * Constructor for regular icon/text row, using a bitmap
		 */
		public IconListItem(String title, Bitmap icon, boolean enabled) {
			_title = title;
			_icon = icon;
			_enabled = enabled;
			_rowType = RowType.ITEM;
		}

		/**
		 * Constructor for separator
		 */
		public IconListItem() {
			_rowType = RowType.SEPARATOR;
		}

		public String getTitle() {
			return _title;
		}

		public int getIconResourceId() {
			return _iconResourceId;
		}

		public Bitmap getIcon() {
			return _icon;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public Parcelable getTag() {
			return _tag;
		}

		public RowType getRowType() {
			return _rowType;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Write order must match createFromParcel: title, icon id, bitmap, enabled flag, tag, row type.
			// Row type is written so separators read back as SEPARATOR rows.
			dest.writeString(_title);
			dest.writeInt(_iconResourceId);
			dest.writeParcelable(_icon, flags);
			// Written as 1 or 0 because createFromParcel treats only 1 as true.
			dest.writeInt(_enabled ? 1 : 0);
			dest.writeParcelable(_tag, flags);
			// Stored as an ordinal, so the enum order must be the same when the parcel is read
			// back.
			dest.writeInt(_rowType.ordinal());
		}

		public static final Parcelable.Creator<IconListItem> CREATOR = new Parcelable.Creator<IconListItem>() {
			@Override
			public IconListItem createFromParcel(Parcel in) {
				String title = in.readString();
				int iconResourceId = in.readInt();
				Bitmap icon = in.readParcelable(Bitmap.class.getClassLoader());
				boolean enabled = in.readInt() == 1;
				Parcelable tag = in.readParcelable(IconListItem.class.getClassLoader());
				RowType rowType = RowType.values()[in.readInt()];
				// A separator is rebuilt from scratch, so the other values read from the parcel
				// are dropped.
				if (rowType == RowType.SEPARATOR) {
					return new IconListItem();
				}
				// An item parceled with a bitmap comes back through the bitmap constructor; one
				// with only a resource id, say 5, has a null icon and is rebuilt with id 5.
				return (icon != null) ? new IconListItem(title, icon, enabled, tag) : new IconListItem(title,
						iconResourceId, enabled, tag);
			}

			@Override
			public IconListItem[] newArray(int size) {
				return new IconListItem[size];
			}
		};
	}
}
