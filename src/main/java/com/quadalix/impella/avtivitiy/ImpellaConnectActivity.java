/*
 * Gives BaseActivity this tab's layout and navigation item, then shows a web page inside the tab.
 */
package com.quadalix.impella.avtivitiy;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadalix.impella.R;

/**
 * The Impella Connect tab: shows the R.string.impella_connect_url page in a WebView.
 */
public class ImpellaConnectActivity extends BaseActivity {

    @Override
    int getContentViewId() {
        return R.layout.activity_impella_connect;
    }

    @Override
    int getNavigationMenuItemId() {
        return R.id.navigation_impella_connect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = (WebView) findViewById(R.id.impella_connect_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.impella_connect_url));
    }
}
