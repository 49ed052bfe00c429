/*
 * Shows one web page in a WebView under a title bar, choosing the page from intent extras. Flag
 * FLAG_ABOUT is the default, and with it an index extra picks the same slot from two string-array
 * resources for URL and title. Any other flag loads the rules page under HztApp.SYSTEM_HOST with
 * zoom enabled. With no extras the activity finishes at once, and a load exception shows a toast
 * and finishes.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.views.TitleActionBar;

public class WebViewActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
	
	public static final int FLAG_ABOUT = 1;
	public static final int FLAG_CREDITS = 2;
	public static final int TYPE_INDEX_ABOUT = 0;
	private WebView aboutPage;
	/**
	 * Read from the application context when the class first loads, so HztApp.context must already
	 * be set; both arrays must keep matching indexes.
	 */
	private static final String URL_ARRAY[] = HztApp.context.getResources()
			.getStringArray(R.array.web_page_urls);
	private static final String TITLE_ARRAY[] = HztApp.context.getResources()
			.getStringArray(R.array.web_page_titles);

	private TitleActionBar mTitleActionBar;
	private String mUrl;
	private final String CREDITS_RULE = HztApp.SYSTEM_HOST + "app/parents-points-rule.htm";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);

		// Skips all setup when the inherited mInitViewFail flag is set.
		if (mInitViewFail)
			return;
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		// A missing flag counts as FLAG_ABOUT, so only an explicit other value reaches the rules
		// branch.
		int flag = extras.getInt("com.torlaren.minhang.yuan.flag", FLAG_ABOUT);

		if (flag == FLAG_ABOUT) {
			int indexType = extras.getInt("com.torlaren.minhang.yuan.Type",
					TYPE_INDEX_ABOUT);

			// Type 0 takes the first URL and the first title; an index outside the arrays throws
			// ArrayIndexOutOfBoundsException.
			mUrl = URL_ARRAY[indexType];
			curTitle = TITLE_ARRAY[indexType];
			
		} else { // 积分介绍
			mUrl = CREDITS_RULE;
			curTitle = getString(R.string.credits_rules);
			preTitle = getString(R.string.common_back);
		}
		mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
		mTitleActionBar.setTitleActionBarListener(this);
		mTitleActionBar.setTitleActionBar(3, preTitle,
				preTitlePicId, curTitle, null);
		aboutPage = (WebView) findViewById(R.id.web_page);
		// removeJavascriptInterface exists only from API 11, hence the check for versions above
		// 10.
		if (Build.VERSION.SDK_INT > 10)
			aboutPage.removeJavascriptInterface("searchBoxJavaBridge_");
		// Only the rules page gets pinch and built-in zoom controls.
		if (flag == FLAG_CREDITS) {
			aboutPage.getSettings().setSupportZoom(true);
			aboutPage.getSettings().setBuiltInZoomControls(true);
		}
		try {
			aboutPage.loadUrl(mUrl);
		} catch (Exception e) {
			Toast.makeText(this, R.string.webview_failed_to_load,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// Only the left button is handled, and it acts as back.
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
