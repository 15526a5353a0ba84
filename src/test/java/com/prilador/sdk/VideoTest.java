/*
 * Tests the video ad flow. The video is downloaded into the cache under the MD5 of its URL before
 * "video ready"; InterstitialAdActivity plays it in a VideoView whose player callbacks the test
 * fires by hand; completion swaps in an AdWebView whose close control finishes the activity. An
 * answer with only HTML gets no "vurl" extra and shows a WZAdWebView.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.prilador.sdk.example.ExampleActivity;
import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	@Test
	public void aVideoIsCachedPlayedAndClosed() throws Exception {
		ExampleActivity example = StandIn.start("video1").get();
		example.requestVideo();
		StandIn.waitFor(() -> example.events.contains("video ready"));
		Intent intent = shadowOf(example).getNextStartedActivity();
		String url = intent.getStringExtra("vurl");
		// The cache name is the MD5 of the video URL with no extension, and the file must hold all
		// 4096 bytes before ready is reported.
		assertEquals(4096, DownLoadUtil.getFile(MD5.getMD5(url)).length());

		ActivityController<InterstitialAdActivity> shown = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
		ViewGroup root = (ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
		VideoView video = (VideoView) root.getChildAt(0);
		ShadowVideoView player = shadowOf(video);
		// The player gets the cached file's path rather than the URL.
		assertEquals(DownLoadUtil.getFile(MD5.getMD5(url)).getPath(), player.getVideoPath());
		// Sets a 15 second duration and fires onPrepared, then advances 1.1 seconds so the "video
		// progress" event fires.
		player.setDuration(15000);
		player.getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Completion puts an AdWebView first in the root; the last child is the close control,
		// whose click finishes the activity.
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(root.getChildAt(0) instanceof AdWebView);
		root.getChildAt(root.getChildCount() - 1).performClick();
		assertTrue(shown.get().isFinishing());
		shown.pause().stop().destroy();

		// The ad id is the last path segment without its four-character extension.
		String id = url.substring(url.lastIndexOf('/') + 1, url.length() - 4);
		StandIn.waitForHit("/track/vstart/" + id);
		StandIn.waitForHit("/track/vcomplete/" + id);
		StandIn.waitForHit("/track/show/" + id);
		// Drops the first banner event so only the video listener events remain, in this order.
		example.events.remove("banner loaded");
		assertEquals(Arrays.asList("video ready", "video start", "video progress", "video complete", "video close"), example.events);
	}

	@Test
	public void anHtmlOnlyAnswerIsShownAsAWebInterstitial() throws Exception {
		ExampleActivity example = StandIn.start("html").get();
		example.requestVideo();
		StandIn.waitFor(() -> example.events.contains("video ready"));
		Intent intent = shadowOf(example).getNextStartedActivity();
		assertFalse(intent.hasExtra("vurl"));
		InterstitialAdActivity shown = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(root.getChildAt(0) instanceof WZAdWebView);
	}
}
