/*
 * Loads the page named by the url extra into a WebView with JavaScript on. The screen closes
 * itself when the url is missing or empty, or when loading throws.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;

/**
 * Shows the web page of the "url" extra under the "title" extra (sign-in's find-password and
 * privacy links). Links stay inside the screen; back goes back in the page history first.
 */
public class WebActivity extends BaseActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);
		if (mInitViewFail)
			return;
		// Missing extras and an empty url both close the screen before any view is set up.
		Bundle extras = getIntent().getExtras();
		String url = extras == null ? null : extras.getString("url");
		if (url == null || url.length() == 0) {
			finish();
			return;
		}
		// A missing title extra leaves the title bar blank.
		curTitle = extras.getString("title");
		((TextView) findViewById(R.id.title_bar_name)).setText(curTitle);
		findViewById(R.id.re_common_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		// A plain WebViewClient makes clicked links load in this WebView rather than being handed
		// to another app.
		mWebView.setWebViewClient(new WebViewClient());
		try {
			mWebView.loadUrl(url);
		} catch (Exception e) {
			Toast.makeText(this, R.string.webview_failed_to_load, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
