/*
 * Opens the URL from the launching intent's data in a full-screen, title-less WebView that has
 * JavaScript, DOM storage and web databases turned on.
 */
package com.cybetec;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which runs at the end of this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final WebView web = new WebView(this);

        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setPluginState(WebSettings.PluginState.ON);

        web.getSettings().setDatabaseEnabled(true);
        // Web database files go in this app's own databases directory, built from the package
        // name.
        web.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        web.getSettings().setDomStorageEnabled(true);

        // An empty WebViewClient makes link clicks load inside this WebView instead of being
        // handed to another app.
        web.setWebViewClient(new WebViewClient() {
        });

        // Custom (fullscreen) views are ignored
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
            }
        });

        web.requestFocus(View.FOCUS_DOWN);
        setContentView(web);
        // The intent must carry data; if it doesn't, getData() returns null and this line throws
        // NullPointerException.
        web.loadUrl(getIntent().getData().toString());
    }
}
