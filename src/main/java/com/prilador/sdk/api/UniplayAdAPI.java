package com.prilador.sdk.api;

import android.content.Context;

import com.prilador.sdk.ConfigureModule;
import com.prilador.sdk.utils.Utils;

public class UniplayAdAPI {
	private static final UniplayAdAPI instance = new UniplayAdAPI();

	public static UniplayAdAPI getInstance() {
		return instance;
	}

	/** Signs a slot of the app in: the app's info is gathered and the day's configuration fetched. */
	public void signIn(Context context, String appId, String slot) {
		Utils.init(context);
		ConfigureModule.fetchConfig(context, appId);
	}
}
