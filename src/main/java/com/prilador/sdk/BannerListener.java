/*
 * Callbacks that a banner AdView reports to; a failure carries a text message.
 */
package com.prilador.sdk;

/** Events of a banner AdView. */
public interface BannerListener {
	/** An ad was received and is loading into the banner. */
	void onAdLoaded(AdView adView);

	void onAdFailed(String message);
}
