/*
 * Turns the ad server's JSON body into an AdEntity. It implements HttpUtil.Parser, so HttpUtil
 * runs it on a worker thread and reports any exception it throws as NETWORK_ERR. Every key is read
 * with opt methods, so a missing key falls back to a default instead of throwing.
 */
package com.prilador.sdk;

import com.prilador.sdk.net.HttpUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the ad server's JSON answer into an AdEntity. */
public class AdParser implements HttpUtil.Parser {
	@Override
	public Object parse(String body) throws JSONException {
		// Throws JSONException when the body is not a JSON object, for example an empty body or a
		// JSON array.
		JSONObject o = new JSONObject(body);
		AdEntity ad = new AdEntity();
		// -1 when the key is absent or can't be read as a number, so a body such as {} is never
		// taken for an ad (code 0).
		ad.code = o.optInt("code", -1);
		// optString gives "" rather than null for a missing key, so the string fields are never
		// null after parsing.
		ad.message = o.optString("msg");
		ad.html = o.optString("html");
		ad.width = o.optInt("adw");
		ad.height = o.optInt("adh");
		ad.pkgInclude = o.optString("pkginc");
		ad.pkgExclude = o.optString("pkgexc");
		ad.pkgRuleType = o.optInt("pkgrule");
		ad.requestLimit = o.optInt("rlimit");
		ad.requestInterval = o.optInt("rinterval");
		ad.showTracks = list(o, "imp");
		ad.clickTracks = list(o, "clk");
		ad.downloadStartTracks = list(o, "dstart");
		ad.downloadSuccessTracks = list(o, "downsucc");
		ad.installSuccessTracks = list(o, "installsucc");
		ad.appActiveTracks = list(o, "appactive");
		ad.ktTracks = list(o, "kt");
		ad.keepUrls = list(o, "keep");
		ad.st = o.optString("st");
		ad.deepLink = o.optString("dplink");
		ad.downloadTimes = o.optInt("dtimes");
		ad.downloadUrl = o.optString("durl");
		ad.title = o.optString("title");
		ad.packageName = o.optString("pkg");
		ad.versionName = o.optString("vname");
		ad.versionCode = o.optString("vcode");
		ad.appInfo = o.optString("appinfo");
		// Keys that the video activity also uses as extras come from ParserTags, so both sides
		// share one spelling.
		ad.appDesc = o.optString(ParserTags.APP_DESC);
		ad.appName = o.optString("appname");
		ad.appIcon = o.optString("appicon");
		ad.className = o.optString("cname");
		ad.md5 = o.optString("md5");
		// optLong keeps sizes beyond the int range.
		ad.fileSize = o.optLong("fsize");
		ad.waitSec = o.optInt("waitsec");
		ad.noxy = o.optInt("noxy");
		ad.videoUrl = o.optString("vurl");
		ad.videoHtml = o.optString("vhtml");
		ad.landingUrl = o.optString("lurl");
		ad.landingPage = o.optString("lpg");
		ad.landingPicture = o.optString("lpic");
		ad.videoSize = o.optLong("vsize");
		ad.landingPageCloseUrls = list(o, "lpgclose");
		ad.landingPageClickUrls = list(o, "lpgclick");
		ad.videoStartUrls = list(o, "vs");
		ad.videoCompleteUrls = list(o, "vc");
		ad.videoViewUrls = list(o, "vi");
		ad.playTrackers = list(o, "pt");
		ad.sin = o.optInt("sin");
		ad.rpt = o.optInt("rpt");
		ad.hideLogo = o.optInt("hidelogo");
		ad.touchable = o.optInt("istouch");
		ad.playGame = o.optInt("playgame");
		ad.adStyle = o.optInt(ParserTags.AD_STYLE);
		ad.checkType = o.optInt(ParserTags.CHECK_TYPE);
		ad.showButton = o.optInt("isbtn");
		ad.buttonSize = o.optInt("btnsz");
		ad.hideDownloadTip = o.optInt("hidedtip");
		ad.showTime = o.optInt("showtime");
		ad.ut = o.optString(ParserTags.UT);
		ad.checkId = o.optString(ParserTags.CHECK_ID);
		ad.buttonId = o.optString("btnid");
		ad.logoId = o.optString("logoid");
		return ad;
	}

	/**
	 * Collects the items of the array under key as strings. A missing key or a value that is not
	 * an array gives an empty list, never null.
	 */
	private static ArrayList<String> list(JSONObject o, String key) {
		ArrayList<String> list = new ArrayList<>();
		JSONArray array = o.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			// optString turns a non-string item into its text; for example, the number 5 becomes
			// "5".
			list.add(array.optString(i));
		}
		return list;
	}
}
