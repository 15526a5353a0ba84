/*
 * Singleton that limits ad requests per slot with a rolling one-hour window of request times
 * stored in AdPrefs. It also checks an ad's package include and exclude lists against installed
 * apps, and passes HTML placeholder replacement to an InterstitialAd.
 */
package com.prilador.sdk.basic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prilador.sdk.HtmlTemplate;
import com.prilador.sdk.InterstitialAd;
import com.prilador.sdk.utils.AdPrefs;

import java.util.ArrayList;

/** The rules an ad request and an ad must pass: a slot's request limit and interval, an ad's package rule. */
public class RuleManage {
	private static final RuleManage instance = new RuleManage();
	private static final long HOUR = 3600 * 1000L;
	private final HtmlTemplate.HtmlPlaceholderReplacer replacer = new InterstitialAd();

	public static RuleManage getInstance() {
		return instance;
	}

	/**
	 * True, and the request counted, when the slot has made fewer requests within the last hour than
	 * the limit its last ad gave and that ad's interval has passed since its last request.
	 */
	public synchronized boolean canShow(Context context, String slot) {
		// The method is synchronized, so reading, checking and saving a slot's times happen as one
		// step.
		AdPrefs prefs = AdPrefs.getInstance(context);
		long now = System.currentTimeMillis();
		ArrayList<String> times = new ArrayList<>();
		// Times are stored as one comma-joined string of millisecond timestamps. An empty string
		// gives no entries, and entries an hour old or older are dropped.
		for (String time : TextUtils.split(prefs.getRequestTimes(slot), ",")) {
			if (now - Long.parseLong(time) < HOUR) {
				times.add(time);
			}
		}
		int limit = prefs.getRequestLimit(slot);
		// For example, a limit of 3 with requests 10, 30 and 50 minutes ago refuses the request.
		// Once the oldest is an hour old, 2 remain and the next request goes ahead. A limit of 0
		// means no limit.
		if (limit > 0 && times.size() >= limit) {
			return false;
		}
		// The last entry is the newest, since times are only appended. For example, an interval of
		// 30 with the last request 20 s ago refuses the request.
		if (!times.isEmpty() && now - Long.parseLong(times.get(times.size() - 1)) < prefs.getRequestInterval(slot) * 1000L) {
			return false;
		}
		// Refused requests are not recorded; the list saved is the pruned one plus now.
		times.add(String.valueOf(now));
		prefs.setRequestTimes(slot, TextUtils.join(",", times));
		return true;
	}

	/**
	 * An ad's package rule: with a rule type other than 0, one of the comma-separated include
	 * packages must be installed, where any are named, and none of the exclude packages.
	 */
	public boolean isValid(Context context, String include, String exclude, int ruleType) {
		if (ruleType == 0) {
			return true;
		}
		PackageManager pm = context.getPackageManager();
		// An empty include list counts as met; otherwise at least one listed package must be
		// installed. For example, include "a, b" with only b installed passes, once trimmed,
		// unless an exclude package is installed.
		boolean included = TextUtils.isEmpty(include);
		for (String pkg : TextUtils.split(include, ",")) {
			included |= isInstalled(pm, pkg.trim());
		}
		// Any installed exclude package fails the rule at once, even when the include list
		// matched.
		for (String pkg : TextUtils.split(exclude, ",")) {
			if (isInstalled(pm, pkg.trim())) {
				return false;
			}
		}
		return included;
	}

	private static boolean isInstalled(PackageManager pm, String pkg) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed or
			// not visible to this app, which maps to false.
			pm.getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public String replaceCloseTime(int time, String html) {
		return replacer.replaceHtmlTime(time, html);
	}

	public String replaceAdLogo(String logo, String html) {
		return replacer.replaceHtmlLogo(logo, html);
	}
}
