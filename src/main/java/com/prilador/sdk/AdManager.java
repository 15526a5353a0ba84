/*
 * Singleton holding SDK-wide counters. The track methods are static synchronized, so increments
 * from different threads do not overwrite each other; the public fields themselves are read
 * without any lock.
 */
package com.prilador.sdk;

import android.content.Context;

import com.prilador.sdk.utils.Utils;

/** The SDK's counts of ad requests, ads fetched and ads shown, and the time of the last interstitial load. */
public class AdManager {
	private static final AdManager instance = new AdManager();
	public static long initStartTime;
	public static int requestCount, fetchedCount, showCount;

	public static AdManager getInstance() {
		return instance;
	}

	public void init(Context context, String appId) {
		Utils.init(context);
	}

	public static synchronized void trackAdRequest() {
		requestCount++;
	}

	public static synchronized void trackAdFetched() {
		fetchedCount++;
	}

	public static synchronized void trackAdShow() {
		showCount++;
	}
}
