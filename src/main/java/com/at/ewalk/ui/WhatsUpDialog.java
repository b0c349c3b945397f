/*
 * Shows an informational dialog whose neutral button opens FeedbackActivity and whose positive
 * button just closes it.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.at.ewalk.R;
import com.at.ewalk.activity.FeedbackActivity;

public class WhatsUpDialog extends DialogFragment
{
    /**
     * No arguments are needed, so the factory only creates the fragment.
     */
    public static WhatsUpDialog newInstance()
    {
        return new WhatsUpDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.whats_up_dialog_title);

        builder.setMessage(R.string.whats_up_dialog_description);
        // Starts FeedbackActivity from the hosting activity; the dialog still closes afterwards,
        // as AlertDialog buttons do by default.
        builder.setNeutralButton(R.string.whats_up_dialog_rate, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(intent);
            }
        });
        builder.setPositiveButton(R.string.common_ok, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
