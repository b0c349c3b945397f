/*
 * Shows a modal dialog that lets the user browse folders beneath a given root and pick one file,
 * then reports the choice to the host Activity. Every newInstance overload funnels into the
 * four-argument one, which stores the title, description, root and allowed extensions as fragment
 * arguments. onCreateDialog reads them back and builds an AlertDialog around a ListView. It hands
 * navigation to FileSystemExplorerListAdapter, whose callback retitles the dialog when the folder
 * changes and, on a file click, notifies the Activity and dismisses. onSaveInstanceState passes
 * state to the adapter so that the open folder survives recreation.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.at.ewalk.R;

import java.io.File;

public class FilePickerDialog extends DialogFragment
{
    /**
     * Argument keys written by newInstance and read back in onCreateDialog; both sides must use
     * the same strings.
     */
    public static String EXTRA_TITLE                = "EXTRA_TITLE";
    public static String EXTRA_DESCRIPTION          = "EXTRA_DESCRIPTION";
    public static String EXTRA_ROOT                 = "EXTRA_ROOT";
    public static String EXTRA_ALLOWED_EXTENSIONS   = "EXTRA_ALLOWED_EXTENSIONS";

    private FileSystemExplorerListAdapter           _adapter;


    /**
     * Uses the root folder's own name as the dialog title.
     */
    public static FilePickerDialog newInstance(File root)
    {
        return newInstance(root.getName(), null, root, null);
    }

    public static FilePickerDialog newInstance(File root, String[] allowedExtensions)
    {
        return newInstance(root.getName(), null, root, allowedExtensions);
    }

    public static FilePickerDialog newInstance(String title, File root)
    {
        return newInstance(title, null, root, null);
    }

    public static FilePickerDialog newInstance(String title, File root, String[] allowedExtensions)
    {
        return newInstance(title, null, root, allowedExtensions);
    }

    public static FilePickerDialog newInstance(String title, String description, File root)
    {
        return newInstance(title, description, root, null);
    }

    public static FilePickerDialog newInstance(Context context, int titleResId, File root)
    {
        return newInstance(context.getResources().getString(titleResId), null, root, null);
    }

    public static FilePickerDialog newInstance(Context context, int titleResId, File root, String[] allowedExtensions)
    {
        return newInstance(context.getResources().getString(titleResId), null, root, allowedExtensions);
    }

    public static FilePickerDialog newInstance(Context context, int titleResId, int descriptionResId, File root, String[] allowedExtensions)
    {
        return newInstance(context.getResources().getString(titleResId), context.getResources().getString(descriptionResId), root, allowedExtensions);
    }


    /**
     * The settings travel as fragment arguments because the framework recreates the fragment from
     * them. A null description or null extensions are stored as null, and a null description is
     * then not shown.
     */
    public static FilePickerDialog newInstance(String title, String description, File root, String[] allowedExtensions)
    {
        FilePickerDialog fragment = new FilePickerDialog();
        Bundle bundle = new Bundle(4);
        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_DESCRIPTION, description);
        bundle.putSerializable(EXTRA_ROOT, root);
        bundle.putStringArray(EXTRA_ALLOWED_EXTENSIONS, allowedExtensions);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Root is mandatory, so this throws before any view is built.
        final File root = (File)getArguments().getSerializable(EXTRA_ROOT);
        final String[] allowedExtensions = getArguments().getStringArray(EXTRA_ALLOWED_EXTENSIONS);
        final String title = getArguments().getString(EXTRA_TITLE);
        String description = getArguments().getString(EXTRA_DESCRIPTION);
        if (root == null) {
            throw new IllegalArgumentException("Root folder must be specified.");
        }

        // The adapter saves the open folder under "current-folder", so after recreation the title
        // matches the folder being shown. A fresh dialog or a missing key falls back to root.
        File currentFolder;
        if (savedInstanceState == null)
            currentFolder = root;
        else
            currentFolder = (File)savedInstanceState.getSerializable("current-folder");
        if (currentFolder == null)
            currentFolder = root;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // At the root the caller's title is shown, and below it the folder name. For example, root
        // /sdcard/maps with open folder /sdcard/maps/alps shows "alps".
        builder.setTitle(currentFolder.equals(root) ? title : currentFolder.getName());
        builder.setNegativeButton(R.string.common_cancel, null);

        LinearLayout contentView = new LinearLayout(getActivity());
        getActivity().getLayoutInflater().inflate(R.layout.ui_alert_dialog_file_picker, contentView);
        builder.setView(contentView);

        final ListView listView = (ListView) contentView.findViewById(R.id.listView);

        if (description != null) {
            TextView descriptionTextView = (TextView) contentView.findViewById(R.id.descriptionTextView);
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
        }

        final AlertDialog alert = builder.create();

        // Passes root as both root and current folder, with hidden files off. When
        // savedInstanceState is present, the adapter swaps in the saved folder instead. alert must
        // already exist because the listener below closes over it.
        _adapter = new FileSystemExplorerListAdapter(getActivity(), R.layout.ui_alertdialog_file_system_explorer_list_item, listView, root, root, false, allowedExtensions, savedInstanceState);
        _adapter.setListener(new FileSystemExplorerListAdapter.FileSystemExplorerListener() {
            @Override
            public void onFileClicked(File file)
            {
                // The adapter has already loaded the new folder and passes it here, so only the
                // title needs updating.
                if (file.isDirectory()) {
                    alert.setTitle(file.equals(_adapter.getRootFolder()) ? title : file.getName());
                }
                else {
                    // The host Activity gets the choice only if it implements
                    // FilePickerDialogListener; the dialog is dismissed either way.
                    if (getActivity() instanceof FilePickerDialogListener)
                        ((FilePickerDialogListener)getActivity()).onFileSelected(FilePickerDialog.this, file);
                    alert.dismiss();
                }
            }

            // This dialog never enables long click or selection on the adapter, so these callbacks
            // have nothing to do.
            @Override
            public void onFileLongClicked(File file) { }

            @Override
            public void onFileCheckedChanged(File file, boolean checked) { }

            @Override
            public void onCheckedFileSelectedForRename(File file) { }

            @Override
            public void onCheckedFilesSelectedForDelete() { }
        });
        listView.setAdapter(_adapter);

        return alert;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the open folder and mode flags into the bundle that onCreateDialog and the
        // adapter constructor read after recreation.
        _adapter.onSaveInstanceState(outState);
    }

    /**
     * Implemented by the host Activity to receive the chosen file together with the dialog that
     * produced it.
     */
    public interface FilePickerDialogListener
    {
        void onFileSelected(FilePickerDialog dialog, File file);
    }
}
