package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.FileSystemHelper;

import java.io.File;

/**
 * Dialog displayed showing confirmation of kml to kmz file conversion,
 * giving possibility to enter a new name when the kmz file already exists
 *
 */
public class KmlToKmzFileConversionDialog extends DialogFragment {
	// Keys for arguments bundle
	public static String EXTRA_KML_FILE = "EXTRA_KML_FILE";

	/**
	 * Listener notified of the positive button clicks of the dialog
	 */
	public interface KmlToKmzFileConversionListener {
		/**
		 * Called when no kmz file exists yet and the default name is kept.
		 */
		void onPositiveButtonClick();

		/**
		 * Called with the user-chosen destination, which is in the kml file's folder and does not
		 * exist yet.
		 */
		void onPositiveButtonClickWithNewName(File file);
	}

	// Listener for callback notifications
	private KmlToKmzFileConversionListener _listener;

	/**
	 * Create a new instance of KmlToKmzFileConversionDialog, providing kml file as argument
	 * @param kmlFile
	 */
	public static KmlToKmzFileConversionDialog newInstance(File kmlFile) {
		KmlToKmzFileConversionDialog dialogFragment = new KmlToKmzFileConversionDialog();

		Bundle args = new Bundle(1); // number of arguments put in bundle
		// File is Serializable, so it can be stored directly in the arguments.
		args.putSerializable(EXTRA_KML_FILE, kmlFile);

		dialogFragment.setArguments(args);

		return dialogFragment;
	}

	/**
	 * The listener is not kept in the arguments, so it must be set on each instance.
	 */
	public void setListener(KmlToKmzFileConversionListener listener) {
		_listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final File kmlFile = (File) getArguments().getSerializable(EXTRA_KML_FILE);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// Inflate custom layout
		LinearLayout customLayoutView = new LinearLayout(getActivity());
		getActivity().getLayoutInflater().inflate(R.layout.alertdialog_kml_to_kmz_file_conversion, customLayoutView);
		alertDialogBuilder.setView(customLayoutView);

		alertDialogBuilder.setTitle(R.string.ui_alertdialog_kml_to_kmz_file_conversion_title);
		final TextView messageTextView = (TextView) customLayoutView.findViewById(R.id.textview_message);
		final EditText input = ((EditText) customLayoutView.findViewById(R.id.edittext_filename));
		final TextView errorTextView = ((TextView) customLayoutView.findViewById(R.id.textview_error));

		// If a file with a '.kmz' extension, associated to the kml file, already exists
		// then give possibility to enter a new name for the file
		File kmzFile = new File(kmlFile.getAbsolutePath().substring(0, kmlFile.getAbsolutePath().length() - 4) + ".kmz");
		// The kmz path is built by dropping the last four characters of the kml path, which
		// assumes a ".kml" suffix. For example, "/a/track.kml" becomes "/a/track.kmz".
		if (kmzFile.exists()) {
			String message = getString(R.string.ui_alertdialog_kml_to_kmz_file_conversion_message_kmz_file_exists);
			message = message.replace("$1", kmzFile.getName());
			messageTextView.setText(message);

			// The kml and kmz names have the same length, so this strips the extension:
			// "track.kml" gives "track".
			input.setText(kmlFile.getName().substring(0, kmzFile.getName().length() - 4));
			input.setVisibility(View.VISIBLE);
		}

		alertDialogBuilder.setNegativeButton(R.string.common_cancel, null);
		// No click listener is given here; one is attached in onShow so the dialog stays open when
		// the name is rejected.
		alertDialogBuilder.setPositiveButton(R.string.common_ok, null);

		final AlertDialog alert = alertDialogBuilder.create();

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The positive button exists only once the dialog is shown.
				Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The input is visible only when the default kmz file already exists,
						// which selects the rename path.
						if (input.getVisibility() == View.VISIBLE) {
							String filename = input.getText().toString();
							File destinationKmzFile = new File(kmlFile.getParentFile(), filename + ".kmz");
							// Checks run in order (empty, invalid, already existing); only the
							// first failure is shown, and the dialog stays open.
							if (filename.isEmpty()) {
								errorTextView.setText(R.string.ui_alertdialog_kml_to_kmz_file_conversion_empty_filename_error);
								errorTextView.setVisibility(View.VISIBLE);
							}
							else if (!FileSystemHelper.isFileNameValid(filename)) {
								errorTextView.setText(R.string.ui_alertdialog_kml_to_kmz_file_conversion_invalid_filename_error);
								errorTextView.setVisibility(View.VISIBLE);
							}
							else if (destinationKmzFile.exists()) {
								errorTextView.setText(R.string.ui_alertdialog_kml_to_kmz_file_conversion_file_exists_error);
								errorTextView.setVisibility(View.VISIBLE);
							}
							else {
								// correct file name provided, perform actual conversion using this new name
								if (_listener != null) {
									_listener.onPositiveButtonClickWithNewName(destinationKmzFile);
								}
								// Dismissed only after a name passes every check.
								alert.dismiss();
							}
						}
						else {
							if (_listener != null) {
								_listener.onPositiveButtonClick();
							}
							alert.dismiss();
						}
					}
				});
			}
		});

		return alert;
	}
}
