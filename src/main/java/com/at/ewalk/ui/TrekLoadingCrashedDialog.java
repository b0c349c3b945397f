/*
 * Tells the user that loading a trek failed and, when the positive button is pressed, opens an
 * email chooser with a prefilled crash report. The four factories differ only in which trek
 * reference they store beside the exception: a file, a URL, a content Uri or none. The click
 * handler reads all three keys and adds a line to the report for each one that is present.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.at.ewalk.R;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

public class TrekLoadingCrashedDialog extends DialogFragment {
    /**
     * Argument keys. Each factory sets at most one of the trek keys, so the others read back as
     * null.
     */
    private static final String EXTRA_TREK_FILE = "EXTRA_TREK_FILE";
    private static final String EXTRA_TREK_URL = "EXTRA_TREK_URL";
    private static final String EXTRA_TREK_URI = "EXTRA_TREK_URI";
    private static final String EXTRA_EXCEPTION = "EXTRA_EXCEPTION";

    public static TrekLoadingCrashedDialog newInstance(File trek, Exception exception) {
        TrekLoadingCrashedDialog dialog = new TrekLoadingCrashedDialog();
        Bundle bundle = new Bundle(2);
        bundle.putSerializable(EXTRA_TREK_FILE, trek);
        bundle.putSerializable(EXTRA_EXCEPTION, exception);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static TrekLoadingCrashedDialog newInstance(URL trekUrl, Exception exception) {
        TrekLoadingCrashedDialog dialog = new TrekLoadingCrashedDialog();
        Bundle bundle = new Bundle(2);
        bundle.putSerializable(EXTRA_TREK_URL, trekUrl);
        bundle.putSerializable(EXTRA_EXCEPTION, exception);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static TrekLoadingCrashedDialog newInstance(Uri trekUri, Exception exception) {
        TrekLoadingCrashedDialog dialog = new TrekLoadingCrashedDialog();
        Bundle bundle = new Bundle(2);
        bundle.putParcelable(EXTRA_TREK_URI, trekUri);
        bundle.putSerializable(EXTRA_EXCEPTION, exception);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static TrekLoadingCrashedDialog newInstance(Exception exception) {
        TrekLoadingCrashedDialog dialog = new TrekLoadingCrashedDialog();
        Bundle bundle = new Bundle(2);
        bundle.putSerializable(EXTRA_EXCEPTION, exception);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ui_alertdialog_trek_loading_crashed_title);
        builder.setMessage(R.string.ui_alertdialog_trek_loading_crashed_message);
        // The negative button has no listener and simply closes the dialog.
        builder.setNegativeButton(R.string.ui_alertdialog_trek_loading_crashed_negative_button, null);
        builder.setPositiveButton(R.string.ui_alertdialog_trek_loading_crashed_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Arguments are read when the button is clicked, not when the dialog is built.
                File trekFile = (File) getArguments().getSerializable(EXTRA_TREK_FILE);
                URL trekUrl = (URL) getArguments().getSerializable(EXTRA_TREK_URL);
                Uri trekUri = (Uri) getArguments().getParcelable(EXTRA_TREK_URI);
                Exception ex = (Exception) getArguments().getSerializable(EXTRA_EXCEPTION);
                // With no exception the report says null; otherwise the full stack trace starts on
                // its own line after the label.
                String exceptionAsString = "null";
                if (ex != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    exceptionAsString = "\n" + sw.toString();
                }
                // For an existing file and an exception the body is a dashed line, then File
                // exists: true, then Exception: followed by a newline and the stack trace, then a
                // closing dashed line. The URL and Uri lines are followed by a blank line; the
                // file line is not.
                String bodyText = "\n\n-------------------------------\n";
                if (trekFile != null)
                    bodyText += "File exists: " + trekFile.exists() + "\n";
                if (trekUrl != null)
                    bodyText += "URL: " + trekUrl.toString() + "\n\n";
                if (trekUri != null)
                    bodyText += "Uri: " + trekUri.toString() + "\n\n";
                bodyText += "Exception: " + exceptionAsString + "\n";
                bodyText += "-------------------------------\n";
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type matches apps that handle email-style messages; the
                // recipient and subject are fixed.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "crash-reports@mail.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, "Trek loading crash");
                intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                if (trekFile != null && trekFile.exists()) {
                    Uri attachment = Uri.parse("file://" + trekFile);
                    intent.putExtra(Intent.EXTRA_STREAM, attachment);
                }
                // createChooser asks the user to pick the sending app each time, with a title
                // taken from resources.
                startActivity(Intent.createChooser(intent, getString(R.string.ui_alertdialog_trek_loading_crashed_intent_chooser_title)));
            }
        });
        return builder.create();
    }
}
