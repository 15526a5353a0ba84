/*
 * Plain data holder that AdParser fills from one server answer. Every field is public, and keys
 * absent from the answer leave the parser's defaults: empty strings, zero numbers and empty lists.
 */
package com.prilador.sdk;

import java.util.ArrayList;

/** An ad as the ad server answers it (AdParser reads it); code 0 is an ad, any other code none. */
public class AdEntity {
	/**
	 * Set to -1 by AdParser when the answer has no code, so a missing code never reads as an ad.
	 */
	public int code;
	public String message;
	public String html;
	public int width, height;
	/** The package rule: see RuleManage.isValid. */
	public String pkgInclude, pkgExclude;
	/**
	 * Zero skips the package rule, so every device passes it.
	 */
	public int pkgRuleType;
	/** Requests the slot may make within an hour, and seconds between them; 0 for none. */
	public int requestLimit, requestInterval;
	public ArrayList<String> showTracks, clickTracks, downloadStartTracks, downloadSuccessTracks,
			installSuccessTracks, appActiveTracks, ktTracks, keepUrls;
	public String st, deepLink;
	public int downloadTimes;
	/** An app download ad's file and app. */
	public String downloadUrl, title, packageName, versionName, versionCode, appInfo, appDesc, appName, appIcon, className, md5;
	public long fileSize;
	/** An interstitial's close wait in seconds. */
	public int waitSec, noxy;
	/** A video ad: the file, its size, trackers and landing page (lpg HTML or lurl). */
	public String videoUrl, videoHtml, landingUrl, landingPage, landingPicture;
	public long videoSize;
	public ArrayList<String> landingPageCloseUrls, landingPageClickUrls, videoStartUrls, videoCompleteUrls,
			videoViewUrls, playTrackers;
	/**
	 * Flags and settings kept as plain ints; a key missing from the answer reads as 0.
	 */
	public int sin, rpt, hideLogo, touchable, playGame, adStyle, checkType, showButton, buttonSize,
			hideDownloadTip, showTime;
	public String ut, checkId, buttonId, logoId;
}
