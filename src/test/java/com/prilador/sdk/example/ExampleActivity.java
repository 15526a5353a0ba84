package com.prilador.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.prilador.sdk.AdView;
import com.prilador.sdk.BannerListener;
import com.prilador.sdk.InterstitialAd;
import com.prilador.sdk.VideoAdEventListener;
import com.prilador.sdk.VideoAdListener;
import com.prilador.sdk.VideoAdManager;

import java.util.ArrayList;
import java.util.List;

/** An app's activity using the SDK: a banner in its layout, an interstitial and a video shown once loaded. */
public class ExampleActivity extends Activity implements BannerListener, VideoAdEventListener, VideoAdListener {
	public static String appId = "demo";
	public AdView banner;
	public InterstitialAd interstitial;
	public final List<String> events = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		banner = new AdView(this, appId);
		banner.setCloseTiem(5);
		banner.setAdLogo("https://example.com/logo.png");
		banner.setAdListener(this);
		layout.addView(banner);
		setContentView(layout);

		interstitial = new InterstitialAd(this, appId);
		interstitial.setAdListener(this);
		VideoAdManager.getInstance().init(this, appId, this);
	}

	/** Called when the app wants an interstitial (a button, a level's end). */
	public void loadInterstitial() {
		interstitial.loadAd();
	}

	/** Called when the app wants a video ad. */
	public void requestVideo() {
		VideoAdManager.getInstance().requestVideo();
	}

	@Override public void onAdLoaded(AdView adView) { events.add("banner loaded"); }
	@Override public void onAdFailed(String message) { events.add("failed: " + message); }
	@Override public void onAdReady() { events.add("ready"); interstitial.showAd(this); }
	@Override public void onAdShow() { events.add("show"); }
	@Override public void onAdClose() { events.add("close"); }
	@Override public void onAdStart() { }
	@Override public void onAdComplete() { }

	@Override public void onVideoAdReady() { events.add("video ready"); VideoAdManager.getInstance().showVideo(); }
	@Override public void onVideoAdFailed(String message) { events.add("video failed: " + message); }
	@Override public void onVideoAdStart() { events.add("video start"); }
	@Override public void onVideoAdProgress(int current, int total) { events.add("video progress"); }
	@Override public void onVideoAdComplete() { events.add("video complete"); }
	@Override public void onVideoAdClose() { events.add("video close"); }
}
