/*
 * Shows a feedback screen with a five-star rating row and buttons that hand sharing and support
 * mail to other apps through intents. The stars are drawn from the note saved through
 * PreferencesHelper when the screen opens. Each star tap rewrites both the images and the saved
 * note through setUserNote, then opens a UserNoteDialog with the same number. Each share or mail
 * button builds a fresh intent on every click and starts it at once. No state is kept between
 * clicks apart from the five star views.
 */
package com.at.ewalk.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.at.ewalk.R;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.ui.UserNoteDialog;

import java.util.List;

public class FeedbackActivity extends CustomActivity {

    /**
     * The five star views are filled in order, and setUserNote writes to every one of them, so all
     * five must be assigned before it first runs.
     */
    private ImageView mStar1ImageView, mStar2ImageView, mStar3ImageView, mStar4ImageView, mStar5ImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // Configure action bar
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get views
        ImageButton shareOnFacebookButton = (ImageButton) findViewById(R.id.share_on_facebook_button);
        ImageButton shareOnTwitterButton = (ImageButton) findViewById(R.id.share_on_twitter_button);
        ImageButton shareOnGooglePlusButton = (ImageButton) findViewById(R.id.share_on_google_plus_button);
        ImageButton shareByMailButton = (ImageButton) findViewById(R.id.share_by_mail_button);
        Button contactSupportButton = (Button) findViewById(R.id.contact_support_button);

        // All five stars are looked up before the initial setUserNote call below, which would
        // otherwise touch unassigned fields.
        mStar1ImageView = (ImageView) findViewById(R.id.star_1);
        mStar2ImageView = (ImageView) findViewById(R.id.star_2);
        mStar3ImageView = (ImageView) findViewById(R.id.star_3);
        mStar4ImageView = (ImageView) findViewById(R.id.star_4);
        mStar5ImageView = (ImageView) findViewById(R.id.star_5);

        // Init state
        setUserNote(PreferencesHelper.getUserNote(this));

        // Bind events
        shareOnFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnFacebook();
            }
        });

        shareOnTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnTwitter();
            }
        });

        shareOnGooglePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnGooglePlus();
            }
        });

        shareByMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareByMail();
            }
        });

        contactSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSupport();
            }
        });

        // Each star saves its own number first, so the row is already redrawn and stored when
        // UserNoteDialog opens with that same number; the five listeners differ only in that
        // number.
        mStar1ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserNote(1);
                UserNoteDialog userNoteDialog = UserNoteDialog.newInstance(1);
                userNoteDialog.show(getFragmentManager(), null);
            }
        });

        mStar2ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserNote(2);
                UserNoteDialog userNoteDialog = UserNoteDialog.newInstance(2);
                userNoteDialog.show(getFragmentManager(), null);
            }
        });

        mStar3ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserNote(3);
                UserNoteDialog userNoteDialog = UserNoteDialog.newInstance(3);
                userNoteDialog.show(getFragmentManager(), null);
            }
        });

        mStar4ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserNote(4);
                UserNoteDialog userNoteDialog = UserNoteDialog.newInstance(4);
                userNoteDialog.show(getFragmentManager(), null);
            }
        });

        mStar5ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserNote(5);
                UserNoteDialog userNoteDialog = UserNoteDialog.newInstance(5);
                userNoteDialog.show(getFragmentManager(), null);
            }
        });

    }

    /**
     * Returning true consumes the up item; any other item falls through to the CustomActivity
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finish activity when user hit the "home" icon in the action bar
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets and stores the user's note.
     */
    private void setUserNote(int userNote) {

        // Star k is filled when userNote is at least k, so a note of 3 fills stars 1 to 3 and
        // outlines stars 4 and 5. A note of 0 or less outlines all five, anything above 5 fills
        // all five, and the value is stored as given without clamping.
        if (userNote >= 1) {
            mStar1ImageView.setImageResource(R.drawable.ic_action_star_filled_big_dark);
        }
        else {
            mStar1ImageView.setImageResource(R.drawable.ic_action_star_outline_big_dark);
        }

        if (userNote >= 2) {
            mStar2ImageView.setImageResource(R.drawable.ic_action_star_filled_big_dark);
        }
        else {
            mStar2ImageView.setImageResource(R.drawable.ic_action_star_outline_big_dark);
        }

        if (userNote >= 3) {
            mStar3ImageView.setImageResource(R.drawable.ic_action_star_filled_big_dark);
        }
        else {
            mStar3ImageView.setImageResource(R.drawable.ic_action_star_outline_big_dark);
        }

        if (userNote >= 4) {
            mStar4ImageView.setImageResource(R.drawable.ic_action_star_filled_big_dark);
        }
        else {
            mStar4ImageView.setImageResource(R.drawable.ic_action_star_outline_big_dark);
        }

        if (userNote >= 5) {
            mStar5ImageView.setImageResource(R.drawable.ic_action_star_filled_big_dark);
        }
        else {
            mStar5ImageView.setImageResource(R.drawable.ic_action_star_outline_big_dark);
        }

        // Stores the user's note
        PreferencesHelper.setUserNote(this, userNote);
    }

    /**
     * Shares the application on Facebook.
     */
    private void shareOnFacebook() {
        String urlToShare = "https://play.google.com/store/apps/details?id=com.at.ewalk.free";

        // A plain-text ACTION_SEND is built first so the package manager query below can list
        // every app that accepts shared text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, urlToShare);

        // See if official Facebook app is found
        boolean facebookAppFound = false;
        // The first matching activity whose lower-cased package name starts with the Facebook
        // app's package is pinned with setPackage, so the intent goes to that app rather than to
        // any other handler.
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                intent.setPackage(info.activityInfo.packageName);
                facebookAppFound = true;
                break;
            }
        }

        // As fallback, launch sharer.php in a browser
        if (!facebookAppFound) {
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + urlToShare;
            // The send intent is replaced rather than changed, so its text extra is dropped and
            // the store address travels only in the sharer query string.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        startActivity(intent);
    }

    /**
     * Shares the application on Twitter.
     */
    private void shareOnTwitter() {
        String urlToShare = "https://play.google.com/store/apps/details?id=com.at.ewalk.free";
        // Twitter has no app lookup: the store address goes in the url parameter with an empty
        // text parameter, and ACTION_VIEW opens it in whichever app handles that address.
        String tweetUrl = "http://www.twitter.com/intent/tweet?url=" + urlToShare + "&text=";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(tweetUrl));
        startActivity(intent);
    }

    /**
     * Shares the application on Google+.
     */
    private void shareOnGooglePlus() {
        String urlToShare = "https://play.google.com/store/apps/details?id=com.at.ewalk.free";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, urlToShare);

        // See if official Google+ app is found
        boolean googlePlusAppFound = false;
        // This is the same lookup as in shareOnFacebook, but it matches on the Google+ app's
        // package prefix.
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.google.android.apps.plus")) {
                intent.setPackage(info.activityInfo.packageName);
                googlePlusAppFound = true;
                break;
            }
        }

        // As fallback, launch plus.google.com/share in a browser
        if (!googlePlusAppFound) {
            String sharerUrl = "https://plus.google.com/share?url=" + urlToShare;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        startActivity(intent);
    }

    /**
     * Shares the application by mail.
     */
    private void shareByMail() {
        // An empty mailto recipient leaves the address for the user to fill in; ACTION_SENDTO with
        // a mailto URI limits the chooser to mail apps, and the subject and body come from string
        // resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_activity_share_by_mail_mail_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_activity_share_by_mail_mail_body));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_activity_share_by_mail_intent_chooser_title)));
    }

    /**
     * Contacts the support by mail.
     */
    private void contactSupport() {
        // This uses the same mailto scheme as shareByMail, but it is addressed to the support
        // mailbox and sets a subject only, so the body starts empty.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_activity_contact_support_mail_subject));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_activity_contact_support_intent_chooser_title)));
    }
}
