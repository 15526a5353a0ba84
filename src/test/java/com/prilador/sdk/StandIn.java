/*
 * Shared test harness. start resets SDK statics through reflection and launches ExampleActivity;
 * waitFor pumps the paused main looper while background HTTP work runs; hits and waitForHit poll
 * the ad server's hit counter; click plays a tap on an ad's web view. Tests go through start
 * because the statics otherwise keep the previous test's init flag, files directory and
 * configuration.
 */
package com.prilador.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prilador.sdk.example.ExampleActivity;
import com.prilador.sdk.utils.Utils;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the example started against the ad server stand-in, waits and the stand-in's hit counts. */
final class StandIn {
	/** Starts the example with this app id, after clearing what the last test left in the SDK's statics. */
	static ActivityController<ExampleActivity> start(String appId) throws Exception {
		AdManager.initStartTime = 0;
		// The init flag is private, so reflection clears it to let Utils.init run again.
		Field initialized = AppInfo.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		AppInfo.filesDir = null;
		Field config = ConfigureModule.class.getDeclaredField("config");
		config.setAccessible(true);
		// A null configuration makes the SDK load it from file or server again.
		config.set(null, null);
		// ExampleActivity.appId is static, so it must be set before the activity is built.
		ExampleActivity.appId = appId;
		// Window focus completes the launch, as for an activity the user sees.
		return Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true);
	}

	/** Runs the main looper until the condition holds: HTTP answers arrive there from worker threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 25 ms bound the wait at about five seconds plus looper work; the
		// check after the loop lets a late success pass.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** How many requests the stand-in took whose path starts with the prefix. */
	static int hits(String prefix) throws Exception {
		// Reads the whole answer as text and parses it as an int.
		return Integer.parseInt(Utils.readStream(new URL("http://api.adserver.example/hits?prefix=" + prefix).openStream()));
	}

	/** Plays the web engine: the ad is tapped and its page starts loading the ad's link, which is returned. */
	static String click(WZAdWebView view) {
		// Takes the first single-quoted href in the last loaded HTML; group(1) throws
		// IllegalStateException if nothing matched.
		Matcher link = Pattern.compile("href='([^']+)'").matcher(shadowOf(view).getLastLoadDataWithBaseURL().data);
		link.find();
		// Starting a page load on the link is how the SDK sees the tap.
		shadowOf(view).getWebViewClient().onPageStarted(view, link.group(1), null);
		return link.group(1);
	}

	static String last(ExampleActivity example) {
		// Throws if no event was recorded yet.
		return example.events.get(example.events.size() - 1);
	}

	static void waitForHit(String prefix) throws Exception {
		waitFor(() -> {
			try {
				return hits(prefix) > 0;
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so failures are rethrown as
				// AssertionError and end the test at once.
				throw new AssertionError(e);
			}
		});
	}
}
