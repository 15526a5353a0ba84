/*
 * Global mutable static fields that several SDK classes read and write. Nothing here synchronizes
 * them, so threads see updates in no guaranteed order.
 */
package com.prilador.sdk;

import java.util.ArrayList;

/** State the SDK's parts share. */
public class Constants {
	public static int adState, adSize, playFlag;
	/** The app info key that marks a request as coming from an app. */
	public static final String appFlagKey = "isapp";
	/** The trackers of the last ad shown and of the last ad clicked. */
	public static ArrayList<String> showTrackUrls, clickTrackUrls;
	/** 0: an interstitial in landscape fills the screen. */
	public static int interstitialStyle;
}
