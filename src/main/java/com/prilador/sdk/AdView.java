/*
 * Shows banner ads by posting a JSON ad request, loading each returned ad's HTML into one of two
 * web views held in a ViewSwitcher, and animating from one to the other. The constructors run
 * init, which reads the refresh interval from ConfigureModule, signs in and adds the sized
 * switcher. Attaching to a window starts a Handler loop that requests again on a fixed delay.
 * onTaskSuccess hands the ad to the Handler, which fills a web view. When that page finishes,
 * showAd switches to it, and the end of the out-animation swaps the current and next references.
 * Failures go to the BannerListener and raise the fail counters in AdPrefs.
 */
package com.prilador.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.prilador.sdk.animation.AnimeStyle;
import com.prilador.sdk.animation.SwitchAnimeFactory;
import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.AdPrefs;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Implements TaskCallback so that HttpUtil delivers the results of its ad and show-track requests
 * back here; only task id 259 is acted on.
 */
public class AdView extends FrameLayout implements TaskEntity.TaskCallback {
	private String slotType="banner";
	protected Context context;
	/**
	 * currentWebView is the one on display; nextWebView receives the next ad and becomes current
	 * in swapWebViews once the transition ends.
	 */
	protected WZAdWebView currentWebView,nextWebView;
	private String adLogo;
	/**
	 * Passed to RuleManage.replaceCloseTime for every ad's HTML; -1 unless setCloseTiem is called.
	 */
	private int closeTime =-1;
	private  int marginDp;
	protected int adSize;
	protected ViewSwitcher switcher;
	protected BannerListener listener;
	/**
	 * Set only by the attach and detach callbacks; requestAd and the 259 loop both stop when it is
	 * false.
	 */
	private  volatile  boolean isAttached=false;
	/**
	 * Seconds between requests; -1 turns periodic refresh off, and setRefreshInterval stores 0 as
	 * -1.
	 */
	private int refreshInterval =0;
	private AdWebClient webClient;
	/**
	 * lastAnimeType remembers the animation type last installed, so switchAnimation rebuilds the
	 * animations only when a new random type differs.
	 */
	private int animeType,lastAnimeType;
	private String appId;
	private AdPrefs adStore;

	public AdView(Context context,AttributeSet attrs){
		super(context,attrs);
		this.context = context;
		this.adSize = -1;
		this.adSize = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/"+context.getPackageName(), "adSize", -1);
		// init strips spaces and lowercases appId, so the uniplayAppid attribute must be present
		// in the layout.
		this.appId = attrs.getAttributeValue("http://schemas.android.com/apk/res/"+context.getPackageName(), "uniplayAppid");
		init(context);
	}
	public void setAdListener(BannerListener listener){
		this.listener = listener;
	}
	public AdView(Context context,int adSize,String appId){
		super(context);
		this.context = context;
		this.appId = appId;
		this.adSize = adSize;
		init(context);
	}
	public AdView(Context context,String appId){
		super(context);
		this.context = context;
		this.appId = appId;
		this.adSize = -1;
		init(context);
	}
	public int getAnimeType() {
		return animeType;
	}

	public void setAnimeType(int animeType) {
		this.animeType = animeType;
	}

	/**
	 * Order matters: appId is normalised before AdManager and sign-in receive it, and adSize falls
	 * back to the default before the switcher is sized from it.
	 */
	private void init(Context context){

		try{
			// If the lookup throws, for example because the value is not an Integer, the interval
			// stays 0; onAttachedToWindow then turns 0 into -1, so there is no periodic refresh
			// and no first request.
			refreshInterval = (Integer) ConfigureModule.getConfig("banner", "intervaltime");
		}catch(Exception e){

		}
		adStore = AdPrefs.getInstance(context);
		Utils.init(context);
		AdView.this.setAnimationCacheEnabled(true);
		isAttached=false;
		AdView.this.setFocusable(true);
		AdView.this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		AdView.this.setClickable(true);
		animeType = 1;
		lastAnimeType = 1;
		// For example " AB c" becomes "abc".
		appId = appId.replace(" ", "").toLowerCase();
		AdManager.getInstance().init(context, appId);
		UniplayAdAPI.getInstance().signIn(context, appId,slotType);
		webClient = new AdWebClient(context);
		// Routes page-finished and page-start events from the shared client back into this view.
		webClient.listener = new WebPageListener();
		if(adSize==-1){
			adSize = AdSize.getDefaultSize();
		}
		switcher = new ViewSwitcher(context);
		// The switcher is centred at the fixed size of adSize; onTaskSuccess may replace these
		// params for wide ads.
		FrameLayout.LayoutParams lpm = new FrameLayout.LayoutParams(AdSize.getWidth(adSize), AdSize.getHeight(adSize), Gravity.CENTER|Gravity.CLIP_HORIZONTAL|Gravity.CLIP_VERTICAL);
		switcher.setLayoutParams(lpm);
		AdView.this.addView(switcher);
	}
	public  void setCloseTiem(int closeTime){
		this.closeTime=closeTime;
	}
	public void setAdLogo( String adLogo){
		this.adLogo=adLogo;
	}
	public void setDefaultState( ){
		// Writes a shared static value in Constants, so it affects every reader of
		// Constants.adState.
		Constants.adState = 38;
	}
	public void setMarginDp(int margin) {
		this.marginDp = margin;
	}
	/**
	 * Reports failure at once when the view is detached or not VISIBLE. When the config adswitch
	 * is false it returns without calling the listener. The RuleManage show limit is checked only
	 * when adStore exists. Otherwise it posts the request as task 259, whose outcome arrives in
	 * onTaskSuccess or onTaskFailed.
	 */
	protected  void requestAd(){
		if(!isAttached||this.getVisibility() !=VISIBLE){
			if(listener !=null)listener.onAdFailed("This AdView is invisible");
			return;
		}
		try {  boolean enabled=(Boolean) ConfigureModule.getConfig("banner", "adswitch");
			if(enabled){
				if((adStore ==null? false:!RuleManage.getInstance().canShow(context,slotType))){
					if(listener !=null)listener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getMessage());
				}
				else {
					SDKLog.log("mHandler","请求广告");
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("appid", appId);
					jsonObj.put("slotid",slotType);
					jsonObj.put("vsdk",50704);
					// Sizes 7 to 10 send adt 1; every other size sends 0.
					if(adSize==8||adSize==7||adSize==10||adSize==9){
						jsonObj.put("adt",1);
					}else{
						jsonObj.put("adt",0);
					}
					jsonObj.put("adw", AdSize.getWidth(adSize));
					jsonObj.put("adh", AdSize.getHeight(adSize));
					jsonObj.put("chn", ((ConfigureModule.getConfig("", "c").toString())));
					// Landscape sends dso 1; portrait or an undefined orientation sends 2.
					if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						jsonObj.put("dso", 1);
					}else{
						jsonObj.put("dso", 2);
					}
					// These are static JSON snapshots; org.json drops a key whose value is null,
					// so an uninitialised source leaves its key out of the request.
					jsonObj.put("device", DeviceInfo.deviceJson);
					jsonObj.put("app", AppInfo.infoJson);
					jsonObj.put("geo", GeoInfo.geoJson);
					SDKLog.log("Request",jsonObj.toString());
					HttpUtil.post("https://api.adserver.example/phone/get.php",new StringEntity(jsonObj.toString(),"utf-8"), 259, new AdParser(),this);
					// Counted when the post is issued, not when a response arrives.
					AdManager.trackAdRequest();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(listener !=null)listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getMessage());
		}	
	}
	/**
	 * Installs new in and out animations only when the random type differs from the last one;
	 * otherwise the animations already on the switcher are reused. Each new out-animation carries
	 * the listener that swaps the web views at its end.
	 */
	private void switchAnimation() {
		int aniType = SwitchAnimeFactory.randomAnimeType();
		if (lastAnimeType != aniType) {
			lastAnimeType = aniType;
			AnimeStyle animeSty = SwitchAnimeFactory
					.createAnime(aniType);
			switcher.setInAnimation(animeSty
					.getShowAnimation(adSize));
			Animation out = animeSty.getHideAnimation(adSize);
			out.setAnimationListener(new AnimationEndListener());
			switcher.setOutAnimation(out);
		}
	}
	 /**
	  * The child count decides the step: 0 adds the first web view, 1 adds nextWebView and shows
	  * it, and 2 shows nextWebView again. The outgoing view loses the client, so its page events
	  * no longer reach this view.
	  */
	 private void showAd() {
		switchAnimation();
		SDKLog.log("doll","viewSwitcher.getChildCount() "+switcher.getChildCount());
		 try{
			 switch (switcher.getChildCount()) {
				 case 0:
					 switcher.addView(currentWebView);
					 break;
				 case 1:
					 currentWebView.setWebViewClient(null);
					 switcher.addView(nextWebView);
					 switcher.setDisplayedChild(switcher.indexOfChild(nextWebView));
					 break;
				 default:
					 currentWebView.setWebViewClient(null);
					 switcher.setDisplayedChild(switcher.indexOfChild(nextWebView));
					 break;
			 }
			 AdManager.trackAdShow();
		 }catch(Exception e){
			 e.printStackTrace();
			 if(listener !=null)listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getMessage());
		 }

	}
	/**
	 * After the transition the displayed view becomes current, and the old one is cleared so that
	 * the 257 handler can reuse it as nextWebView.
	 */
	private void swapWebViews() {
		if(nextWebView !=null){
			WZAdWebView tempWebView = currentWebView;
			currentWebView = nextWebView;
			nextWebView = tempWebView;
			nextWebView.clearCache(true);
			nextWebView.destroyDrawingCache();
			nextWebView.clearView();
		}
	}
	private class WebPageListener implements WebViewListener{
		@Override
		public void onPageStarted() {
		}
		@Override
		public void onPageFinished(WebView webView) {
			// Fires when the loaded ad HTML has finished, which is the point at which it is shown.
			showAd();
		}

		@Override
		public void onWebViewClick(WebView webView) {	
			// AdWebClient calls this for every page start except about:blank, so a navigation out
			// of the ad triggers a new request and restarts the timer.
			mHandler.sendEmptyMessage(259);
		}

	}
	private void sendShowTrack(ArrayList<String> trackUrls){
		// Stores the list globally, then sends a GET to each URL with task id 260. onTaskSuccess
		// ignores these because their id is not 259. An exception stops the remaining URLs.
		Constants.showTrackUrls=trackUrls;

		SDKLog.log("info","AdView--显示上报--");
		try {
			for(String showTrackUrl:trackUrls){
				HttpUtil.get(showTrackUrl, 260, new ClickParser(), this);
				SDKLog.log("info","sendShowTrack--显示上报--:"+showTrackUrl);
			}
		} catch (Exception e) { 
			e.printStackTrace();
			SDKLog.log("info","AdView--显示上报出错--:"+e.getMessage());
		}	
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the view, so the web
	 * view work in case 257 runs there.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// 259: periodic ad request
				case 259:{
						// The request is sent only while the window has focus, but the next
						// message is scheduled either way, so the loop keeps running while focus
						// is lost. removeMessages keeps at most one message pending. With an
						// interval of 20, the next message comes after 20000 ms.
						if(refreshInterval !=-1&&isAttached){
							if(AdView.this.hasWindowFocus())requestAd();
							mHandler.removeMessages(259);
							mHandler.sendEmptyMessageDelayed(259, (AdView.this.refreshInterval)*1000);
						}
				}
				break;
				// 257: a received ad is loaded into one of the two web views
				case 257:{
					AdEntity ad =(AdEntity) msg.obj;
					// The ad HTML is patched with the close time, then the logo, before loading.
					String html = RuleManage.getInstance().replaceCloseTime(closeTime,ad.html );
					html =RuleManage.getInstance().replaceAdLogo(adLogo,html );
					// The first ad creates a white currentWebView. Later ads go into nextWebView,
					// which is created once with a transparent background and then reused.
					if(currentWebView==null){
						currentWebView = new WZAdWebView(context);
						currentWebView.setAd(ad);
						currentWebView.getSettings().setSupportZoom(false);
						currentWebView.setBackgroundColor(Color.WHITE);
						currentWebView.setWebViewClient(webClient);
						// A single client serves both web views, so it always holds the latest ad
						// for click handling.
						webClient.setAd(ad);
						currentWebView.loadDataWithBaseURL("",html, "text/html","UTF-8", "");
						if(listener!=null) {
							currentWebView.setBannerListener(listener);
							// onAdLoaded fires when loading starts, before onPageFinished and
							// showAd.
							listener.onAdLoaded(AdView.this);
						}
					}else{
						if(nextWebView==null){
							nextWebView = new  WZAdWebView(context);
							nextWebView.setBackgroundColor(Color.TRANSPARENT);
							nextWebView.getSettings().setSupportZoom(false);
						}	
						nextWebView.setWebViewClient(webClient);
						webClient.setAd(ad);
						nextWebView.setAd(ad);
						nextWebView.loadDataWithBaseURL("",html, "text/html","UTF-8", "");
						if(listener!=null) {
							nextWebView.setBannerListener(listener);
							listener.onAdLoaded(AdView.this);
						}
					}  
					// Show trackers are sent as soon as loading starts, not after the ad appears.
					sendShowTrack(ad.showTracks); 
				}
				break;
			}
		};
	};
	private class AnimationEndListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			swapWebViews();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}
 
	
	@Override
	@SuppressLint("WrongConstant")
	protected void onAttachedToWindow(){
		SDKLog.log("onAttachedToWindow", "onAttachedToWindow "+this.getVisibility());
		isAttached=true;
		// Restarts the loop from the stored interval; with 20 it schedules a message for 20000 ms
		// and requests at once, since isAttached is already true.
		setRefreshInterval(refreshInterval);
		if(refreshInterval !=-1)requestAd();
		super.onAttachedToWindow();
	}
	@Override
	public int getVisibility() {
		return super.getVisibility();
	}
	@Override
	@SuppressLint("WrongConstant")
	protected void onDetachedFromWindow(){
		SDKLog.log("onDetachedFromWindow", "onDetachedFromWindow"+this.getVisibility());
		isAttached=false;
		// Stops the loop; a request already in flight can still call back.
		mHandler.removeMessages(259);
		super.onDetachedFromWindow();
	}
 
	/**
	 * 0 and -1 disable refresh. Any other value replaces the pending message with one delayed by
	 * seconds times 1000. Calling it after a failure starts the countdown again from now. A
	 * message that fires while the view is detached is dropped without rescheduling, and
	 * onAttachedToWindow restarts the loop.
	 */
	public void setRefreshInterval(int timeSeconds){
		SDKLog.log("setRefreshInterval", timeSeconds +" "+"setRefreshInterval");
		if(timeSeconds ==-1||timeSeconds==0){
			this.refreshInterval =-1;
			mHandler.removeMessages(259);
		}
		else {
			this.refreshInterval = timeSeconds;
			mHandler.removeMessages(259);
			mHandler.sendEmptyMessageDelayed(259, (refreshInterval)*1000);
		}
		return;
	}
	@Override
	public void onTaskSuccess(Object result) {
		TaskEntity entity =(TaskEntity) result;
		if(entity.taskId!=259)return;
		AdEntity ad=(AdEntity) entity.result;
		// Code 0 means an ad was returned. It must still pass the package include and exclude
		// rules before it is shown.
		if(ad.code==0){
			if(RuleManage.getInstance().isValid(context, ad.pkgInclude, ad.pkgExclude, ad.pkgRuleType)){
				if(adStore !=null){
					adStore.setFailCount(0);
					adStore.setFailTime("");

					// Saves the server-supplied limits for this slot; RuleManage.canShow is
					// consulted before the next request.
					adStore.setRequestLimit(slotType, ad.requestLimit);
					adStore.setRequestInterval(slotType, ad.requestInterval);
				}
				try {
					// Fit a wide ad into the view width minus the side margins, keeping its aspect ratio
					if(adSize==-1&&ad.width>0&&ad.height>0&&ad.width>ad.height){
						 double  aspectRatio= (ad.width*1.00)/ad.height;
						 SDKLog.log(this.getClass().getName(),"宽高比:"+aspectRatio);
						int marginPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,marginDp,context.getResources().getDisplayMetrics());
						int realW =getWidth()-2*marginPixels;
						SDKLog.log(this.getClass().getName(),"-----宽:"+this.getWidth());
						int realHeight=(int) ((float)realW/aspectRatio);
						realW=(int) (realHeight*aspectRatio);
						SDKLog.log(this.getClass().getName(),"实际展示的高:"+realHeight+"宽:"+realW);
						if(marginDp>0){
							LayoutParams lpm = new FrameLayout.LayoutParams(realW,realHeight,  Gravity.CENTER|Gravity.CLIP_HORIZONTAL|Gravity.CLIP_VERTICAL);
							lpm.setMargins(marginPixels,0,marginPixels, 0);
							switcher.setLayoutParams(lpm);
						}
					}
				} catch (Exception e) {
				}
				// Loading is posted to mHandler rather than done in this callback.
				mHandler.sendMessage(MessageUtils.obtain(257, ad));
				AdManager.trackAdFetched();
			}else{
				if(listener !=null)listener.onAdFailed(ErrorCode.PKG_RULE_LIMIT.getMessage());
				if(adStore !=null){
					adStore.setFailCount(adStore.getFailCount()+1);
					adStore.setFailTime(Utils.formatNow("yyyy-M-d HH:mm:ss"));
				}
				// Re-arms the timer so that the next attempt comes one full interval later.
				setRefreshInterval(refreshInterval);
			}
		}else{
				if(listener !=null){
					// An absent or empty server message maps to FOUND_AD_ERR; any other message
					// maps to AD_NOT_FOUND.
					if(ad.message ==null||ad.message.isEmpty())listener.onAdFailed(ErrorCode.FOUND_AD_ERR.getMessage());
					else listener.onAdFailed(ErrorCode.AD_NOT_FOUND.getMessage());
				}
				if(adStore !=null){
					adStore.setFailCount(adStore.getFailCount()+1);
					adStore.setFailTime(Utils.formatNow("yyyy-M-d HH:mm:ss"));
				}
				setRefreshInterval(refreshInterval);
		}
	}
	@Override
	public void onTaskFailed(Object result) {
		try {
			TaskEntity entity =(TaskEntity) result;
			if(entity.taskId!=259)return;
				if(listener !=null)listener.onAdFailed(entity.error.message);
				setRefreshInterval(refreshInterval);
				if(adStore !=null){
					adStore.setFailCount(adStore.getFailCount()+1);
					adStore.setFailTime(Utils.formatNow("yyyy-M-d HH:mm:ss"));
				}
		} catch (Throwable e) { 
				e.printStackTrace();	
		}
	}
	/**
	 * True when no part is on screen, or when the visible rectangle is smaller than the measured
	 * size in either dimension. For example, a view measured at 1080x160 with only 1080x100 on
	 * screen returns true.
	 */
	protected boolean isPartiallyHidden() {
		Rect r = new Rect();
		boolean visible = getGlobalVisibleRect(r);

		if(!visible ||
				r.width() < getMeasuredWidth() || 
				r.height() < getMeasuredHeight() ||
				!visible)
			return true;
		return false;
	}
  
 
}
