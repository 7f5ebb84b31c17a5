/*
 * A WebView set up for JavaScript and DOM storage that holds back JavaScript calls until the
 * loaded page reports that it has finished. callJSFunction runs a call at once when the page is
 * ready and otherwise queues it. onPageFinished flushes the queue on its first call after each
 * load, and loadHttpUrl marks the page as not ready again.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cybetec.LogSystem;

import java.util.ArrayList;
import java.util.List;

public class MyWebView extends WebView {

    List<String> postponedJS = new ArrayList<>();
    boolean isPageLoaded;

    public MyWebView(Context context) {
        super(context);

        WebSettings webSettings = getSettings();
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");
        webSettings.setDomStorageEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // With the wide viewport and overview mode, scale 1 lets the page open zoomed out to fit
        // the view's width.
        setInitialScale(1);

        setWebChromeClient(new WebChromeClient() {
            // Does nothing with the view or the callback, so requests to show a full-screen custom
            // view have no effect.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback){
            }
        });
    }

    public void onPageFinished(){
        if (!isPageLoaded) {
            onPageLoaded();
            isPageLoaded = true;
        }
    }

    public void onPageLoaded() {
        // Queued calls run in the order they were made.
        for (String js: postponedJS){
            loadUrl(js);
            LogSystem.d("call JS after page is loaded: " + js);
        }
        postponedJS.clear();
    }

    public void loadHttpUrl(String url){
        isPageLoaded = false;
        LogSystem.d("load URL: " + url);
        loadUrl(url);
    }

    public void callJSFunction(String url){
         if (isPageLoaded) {
             callJSFunctionImmediately(url);
         }
        //page is loading and not "ready" yet
        else {
             postponedJS.add(url);
         }
    }

    public void callJSFunctionImmediately(String url){
        loadUrl(url);
        LogSystem.d("call JS: " + url);
    }

}
