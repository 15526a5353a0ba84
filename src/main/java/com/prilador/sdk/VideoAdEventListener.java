/*
 * Callbacks for an interstitial ad: ready, shown, started, completed, closed or failed, with a
 * text message on failure.
 */
package com.prilador.sdk;

/** Events of an interstitial ad, which VideoAdManager also takes for the web ads it shows. */
public interface VideoAdEventListener {
	void onAdReady();

	void onAdStart();

	void onAdComplete();

	void onAdFailed(String message);

	void onAdClose();

	void onAdShow();
}
