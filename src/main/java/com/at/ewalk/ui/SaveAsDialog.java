/*
 * Shows a modal dialog for choosing a folder and a file name to save to. The newInstance factories
 * pack the title, message, starting folder and suggested file name into the fragment arguments,
 * and onCreateDialog reads them back to build the layout, a folder browser adapter and the OK
 * handling. The suggested name is split into a stem, placed in the text box, and a lowercased
 * extension, reused for the result. OK is validated inside an OnShowListener, so a failure shows
 * an error line and keeps the dialog open; on success the chosen File goes to the hosting activity
 * if it implements SaveAsDialogListener. The adapter's state is saved with the fragment's and
 * handed back through savedInstanceState when the dialog is rebuilt.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.FileSystemHelper;

import java.io.File;

public class SaveAsDialog extends DialogFragment {

    /**
     * Argument keys shared by the factories and onCreateDialog; any key a factory leaves out reads
     * back as null there.
     */
    public static String EXTRA_TITLE     = "EXTRA_TITLE";
    public static String EXTRA_MESSAGE   = "EXTRA_MESSAGE";
    public static String EXTRA_ROOT      = "EXTRA_ROOT";
    public static String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";

    // Folder explorer
    private FileSystemExplorerListAdapter _adapter;

    /**
     * Creates a new instance of SaveAsDialog
     *
     * @param title
     * @param initialFolder
     * @return
     */
    public static SaveAsDialog newInstance(String title, File initialFolder)
    {
        // The Bundle capacity matches the two keys stored. Message and file name stay unset, so no
        // message is shown, the name box starts empty and the extension defaults to kmz.
        SaveAsDialog saveAsDialog = new SaveAsDialog();
        Bundle       bundle       = new Bundle(2);
        bundle.putString(EXTRA_TITLE, title);
        bundle.putSerializable(EXTRA_ROOT, initialFolder);
        saveAsDialog.setArguments(bundle);
        return saveAsDialog;
    }

    /**
     * Creates a new instance of SaveAsDialog
     *
     * @param title
     * @param message
     * @param initialFolder
     * @return
     */
    public static SaveAsDialog newInstance(String title, String message, File initialFolder)
    {
        SaveAsDialog saveAsDialog = new SaveAsDialog();
        Bundle       bundle       = new Bundle(3);
        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_MESSAGE, message);
        bundle.putSerializable(EXTRA_ROOT, initialFolder);
        saveAsDialog.setArguments(bundle);
        return saveAsDialog;
    }

    /**
     * Creates a new instance of SaveAsDialog
     *
     * @param context
     * @param titleResId
     * @param messageResId
     * @param initialFolder
     * @param fileName
     * @return
     */
    public static SaveAsDialog newInstance(Context context, int titleResId, int messageResId, File initialFolder, String fileName)
    {
        // Resource ids are resolved here, so the arguments hold the resulting strings rather than
        // the ids.
        return newInstance(context.getString(titleResId), context.getString(messageResId), initialFolder, fileName);
    }

    /**
     * Creates a new instance of SaveAsDialog
     *
     * @param title
     * @param message
     * @param initialFolder
     * @param fileName
     * @return
     */
    public static SaveAsDialog newInstance(String title, String message, File initialFolder, String fileName)
    {
        SaveAsDialog saveAsDialog = new SaveAsDialog();
        Bundle       bundle       = new Bundle(4);
        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_MESSAGE, message);
        bundle.putSerializable(EXTRA_ROOT, initialFolder);
        bundle.putString(EXTRA_FILE_NAME, fileName);
        saveAsDialog.setArguments(bundle);
        return saveAsDialog;
    }

    /**
     * Builds the modal dialog
     *
     * @param savedInstanceState
     * @return The new dialog instance
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final String         title         = getArguments().getString(EXTRA_TITLE);
        final String         message       = getArguments().getString(EXTRA_MESSAGE);
        final File           root          = (File) getArguments().getSerializable(EXTRA_ROOT);
        final String         fileName      = getArguments().getString(EXTRA_FILE_NAME);
        String               fName         = null;
        String               fExt          = null;
        // Splits the suggested name at its last dot: "Walk.Day1.KML" gives stem "Walk.Day1" and
        // extension "kml", while "Walk" gives stem "Walk" and no extension, which later falls back
        // to kmz.
        if (fileName != null) {
            int extPosition = fileName.lastIndexOf(".");
            if (extPosition != -1) {
                fName = fileName.substring(0, extPosition);
                fExt = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            }
            else {
                fName = fileName;
                fExt = null;
            }
        }
        // A final copy is needed because the click listener below captures it.
        final String         fileExt       = fExt;
        AlertDialog.Builder  builder       = new AlertDialog.Builder(getActivity());
        LinearLayout         view          = new LinearLayout(getActivity());
        LayoutInflater       inflater      = getActivity().getLayoutInflater();
        // The layout is inflated into a plain LinearLayout container, and the findViewById calls
        // below search that container.
        inflater.inflate(R.layout.ui_alertdialog_save_as, view);
        builder.setView(view);
        builder.setTitle(title);
        final ListView listView = (ListView) view.findViewById(R.id.listview);
        final EditText input    = (EditText) view.findViewById(R.id.edittext_filename);
        final TextView errorTextView = (TextView) view.findViewById(R.id.textview_error);

        // Only the stem is prefilled; the extension is added back when the destination file is
        // built.
        if (fName != null) {
            input.setText(fName);
        }

        // The message view is only filled and made visible when a message was passed.
        if (message != null) {
            TextView messageTxt = (TextView) view.findViewById(R.id.message_textview);
            messageTxt.setText(message);
            messageTxt.setVisibility(View.VISIBLE);
        }

        // Create and pass the adapter
        _adapter = new FileSystemExplorerListAdapter(getActivity(), R.layout.ui_alertdialog_file_system_explorer_list_item, listView, root, root, false, new String[]{"kmz", "kml"}, savedInstanceState);
        // The adapter starts at root, is given the {"kmz", "kml"} array and receives
        // savedInstanceState, so a recreated dialog can restore what onSaveInstanceState stored.
        listView.setAdapter(_adapter);
        // With nothing to list, the list and both dividers are hidden, leaving the name field.
        if (_adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            view.findViewById(R.id.first_divider).setVisibility(View.GONE);
            view.findViewById(R.id.second_divider).setVisibility(View.GONE);
        }
        builder.setNegativeButton(R.string.common_cancel, null); // Do nothing, it leaves the Dialog to dismiss
        builder.setPositiveButton(R.string.common_ok, null); // Click is handled in the show listener so the dialog stays open on errors

        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // getButton only returns the button once the dialog is shown, which is why the
                // handler is attached in onShow; replacing its click listener bypasses the
                // automatic dismiss.
                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Check name
                        String name            = input.getText().toString();
                        // The folder is read from the adapter at click time, so it reflects where
                        // the user has navigated; for example, stem "Route" with no known
                        // extension becomes Route.kmz in that folder.
                        File   destinationFile = new File(_adapter.getCurrentFolder(), name + "." + (fileExt == null ? "kmz" : fileExt));
                        boolean fileExists = false;
                        // listFiles returns null when the parent cannot be listed, and then no
                        // clash is reported; otherwise any entry whose getFileBaseName result
                        // equals the destination's counts as existing.
                        File[]  files      = destinationFile.getParentFile().listFiles();
                        if (files != null) {
                            String destinationFileBaseName = FileSystemHelper.getFileBaseName(destinationFile);
                            for (File prevFile : files) {
                                String prevFileBaseName = FileSystemHelper.getFileBaseName(prevFile);
                                if (destinationFileBaseName.equals(prevFileBaseName)){
                                    fileExists = true;
                                    break;
                                }
                            }
                        }
                        // Checks run in order and only the first failure is shown: empty name,
                        // then FileSystemHelper.isFileNameValid, then a clash. The existence scan
                        // above runs even when the name is empty.
                        if (name.isEmpty()) {
                            errorTextView.setText(R.string.ui_alertdialog_save_as_empty_filename_error);
                            errorTextView.setVisibility(View.VISIBLE);
                        }
                        else if (!FileSystemHelper.isFileNameValid(name)) {
                            errorTextView.setText(R.string.ui_alertdialog_save_as_invalid_filename_error);
                            errorTextView.setVisibility(View.VISIBLE);
                        }
                        else if (fileExists) {
                            errorTextView.setText(R.string.ui_alertdialog_save_as_file_exists_error);
                            errorTextView.setVisibility(View.VISIBLE);
                        }
                        else {
                            // The destination is only reported if the host activity implements the
                            // listener, but the dialog is dismissed either way.
                            if (getActivity() instanceof SaveAsDialogListener) {
                                ((SaveAsDialogListener) getActivity()).onDestinationSelected(SaveAsDialog.this, destinationFile);
                            }
                            alert.dismiss();
                        }
                    }
                });
            }
        });

        return alert;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // _adapter is created in onCreateDialog, so this relies on the dialog having been built.
        // Its state goes into the same bundle that onCreateDialog later passes back to the
        // adapter.
        super.onSaveInstanceState(outState);
        // Save instance state from adapter
        _adapter.onSaveInstanceState(outState);
    }

    /**
     * Interface to implement in calling activity
     */
    public interface SaveAsDialogListener {
        /**
         * Called once per accepted OK with the validated destination; nothing in this dialog
         * creates the file itself.
         */
        void onDestinationSelected(SaveAsDialog saveAsDialog, File destinationFile);
    }
}
