/*
 * Holds only the interface that RuleManage calls to put the close time and the logo into ad HTML.
 */
package com.prilador.sdk;

/** Ad HTML placeholders: {_CLOSE-TIME_} and {_AD-LOGO_}. */
public class HtmlTemplate {
	public interface HtmlPlaceholderReplacer {
		String replaceHtmlTime(int time, String html);

		String replaceHtmlLogo(String logo, String html);
	}
}
