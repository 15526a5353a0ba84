/*
 * Singleton entry point for apps. signIn prepares AppInfo from the context before asking
 * ConfigureModule to fetch the configuration for the app id, an order the fetch relies on.
 */
package com.prilador.sdk.api;

import android.content.Context;

import com.prilador.sdk.AppInfo;
import com.prilador.sdk.ConfigureModule;

public class UniplayAdAPI {
	private static final UniplayAdAPI instance = new UniplayAdAPI();

	public static UniplayAdAPI getInstance() {
		return instance;
	}

	/**
	 * Signs a slot of the app in: the day's configuration is fetched, into the files dir that
	 * AppInfo holds once it is set up (entry points gather the rest through Utils.init).
	 */
	public void signIn(Context context, String appId, String slot) {
		AppInfo.init(context);
		ConfigureModule.fetchConfig(context, appId);
	}
}
