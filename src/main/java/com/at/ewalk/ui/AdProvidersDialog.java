/*
 * Packs a list of consent-SDK ad providers into fragment arguments and, when the dialog is built,
 * shows them as an HTML list of links in a WebView inside an AlertDialog. newInstance turns each
 * provider into two parallel string lists, one of names and one of privacy policy URLs, so the
 * data can travel in a Bundle. onCreateDialog reads both lists back and builds the page only when
 * both are present and the same length. The link color comes from the app's accent color and the
 * intro text from a string resource.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.at.ewalk.R;
import com.at.ewalk.utils.Utils;
import com.google.ads.consent.AdProvider;

import java.util.ArrayList;
import java.util.List;

public class AdProvidersDialog extends DialogFragment
{
  /**
   * Index i of providerNames and providerUrls always refers to the same provider, because both
   * lists are appended in the same loop pass; onCreateDialog depends on this pairing.
   */
  public static AdProvidersDialog newInstance(List<AdProvider> listAdsProviders)
  {
    // convert ads providers into parallel list of names & urls so we can save them in bundle
    ArrayList<String> providerNames = new ArrayList<>();
    ArrayList<String> providerUrls = new ArrayList<>();
    for (AdProvider adProvider : listAdsProviders) {
      providerNames.add(adProvider.getName());
      providerUrls.add(adProvider.getPrivacyPolicyUrlString());
    }

    AdProvidersDialog adProvidersDialogFragment = new AdProvidersDialog();

    Bundle args = new Bundle(4);
    args.putStringArrayList("providerNames", providerNames);
    args.putStringArrayList("providerUrls", providerUrls);
    adProvidersDialogFragment.setArguments(args);

    return adProvidersDialogFragment;
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.ui_alertdialog_ad_providers_title);
    // With a null listener the OK button only dismisses the dialog.
    builder.setPositiveButton(R.string.common_ok, null);

    // create web page including list of ad providers with hyperlinks
    final ArrayList<String> providerNames = getArguments().getStringArrayList("providerNames");
    final ArrayList<String> providerUrls = getArguments().getStringArrayList("providerUrls");
    FrameLayout frameLayout = new FrameLayout(getActivity());
    WebView webview = new WebView(getActivity());

    // If either list is missing or their sizes differ, no WebView is added, and the dialog shows
    // only its title, the padded empty frame and the OK button.
    if (providerNames != null && providerUrls != null && providerNames.size() == providerUrls.size()) {

      StringBuilder sbHtml = new StringBuilder();
      sbHtml.append("<html><head><style>");

      sbHtml.append("html { padding: 0; margin: 0; }");
      sbHtml.append("body { padding: 0px; margin: 0; }");
      sbHtml.append("ul { padding: 0px; margin: 0; list-style-position: inside; }");
      // The CSS color is the six characters starting at index 2 of the string returned by
      // Utils.androidColorToArgb, written after '#'.
      sbHtml.append("a { color: #").append(Utils.androidColorToArgb(Utils.getColor(getActivity(), R.color.colorAccent)).substring(2, 8)).append(" }");

      sbHtml.append("</style></head>");

      // start body
      sbHtml.append("<body><p>").append(getString(R.string.ui_alertdialog_ad_providers_details)).append("</p><ul>");

      for (int i = 0; i < providerUrls.size(); i++) {
        String pName = providerNames.get(i);
        String pUrl = providerUrls.get(i);
        // Names and URLs are HTML-encoded so that quotes or angle brackets in them cannot break
        // out of the href attribute or the link text.
        sbHtml.append("<li><a href='").append(pUrl == null ? null : TextUtils.htmlEncode(pUrl)).append("'>").append(pName == null ? null : TextUtils.htmlEncode(pName)).append("</a></li>\n");
      }

      // close body
      sbHtml.append("</ul></body></html>");

      // The page is generated text, so no base URL or history URL is given.
      webview.loadDataWithBaseURL(null, sbHtml.toString(), "text/html", "UTF-8", null);
      frameLayout.addView(webview);
    }

    int dialogPaddingPixels = Utils.dpToPx(getActivity(), 24); // padding around the webview
    // The bottom padding is zero, so the space is on the top and the sides only.
    frameLayout.setPadding(dialogPaddingPixels, dialogPaddingPixels, dialogPaddingPixels, 0);
    builder.setView(frameLayout);
    return builder.create();
  }
}
