/*
 * Starts the pro build: it runs the shared core set-up, turns on crash reporting configured by the
 * class annotation, and creates one analytics tracker. Other code reads that tracker through
 * getTracker.
 */
package com.at.ewalk.pro.application;

import com.at.ewalk.application.CoreApplication;
import com.at.ewalk.pro.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * A crash shows a dialog that asks the user for a comment. The listed fields, including that
 * comment, are then posted as an HTTP form to formUri.
 */
@ReportsCrashes(
	formKey = "",
	mode = ReportingInteractionMode.DIALOG,
	formUri = "http://reports.example/__autres/E-walk/ACRA/post_report.php",
	httpMethod = HttpSender.Method.POST,
	reportType = HttpSender.Type.FORM,
	customReportContent = {
		ReportField.APP_VERSION_CODE,
		ReportField.APP_VERSION_NAME,
		ReportField.ANDROID_VERSION,
		ReportField.PACKAGE_NAME,
		ReportField.STACK_TRACE,
		ReportField.AVAILABLE_MEM_SIZE,
		ReportField.TOTAL_MEM_SIZE,
		ReportField.BRAND,
		ReportField.PHONE_MODEL,
		ReportField.BUILD,
		ReportField.USER_COMMENT },
	resToastText = R.string.crash_toast_text,
	resDialogTitle = R.string.crash_dialog_title,
	resDialogText = R.string.crash_dialog_text,
	resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
	resDialogOkToast = R.string.crash_dialog_ok_toast
)
public class ProApplication extends CoreApplication
{
	// Attributes
	// **********
	private Tracker _tracker;

	// Initialization
	// **************
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the crash reports facility
		ACRA.init(this);

		// Get the analytics tracker
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		// The tracker's settings come from the app_tracker XML resource, not from code.
		_tracker = analytics.newTracker(R.xml.app_tracker);
	}

	// Accessors
	// *********
	synchronized public Tracker getTracker()
	{
		// Returns null until onCreate has run; after that, every call returns the same tracker.
		return _tracker;
	}
}
