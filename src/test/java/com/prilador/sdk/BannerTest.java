package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.prilador.sdk.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	@Test
	public void bannerLoadsShowsAndReportsItsAd() throws Exception {
		ExampleActivity example = StandIn.start("banner1").get();
		StandIn.waitFor(() -> example.events.contains("banner loaded"));

		WZAdWebView view = example.banner.currentWebView;
		String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Ad banner1-banner-") && html.contains("<span>5</span>")
				&& html.contains("https://example.com/logo.png"));
		assertFalse(html.contains("{_"));
		StandIn.waitForHit("/track/show/banner1-banner-");

		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		assertEquals(view, example.banner.switcher.getCurrentView());
	}
}
