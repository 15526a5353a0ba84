/*
 * Parser that returns the response body unchanged, for answers that are used as plain text or not
 * read at all.
 */
package com.prilador.sdk;

import com.prilador.sdk.net.HttpUtil;

/** Takes a response as its text: tracker answers, the configuration. */
public class ClickParser implements HttpUtil.Parser {
	@Override
	public Object parse(String body) {
		return body;
	}
}
