/*
 * AdParser reads these keys through here rather than as literals, so each key name is defined in
 * one place.
 */
package com.prilador.sdk;

/** Keys of the ad server's answer that are also the video activity's extras. */
public class ParserTags {
	public static final String APP_DESC = "appdesc";
	public static final String UT = "ut";
	public static final String AD_STYLE = "adstyle";
	public static final String CHECK_TYPE = "checktype";
	public static final String CHECK_ID = "checkid";
}
