/*
 * Shows the licence or privacy page in a WebView, chosen by the licence_type extra and by whether
 * the locale is zh-CN. onCreate binds the views, configures the WebView and calls initData, which
 * loads the page and attaches clients that show a progress bar while loading. The opening time is
 * recorded after loading starts. onDestroy writes a license_click tracking event with that time
 * and the closing time, under the zqOrderId extra.
 */
package com.belleria.faceu.sdk.common.internation.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;

import java.util.Locale;

public class ZQInternationH5Activity extends Activity {
    TextView tvTitle;
    ProgressBar pbLoading;
    WebView webView;
    /**
     * Set at the end of onCreate and read in onDestroy as the event start time.
     */
    private Long mOpenTime;
    private String mZqOrderId;
    private int mCarNum;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_internation_zq_h5);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        webView = (WebView) findViewById(R.id.webView);
        mZqOrderId = getIntent().getStringExtra("zqOrderId");
        // Both the back control and the back key finish the activity and then destroy the WebView.
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                webView.destroy();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);
        // Pages are loaded from the network rather than the cache. Wide viewport together with
        // overview mode fits the page width to the screen.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        initData();
        mOpenTime = System.currentTimeMillis();
    }

    protected void initData() {
        String licence_type = getIntent().getStringExtra("licence_type");
        // Any value other than privacy, including a missing extra, shows the licence page.
        if ("privacy".equals(licence_type)) {
            tvTitle.setText(getResources().getString(R.string.international_privacy_title));
            if(localeLanguageIsChinese()) {
              webView.loadUrl("https://license.example/privacy.html");
          }else{
              webView.loadUrl("https://license.example/privac_English.html");
          }
        } else {
            tvTitle.setText(getResources().getString(R.string.international_license));
            if(localeLanguageIsChinese()) {
               webView.loadUrl("https://license.example/license.html");
            }else{
                webView.loadUrl("https://license.example/license_English.html");
            }
        }

        // The bar shown on page start is hidden again on page finish, or when progress reaches
        // 100.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pbLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens inside this WebView; returning true keeps the system from
                // handling the URL itself.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                pbLoading.setVisibility(View.GONE);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows the bar with that value as its
                // progress.
                if (newProgress == 100) {
                    pbLoading.setVisibility(View.GONE);
                } else {
                    pbLoading.setVisibility(View.VISIBLE);
                    pbLoading.setProgress(newProgress);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity before the WebView is destroyed.
        super.onBackPressed();
        webView.destroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The event comes from the tracker for mZqOrderId. Only its fields are set here; this
        // activity sends no request.
        TrackEventBean tracken = TrackEventList.getInstance(mZqOrderId).getTrackEventBean();
        tracken.setEvent_name("license_click");
        tracken.setEvent_start_time(mOpenTime + "");
        tracken.setEvent_end_time(System.currentTimeMillis() + "");
    }



    /**
     * Same rule as in the camera activity: only a locale that joins to exactly zh-CN counts as
     * Chinese.
     */
    public boolean localeLanguageIsChinese() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String localName = language + "-" + country;
        if ("zh-CN".equals(localName)) {
            return true;
        } else {
            return false;
        }
    }
}
