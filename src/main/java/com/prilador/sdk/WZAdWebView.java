/*
 * AdWebView subclass that carries an ad entity and banner and interstitial listeners set by other
 * code. It reports each finished touch to its WebViewListener before the normal touch handling
 * runs.
 */
package com.prilador.sdk;

import android.content.Context;
import android.view.MotionEvent;

/** An ad's web view: it holds its ad and listeners, and tells its click listener of a tap. */
public class WZAdWebView extends AdWebView {
	private AdEntity ad;
	private BannerListener bannerListener;
	private VideoAdEventListener interstitialAdListener;
	private WebViewListener webClick;

	public WZAdWebView(Context context) {
		super(context);
	}

	public void setAd(AdEntity ad) {
		this.ad = ad;
	}

	public void setBannerListener(BannerListener listener) {
		this.bannerListener = listener;
	}

	public void setInterstitialAdListener(VideoAdEventListener listener) {
		this.interstitialAdListener = listener;
	}

	public void setWebClick(WebViewListener listener) {
		this.webClick = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP counts, so every tap, and the end of every scroll, reports once; a
		// gesture that ends in ACTION_CANCEL is not reported.
		if (event.getAction() == MotionEvent.ACTION_UP && webClick != null) {
			webClick.onWebViewClick(this);
		}
		// The event still reaches the web view, so links and scrolling inside the page keep
		// working.
		return super.onTouchEvent(event);
	}
}
