package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.ui.CheckableListDialogAdapter.CheckableListDialogItem;

import java.util.ArrayList;

/**
 * Alert dialog displaying a list of items, each item containing a title, a description, and an associated CheckedTextView.
 * Single-choice lists can also be displayed.
 *
 * Dialog result and item selection can be retrieved with the CheckableListDialogListener.
 *
 * The selection state is saved and restored through the adapter's onSaveInstanceState / onRestoreInstanceState.
 */
public class CheckableListDialog extends DialogFragment {
    // Item selection and dialog result listener
    // The activity hosting this dialog should implement this listener to be notified
    public interface CheckableListDialogListener {
        /**
         * checkedItems and enabledItems are the adapter's own arrays, one entry per item in list
         * order.
         */
        void onItemClick(CheckableListDialog dialog, int itemPos);
        void onPositiveButtonClick(CheckableListDialog dialog, boolean[] checkedItems, boolean[] enabledItems);
        void onNegativeButtonClick(CheckableListDialog dialog);
    }

    // --
    // -- Members
    // --
    private boolean _mustSelectAtLeastOneItem = false;
    /**
     * Assigned in onCreateDialog, so getAdapter() returns null until the dialog has been created.
     */
    private CheckableListDialogAdapter _adapter;    // Exposed as getter for access by the caller

    // --
    // -- Constructors
    // --
    public static CheckableListDialog newInstance(String title, ArrayList<CheckableListDialogItem> items, boolean isMultiChoice, boolean mustSelectAtLeastOneItem) {
        // Without explicit state arrays the adapter starts with nothing checked and every item
        // enabled.
        CheckableListDialog dialog = new CheckableListDialog();
        Bundle args = new Bundle(4);
        args.putString("title", title);
        args.putParcelableArrayList("items", items);
        args.putBoolean("is_multi_choice", isMultiChoice);
        args.putBoolean("must_select_at_least_one_item", mustSelectAtLeastOneItem);
        // Everything goes in the arguments bundle because the system re-creates the fragment with
        // its empty constructor and restores only the arguments.
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * items must not be null. A state array is stored only when its length equals items.size();
     * otherwise it is dropped and the adapter falls back to its default for that array.
     */
    public static CheckableListDialog newInstance(String title, ArrayList<CheckableListDialogItem> items, boolean isMultiChoice, boolean mustSelectAtLeastOneItem, boolean[] checkedItems, boolean[] enabledItems) {
        CheckableListDialog dialog = new CheckableListDialog();
        Bundle args = new Bundle(6);

        args.putString("title", title);
        args.putParcelableArrayList("items", items);
        args.putBoolean("is_multi_choice", isMultiChoice);
        args.putBoolean("must_select_at_least_one_item", mustSelectAtLeastOneItem);

        // State of each item (checked and enabled)
        // Available as a bundle so that the state can be rebuilt when re-creating the dialog
        if(checkedItems != null && checkedItems.length == items.size()) {
            args.putBooleanArray("checked_items", checkedItems);
        }

        if(enabledItems != null && enabledItems.length == items.size()) {
            args.putBooleanArray("enabled_items", enabledItems);
        }

        dialog.setArguments(args);

        return dialog;
    }
    public CheckableListDialogAdapter getAdapter() {
        return _adapter;
    }

    // --
    // -- Overriden DialogFragment methods
    // --
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("title");
        final ArrayList<CheckableListDialogItem> items = new ArrayList<CheckableListDialogItem>();
        ArrayList<Parcelable> arrayList = getArguments().getParcelableArrayList("items");

        // Only CheckableListDialogItem entries are kept, so positions refer to this filtered list.
        for(Parcelable o : arrayList) {
            if(o instanceof CheckableListDialogItem) {
                items.add((CheckableListDialogItem) o);
            }
        }

        final boolean isMultiChoice = getArguments().getBoolean("is_multi_choice");
        // Kept in a field because the positive button handler reads it at click time.
        _mustSelectAtLeastOneItem = getArguments().getBoolean("must_select_at_least_one_item");
        final boolean[] checkedItems = getArguments().getBooleanArray("checked_items");
        final boolean[] enabledItems = getArguments().getBooleanArray("enabled_items");
        // Callbacks go only to a hosting activity that implements the listener. Otherwise items
        // still toggle but nobody is notified.
        final CheckableListDialogListener listener = getActivity() instanceof CheckableListDialogListener? (CheckableListDialogListener)getActivity() : null;

        // Create the dialog that includes an error (hidden) label and a listview
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getActivity().getLayoutInflater().inflate(R.layout.ui_alertdialog_checkable_list, layout);  // Inflate the dialog with custom view

        builder.setView(layout);    // Layout contains a listview
        builder.setTitle(title);

        final ListView listView = (ListView) layout.findViewById(R.id.listview);
        final TextView errorTextView = (TextView) layout.findViewById(R.id.textview_error);

        // Build adapter with a link to the parent activity (callback)
        _adapter = new CheckableListDialogAdapter(getActivity(), listView, items, isMultiChoice, checkedItems, enabledItems);

        if(listener != null) {
            _adapter.setListener(new CheckableListDialogAdapter.CheckableListDialogAdapterListener() {
                @Override
                public void onItemClick(int position) {
                    listener.onItemClick(CheckableListDialog.this, position);
                }
            });
        }

        // Restore states if any
        if(savedInstanceState != null) {
            // Runs after the adapter is built, so saved arrays replace the ones from the arguments
            // and user changes survive re-creation.
            _adapter.onRestoreInstanceState(savedInstanceState);
        }

        // If single-choice ensure that at least one item is marked as 'selected'
        if(!isMultiChoice && _mustSelectAtLeastOneItem) {
            // Item 0 is checked only when no item is checked yet.
            boolean isAnyChecked = false;
            for(boolean checkedItem : _adapter.getCheckedItems()) {
                isAnyChecked |= checkedItem;
            }
            if(!isAnyChecked) {
                _adapter.setItemChecked(0, true);
            }
        }

        // Finally set adapter.
        listView.setAdapter(_adapter);

        // Hide lines if no item
        if(_adapter.getCount() == 0) {
            // With no items, only the title, error label and buttons remain visible.
            listView.setVisibility(View.GONE);
            layout.findViewById(R.id.first_divider).setVisibility(View.GONE);
            layout.findViewById(R.id.second_divider).setVisibility(View.GONE);
        }

        // Null listeners here. An AlertDialog button listener set through the builder always
        // dismisses the dialog, but the positive button must be able to keep it open. The real
        // handlers are attached in onShow.
        builder.setPositiveButton(R.string.common_ok, null);
        builder.setNegativeButton(R.string.common_cancel, null);

        final AlertDialog alert = builder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons can only be fetched once the dialog is shown.
                Button btnPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);

                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ensure that an item has been selected.
                        // If not, display error message and keep the dialog open
                        boolean isAtLeastOneChecked = false;
                        // Read at click time because a restore can replace the adapter's arrays.
                        boolean[] checkedItems = getAdapter().getCheckedItems();

                        for(boolean checkedItem : checkedItems) {
                            if(checkedItem) {
                                isAtLeastOneChecked = true;
                                break;
                            }
                        }

                        // The dialog stays open and the error label stays visible until a valid
                        // selection is confirmed.
                        if(_mustSelectAtLeastOneItem && !isAtLeastOneChecked) {
                            errorTextView.setVisibility(View.VISIBLE);
                        }
                        else {
                            if(listener != null) {
                                // The listener runs before dismiss(), while the dialog and its
                                // adapter are still attached.
                                listener.onPositiveButtonClick(CheckableListDialog.this, _adapter.getCheckedItems(), _adapter.getEnabledItems());                            }
                            dismiss();
                        }
                    }
                });

                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null) {
                            listener.onNegativeButtonClick(CheckableListDialog.this);
                        }
                        // Cancel always notifies the listener, when there is one, and then closes
                        // the dialog.
                        dismiss();
                    }
                });
            }
        });

        return alert;
    }

    // Save dialog state
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes the adapter's arrays under "checked_items" and "enabled_items", the keys
        // onRestoreInstanceState reads back.
        _adapter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
}
