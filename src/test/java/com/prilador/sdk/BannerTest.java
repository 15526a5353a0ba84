/*
 * Robolectric tests of the banner AdView, driven through ExampleActivity and StandIn. Each test
 * starts the example with an app id that steers the server's answer, waits on events the listener
 * records, and checks tracking hits on the server. They cover rendering and rotation, a request
 * while another AdView exists and after reattaching, and every failure path together with AdPrefs'
 * failure count.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.example.ExampleActivity;
import com.prilador.sdk.utils.AdPrefs;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	@Test
	public void bannerLoadsShowsAndReportsItsAd() throws Exception {
		ExampleActivity example = StandIn.start("banner1").get();
		StandIn.waitFor(() -> example.events.contains("banner loaded"));

		WZAdWebView view = example.banner.currentWebView;
		String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("href='https://") && html.contains("Ad banner1-banner-") && html.contains("<span>5</span>")
				&& html.contains("https://example.com/logo.png"));
		assertFalse(html.contains("{_"));
		// Show tracking URLs use the id pattern "<appId>-banner-".
		StandIn.waitForHit("/track/show/banner1-banner-");

		// Only the page-finished callback switches the new web view in, so the test plays it by
		// hand.
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		assertEquals(view, example.banner.switcher.getCurrentView());

		// Advancing the main looper's clock by 20 seconds must bring a second banner load,
		// rendered into nextWebView.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		StandIn.waitFor(() -> Collections.frequency(example.events, "banner loaded") == 2);
		WZAdWebView next = example.banner.nextWebView;
		assertTrue(shadowOf(next).getLastLoadDataWithBaseURL().data.contains("Ad banner1-banner-"));
		shadowOf(next).getWebViewClient().onPageFinished(next, "about:blank");
		assertEquals(next, example.banner.switcher.getCurrentView());
	}

	@Test
	public void aBannerRequestsWhileAnotherIsMadeAndAgainWhenReattached() throws Exception {
		ExampleActivity example = StandIn.start("banner3").get();
		StandIn.waitFor(() -> example.events.contains("banner loaded"));
		// This extra AdView is never attached; the running banner's request must still complete.
		new AdView(example, "banner4");
		example.banner.requestAd();
		StandIn.waitFor(() -> Collections.frequency(example.events, "banner loaded") == 2);

		ViewGroup layout = (ViewGroup) example.banner.getParent();
		// Detaching and reattaching the banner must start a third load.
		layout.removeView(example.banner);
		layout.addView(example.banner);
		StandIn.waitFor(() -> Collections.frequency(example.events, "banner loaded") == 3);
	}

	@Test
	public void bannerFailuresReachTheListenerAndAreCounted() throws Exception {
		ExampleActivity example = StandIn.start("noad").get();
		// The started example's own banner belongs to "noad", so no extra view is attached.
		assertFailure(example, null, ErrorCode.AD_NOT_FOUND);
		assertFailure(example, "error", ErrorCode.FOUND_AD_ERR);
		assertFailure(example, "servererror", ErrorCode.NETWORK_ERR);
		assertFailure(example, "pkgrule", ErrorCode.PKG_RULE_LIMIT);
		// Each of the four failures above adds one to the persisted count.
		assertEquals(4, AdPrefs.getInstance(example).getFailCount());

		AdView detached = new AdView(example, "banner2");
		detached.setAdListener(example);
		// Never attached to a window, so the failure is recorded at once, without waiting.
		detached.requestAd();
		assertEquals("failed: This AdView is invisible", StandIn.last(example));

		AdView limited = attach(example, "limit");
		StandIn.waitFor(() -> example.events.contains("banner loaded"));
		// A successful load resets the persisted count to 0.
		assertEquals(0, AdPrefs.getInstance(example).getFailCount());
		limited.requestAd();
		// The immediate second request is refused synchronously with the hourly-limit message.
		assertEquals("failed: " + ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getMessage(), StandIn.last(example));
	}

	/**
	 * Attaches a new AdView for appId, if given, and waits until the listener records the message
	 * of code.
	 */
	private static void assertFailure(ExampleActivity example, String appId, ErrorCode code) throws Exception {
		if (appId != null) {
			attach(example, appId);
		}
		StandIn.waitFor(() -> example.events.contains("failed: " + code.getMessage()));
	}

	/**
	 * Adds the view beside the example's banner so it is attached and visible, which requestAd
	 * needs.
	 */
	private static AdView attach(ExampleActivity example, String appId) {
		AdView view = new AdView(example, appId);
		view.setAdListener(example);
		((ViewGroup) example.banner.getParent()).addView(view);
		return view;
	}
}
