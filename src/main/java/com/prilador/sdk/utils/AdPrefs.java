/*
 * Persists the SDK's request bookkeeping in one private SharedPreferences file: a global failure
 * count and time, per-slot limit, interval and request-time entries keyed by the slot name plus a
 * suffix, and the day the configuration was last fetched. Every getInstance call builds a new
 * wrapper over the same file, so all instances see the same values. Writes use apply, so they are
 * visible to later reads at once while reaching disk in the background.
 */
package com.prilador.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prilador.sdk.DeviceInfo;

/** The SDK's request records: per slot the limit, interval and times of requests; failures; config day. */
public class AdPrefs {
	private final SharedPreferences prefs;

	private AdPrefs(Context context) {
		prefs = context.getSharedPreferences("prilador_sdk", Context.MODE_PRIVATE);
	}

	public static AdPrefs getInstance(Context context) {
		return new AdPrefs(context);
	}

	public int getFailCount() {
		return prefs.getInt("failcount", 0);
	}

	public void setFailCount(int count) {
		prefs.edit().putInt("failcount", count).apply();
	}

	public void setFailTime(String time) {
		prefs.edit().putString("failtime", time).apply();
	}

	/** Requests the slot may make within an hour; 0 for no limit. */
	public int getRequestLimit(String slot) {
		// The key is the slot name plus ".limit", so slot "banner" reads "banner.limit"; a slot
		// never given a limit reads 0.
		return prefs.getInt(slot + ".limit", 0);
	}

	public void setRequestLimit(String slot, int limit) {
		prefs.edit().putInt(slot + ".limit", limit).apply();
	}

	/** Seconds the slot waits between requests; 0 for none. */
	public int getRequestInterval(String slot) {
		return prefs.getInt(slot + ".interval", 0);
	}

	public void setRequestInterval(String slot, int seconds) {
		prefs.edit().putInt(slot + ".interval", seconds).apply();
	}

	/** The slot's request times in milliseconds, comma-separated, oldest first. */
	public String getRequestTimes(String slot) {
		// A slot with no stored times reads as empty text; RuleManageTest writes a single
		// millisecond value here to set the history directly.
		return prefs.getString(slot + ".times", "");
	}

	public void setRequestTimes(String slot, String times) {
		prefs.edit().putString(slot + ".times", times).apply();
	}

	public int getConfigDay() {
		// Stays 0 until updateConfigDay first runs; ConfigTest treats equality with
		// DeviceInfo.getDay() as the sign that today's configuration fetch finished.
		return prefs.getInt("configday", 0);
	}

	public void updateConfigDay() {
		prefs.edit().putInt("configday", DeviceInfo.getDay()).apply();
	}
}
