/*
 * Shows a web page in a WebView that the fragment builds in code, with GOHtmlContentWebClient
 * deciding where links go.
 */
package com.allevan.android.goevent.modules.base.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.util.GOHtmlContentWebClient;

/**
 * Shows the web page of its ARGS_URL argument. Its links go to app screens or to other apps
 * (GOHtmlContentWebClient).
 */
public class WebPageFragment extends GOFragment {

    /**
     * Must be in the arguments; the URL is read each time the view is created.
     */
    public static final String ARGS_URL = "com.allevan.android.goevent.args.URL";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView each time the view is recreated, so the page is reloaded from the URL.
        WebView webView = new WebView(inflater.getContext());
        webView.setWebViewClient(new GOHtmlContentWebClient());
        webView.loadUrl(getArguments().getString(ARGS_URL));
        return webView;
    }
}
