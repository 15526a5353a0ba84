/*
 * Opens an ad's click target: when the intent carries a non-empty deep link, it hands the link to
 * whichever app handles it and closes. If no app handles it, or there is no link, it shows the
 * landing page URL in a web view.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebViewClient;

/** An ad's landing page ("url") in a web view, or the app that handles its deep link ("dplink"). */
public class AdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String deepLink = getIntent().getStringExtra("dplink");
		if (!TextUtils.isEmpty(deepLink)) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
				// Finishing here keeps this activity off the back stack once the other app has
				// taken over.
				finish();
				return;
			} catch (ActivityNotFoundException e) {
				// No installed app handles it: the landing page is shown instead.
			}
		}
		AdWebView webView = new AdWebView(this);
		// A plain WebViewClient keeps link navigation inside this web view instead of handing it
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
