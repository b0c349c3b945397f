/*
 * Shows a dialog for a rating from 1 to 5 that is passed through newInstance. Ratings 1 to 4 ask
 * for written feedback, and rating 5 offers to open the app's store page instead. onCreateDialog
 * inflates the layout and picks the texts and visible sections from the rating. It then replaces
 * the positive button's click handling once the dialog is shown, so that an empty feedback keeps
 * the dialog open. A valid feedback is packed with the rating, app version, Android version and
 * device model into a mail intent, and the typed text survives recreation through
 * onSaveInstanceState.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.utils.Utils;

public class UserNoteDialog extends DialogFragment
{
    /**
     * Argument key for the rating, read back in onCreateDialog.
     */
    public static final String EXTRA_NOTE = "EXTRA_NOTE";

    private TextView _messageTextView;
    private LinearLayout _userFeedbackContainer;
    private EditText _userFeedbackEditText;
    private TextView _userFeedbackEmptyErrorTextView;
    private CardView _playStoreScreenContainer;

    /**
     * The rating goes into the fragment arguments rather than a field, so it is still available
     * when the system recreates the fragment, for example after a rotation.
     */
    public static UserNoteDialog newInstance(int note)
    {
        UserNoteDialog fragment = new UserNoteDialog();
        Bundle bundle = new Bundle(4);
        bundle.putInt(EXTRA_NOTE, note);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LinearLayout contentView = new LinearLayout(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflating into the fresh LinearLayout attaches the layout's views to it, so every
        // findViewById below searches that container.
        inflater.inflate(R.layout.ui_alertdialog_user_note, contentView);
        builder.setView(contentView);

        _messageTextView = (TextView)contentView.findViewById(R.id.message_textview);
        _userFeedbackContainer = (LinearLayout)contentView.findViewById(R.id.user_feedback_container);
        _userFeedbackEditText = (EditText)contentView.findViewById(R.id.user_feedback_edittext);
        _userFeedbackEmptyErrorTextView = (TextView)contentView.findViewById(R.id.textview_error);
        _playStoreScreenContainer = (CardView)contentView.findViewById(R.id.play_store_screen_container);

        // Each value from 1 to 5 sets its own title and message; 1 to 4 show the feedback input
        // and hide the store card, and 5 does the reverse. Any other value sets neither title nor
        // message and leaves both sections as the layout declares them.
        final int note = getArguments().getInt(EXTRA_NOTE);
        if (note == 1)
        {
            builder.setTitle(R.string.feedback_activity_note_dialog_title_1);
            _messageTextView.setText(R.string.feedback_activity_note_dialog_message_1);
            _userFeedbackContainer.setVisibility(View.VISIBLE);
            _playStoreScreenContainer.setVisibility(View.GONE);
        }
        else if (note == 2)
        {
            builder.setTitle(R.string.feedback_activity_note_dialog_title_2);
            _messageTextView.setText(R.string.feedback_activity_note_dialog_message_2);
            _userFeedbackContainer.setVisibility(View.VISIBLE);
            _playStoreScreenContainer.setVisibility(View.GONE);
        }
        else if (note == 3)
        {
            builder.setTitle(R.string.feedback_activity_note_dialog_title_3);
            _messageTextView.setText(R.string.feedback_activity_note_dialog_message_3);
            _userFeedbackContainer.setVisibility(View.VISIBLE);
            _playStoreScreenContainer.setVisibility(View.GONE);
        }
        else if (note == 4)
        {
            builder.setTitle(R.string.feedback_activity_note_dialog_title_4);
            _messageTextView.setText(R.string.feedback_activity_note_dialog_message_4);
            _userFeedbackContainer.setVisibility(View.VISIBLE);
            _playStoreScreenContainer.setVisibility(View.GONE);
        }
        else if (note == 5)
        {
            builder.setTitle(R.string.feedback_activity_note_dialog_title_5);
            _messageTextView.setText(R.string.feedback_activity_note_dialog_message_5);
            _userFeedbackContainer.setVisibility(View.GONE);
            _playStoreScreenContainer.setVisibility(View.VISIBLE);
        }

        // Both buttons get a null listener here; the negative one just closes the dialog, and the
        // positive one receives its real handler in onShow below.
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setPositiveButton(R.string.common_ok, null);

        final AlertDialog alert = builder.create();

        // Restores the text saved by onSaveInstanceState when the fragment is recreated.
        if (savedInstanceState != null)
        {
            String feedback = savedInstanceState.getString("feedback");
            _userFeedbackEditText.setText(feedback);
        }

        // Trick to prevent dismiss on positive button click with user feedback check

        alert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // getButton only returns the button once the dialog is shown, which is why this
                // runs inside onShow. Setting the listener directly on the Button replaces the
                // dialog's default handler, which would otherwise dismiss on every click.
                Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                // Rating 5 labels the button for the store, and any other rating labels it for
                // sending feedback.
                positiveButton.setText(getString(note == 5 ? R.string.feedback_activity_feedback_dialog_positive_button_note_on_play_store : R.string.feedback_activity_feedback_dialog_positive_button_send_feedback));
                positiveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Open the play store to the app fiche
                        if (note == 5)
                        {
                            // Free and paid builds have separate store listings, so the package id
                            // in the URL follows the running variant.
                            if (Utils.isRunningFreeVersion(getActivity()))
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.at.ewalk.free"));
                                startActivity(intent);
                            }
                            else
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.at.ewalk.pro"));
                                startActivity(intent);
                            }

                            // The dialog is dismissed by hand because the replaced click handler
                            // no longer closes it.
                            alert.dismiss();
                        }
                        // Open the mail with the user's feedback
                        else
                        {
                            // No trimming is done, so a feedback made only of spaces counts as
                            // non-empty and is sent.
                            String feedback = _userFeedbackEditText.getEditableText().toString();
                            // If no feedback, show an error message
                            if (feedback.isEmpty())
                            {
                                // The dialog stays open here, so the user can type and press the
                                // button again.
                                _userFeedbackEmptyErrorTextView.setVisibility(View.VISIBLE);
                            }
                            // Close the dialog and open a chooser to send feedback
                            else
                            {
                                // Hides an error left over from an earlier empty attempt.
                                _userFeedbackEmptyErrorTextView.setVisibility(View.GONE);

                                // A release "9" on API level 28, for example, gives "9 (28)".
                                final String androidVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
                                final String device = Build.MODEL;
                                // Stays "unknown" if the package lookup throws; the mail is still
                                // built and sent without the version.
                                String appVersion = "unknown";
                                try
                                {
                                    PackageInfo infos = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                    // A free build with versionName 2.1 and versionCode 21 gives
                                    // the app name followed by "Free 2.1 (build 21)".
                                    appVersion = "E-walk " + (Utils.isRunningFreeVersion(getActivity()) ? "Free " : "Pro ") +  infos.versionName + " (build " + infos.versionCode + ")";
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                    e.printStackTrace();
                                }

                                // Each $n placeholder in the body resource is replaced in turn
                                // with the feedback, rating, app version, Android version and
                                // device; a rating of 3 becomes "3 / 5".
                                String body = getString(R.string.feedback_activity_feedback_dialog_mail_body);
                                body = body.replace("$1", feedback);
                                body = body.replace("$2", note + " / 5");
                                body = body.replace("$3", appVersion);
                                body = body.replace("$4", androidVersion);
                                body = body.replace("$5", device);

                                // ACTION_SENDTO with a mailto URI limits the offered apps to those
                                // handling mail addresses, with subject and text taken from
                                // resources and the built body.
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_activity_feedback_dialog_mail_subject));
                                intent.putExtra(Intent.EXTRA_TEXT, body);

                                // The chooser lets the user pick a mail app each time; the dialog
                                // is closed right after starting it.
                                startActivity(Intent.createChooser(intent, getString(R.string.feedback_activity_share_by_mail_intent_chooser_title)));
                                alert.dismiss();
                            }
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
        // Stores the typed feedback under the key that onCreateDialog reads back.
        outState.putString("feedback", _userFeedbackEditText.getText().toString());
    }

}
