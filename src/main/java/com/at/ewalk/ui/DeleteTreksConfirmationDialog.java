package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.at.ewalk.R;

/**
 * Dialog asking confirmation for the deletion of one or several treks.
 * The parent activity must implement the DeleteTrekConfirmationDialogListener to be notified about the choice made by
 * the user.
 */

public class DeleteTreksConfirmationDialog extends DialogFragment {
    /**
     * Listener called when the user confirms the deletion.
     * The parent activity must implement this to receive the confirmation from the user.
     */
    public interface DeleteTrekConfirmationDialogListener {
        /**
         * Called only when the user presses the delete button. Cancel gives no callback.
         */
        void onDeleteConfirmation();
    }

    /**
     * The dialog takes no arguments, so there is no state to restore on re-creation.
     */
    public static DeleteTreksConfirmationDialog newInstance() {
        return new DeleteTreksConfirmationDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ui_alertdialog_delete_treks_confirmation_title);
        builder.setMessage(R.string.ui_alertdialog_delete_treks_confirmation_message);
        builder.setIcon(R.drawable.ic_action_warning_dark);
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setPositiveButton(R.string.ui_alertdialog_delete_treks_confirmation_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                // The activity is checked at click time, so a re-created activity still receives
                // the callback. If it does not implement the listener, the dialog just closes.
                if (getActivity() instanceof DeleteTrekConfirmationDialogListener) {
                    ((DeleteTrekConfirmationDialogListener) getActivity()).onDeleteConfirmation();
                }
            }
        });

        return builder.create();
    }
}
