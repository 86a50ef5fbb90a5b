/*
 * Builds the second tab's view: the inflated layout's WebView gets scripts, DOM storage and a
 * desktop user agent, then loads the web client each time the view is created.
 */
package com.teltetro.directchat;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Second tab: the WhatsApp web client in a WebView.
 */
public class WhatsAppWebView extends Fragment {

    static final String WEB_URL = "https://web.whatsapp.com/";
    // The web client serves only desktop browsers.
    private static final String DESKTOP_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whatsapp_web, container, false);
        WebView webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(DESKTOP_AGENT);
        // A plain WebViewClient keeps followed links and redirects inside this WebView instead of
        // passing them to another app.
        webView.setWebViewClient(new WebViewClient());
        // Nothing is saved across view rebuilds, so each rebuild starts from this page again.
        webView.loadUrl(WEB_URL);
        return view;
    }
}
