/*
 * Backs a list of titled, optionally described items with two parallel boolean arrays, one for
 * checked state and one for enabled state, each indexed by row position. The constructors size or
 * accept those arrays, resolve the theme's single or multiple check-mark drawable, and register
 * the adapter as the ListView's click listener. Clicks flow into onItemClick, which updates the
 * checked array and forwards the position to an optional listener. getView draws each row from the
 * arrays. onSaveInstanceState and onRestoreInstanceState copy both arrays to and from a Bundle.
 */
package com.at.ewalk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adapter used to populate a CheckableListDialog.
 * Refer to CheckableListDialog documentation for more explanations
 */
public class CheckableListDialogAdapter extends ArrayAdapter<CheckableListDialogAdapter.CheckableListDialogItem> implements AdapterView.OnItemClickListener {
    /**
     * Row data that can travel inside a Bundle; the tag must be Serializable because it is written
     * with writeSerializable.
     */
    public static class CheckableListDialogItem implements Parcelable {
        private String _title;
        private String _description;
        private Serializable _tag;  // Optional data attached to the item

        public String getTitle() { return _title; }
        public String getDescription() { return _description; }
        public Serializable getTag() { return _tag; }

        // Parcelable implementation
        @Override
        public int describeContents() { return 0; }

        /**
         * Fields are written in the order title, description, tag, and the Parcel constructor
         * reads them in that same order, so changing one side without the other would put values
         * into the wrong fields.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(_title);
            parcel.writeString(_description);
            parcel.writeSerializable(_tag);
        }

        /**
         * Required by Parcelable to rebuild items, for example when getParcelableArrayList reads a
         * list of items back out of a Bundle.
         */
        public static final Parcelable.Creator<CheckableListDialogItem> CREATOR
                = new Parcelable.Creator<CheckableListDialogItem>() {
            public CheckableListDialogItem createFromParcel(Parcel in) {
                return new CheckableListDialogItem(in);
            }

            public CheckableListDialogItem[] newArray(int size) {
                return new CheckableListDialogItem[size];
            }
        };

        public CheckableListDialogItem(String title, String description) {
            this(title, description, null);
        }

        public CheckableListDialogItem(String title, String description, Serializable tag) {
            _title = title;
            _description = description;
            _tag = tag;
        }

        public CheckableListDialogItem(Parcel in) {
            _title = in.readString();
            _description = in.readString();
            _tag = in.readSerializable();
        }
    }

    // Listener containing the item clicked
    public interface CheckableListDialogAdapterListener {
        void onItemClick(int position);
    }


    // --
    // -- Members
    // --
    private ArrayList<CheckableListDialogItem> _items = new ArrayList<>();
    private boolean _isMultiChoice = false;
    private LayoutInflater _inflater;
    private boolean[] _checkedItems;
    private boolean[] _enabledItems;
    private CheckableListDialogAdapterListener _listener;

    /**
     * Drawable resource resolved from the theme once per adapter and applied to every row's
     * CheckedTextView.
     */
    private int _checkedTextViewCheckMarkResourceId;

    // Viewholder holding the views of a list item
    private class ViewHolder {
        TextView titleTextView;
        TextView descriptionTextView;
        CheckedTextView checkedTextView;
    }


    // --
    // -- Constructor
    // --
    // All items enabled, none checked
    public CheckableListDialogAdapter(Context context, ListView listView, ArrayList<CheckableListDialogItem> items, boolean isMultipleChoice) {
        // The same list is handed to ArrayAdapter, so getItem(position) and _items refer to the
        // same objects.
        super(context, R.layout.ui_alertdialog_checkable_list_list_item, items);
        _items = items;
        _isMultiChoice = isMultipleChoice;

        _checkedItems = new boolean[_items.size()]; // Default initial state (no selection)
        _enabledItems = new boolean[_items.size()];

        // A new boolean array is all false, so only the enabled array needs filling: every row
        // starts enabled and unchecked.
        Arrays.fill(_enabledItems, true);

        // Get default drawable for CheckedTextView
        TypedValue value = new TypedValue();
        // The platform attribute gives a checkbox-style indicator for multiple choice and a
        // radio-style one for single choice, following the current theme; the context must be an
        // Activity, because the inflater below is obtained by casting it.
        getContext().getTheme().resolveAttribute(_isMultiChoice ? android.R.attr.listChoiceIndicatorMultiple : android.R.attr.listChoiceIndicatorSingle, value, true);
        _checkedTextViewCheckMarkResourceId = value.resourceId;

        // Create inflator for list items
        _inflater = ((Activity)getContext()).getLayoutInflater();

        // Allow click to be processed by the adapter
        listView.setOnItemClickListener(this);
    }

    // Explicit items selection / activation
    public CheckableListDialogAdapter(Context context, ListView listView, ArrayList<CheckableListDialogItem> items, boolean isMultipleChoice, boolean[] checkedItems, boolean[] enabledItems) {
        super(context, R.layout.ui_alertdialog_checkable_list_list_item, items);
        _items = items;
        _isMultiChoice = isMultipleChoice;

        // Items initial state
        if(checkedItems != null && checkedItems.length == items.size()) {
            // Caller arrays are kept, not copied, and only when their length matches the item
            // count; a null or mismatched array falls back to the defaults, so indexing by
            // position stays in range.
            _checkedItems = checkedItems;
        }
        else {
            _checkedItems = new boolean[_items.size()];
        }

        if(enabledItems != null && enabledItems.length == items.size()) {
            _enabledItems = enabledItems;
        }
        else {
            _enabledItems = new boolean[_items.size()];
            Arrays.fill(_enabledItems, true);
        }

        // Get default drawable for CheckedTextView
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(_isMultiChoice ? android.R.attr.listChoiceIndicatorMultiple : android.R.attr.listChoiceIndicatorSingle, value, true);
        _checkedTextViewCheckMarkResourceId = value.resourceId;

        // Create inflator for list items
        _inflater = ((Activity)getContext()).getLayoutInflater();

        // Allow click to be processed by the adapter
        listView.setOnItemClickListener(this);
    }

    // --
    // -- Dynamic state backup/restore
    // --
    public void onRestoreInstanceState(Bundle bundle) {
        // Replaces both arrays wholesale; a bundle lacking either key leaves that array null, so
        // this expects a bundle filled by onSaveInstanceState.
        _checkedItems = bundle.getBooleanArray("checked_items");
        _enabledItems = bundle.getBooleanArray("enabled_items");
    }

    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBooleanArray("checked_items", _checkedItems);
        bundle.putBooleanArray("enabled_items", _enabledItems);
    }

    // --
    // -- Accessors
    // --
    public ArrayList<CheckableListDialogItem> getItems() { return _items; }
    /**
     * Returns the live array, so later clicks are visible through a reference obtained earlier.
     */
    public boolean[] getCheckedItems() { return _checkedItems; }
    public boolean[] getEnabledItems() { return _enabledItems; }
    public boolean isChecked(int itemPos) {
        return _checkedItems[itemPos];
    }
    /**
     * No length check here; the array must have one entry per item or getView and isEnabled can
     * index out of range.
     */
    public void setCheckedItems(boolean[] checkedItems) { _checkedItems = checkedItems; }
    public void setEnabledItems(boolean[] enabledItems) { _enabledItems = enabledItems; }
    /**
     * itemPos must lie in 0..count-1, otherwise an ArrayIndexOutOfBoundsException is thrown.
     */
    public void setItemChecked(int itemPos, boolean checked) {
        _checkedItems[itemPos] = checked;
    }
    public void setItemEnabled(int itemPos, boolean enabled) {
        _enabledItems[itemPos] = enabled;
    }

    public void setListener(CheckableListDialogAdapterListener listener) { _listener = listener; }


    // --
    // -- Overriden ArrayAdapter methods
    // --
    @Override
    public boolean isEnabled(int position) {
        // ListView treats rows returning false here as disabled, so they do not deliver item
        // clicks.
        return _enabledItems[position];
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, matching the position-indexed state arrays.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.ui_alertdialog_checkable_list_list_item, parent, false);

            // Create & capture viewholder
            // Contains title, description & checkedtextview
            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
            viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.description_textview);
            viewHolder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.checkedtextview);
            convertView.setTag(viewHolder); // Bind view and viewholder
        } else {
            // Recycled row: its ViewHolder is taken from the tag set when the row was first
            // inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Current item
        CheckableListDialogItem item = getItem(position);

        // Fill the viewholder content
        // Set drawable for CheckedTextView: multi or single selection.
        viewHolder.checkedTextView.setCheckMarkDrawable(_checkedTextViewCheckMarkResourceId);
        // Every property is set on each call because a recycled view still carries the previous
        // row's check, enabled and visibility state.
        viewHolder.checkedTextView.setChecked(_checkedItems[position]);
        // Enable / disable dependeding on the item 'enabled'
        boolean enabled = _enabledItems[position];
        viewHolder.titleTextView.setEnabled(enabled);
        // Disabled rows are dimmed to 20% opacity; enabled rows are set back to full opacity in
        // case the view was recycled from a disabled row.
        viewHolder.titleTextView.setAlpha(enabled? 1f : 0.2f);

        viewHolder.descriptionTextView.setEnabled(enabled);
        viewHolder.descriptionTextView.setAlpha(enabled? 1f : 0.2f);

        viewHolder.checkedTextView.setEnabled(enabled);

        // Title + description
        if(item.getDescription() != null && !item.getDescription().isEmpty()) {
            viewHolder.titleTextView.setText(item.getTitle());
            viewHolder.descriptionTextView.setText(item.getDescription());
            viewHolder.descriptionTextView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.titleTextView.setText(item.getTitle());
            // Explicitly hidden, since a recycled row may previously have shown a description.
            viewHolder.descriptionTextView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Updates the clicked row's check mark directly; single-choice also redraws all rows. The
        // array below holds the state that getView draws from.
        CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.checkedtextview);
        // Toggling the clicked view gives immediate feedback. In single-choice mode,
        // notifyDataSetChanged then redraws every row from the array, so clicking the row that is
        // already checked leaves it checked.
        checkedTextView.setChecked(!checkedTextView.isChecked());
        if (_isMultiChoice) {
            _checkedItems[position] = !_checkedItems[position];
        }
        else {
            // Example with three items where item 2 is checked: clicking item 0 leaves [true,
            // false, false].
            for (int i = 0; i < _checkedItems.length; i++) {
                _checkedItems[i] = false;
            }
            _checkedItems[position] = true;  // Single selection
            notifyDataSetChanged();
        }

        // Pass click event to the listner
        if(_listener != null) {
            // Only the position is passed; the receiver reads the new state through
            // getCheckedItems.
            _listener.onItemClick(position);
        }
    }
}
