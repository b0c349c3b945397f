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

/**
 * New folder alert dialog
 */
public class NewFolderDialog extends DialogFragment {

    /**
     * Delivered only if the hosting activity implements this interface.
     */
    public interface NewFolderDialogListener {
        void onNewFolderNameChosen(NewFolderDialog dialog, String folderName);
    }

    private EditText _folderNameEditText;

    /**
     * A public no-argument constructor lets the framework re-create the fragment after a
     * configuration change.
     */
    public NewFolderDialog() {}

    public static NewFolderDialog newInstance() {
        //Create and return the dialog instance
        return new NewFolderDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ui_alertdialog_create_new_folder_title);

        //Inflate into a new LinearLayout
        LinearLayout contentView = new LinearLayout(getActivity());
        getActivity().getLayoutInflater().inflate(R.layout.alertdialog_file_name, contentView);
        builder.setView(contentView);

        //Get EditText reference
        _folderNameEditText = (EditText)contentView.findViewById(R.id.file_name_edittext);
        _folderNameEditText.setHint(R.string.ui_alertdialog_create_new_folder_edittext_hint);

        //Get the error textview reference
        TextView errorTextView = (TextView)contentView.findViewById(R.id.error_textview);

        //Set on click listeners (null, we'll manage this later) to provide full behaviour of positive button (including dialog dismissal)
        builder.setNegativeButton(R.string.common_cancel, null);
        // No handler is given here because a builder handler always dismisses the dialog. The real
        // handler is attached in onShow so that an invalid name keeps the dialog open.
        builder.setPositiveButton(R.string.common_ok, null);

        //Create alert dialog
        final AlertDialog alert = builder.create();

        //Set text field value on configuration change
        if(savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            String value = savedInstanceState.getString("folder-name-edittext-value");
            _folderNameEditText.setText(value);
        }

        //Manage positive button to have full behaviour (including dialog dismissal)
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                //Show the keyboard
                Utils.showKeyboard(getActivity(), _folderNameEditText);

                //Get positive button reference
                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                // The button exists only once the dialog is shown, which is why it is fetched
                // here.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String fileName = _folderNameEditText.getText().toString();
                        // Checks run on the untrimmed text, empty first and then validity. While
                        // an error is shown the dialog stays open. The listener receives the
                        // trimmed text.
                        if(fileName.isEmpty()) {
                            errorTextView.setText(R.string.ui_alertdialog_create_new_folder_empty_name_error);
                            errorTextView.setVisibility(View.VISIBLE);
                        } else if(!FileSystemHelper.isFileNameValid(fileName)) {
                            errorTextView.setText(R.string.ui_alertdialog_create_new_folder_invalid_name_error);
                            errorTextView.setVisibility(View.VISIBLE);
                        }
                        else {
                            //Dispatch new folder name event
                            if(getActivity() instanceof NewFolderDialogListener) {
                                ((NewFolderDialogListener)getActivity()).onNewFolderNameChosen(NewFolderDialog.this, _folderNameEditText.getText().toString().trim());
                            }

                            //Dismiss the dialog
                            alert.dismiss();
                        }
                    }
                });
            }
        });

        return alert;
    }

    /**
     * Uses the same key that onCreateDialog reads back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save text field value on configuration change
        outState.putString("folder-name-edittext-value", _folderNameEditText.getText().toString());
    }

}
