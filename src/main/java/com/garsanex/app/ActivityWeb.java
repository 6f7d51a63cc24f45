/*
 * Shows a web page in a WebView, titled with a string from the intent. The URL extra is passed
 * through APIRequest.serverUrl before loading. A new intent delivered to a running instance
 * reloads the title and the page in place.
 */
package com.garsanex.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ActivityWeb extends AppCompatActivity {

	OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		getOnBackPressedDispatcher().addCallback(backPressedCallback);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		Resources res = getResources();
		toolbar.setTitleTextColor(res.getColor(R.color.white));
		AppUtils.tintNavigationIcon(this, toolbar);
		loadIntentData(getIntent());
	}

	void loadIntentData(Intent intent) {
		if (intent != null) {
			String webUrl = intent.getStringExtra("com.garsanex.app.webUrl");
			String titleUrl = intent.getStringExtra("com.garsanex.app.titleUrl");
			ActionBar actionBar = getSupportActionBar();
			// The title is changed only when a title extra is present; a missing URL extra still
			// configures the WebView but loads nothing.
			if (titleUrl != null && actionBar != null) {
				if (ResourceMapper.boldTypeface != null) {
					SpannableString spannableString = new SpannableString(titleUrl);
					CustomTypefaceSpan clickSpan = new CustomTypefaceSpan(ResourceMapper.boldTypeface);
					spannableString.setSpan(clickSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					actionBar.setTitle(spannableString);
				} else {
					actionBar.setTitle(titleUrl);
				}
			}
			WebView myWebView = findViewById(R.id.webView);
			WebSettings settings = myWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			// Turns on pinch zoom while hiding the on-screen zoom buttons.
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
			// Returning false lets this WebView handle followed links itself rather than passing
			// them to another app.
			myWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false;
				}
			});
			if (webUrl != null) {
				myWebView.loadUrl(APIRequest.serverUrl(webUrl));
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadIntentData(intent);
	}
}
