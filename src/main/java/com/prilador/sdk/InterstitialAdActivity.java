/*
 * Full-screen activity showing either a cached video ad or the view of an
 * AdActivityContentWrapper, always overlaid with a close control and an optional logo. The start
 * methods leave the wrapper in a static field that the next onCreate takes, so each start must
 * reach its onCreate before the next start. In video mode it plays the file, fires trackers and
 * reports progress each second to VideoAdManager's listener, then swaps in the landing page. A
 * close tap or the ACTION_CLOSE broadcast finishes it, and onDestroy notifies the wrapper or the
 * video listener.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;

import java.util.ArrayList;

/**
 * A full-screen ad: the view of the AdActivityContentWrapper it was started with, or, started by
 * VideoAdManager with a video ("vurl"), the cached video and then its landing page. It closes by
 * its close control or the close broadcast.
 */
public class InterstitialAdActivity extends Activity {
	/**
	 * Action of the broadcast that closes any instance being shown; the receiver is registered in
	 * onCreate.
	 */
	static final String ACTION_CLOSE = "com.prilador.sdk.clocseInterstitialAdActivity";
	private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT, MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	/**
	 * Set by intent() and taken by the next onCreate that has no video, which then clears it.
	 */
	private static AdActivityContentWrapper pendingWrapper;
	private AdActivityContentWrapper wrapper;
	private FrameLayout root;
	private VideoView videoView;
	/**
	 * Main-looper handler for the progress ticks and the delayed close control; onDestroy clears
	 * all of its callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	/**
	 * Reports whole seconds, for example position 12500 ms of 30000 ms reports 12 of 30. It
	 * reposts itself each second even while paused, until completion or onDestroy removes it.
	 */
	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			VideoAdListener listener = VideoAdManager.getInstance().getListener();
			if (videoView.isPlaying() && listener != null) {
				listener.onVideoAdProgress(videoView.getCurrentPosition() / 1000, videoView.getDuration() / 1000);
			}
			handler.postDelayed(this, 1000);
		}
	};

	public static void startFromActivity(Activity activity, AdActivityContentWrapper wrapper, Bundle data) {
		activity.startActivity(intent(activity, wrapper, data));
	}

	public static void startFromContext(Context context, AdActivityContentWrapper wrapper, Bundle data) {
		context.startActivity(intent(context, wrapper, data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private static Intent intent(Context context, AdActivityContentWrapper wrapper, Bundle data) {
		// The wrapper travels through the static field instead of the Intent; the bundle's extras
		// carry the rest, such as vurl and waitsec.
		pendingWrapper = wrapper;
		return new Intent(context, InterstitialAdActivity.class).putExtras(data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		root = new FrameLayout(this);
		root.setBackgroundColor(0x99000000);
		// The vurl extra selects video mode; without it, a start method must have set a wrapper.
		if (intent.hasExtra("vurl")) {
			playVideo(intent);
		} else {
			wrapper = pendingWrapper;
			// Cleared so this activity alone holds the wrapper and releases it in onDestroy.
			pendingWrapper = null;
			View view = wrapper.createView(this);
			// A view that still has an earlier parent is detached first, because addView throws
			// for a view that already has one.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			root.addView(view, wrapper.createLayoutParams());
		}
		// Encoded image bytes, drawn in the top-left corner above the content.
		byte[] logo = intent.getByteArrayExtra("video_topleft_logo");
		if (logo != null) {
			ImageView logoView = new ImageView(this);
			logoView.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
			root.addView(logoView, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP | Gravity.LEFT));
		}
		final TextView close = new TextView(this);
		close.setText("关闭");
		close.setTextColor(Color.WHITE);
		close.setBackgroundColor(0xCC333333);
		close.setPadding(24, 12, 24, 12);
		close.setOnClickListener(v -> finish());
		// Added last, so it sits above the content and the logo in the FrameLayout.
		root.addView(close, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP | Gravity.RIGHT));
		int waitSec = intent.getIntExtra("waitsec", 0);
		// A positive wait hides the close control at first; for example, waitsec 5 shows it 5000
		// ms later. Zero or a missing extra shows it at once.
		if (waitSec > 0) {
			close.setVisibility(View.GONE);
			handler.postDelayed(() -> close.setVisibility(View.VISIBLE), waitSec * 1000L);
		}
		setContentView(root);
		IntentFilter filter = new IntentFilter(ACTION_CLOSE);
		// From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED limits the receiver to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeReceiver, filter);
		}
	}

	/** Plays the video that VideoAdManager cached under the MD5 of its URL. */
	private void playVideo(final Intent intent) {
		// Captured once for the prepared and completion callbacks, while the progress tick and
		// onDestroy look the listener up again each time.
		final VideoAdListener listener = VideoAdManager.getInstance().getListener();
		videoView = new VideoView(this);
		root.addView(videoView, new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER));
		videoView.setOnPreparedListener(player -> {
			// Playback, the vs and imp trackers, the start callback and the first progress tick
			// all wait until the player is prepared.
			videoView.start();
			track(intent, "vs");
			track(intent, "imp");
			if (listener != null) {
				listener.onVideoAdStart();
			}
			handler.postDelayed(progress, 1000);
		});
		videoView.setOnCompletionListener(player -> {
			// Ends the progress ticks before the landing page replaces the video.
			handler.removeCallbacks(progress);
			track(intent, "vc");
			if (listener != null) {
				listener.onVideoAdComplete();
			}
			showLandingPage(intent);
		});
		// Set after both listeners are in place, so an early prepare or completion is not missed.
		// The path is the file VideoAdManager cached under the MD5 of the URL, with no extension.
		videoView.setVideoPath(DownLoadUtil.getFile(MD5.getMD5(intent.getStringExtra("vurl"))).getPath());
	}

	/** The video's landing page: its HTML with the close time and logo put in, or else its URL. */
	private void showLandingPage(Intent intent) {
		AdWebView webView = new AdWebView(this);
		String page = intent.getStringExtra("lpg");
		if (!TextUtils.isEmpty(page)) {
			// The extra is read as "closeTiem" and defaults to -1 when absent; both placeholders
			// go through the replacer that RuleManage holds.
			page = RuleManage.getInstance().replaceCloseTime(intent.getIntExtra("closeTiem", -1), page);
			page = RuleManage.getInstance().replaceAdLogo(intent.getStringExtra("adLogo"), page);
			// The HTML loads as UTF-8 text with an empty base URL.
			webView.loadDataWithBaseURL("", page, "text/html", "UTF-8", "");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("lurl"))) {
			webView.loadUrl(intent.getStringExtra("lurl"));
		}
		root.removeView(videoView);
		// Index 0 puts the page beneath the logo and close control, so they stay on top.
		root.addView(webView, 0, new FrameLayout.LayoutParams(MATCH, MATCH));
	}

	private static void track(Intent intent, String extra) {
		ArrayList<String> urls = intent.getStringArrayListExtra(extra);
		for (int i = 0; urls != null && i < urls.size(); i++) {
			HttpUtil.get(urls.get(i), 0, new ClickParser(), null);
		}
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate.
		unregisterReceiver(closeReceiver);
		// A null token removes every pending callback, including the progress ticks and the
		// delayed close reveal.
		handler.removeCallbacksAndMessages(null);
		// A wrapper means non-video mode, so it gets onHide and then release; in video mode the
		// listener gets onVideoAdClose instead.
		if (wrapper != null) {
			wrapper.onHide();
			wrapper.release();
		} else if (VideoAdManager.getInstance().getListener() != null) {
			VideoAdManager.getInstance().getListener().onVideoAdClose();
		}
		super.onDestroy();
	}
}
