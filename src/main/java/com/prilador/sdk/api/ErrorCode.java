/*
 * Failure reasons, each with the English text that getMessage returns for listeners to show.
 */
package com.prilador.sdk.api;

/** The reasons that reach an ad listener's failure callback. */
public enum ErrorCode {
	/**
	 * HttpUtil sets this for every failed request, including a body its parser rejects.
	 */
	NETWORK_ERR("Network error"),
	AD_NOT_FOUND("No ad for this request"),
	FOUND_AD_ERR("The ad server answered with an error"),
	PKG_RULE_LIMIT("The ad's package rule does not match this device"),
	NOT_SEND_REQUEST_ONEHOUS_LIMIT("The slot's request limit or interval is not yet over"),
	APP_FREQUENCY_LIMIT("Requests too frequent"),
	REQUEST_STATE_LIMIT("A request is already loading"),
	PARAMETER_ERR_LIMIT("Invalid parameters");

	public final String message;

	ErrorCode(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
