/*
 * Shows a survey's results in a WebView loaded from the server. onCreate resolves the note from
 * the String extra and finishes if there is none. initWvSurveyDetail then configures the view and
 * sends a session cookie header built from the current account. It loads the survey URL for the
 * note's id and shows a progress bar. The loadServer flag marks that this load is in progress, so
 * the WebView callbacks close the progress bar on completion or on error.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.HashMap;
import java.util.Map;

public class SurveyResultActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    /****************webView相关开始*********************/
    private final static String GET_SURVEY_DETAIL = HztApp.SYSTEM_HOST +  "service/survey/%s" ;

    public WebView mWvSurveyDetail;

    private Note mNote;
    /**
     * Set to true just before loadUrl; cleared only by the first load error.
     */
    private  boolean loadServer = false;
    private TitleActionBar mTitleActionBar;

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If setContentView throws a NullPointerException, the screen closes instead of
        // continuing.
        try {
            setContentView(R.layout.survey_result_activity);
        }
        catch (NullPointerException e){
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String mNoteId = extras.getString("com.torlaren.minhang.yuan.String");
            if (mNoteId != null){
                mNote = NoteDao.getNoteByID(mNoteId);
            }
        }
        // The screen closes if the extras, the note id or the stored note are missing.
        if (mNote == null){
            finish();
            return;
        }

        /** 标题 **/
        String curTitle = getString(R.string.survey_display_name);
        mTitleActionBar = (TitleActionBar) findViewById(R.id.survey_result_title_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, getResources().getString(R.string.common_back),0, curTitle, null);

        mWvSurveyDetail = (WebView) findViewById(R.id.wv_survey_detail);

        initWvSurveyDetail();
    }

    @SuppressWarnings("deprecation")
    public void initWvSurveyDetail(){
        mWvSurveyDetail.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Any SSL error cancels the load, so the page is not shown.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Clearing the flag means only the first error closes the progress bar.
                if (loadServer) {
                    loadServer = false;
                    closeProgressBar();
                }
            }
        });

        mWvSurveyDetail.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The flag is not cleared here, so every later load that reaches 100 while it is
                // true closes the bar again.
                if (newProgress == 100 && loadServer) {
                    closeProgressBar();
                }
            }
        });

        WebSettings settings = mWvSurveyDetail.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setSupportZoom(false);

        //cookie
        CookieSyncManager.createInstance(this);
        CookieManager cookieMgr = CookieManager.getInstance();
        cookieMgr.setAcceptCookie(true);
        // Stored cookies are removed, so earlier cookies do not accompany the request; the session
        // is sent in the header below instead.
        cookieMgr.removeAllCookie();
        // removeJavascriptInterface exists only from API level 11, hence the check for values
        // above 10.
        if (Build.VERSION.SDK_INT > 10) {
            mWvSurveyDetail.removeJavascriptInterface("searchBoxJavaBridge_");
        }

        Account acc = AccountDao.getCurrent();
        // Without a current account there is no session to send, so the screen is left through the
        // back action.
        if (acc == null){
            onBackPressed();
            return;
        }

        // For example, userid 7 and token abc give "sessionid=7-abc".
        String cookieString =
                "sessionid="+acc.userid +
                        "-"+acc.token;
        Map<String, String> cookieHeader = new HashMap<String, String>();
        cookieHeader.put("Cookie", cookieString);

        loadServer = true;
        String url = String.format(GET_SURVEY_DETAIL, mNote.id);
        mWvSurveyDetail.loadUrl(url, cookieHeader);
        // No thread is passed, so only the WebView callbacks close this progress bar.
        startProgressBar(R.string.processing_setting_info, null);
    }

    /****************WebView end***********************/

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left button is handled; the bar was set up without right-button text.
        if(clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
