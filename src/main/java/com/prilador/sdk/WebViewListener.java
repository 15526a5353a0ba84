package com.prilador.sdk;

import android.webkit.WebView;

/**
 * Page-load callbacks for an ad WebView, plus a separate ready signal.
 */
public interface WebViewListener {
	
	void onPageStarted(WebView view);
    void onPageFinished(WebView view);
    void onReady();
}
