/*
 * Asks for a new file name in an alert dialog prefilled from the argument, and passes an accepted
 * name to the hosting activity when that activity implements RenameFileDialogListener. The OK
 * button's click handler is replaced in onShow, so an empty or invalid name shows an error and
 * keeps the dialog open instead of closing it. The text being edited is saved in
 * onSaveInstanceState and restored in onCreateDialog after recreation.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.FileSystemHelper;
import com.at.ewalk.utils.Utils;

public class RenameFileDialog extends DialogFragment
{
    private static final String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";

    private EditText _fileNameEditText;

    public interface RenameFileDialogListener
    {
        void onNewNameChosen(RenameFileDialog dialog, String fileName);
    }

    /**
     * The name is passed through the arguments so that it survives recreation of the fragment.
     */
    public static RenameFileDialog newInstance(String fileName)
    {
        RenameFileDialog fragment = new RenameFileDialog();
        Bundle args = new Bundle(1);
        args.putString(EXTRA_FILE_NAME, fileName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String fileName = getArguments().getString(EXTRA_FILE_NAME);

        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ui_alertdialog_rename_file_title);

        final LinearLayout contentView = new LinearLayout(getActivity());
        this.getActivity().getLayoutInflater().inflate(R.layout.alertdialog_file_name, contentView);
        builder.setView(contentView);

        _fileNameEditText = (EditText) contentView.findViewById(R.id.file_name_edittext);
        _fileNameEditText.setHint(R.string.ui_alertdialog_rename_file_edittext_hint);
        _fileNameEditText.setText(fileName);

        final TextView errorTextView = (TextView) contentView.findViewById(R.id.error_textview);

        // Add action buttons
        builder.setNegativeButton(R.string.common_cancel, null);
        // A null handler still makes AlertDialog create the button. Its real click handler is
        // installed in onShow, because the default handler would dismiss the dialog even on
        // invalid input.
        builder.setPositiveButton(R.string.common_ok, null);

        final AlertDialog alert = builder.create();

        // After recreation the saved text replaces the argument name, so an in-progress edit is
        // kept; this key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            String value = savedInstanceState.getString("file-name-edittext-value");
            _fileNameEditText.setText(value);
        }

        alert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Utils.showKeyboard(getActivity(), _fileNameEditText);
                // The button only exists once the dialog is shown, which is why it is looked up
                // here rather than right after create.
                Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String name = _fileNameEditText.getText().toString();
                        // Empty input is checked first so it gets its own message before
                        // FileSystemHelper validates the name. Once shown, the error view stays
                        // visible until the dialog closes, and a later error only replaces its
                        // text.
                        if (name.isEmpty())
                        {
                            errorTextView.setText(R.string.ui_alertdialog_rename_file_empty_name_error);
                            errorTextView.setVisibility(View.VISIBLE);
                        }
                        else if (!FileSystemHelper.isFileNameValid(name))
                        {
                            errorTextView.setText(R.string.ui_alertdialog_rename_file_invalid_name_error);
                            errorTextView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // Notify the parent
                            if (getActivity() instanceof RenameFileDialogListener)
                            {
                                ((RenameFileDialogListener) getActivity()).onNewNameChosen(RenameFileDialog.this, _fileNameEditText.getText().toString());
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
        super.onSaveInstanceState(outState);
        // _fileNameEditText is assigned in onCreateDialog, so saving relies on that method having
        // already run.
        outState.putString("file-name-edittext-value", _fileNameEditText.getText().toString());
    }
}
