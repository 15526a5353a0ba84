/*
 * Tests InterstitialAd through ExampleActivity: loading, the InterstitialAdActivity that hosts its
 * web view, click tracking and closing, rendering a given AdEntity, loading after the network
 * returns, the guards in loadAd, and the configuration's ad switch. pageLoaded plays the
 * page-finished callback, which the tests need before InterstitialAdActivity is started and before
 * the guard error changes.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.example.ExampleActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
	@Test
	public void anInterstitialLoadsShowsAndClosesOnItsClick() throws Exception {
		ExampleActivity example = StandIn.start("inter1").get();
		example.loadInterstitial();
		WZAdWebView view = pageLoaded(example);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("href='https://"));
		// The page-finished callback in pageLoaded is what starts InterstitialAdActivity.
		Intent intent = shadowOf(example).getNextStartedActivity();
		assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
		// Show tracking URLs use the id pattern "<appId>-interst-".
		StandIn.waitForHit("/track/show/inter1-interst-");

		ActivityController<InterstitialAdActivity> shown = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
		// The ad's web view, two levels up, sits in the activity's content frame: the activity
		// hosts the loaded view itself.
		assertEquals(shown.get().findViewById(android.R.id.content), view.getParent().getParent());
		StandIn.click(view);
		StandIn.waitForHit("/track/click/inter1-interst-");
		// The click opens AdActivity on the link, and the interstitial activity must then finish.
		assertEquals(AdActivity.class.getName(), shadowOf(example).getNextStartedActivity().getComponent().getClassName());
		StandIn.waitFor(() -> shown.get().isFinishing());
		shown.pause().stop().destroy();
		// The listener order is ready, show, close.
		assertEquals(Arrays.asList("ready", "show", "close"), interstitialEvents(example));
	}

	@Test
	public void renderAdShowsAGivenAdOnceItsPageHasLoaded() throws Exception {
		ExampleActivity example = StandIn.start("render").get();
		// A minimal answer with code 0, HTML and one show tracker.
		AdEntity ad = (AdEntity) new AdParser().parse(
				"{\"code\":0,\"html\":\"<p>ad</p>\",\"imp\":[\"http://api.adserver.example/track/show/render1\"]}");
		example.interstitial.renderAd(example, ad);
		WZAdWebView view = example.interstitial.webView;
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		// Only the page-finished callback starts the activity, as for a loaded ad.
		assertEquals(InterstitialAdActivity.class.getName(), shadowOf(example).getNextStartedActivity().getComponent().getClassName());
		StandIn.waitForHit("/track/show/render1");

		example.loadInterstitial();
		// A later load must replace the rendered web view with a new one.
		StandIn.waitFor(() -> example.interstitial.webView != view);
		pageLoaded(example);
		// Across the rendered and the loaded ad, the listener sees exactly one ready and one show.
		assertEquals(Arrays.asList("ready", "show"), interstitialEvents(example));
	}

	@Test
	public void anInterstitialMadeOfflineLoadsOnceTheNetworkIsBack() throws Exception {
		ExampleActivity example = StandIn.start("demo").get();
		ConnectivityManager connectivity = (ConnectivityManager) example.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The InterstitialAd is made while no network is active; the network is restored before
		// loading.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		example.interstitial = new InterstitialAd(example, "offline");
		example.interstitial.setAdListener(example);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		example.loadInterstitial();
		WZAdWebView view = pageLoaded(example);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Ad offline-interst-"));
		assertEquals(Arrays.asList("ready", "show"), interstitialEvents(example));
	}

	@Test
	public void loadAdGuards() throws Exception {
		ExampleActivity example = StandIn.start("limit").get();
		// The first load sends a request; an immediate second one fails with the app frequency
		// limit.
		example.loadInterstitial();
		StandIn.waitFor(() -> example.interstitial.webView != null);
		example.loadInterstitial();
		assertEquals("failed: " + ErrorCode.APP_FREQUENCY_LIMIT.getMessage(), StandIn.last(example));
		// Clearing AdManager.initStartTime gets past that check, and the state limit follows while
		// the first ad's page has not finished.
		AdManager.initStartTime = 0;
		example.loadInterstitial();
		assertEquals("failed: " + ErrorCode.REQUEST_STATE_LIMIT.getMessage(), StandIn.last(example));
		// Once the page finished, the next load reaches the hourly limit.
		pageLoaded(example);
		AdManager.initStartTime = 0;
		example.loadInterstitial();
		assertEquals("failed: " + ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getMessage(), StandIn.last(example));

		ConnectivityManager connectivity = (ConnectivityManager) example.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the load fails with the network message.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		example.loadInterstitial();
		assertEquals("failed: Network Error", StandIn.last(example));
	}

	@Test
	public void loadAdRespectsTheConfigurationSwitch() throws Exception {
		ExampleActivity example = StandIn.start("adoff").get();
		// Waits until the fetched configuration turns interst's adswitch to false.
		StandIn.waitFor(() -> Boolean.FALSE.equals(ConfigureModule.getConfig("interst", "adswitch")));
		example.loadInterstitial();
		assertEquals("failed: Adswitch Disable", StandIn.last(example));
	}

	/** Waits for the interstitial's ad, then plays the web engine: its page has finished loading. */
	private static WZAdWebView pageLoaded(ExampleActivity example) throws Exception {
		StandIn.waitFor(() -> example.interstitial.webView != null);
		WZAdWebView view = example.interstitial.webView;
		shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
		return view;
	}

	private static java.util.List<String> interstitialEvents(ExampleActivity example) {
		// List.remove drops only the first "banner loaded" entry, and the live list is returned,
		// so assertions see the remaining events in order.
		example.events.remove("banner loaded");
		return example.events;
	}
}
