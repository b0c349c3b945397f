/*
 * Builds an information screen that lets the user share the app, rate it with five stars, open
 * bundled HTML pages and write to support. onCreate binds the views, shows the version name when
 * one is found, restores the saved rating and attaches a click listener to each control. The five
 * star fields are shared by onCreate and setUserNote, so they must be assigned before the first
 * setUserNote call. Each sharing helper builds an Intent and starts it; the social ones prefer an
 * installed app and otherwise open a web share page.
 */
package com.at.ewalk.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.ui.UserNoteDialog;
import com.at.ewalk.utils.Utils;

import java.util.List;

/**
 * An activity to get user information on application, to share application on
 * other social networks, to rate the application and to contact application's
 * support.
 */
public class InformationActivity extends CustomActivity {
	
	/**
	 * Star views are kept as fields because setUserNote repaints all five on every rating change,
	 * while the other views are needed only inside onCreate.
	 */
	private ImageView mStar1ImageView;
	private ImageView mStar2ImageView;
	private ImageView mStar3ImageView;
	private ImageView mStar4ImageView;
	private ImageView mStar5ImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.activity_information);
		
		// ActionBar
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		ImageButton shareOnFacebookButton = (ImageButton) findViewById(R.id.share_on_facebook_button);
		ImageButton shareOnTwitterButton = (ImageButton) findViewById(R.id.share_on_twitter_button);
		ImageButton shareOnGooglePlusButton = (ImageButton) findViewById(R.id.share_on_google_plus_button);
		ImageButton shareByMailButton = (ImageButton) findViewById(R.id.share_by_mail_button);
		TextView informationApplicationVersionTextView = (TextView) findViewById(R.id.appVersionTextView);
		
		// These assignments must come before setUserNote further down, which dereferences every
		// star field.
		mStar1ImageView = (ImageView) findViewById(R.id.star_1);
		mStar2ImageView = (ImageView) findViewById(R.id.star_2);
		mStar3ImageView = (ImageView) findViewById(R.id.star_3);
		mStar4ImageView = (ImageView) findViewById(R.id.star_4);
		mStar5ImageView = (ImageView) findViewById(R.id.star_5);
		
		String versionName = Utils.getAppVersionName(this, getPackageName());
		
		// When no version name is available, the label is hidden rather than shown with its "$1"
		// placeholder left in.
		if (versionName != null) {
			informationApplicationVersionTextView.setText(getString(R.string.information_activity_app_version_textview).replace("$1", versionName));
		} else {
			informationApplicationVersionTextView.setVisibility(View.GONE);
		}
		
		// Restores the stored rating so the stars show the previous choice when the screen opens.
		setUserNote(PreferencesHelper.getUserNote(this));
		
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
		
		// Both the manual and credits buttons open WebViewActivity, passing only a relative HTML
		// path in EXTRA_HTML_FILE; that activity decides how to load it.
		findViewById(R.id.userManualButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InformationActivity.this, WebViewActivity.class);
				String htmlFilename = "html/pages/user-manual-index.html";
				intent.putExtra(WebViewActivity.EXTRA_HTML_FILE, htmlFilename);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.contactSupportButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contactSupport();
			}
		});
		
		findViewById(R.id.creditsbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InformationActivity.this, WebViewActivity.class);
				String htmlFilename = "html/pages/legal-notice.html";
				intent.putExtra(WebViewActivity.EXTRA_HTML_FILE, htmlFilename);
				startActivity(intent);
			}
		});
		
		// Each star first saves and paints its rating, then shows UserNoteDialog with the same
		// value, so the rating is stored even if the dialog is dismissed.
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
	    // The Up arrow enabled in onCreate simply closes this screen; returning true marks the
	    // event as handled so the superclass does not process it again.
	    if (id == android.R.id.home) {
	    	finish();
	    	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Fills every star whose position is at or below note and outlines the rest, then persists
	 * note. For note 3, stars 1 to 3 are filled and 4 to 5 outlined; note 0 outlines all five and
	 * note 5 fills all five.
	 */
	private void setUserNote(int note) {
		mStar1ImageView.setImageResource(note >= 1 ? R.drawable.ic_action_star_filled_big_dark : R.drawable.ic_action_star_outline_big_dark);
		mStar2ImageView.setImageResource(note >= 2 ? R.drawable.ic_action_star_filled_big_dark : R.drawable.ic_action_star_outline_big_dark);
		mStar3ImageView.setImageResource(note >= 3 ? R.drawable.ic_action_star_filled_big_dark : R.drawable.ic_action_star_outline_big_dark);
		mStar4ImageView.setImageResource(note >= 4 ? R.drawable.ic_action_star_filled_big_dark : R.drawable.ic_action_star_outline_big_dark);
		mStar5ImageView.setImageResource(note >= 5 ? R.drawable.ic_action_star_filled_big_dark : R.drawable.ic_action_star_outline_big_dark);
		
		PreferencesHelper.setUserNote(this, note);
	}
	
	private void shareOnFacebook() {
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.at.ewalk.free");

		PackageManager pm = getPackageManager();
		// Lists every installed activity able to handle a plain-text send, so the network's own
		// app can be found by package name.
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);

		/* Loop through each activity and figure out if one of the app installed
		 * is a Facebook app (we check by looking at its package name)
		 */
		boolean foundFacebookApp = false;

		// Only the first activity whose lower-cased package name starts with the prefix is used;
		// setPackage then sends the Intent straight to that app without a chooser.
		for (ResolveInfo app : activityList) {
			if ((app.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))) {
				shareIntent.setPackage(app.activityInfo.packageName);

				foundFacebookApp = true;
				break;
			}
		}

		// With no matching app, the send Intent is dropped and replaced by a view Intent that
		// opens the network's web share page with the store link appended.
		if (!foundFacebookApp) {
			//If Facebook application not found, then use the share via the web dialog.
			String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + "https://play.google.com/store/apps/details?id=com.at.ewalk.free";
			shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		}
		startActivity(shareIntent);
	}
	
	/**
	 * No app lookup is done here: the store link and an empty text parameter are built into a web
	 * URL, and ACTION_VIEW lets the system pick a handler for it.
	 */
	private void shareOnTwitter() {
		String tweetUrl = "http://www.twitter.com/intent/tweet?" +
						  "url=" + "https://play.google.com/store/apps/details?id=com.at.ewalk.free" +
						  "&text=" + "";
		Intent shareIntent = new Intent(Intent.ACTION_VIEW);
		shareIntent.setData(Uri.parse(tweetUrl));
		startActivity(shareIntent);
	}
	
	/**
	 * Follows the same steps as shareOnFacebook, checking a different package prefix and falling
	 * back to a different web share URL.
	 */
	private void shareOnGooglePlus() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.at.ewalk.free");

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);

		/* Loop through each activity and figure out if one of the app installed
		 * is a Google+ app (we check by looking at its package name)
		 */
		boolean foundGooglePlusApp = false;

		for (ResolveInfo app : activityList) {
			if ((app.activityInfo.packageName.toLowerCase().startsWith("com.google.android.apps.plus"))) {
				shareIntent.setPackage(app.activityInfo.packageName);

				foundGooglePlusApp = true;
				break;
			}
		}

		if (!foundGooglePlusApp) {
			//If Google+ application not found, then use the share via the web dialog.
			String sharerUrl = "https://plus.google.com/share?url=" + "https://play.google.com/store/apps/details?id=com.at.ewalk.free";
			shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		}
		startActivity(shareIntent);
	}
	
	private void shareByMail() {
		// ACTION_SENDTO with a mailto URI limits the choice to mail apps; the recipient is left
		// empty so the user enters it, while subject and body come from string resources.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.information_activity_share_by_mail_mail_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.information_activity_share_by_mail_mail_body));
		startActivity(Intent.createChooser(intent, getString(R.string.information_activity_share_by_mail_intent_chooser_title)));
	}
	
	private void contactSupport() {
		// Unlike shareByMail, the recipient is filled in and only a subject is set, so the user
		// writes the body.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.information_activity_contact_support_mail_subject));
		startActivity(Intent.createChooser(intent, getString(R.string.information_activity_contact_support_intent_chooser_title)));
	}
}
