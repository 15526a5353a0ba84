/*
 * Builds the configuration request URL by appending channel, app id, package and extension as
 * query parameters, which Uri.Builder percent-encodes.
 */
package com.prilador.sdk.utils;

import android.net.Uri;

public class BuildUrl {
	/** The ad server's configuration URL for this channel, app, package and extension. */
	public static String build(String channel, String appId, String packageName, String ext) {
		return Uri.parse("https://api.adserver.example/phone/config.php").buildUpon()
				.appendQueryParameter("c", channel).appendQueryParameter("appid", appId)
				.appendQueryParameter("pkg", packageName).appendQueryParameter("ext", ext)
				.build().toString();
	}
}
