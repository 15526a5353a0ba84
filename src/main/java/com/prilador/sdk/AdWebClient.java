/*
 * Serves as the WebViewClient for the banner web views and treats every page start other than
 * about:blank as a click on the ad. On a click it notifies WebPageListener, sends the click
 * trackers, and then either saves a Record and starts DownloadService for APK or download URLs, or
 * opens AdActivity with the URL and the tracking lists. The ad data used is always the one from
 * the last setAd call. Page-finished events are forwarded so that AdView can show the ad.
 */
package com.prilador.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.utils.DatabaseUtils;
import com.prilador.sdk.utils.Record;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

 public class AdWebClient extends WebViewClient {
	private Context context;
	private AdEntity ad;
	public WebViewListener listener;
	/**
	 * Set and cleared only by downloadConnection as the service binds and unbinds.
	 */
	private DownloadService.DownloadBinder downloadBinder=null;

	public void setContext(Context context) {
		this.context = context;
	}
	public AdWebClient(Context context){
		super();
		this.context = context;
	}
	public void setAd(AdEntity ad){
		this.ad=ad;
	}
	@Override
	public void onPageFinished(WebView view, String url) { 
		super.onPageFinished(view, url);
		if(listener!=null) listener.onPageFinished(view);
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) { 
		super.onPageStarted(view, url, favicon);
		SDKLog.log("AdWebClient onPageStarted", " "+url);
		// The ad HTML itself is loaded with an empty base URL; this check keeps a blank page start
		// from counting as a click.
		if(url.equals("about:blank"))return;
		if(listener!=null){
			listener.onWebViewClick(view);
		}
		try {
			// Click trackers are sent before branching, so they fire for downloads and landing
			// pages alike.
			sendClickTrack(ad.clickTracks);
			Constants.clickTrackUrls=ad.clickTracks;
			Uri uri = Uri.parse(url);
			SDKLog.log("AdWebClient onPageStarted "+uri.getPath(), uri.getScheme()+" "+url);
			// A URL without a scheme leaves getScheme null; the resulting exception is caught and
			// nothing more happens. Schemes other than http and https are not handled here.
			String scheme = uri.getScheme().toLowerCase();
			if (scheme.equals("http") || scheme.equals("https")){
				if(uri.getPath().toLowerCase().endsWith(".apk")||Utils.isDownloadUrl(url)){
					// The inserted row id goes to the service as the "id" extra.
					long id = saveRecord(context, ad);
					Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
					intent.putExtra("action", "b");
					intent.putExtra("id", id);
					intent.putExtra("dtimes", ad.downloadTimes);
					// The service is both started and bound on the application context, so it does
					// not depend on the view's context staying alive.
					context.getApplicationContext().startService(intent);
					context.getApplicationContext().bindService(intent,
							downloadConnection, Context.BIND_AUTO_CREATE);
					Utils.showToast(context, "正在下载中...请稍候!");
				} else {
					// Landing page: optional extras are added only when the deep link or tracker
					// list is non-empty.
					Intent it= new Intent(this.context,AdActivity.class);
					it.putExtra("st",ad.st);
					it.putExtra("url", url);
					if(!TextUtils.isEmpty(ad.deepLink)){
						it.putExtra("dplink",ad.deepLink);
					}
					if(!ad.downloadSuccessTracks.isEmpty()){
						it.putExtra("downsucc ", ad.downloadSuccessTracks);
					}
					if(!ad.installSuccessTracks.isEmpty()){
						it.putExtra("installsucc", ad.installSuccessTracks);
					}
					if(!ad.appActiveTracks.isEmpty()){
						it.putExtra("appactive", ad.appActiveTracks);
					}
					if(ad.ktTracks.size()>0){
						it.putExtra("kt", ad.ktTracks);
					}
					it.putExtra("dtimes",ad.downloadTimes);
					context.startActivity(it);
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		 
		super.onPageStarted(view, url, favicon);
	}
	private ServiceConnection downloadConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			downloadBinder = (DownloadService.DownloadBinder) binder;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadBinder = null;
		}
	};
	/**
	 * Copies the download fields into a Record, joining each tracker list with Utils.listToString,
	 * and returns the id that DatabaseUtils.insertRecord gives back.
	 */
	public long saveRecord(Context context, AdEntity download) { 
		Record record = new Record();
		record.setUrl(download.downloadUrl);
		record.setTitle(download.title);
		record.setStartTracks(Utils.listToString(download.downloadStartTracks));
		record.setPackageName(download.packageName);
		record.setDownloadSuccessTracks(Utils.listToString(download.downloadSuccessTracks));
		record.setInstallSuccessTracks(Utils.listToString(download.installSuccessTracks));
		record.setAppActiveTracks(Utils.listToString(download.appActiveTracks));
		record.setVersion(download.versionName);
		record.setInfo(download.appInfo);
		record.setVersion(download.versionCode);
		record.setSize(download.fileSize);
		record.setInfo(download.appDesc);
		return DatabaseUtils.insertRecord(context, record);
	}
 
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		return false;
	}

	
	/**
	 * Sends a GET to each URL with task id 257 and no callback. An exception, including a null
	 * list, stops the remaining URLs.
	 */
	public void sendClickTrack(ArrayList<String> trackUrls){
		SDKLog.log("INFO", this.getClass().getName()+"onpagestart-click: 上报");
		try {
			for(String clickTrackUrl:trackUrls){
				HttpUtil.get(clickTrackUrl, 257, new ClickParser(), null);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}	
	}
	@Override
	public void onLoadResource(WebView view, String url) {
		 super.onLoadResource(view, url);
	}
}
