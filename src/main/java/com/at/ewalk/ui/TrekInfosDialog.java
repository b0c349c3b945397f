/*
 * Shows a trek file's name, size and absolute path in a dialog with buttons to open or share the
 * file, passing the file to the hosting activity through TrekInfosDialogListener. The share button
 * is added only when some app accepts the file as a Google Earth type. The open and share buttons
 * get their click handlers once the dialog is shown; each handler notifies the activity and then
 * dismisses the dialog.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class TrekInfosDialog extends DialogFragment {
	public static String EXTRA_FILE = "EXTRA_FILE";
	
	public interface TrekInfosDialogListener {
        void onOpenFileButtonClicked(TrekInfosDialog dialog, File file);
        void onShareFileButtonClicked(TrekInfosDialog dialog, File file);
	}
	
	/**
	 * The file travels in the arguments bundle; onCreateDialog throws a RuntimeException if it is
	 * missing.
	 */
	public static TrekInfosDialog newInstance(File file) {
		TrekInfosDialog frag = new TrekInfosDialog();
		Bundle args = new Bundle(2);
		args.putSerializable(EXTRA_FILE, file);
		frag.setArguments(args);
		return frag;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final File file = (File)getArguments().getSerializable(EXTRA_FILE);
		if (file == null)
			throw new RuntimeException("TrekInfosDialog needs a file");
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(R.string.treks_activity_trek_infos_dialog_title);

        // Inflate the layout for this fragment
	    LinearLayout linearLayout = new LinearLayout(getActivity());
	    getActivity().getLayoutInflater().inflate(R.layout.alertdialog_trek_details, linearLayout);
	    builder.setView(linearLayout);
	    
	    TextView fileNameTextView = (TextView)linearLayout.findViewById(R.id.file_name_textview);
	    TextView fileSizeTextView = (TextView)linearLayout.findViewById(R.id.file_size_textview);
	    TextView fileLocationTextView = (TextView)linearLayout.findViewById(R.id.file_location_textview);

	    fileNameTextView.setText(file.getName());
	    fileSizeTextView.setText(Utils.fileSizeToString(file));
	    String fileLocationFormat = fileLocationTextView.getText().toString();
	    // The location text from the layout works as a template: each $1 in it is replaced by the
	    // file's absolute path.
	    fileLocationTextView.setText(fileLocationFormat.replace("$1", file.getAbsolutePath()));

	    final ArrayList<Intent> shareFileApps = Utils.getShareFileApps(getActivity(), file, "application/vnd.google-earth.*");

	    // All buttons are declared with null listeners. The neutral button just closes the dialog,
	    // and the positive and negative buttons get handlers in the show listener below.
	    builder.setNeutralButton(R.string.common_ok, null);
	    builder.setPositiveButton(R.string.treks_activity_trek_infos_dialog_positive_button, null);
	    // Show "share file" option only if we detected apps able to read that trek
	    if (shareFileApps.size() > 0)
		    builder.setNegativeButton(R.string.treks_activity_trek_infos_dialog_negative_button, null);

	    // Create the AlertDialog object and return it
	    final AlertDialog alert = builder.create();
	    // Handlers set directly on the button views replace the dialog's own click handling, so
	    // they call dismiss themselves. The button views are only available once the dialog is
	    // shown, hence the show listener.
	    alert.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
			    Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			    button.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    if (getActivity() instanceof TrekInfosDialogListener)
						    ((TrekInfosDialogListener)getActivity()).onOpenFileButtonClicked(TrekInfosDialog.this, file);
					    alert.dismiss();
				    }
			    });
			    // Uses the same condition that added the negative button, so the handler is
			    // attached only when that button was set up.
			    if (shareFileApps.size() > 0) {
				    button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
				    button.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {
						    if (getActivity() instanceof TrekInfosDialogListener)
							    ((TrekInfosDialogListener)getActivity()).onShareFileButtonClicked(TrekInfosDialog.this, file);
						    alert.dismiss();
					    }
				    });
			    }
		    }
	    });
	    return alert;
	}
}
