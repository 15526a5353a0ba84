package com.prilador.sdk;

import android.webkit.WebView;

/**
 * Callbacks of an ad WebView: its page has finished loading, the ad was tapped (its link opens),
 * a page has started.
 */
public interface WebViewListener {
	
	void onPageStarted();
    void onPageFinished(WebView view);
    void onWebViewClick(WebView view);
}
