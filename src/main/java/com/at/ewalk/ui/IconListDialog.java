/*
 * Shows a titled alert dialog with one negative button and a list of IconListItem rows, built from
 * arguments stored by newInstance. onCreateDialog rebuilds the item array from the Bundle and
 * binds it to an IconListAdapter using a dialog row layout. Each row click goes to the hosting
 * activity when that activity implements IconListDialogListener.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.at.ewalk.R;

/**
 * Dialog displaying a list of text, prepended by an icon
 *
 */
public class IconListDialog extends DialogFragment {
	// Keys for arguments bundle
	private static String EXTRA_TITLE = "EXTRA_TITLE";
	private static String EXTRA_NEGATIVE_BUTTON_TITLE = "EXTRA_NEGATIVE_BUTTON_TITLE";
	private static String EXTRA_ITEMS = "EXTRA_ITEMS";

	// Listener activity must implement this interface for callback notifications
	public interface IconListDialogListener {
		void onItemClick(IconListDialog dialog, IconListAdapter.IconListItem item);
	}

	/**
	 * Create a new instance of IconListDialog, providing title, negative-button title and items
	 * to be displayed by the dialog as arguments.
	 */
	public static IconListDialog newInstance(Context context, int titleResId, int negativeButtonTextResId,
			IconListAdapter.IconListItem[] items) {
		// Titles are resolved to strings here, so the arguments hold text rather than resource
		// ids.
		IconListDialog dialogFragment = new IconListDialog();

		Bundle args = new Bundle(4);
		args.putString(EXTRA_TITLE, context.getString(titleResId));
		args.putString(EXTRA_NEGATIVE_BUTTON_TITLE, context.getString(negativeButtonTextResId));
		// Stored as a Parcelable array, which is why IconListItem implements Parcelable.
		args.putParcelableArray(EXTRA_ITEMS, items);

		dialogFragment.setArguments(args);

		return dialogFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String title = getArguments().getString(EXTRA_TITLE);
		final String negativeButtonTitle = getArguments().getString(EXTRA_NEGATIVE_BUTTON_TITLE);
		final Parcelable[] itemsParcelable = getArguments().getParcelableArray(EXTRA_ITEMS);
		// getParcelableArray returns Parcelable[], which cannot be cast to the item array as a
		// whole, so each element is cast and copied.
		final IconListAdapter.IconListItem[] items = new IconListAdapter.IconListItem[itemsParcelable.length];
		for (int i = 0; i < itemsParcelable.length; i++) {
			items[i] = (IconListAdapter.IconListItem) itemsParcelable[i];
		}
		final IconListDialogListener listener;
		// Any other host leaves the listener null, and row clicks then do nothing.
		if (getActivity() instanceof IconListDialogListener) {
			listener = (IconListDialogListener) getActivity();
		}
		else {
			listener = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(title);
		// With a null listener the button only closes the dialog.
		alertDialogBuilder.setNegativeButton(negativeButtonTitle, null);

		// Inflate custom layout
		LinearLayout customLayoutView = new LinearLayout(getActivity());
		getActivity().getLayoutInflater().inflate(R.layout.ui_alertdialog_icon_list, customLayoutView);

		alertDialogBuilder.setView(customLayoutView);

		// Bind the list view to the associated adapter
		ListView listView = ((ListView) customLayoutView.findViewById(R.id.listview));
		final IconListAdapter adapter = new IconListAdapter(getActivity(), items,
				R.layout.ui_alertdialog_icon_list_list_item);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Nothing here dismisses the dialog on a row click; the listener receives the
				// dialog and decides.
				if (listener != null) {
					IconListAdapter.IconListItem item = (IconListAdapter.IconListItem) adapter.getItem(position);
					listener.onItemClick(IconListDialog.this, item);
				}
			}
		});

		return alertDialogBuilder.create();
	}
}
