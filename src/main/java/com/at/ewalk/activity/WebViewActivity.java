package com.at.ewalk.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.at.ewalk.R;
import com.at.ewalk.utils.Utils;

/**
 * Shows a bundled HTML page in a WebView, opens http(s) links in an external app, and makes the
 * home and back buttons step back through the WebView history before closing.
 */
public class WebViewActivity extends CustomActivity
{
  public static final String EXTRA_HTML_FILE = "html-file";
  public static final String EXTRA_TITLE = "title";
  /**
   * Key for the current page URL, so that after recreation the page the user navigated to is shown
   * again instead of the start page.
   */
  private static final String  STATE_URL = "STATE_URL";
  private View _loadingShimView;
  private static final String TAG = "WebViewActivity";
  private WebView _webview;

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    final String title = getIntent().getStringExtra(EXTRA_TITLE);
    final String htmlFileToLoad = getIntent().getStringExtra(EXTRA_HTML_FILE);
    setTitle(title);
    _webview = findViewById(R.id.webview);
    _loadingShimView = findViewById(R.id.loadingShimView); // view covering the page while it is loading

    _webview.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage msg) {
        Log.d(TAG, String.format("%s @ %d: %s", msg.message(), msg.lineNumber(), msg.sourceId()));
        // Returning true marks the console message as handled, so the WebView does not also do its
        // own default logging.
        return true;
      }
    });

    _webview.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "shouldOverrideUrlLoading " + url);
        if (url == null || !url.startsWith("http")) return false; // return false if the load should be handled by webview itself

        // url starts with "http", so it's an external link, we'll open it in a browser
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.getContext().startActivity(i);

        // Returning true cancels the load in the WebView, because the external app now handles the
        // URL.
        return true;
      }

      // Runs for every page load, including links followed inside the WebView, so each fade in
      // onPageFinished starts from a covered page.
      public void onPageStarted (WebView view, String url, Bitmap favicon)
      {
        // show shim
        _loadingShimView.setVisibility(View.VISIBLE);
      }

      public void onPageFinished(WebView view, String url)
      {
        // A title passed in the intent always wins. Only when it is missing or empty is it
        // replaced by the HTML page title, after each finished page.
        if (title == null || title.isEmpty()) {
          // getTitle from HTML page
          setTitle(view.getTitle());
        }

        // smooth transition when the webpage is loaded
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        // 500 ms fade from fully opaque (1.0) to transparent (0.0).
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            _loadingShimView.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // An AlphaAnimation without fillAfter returns to full opacity when it ends, so without
            // GONE the shim would cover the page again.
            _loadingShimView.setVisibility(View.GONE);
            _loadingShimView.clearAnimation();
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}
        });
        _loadingShimView.startAnimation(anim);
      }
    });
    // Local pages run scripts. The SuppressLint annotation on onCreate covers this call.
    _webview.getSettings().setJavaScriptEnabled(true);
    // Without the extra, nothing is loaded and the WebView stays blank under the shim.
    if (htmlFileToLoad != null) {
      // load the page for the device language if it exists, else the default page
      String htmlPageLanguageSpecific = htmlFileToLoad.replace("pages", "pages-" + Utils.getLanguage());
      _webview.loadUrl("file:///android_asset/" + (Utils.assetExists(this, htmlPageLanguageSpecific) ? htmlPageLanguageSpecific : htmlFileToLoad));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // Same history-first behaviour as onBackPressed.
      case android.R.id.home: // user pressed the app title in ActionBar
        // if the user has navigated on this WebView (ie: there is a history), navigate to one step backwards,
        // else close and exit the activity
        if (_webview.canGoBack()) {
          _webview.goBack();
        } else {
          finish();
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed()
  {
    // if the user has navigated on this WebView (ie: there is a history), navigate to one step backwards,
    // else close and exit the activity
    if (_webview.canGoBack()) {
      _webview.goBack();
    } else {
      finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    // Saved before super so it goes into the same bundle that onRestoreInstanceState receives.
    outState.putString(STATE_URL, _webview.getUrl());
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Runs after onCreate, so this replaces the start page that onCreate loaded.
    _webview.loadUrl(savedInstanceState.getString(STATE_URL));
  }
}
