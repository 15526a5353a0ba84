/*
 * Collects the host app's label, package, version and first install time into static fields and
 * into infoJson, which AdView sends with ad requests. Only the first call does any work; later
 * calls return true at once.
 */
package com.prilador.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

public class AppInfo {
	public static String appName = "", versionName = "", packageName = "";
	public static JSONObject infoJson ;
	public static int versionCode = 0;
	public static long firstInstallTime = 0;
	private static boolean initialized = false;
	public static String  cacheDir=null,filesDir=null;
	public static final boolean init(Context context) {
		if (initialized) {
			return initialized;
		}

		PackageManager pm = context.getPackageManager();
		// If the package lookup fails, the fields keep their defaults and infoJson may be null or
		// partly filled. The directories are still recorded and initialized becomes true, so the
		// lookup is never retried.
		try {
			appName = context.getApplicationInfo().loadLabel(pm).toString();
			packageName = context.getPackageName();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			firstInstallTime = packageInfo.firstInstallTime;
			infoJson = new JSONObject();
			infoJson.put("an", appName);
			infoJson.put("pkg", packageName);
			infoJson.put("ver", versionName);
			infoJson.put("vc", versionCode);
			infoJson.put("ist", firstInstallTime);
			infoJson.put(Constants.appFlagKey, 1);
		} catch(	Exception	e) {

		}
		cacheDir= context.getCacheDir().getAbsolutePath();
		filesDir= context.getFilesDir().getAbsolutePath();
		initialized = true;
		return initialized;
	}
}
