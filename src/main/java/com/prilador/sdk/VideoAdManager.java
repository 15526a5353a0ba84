/*
 * Runs the load-then-show cycle of one video or HTML ad. requestVideo posts a JSON request,
 * onTaskSuccess or onTaskFailed takes the reply, and showVideo opens the ad. A video reply is
 * downloaded on a one-thread executor, and the result comes back to messageHandler as 261 or 262
 * before the listener is told. An HTML reply is reported ready at once. loadState blocks a second
 * request, and any show, while a request is open, and the static videoReady flag gates showVideo.
 * init must run before requestVideo, since it sets the context, app id, executor and store that
 * the other methods use.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.prilador.sdk.action.Action;
import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.AdPrefs;
import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Gets player events through VideoAdEventListener and passes most of them to the app's
 * VideoAdListener; HTTP results arrive through TaskCallback.
 */
public class VideoAdManager implements VideoAdEventListener, TaskEntity.TaskCallback {
    /**
     * STATE_IDLE:空闲状态
     */
    static final int STATE_IDLE = 0;
    /**
     * STATE_REQUESTING:正在请求广告
     */
    static final int STATE_REQUESTING = 1;

    /**
     * App callback, set by init or setListener; requestVideo, showVideo and the task callbacks
     * skip it when it is null.
     */
    private VideoAdListener listener;
    /**
     * loadState:广告请求状态，在请求的时候为STATE_REQUESTING，完成后为STATE_IDLE
     */
    protected int loadState;
    /**
     * Written on the download thread and read on callers' threads, hence volatile. It is set true
     * by a finished download or an HTML reply, and cleared by each showVideo that passes the state
     * check.
     */
    private static volatile boolean videoReady = false;
    private static volatile VideoAdManager instance;
    /**
     * Last accepted reply. onTaskSuccess sets it, downloadTask and showVideo read it, and it is
     * cleared once an ad is shown.
     */
    private AdEntity adEntity;
    private Context context;
    private String appId;
    /**
     * Sent in every request and used as the key for RuleManage checks and for the stored request
     * limit and interval.
     */
    private String slotId = "video";
    private AdPrefs statsStore;
    private Action adCallback;
    /**
     * Drawable resource id; 0 means no logo bytes are added to the intent.
     */
    private int topLeftLogoRes = 0;
    /**
     * Passed as is to the activity; it stays -1 unless setCloseTime is called.
     */
    private int closeTime = -1;
    /**
     * Single-thread pool, so downloads run one at a time in order; it is created once in
     * initContext.
     */
    private ThreadPoolExecutor executor;
    private String adLogo;

    /**
     * Private, so instances come only from getInstance.
     */
    private VideoAdManager() {
    }

    public void setTopLeftLogoRes(int topleftLogoRes) {
        this.topLeftLogoRes = topleftLogoRes;
    }

    public void setCloseTime(int closeTime) {
        this.closeTime = closeTime;
    }

    public void setAdLogo(String adLogo) {
        this.adLogo = adLogo;
    }

    public VideoAdListener getListener() {
        return this.listener;
    }

    public void setListener(VideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * 获取单例模式
     *
     * @return VideoAdManager实例
     */
    public static synchronized VideoAdManager getInstance() {
        // Built lazily on the first call; every later call returns the same object.
        if (instance == null) {
            synchronized (VideoAdManager.class) {
                if (instance == null) {
                    instance = new VideoAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets up context, app id and SDK services before the listener, and returns the shared
     * instance so calls can be chained.
     */
    public VideoAdManager init(Context context, String appId,
                               VideoAdListener savedListener) {
        initContext(context, appId);
        setListener(savedListener);

        return instance;
    }

    private VideoAdManager initContext(Context context, String appId) {
        this.context = context;
        // Spaces are removed and the id lowercased for requests, so "Ab 12" becomes "ab12".
        // AdManager and signIn below still get the raw argument, and a null appId throws here.
        this.appId = appId.replace(" ", "").toLowerCase();
        Utils.init(this.context);
        AdManager.getInstance().init(this.context, appId);
        UniplayAdAPI.getInstance().signIn(this.context, appId, this.slotId);
        // Kept across repeated init calls, so a second init does not create another pool.
        if (executor == null) {
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
        statsStore = AdPrefs.getInstance(context);

        return this;
    }

    public VideoAdManager setAdCallback(Action adCallback) {
        this.adCallback = adCallback;
        return this;
    }

    public Action getAdCallback() {
        return adCallback;
    }

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that first calls
     * getInstance. downloadTask posts here so that listener calls run on that thread, not on the
     * executor.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // downloadTask posts 261 once the file is saved: the request ends and the app is
                // told the ad is ready.
                case 261:
                    loadState = STATE_IDLE;
                    SDKLog.log(getClass().getName(), "loadVideo:" + videoReady);
                    if (listener != null) {
                        listener.onVideoAdReady();
                    }
                    break;
                // 262 comes from a download that failed or threw, and the request ends with a
                // failure.
                case 262:
                    loadState = STATE_IDLE;
                    if (listener != null) {
                        listener.onVideoAdFailed("缓存失败");
                    }
                    break;
            }
        }
    };

    /**
     * 请求视频接口
     */
    public void requestVideo() {
        // A call made while a request is open does nothing and calls no listener.
        if (loadState != STATE_REQUESTING) {
            // When RuleManage refuses this slot for now, the request fails at once with no network
            // call and loadState stays as it was.
            if (!RuleManage.getInstance().canShow(this.context, slotId)) {
                if (listener != null) {
                    listener.onVideoAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getMessage());
                }
                SDKLog.log(getClass().getName(), "----7isSend:");
                return;
            }

            try {
                // Set before the post, so repeated calls are ignored until a callback or the catch
                // below resets it.
                loadState = STATE_REQUESTING;
                SDKLog.log("mHandler", "请求广告");
                JSONObject postObject = new JSONObject();
                postObject.put("appid", appId);
                postObject.put("slotid", slotId);
                postObject.put("vsdk", 50704);
                postObject.put("adt", 3);
                postObject.put("adw", 0);
                postObject.put("adh", 0);
                postObject.put("chn",ConfigureModule.getConfig("", "c").toString());

                // dso sends orientation: 1 for landscape, 2 for anything else.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    postObject.put("dso", 1);
                } else {
                    postObject.put("dso", 2);
                }
                postObject.put("device", DeviceInfo.deviceJson);
                postObject.put("app", AppInfo.infoJson);
                postObject.put("geo", GeoInfo.geoJson);

                SDKLog.log("Request", postObject.toString());
                // 259 is the task id, and both task callbacks act only on entries with that id;
                // onTaskSuccess casts the parsed result to AdEntity.
                HttpUtil.post("https://api.videoads.example/phone/video.php",
                    new StringEntity(postObject.toString(), "utf-8"), 259,
                    new AdParser(), this);
                AdManager.trackAdRequest();
            } catch (Exception e) {
                if (listener != null) {
                    listener.onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getMessage());
                }
                e.printStackTrace();
                loadState = STATE_IDLE;
            }
        }
    }

    public boolean isVideoReady() {
        return videoReady;
    }

    public void resetPlayFlag() {
        Constants.playFlag = 38;
    }

    /**
     * Opens the cached ad: a video reply starts InterstitialAdActivity with its tracking data as
     * extras, and an HTML reply is shown through InterstitialAd. While a request is open it does
     * nothing.
     */
    public void showVideo() {
        Intent intent = null;
        try {
            if (loadState != STATE_REQUESTING) {
                // False means no download has finished and no HTML reply is waiting, so the app
                // must request again.
                if (!videoReady) {
                    if (listener != null) {
                        listener.onVideoAdFailed("请重新拉取素材.");
                    }
                    return;
                }

                // With no context or no entity nothing is shown and no callback fires, yet
                // videoReady is still cleared below.
                if (context != null && adEntity != null) {
                    if (!TextUtils.isEmpty(adEntity.videoUrl)) {
                        intent = new Intent(context,
                                InterstitialAdActivity.class);
                        intent.putExtra("vhtml", adEntity.videoHtml);
                        intent.putExtra("vurl", adEntity.videoUrl);
                        intent.putExtra("lurl", adEntity.landingUrl);
                        intent.putExtra("lpg", adEntity.landingPage);
                        intent.putExtra("lpgclose", adEntity.landingPageCloseUrls);
                        // Click trackers are merged into the landing-page click list and then
                        // deduplicated through a HashSet, which does not keep order. For example
                        // [a,b] plus [b,c] gives three URLs. This changes adEntity itself.
                        if (adEntity.landingPageClickUrls != null && adEntity.clickTracks != null) {
                            // 合并点击上报地址并去重
                            adEntity.landingPageClickUrls.addAll(adEntity.clickTracks);
                            SDKLog.log("info", "click去重前长度"
                                    + adEntity.landingPageClickUrls.size());
                            HashSet hs = new HashSet(adEntity.landingPageClickUrls);
                            adEntity.landingPageClickUrls = new ArrayList(hs);
                            SDKLog.log("info", "click去重后长度" + adEntity.landingPageClickUrls.size());
                        }
                        intent.putExtra("lpgclick", adEntity.landingPageClickUrls);
                        intent.putExtra("vs", adEntity.videoStartUrls);
                        intent.putExtra("vc", adEntity.videoCompleteUrls);
                        intent.putExtra("vi", adEntity.videoViewUrls);
                        intent.putExtra("keep", adEntity.keepUrls);
                        intent.putExtra("imp", adEntity.showTracks);
                        intent.putExtra("pkg", adEntity.packageName);
                        intent.putExtra("cname", adEntity.className);
                        intent.putExtra("downsucc ", adEntity.downloadSuccessTracks);
                        intent.putExtra("installsucc", adEntity.installSuccessTracks);
                        intent.putExtra("appactive", adEntity.appActiveTracks);
                        intent.putExtra("md5", adEntity.md5);
                        intent.putExtra("sin", adEntity.sin);
                        intent.putExtra("rpt", adEntity.rpt);
                        intent.putExtra("appname", adEntity.appName);
                        intent.putExtra("appicon", adEntity.appIcon);
                        intent.putExtra(ParserTags.APP_DESC, adEntity.appDesc);
                        // pt is added only when the list is non-empty; a null list throws here,
                        // and the catch then reports a parameter error.
                        if (!adEntity.playTrackers.isEmpty()) {
                            intent.putExtra("pt", adEntity.playTrackers);
                        }
                        intent.putExtra("lpic", adEntity.landingPicture);
                        intent.putExtra("hidelogo", adEntity.hideLogo);
                        intent.putExtra("istouch", adEntity.touchable);

                        // NEW_TASK lets the activity start from a context that is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The drawable is turned into a bitmap and then into bytes so it can
                        // travel in the intent.
                        if (topLeftLogoRes != 0) {
                            intent.putExtra("video_topleft_logo",
                                    PicUtils.bitmapToBytes(PicUtils.drawableToBitmap(context
                                            .getResources().getDrawable(
                                                    topLeftLogoRes))));
                        }
                        intent.putExtra("adLogo", adLogo);
                        intent.putExtra("closeTiem", closeTime);
                        intent.putExtra("playgame", adEntity.playGame);
                        intent.putExtra(ParserTags.UT, adEntity.ut);
                        intent.putExtra(ParserTags.AD_STYLE, adEntity.adStyle);
                        intent.putExtra(ParserTags.CHECK_TYPE, adEntity.checkType);
                        intent.putExtra(ParserTags.CHECK_ID, adEntity.checkId);
                        intent.putExtra("isbtn", adEntity.showButton);
                        intent.putExtra("btnid", adEntity.buttonId);
                        intent.putExtra("logoid", adEntity.logoId);
                        intent.putExtra("btnsz", adEntity.buttonSize);
                        intent.putExtra("dtimes", adEntity.downloadTimes);
                        intent.putExtra("hidedtip", adEntity.hideDownloadTip);
                        intent.putExtra("noxy", adEntity.noxy);
                        context.startActivity(intent);
                        // Cleared so the same ad cannot open twice; a new requestVideo is needed.
                        adEntity = null;
                    } else if (!TextUtils.isEmpty(adEntity.html)) {
                        // An HTML ad with no showTime gets 15 before it is shown.
                        if (adEntity.showTime == 0) {
                            adEntity.showTime = 15;
                        }
                        // Casts context to Activity, so HTML ads need an Activity given to init;
                        // any other context ends in the catch with a parameter error.
                        new InterstitialAd(context, this)
                                .showWebAd((Activity) context, adEntity);
                        adEntity = null;
                    } else {
                        // The reply has neither a video URL nor HTML, so nothing can be shown.
                        if (listener != null) {
                            listener.onVideoAdFailed("暂无相关素材");
                        }
                    }
                }
                // Cleared whether or not anything opened, so one ready ad allows at most one show.
                videoReady = false;
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getMessage());
            }
            videoReady = false;
        }
    }

    @Override
    public void onTaskSuccess(Object object) {
        TaskEntity entry = (TaskEntity) object;
        // Only the video request's result is handled; entries with any other task id are ignored.
        if (entry.taskId == 259) {
            AdEntity videoAd = (AdEntity) entry.result;
            // A code of 0 carries an ad; any other code fails the request.
            if (videoAd.code == 0) {
                // The reply's package include and exclude rules decide whether the ad may be used
                // on this device.
                if (RuleManage.getInstance().isValid(this.context,
                        videoAd.pkgInclude, videoAd.pkgExclude, videoAd.pkgRuleType)) {
                    adEntity = videoAd;
                    if (TextUtils.isEmpty(adEntity.videoUrl)) {
                        // Only the HTML path returns to idle here, before the listener is told, so
                        // that it may show the ad at once. The video path stays in the requesting
                        // state until downloadTask posts 261 or 262.
                        loadState = STATE_IDLE;
                        // An HTML ad counts as ready only when a listener is set; with no listener
                        // it is recorded as a failure instead.
                        if (!TextUtils.isEmpty(adEntity.html) && listener != null) {
                            videoReady = true;
                            listener.onVideoAdReady();
                            // Success clears the failure count and time and stores the server's
                            // request limit and interval for this slot.
                            if (statsStore != null) {
                                statsStore.setFailCount(0);
                                statsStore.setFailTime("");
                                statsStore.setRequestLimit(slotId, videoAd.requestLimit);
                                statsStore.setRequestInterval(slotId, videoAd.requestInterval);
                            }
                        } else {
                            if (listener != null) {
                                listener.onVideoAdFailed(videoAd.message);
                            }
                            if (statsStore != null) {
                                // A failure adds one to the stored count and stamps the current
                                // time, so a count of 2 becomes 3.
                                statsStore.setFailCount(statsStore
                                        .getFailCount() + 1);
                                statsStore.setFailTime(Utils
                                        .formatNow("yyyy-M-d HH:mm:ss"));
                            }
                        }
                    }else{

                    // For a video the limits are stored before the download. The listener hears
                    // later through messageHandler, and loadState stays requesting until then.
                    if (statsStore != null) {
                        statsStore.setFailCount(0);
                        statsStore.setFailTime("");
                        statsStore.setRequestLimit(slotId, videoAd.requestLimit);
                        statsStore.setRequestInterval(slotId, videoAd.requestInterval);
                    }

                    startDownload();

                    AdManager.trackAdFetched();

                    }
                } else {

                    // Package rules refused the ad: the request ends and the failure is counted.
                    if (listener != null) {
                        listener.onVideoAdFailed(ErrorCode.PKG_RULE_LIMIT
                                .getMessage());
                    }
                    loadState = STATE_IDLE;
                    if (statsStore != null) {
                        statsStore.setFailCount(statsStore
                                .getFailCount() + 1);
                        statsStore.setFailTime(Utils
                                .formatNow("yyyy-M-d HH:mm:ss"));
                    }
                }
            } else {
                if (listener != null) {
                    // A non-empty server message maps to AD_NOT_FOUND, and an empty or null one to
                    // FOUND_AD_ERR; the server's own text is not passed on.
                    if (videoAd.message != null && !videoAd.message.isEmpty()) {
                        listener.onVideoAdFailed(ErrorCode.AD_NOT_FOUND.getMessage());
                    } else {
                        listener.onVideoAdFailed(ErrorCode.FOUND_AD_ERR.getMessage());
                    }
                }
                loadState = STATE_IDLE;
                if (statsStore != null) {
                    statsStore.setFailCount(statsStore.getFailCount() + 1);
                    statsStore.setFailTime(Utils
                            .formatNow("yyyy-M-d HH:mm:ss"));
                }
            }
        }
    }

    /**
     * 下载视频素材到本地缓存，结果通过messageHandler通知
     */
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The cache name is the MD5 of the video URL, so one URL always maps to one file;
                // videoReady is set before the message is posted.
                videoReady = DownLoadUtil.downloadFile(MD5.getMD5(adEntity.videoUrl), adEntity.videoSize, adEntity.videoUrl);
                if (videoReady) {
                    messageHandler.sendEmptyMessage(261);
                } else {
                    messageHandler.sendEmptyMessage(262);
                }
            } catch (Exception e) {
                // Any exception counts as a failed download, so the request still ends.
                messageHandler.sendEmptyMessage(262);
            }
        }
    };

    private void startDownload() {
        // Skips queuing only when the same task is still waiting; a running task has left the
        // queue, so another can queue behind it.
        if (!executor.getQueue().contains(downloadTask)) {
            executor.execute(downloadTask);
        }
    }

    @Override
    public void onTaskFailed(Object object) {
        try {
            TaskEntity entry = (TaskEntity) object;
            if (entry.taskId == 259) {
                if (listener != null) {
                    listener.onVideoAdFailed(entry.error.message);
                }
                loadState = STATE_IDLE;
                if (statsStore != null) {
                    statsStore.setFailCount(statsStore.getFailCount() + 1);
                    statsStore.setFailTime(Utils
                            .formatNow("yyyy-M-d HH:mm:ss"));
                }
            }
        } catch (Throwable e) {
            // Errors in this handler are printed and not rethrown.
            e.printStackTrace();
        }

    }

    /**
     * These forwarders call listener directly, so one must be set while an ad is showing.
     */
    @Override
    public void onAdReady() {
        listener.onVideoAdReady();
    }

    /**
     * Start events end here and are not passed to the listener.
     */
    @Override
    public void onAdStart() {

    }

    @Override
    public void onAdComplete() {
        listener.onVideoAdComplete();
    }

    @Override
    public void onAdFailed(String msg) {
        listener.onVideoAdFailed(msg);
    }

    @Override
    public void onAdClose() {
        listener.onVideoAdClose();
    }

    /**
     * Not forwarded: VideoAdListener has no show event.
     */
    @Override
    public void onAdShow() {

    }
}
