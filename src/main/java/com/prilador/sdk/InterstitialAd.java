/*
 * Requests one interstitial ad from the ad server, renders its HTML in a WZAdWebView, and shows
 * that view inside InterstitialAdActivity. loadAd checks the network, the config switch, a shared
 * 6-second spacing, the current load state and RuleManage, then posts the request with task id
 * 259. onTaskSuccess builds and loads the web view, and WebEventListener.onPageFinished marks the
 * ad ready. showAd then launches the activity and reports impressions. loadState, adReady, webView
 * and adEntity are shared across these calls, so showAd does nothing until a load has produced a
 * web view. showWebAd and renderAd build and show a view directly from an AdEntity the caller
 * passes in.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.AdPrefs;
import com.prilador.sdk.utils.NetworkChecker;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.UpdateData;
import com.prilador.sdk.utils.Utils;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Acts as its own HTML placeholder replacer and as the HttpUtil callback, so network results for
 * the ad request and for impression pings both come back to onTaskSuccess and onTaskFailed.
 */
public class InterstitialAd implements HtmlTemplate.HtmlPlaceholderReplacer, TaskEntity.TaskCallback {

    /**
     * loadState takes only these two values. It is set to STATE_LOADING when a request is posted,
     * and set back to STATE_IDLE on page finish or on any failure path.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_LOADING = 1;
    /**
     * Read by showAd and loadAd to refuse a show or a second request while a load is in flight.
     */
    protected int loadState;
    private String appId;
    private Context context;
    private VideoAdEventListener adListener;
    protected WZAdWebView webView;
    private String logoUrl;
    // 广告位id
    private String slotId = "interst";
    /**
     * -1 means no size has been picked yet. Both constructors replace it with
     * AdSize.getDefaultSize(), and the layout code uses it for every width and height ratio.
     */
    private int adSizeType = -1;
    int logoResId = 0;
    private AdWebClient webClient;
    /**
     * Set to true only by WebEventListener.onPageFinished. It is cleared when a new request starts
     * and after each show, so a given load reports ready at most once.
     */
    private boolean adReady;
    private AdActivityContentWrapper contentWrapper;
    /**
     * Assigned only in init, so an instance built with the listener constructor keeps it null and
     * every failure-count update below is skipped.
     */
    private AdPrefs requestRecord;
    /**
     * -1 means no close time was set. replaceHtmlTime leaves the close-time placeholder untouched
     * for -1 and for any value that is not positive.
     */
    private int closeTime = -1;
    /**
     * Holds the ad whose HTML was last loaded. reportImpression reads its showTracks, so it must
     * be set before any show reports.
     */
    private AdEntity adEntity;
    /**
     * Static, so it is shared by every instance. When true, isAdReady returns true no matter what
     * this instance's adReady holds.
     */
    private static boolean globalLoaded = false;

    public InterstitialAd() {

    }

    /**
     * Does not call init, so appId, requestRecord and the sign-in stay unset. A missing network is
     * reported to the listener, but construction still goes on and the web client is still
     * created.
     */
    public InterstitialAd(Context context, VideoAdEventListener listener) {
        this.context = context;
        this.adListener = listener;
        if (adSizeType == -1) {
            this.adSizeType = AdSize.getDefaultSize();
        }
        // Reports the network failure right away, but does not stop the rest of the constructor.
        if (!NetworkChecker.getInstance(context).isConnected()) {
            if (listener != null) {
                listener.onAdFailed("Network Error");
            }
        }
        // The shared web client's listener is what turns a finished page into adReady and a click
        // into a close broadcast. Every view built by onTaskSuccess and showWebAd uses it.
        webClient = new AdWebClient(context);
        webClient.listener = new WebEventListener();
    }

    /**
     * Leaves adListener null, so the network check inside init cannot report anything until
     * setAdListener is called later.
     */
    public InterstitialAd(Context context, String appId) {
        init(context, appId);
    }

    /**
     * Records the context, sets up the preferences, the size, AdManager, the web client and Utils,
     * then signs in with the slot id. The network check here does not stop initialization either.
     */
    private void init(Context context, String appId) {
        SDKLog.debug(getClass().getName(), "-init-");
        this.context = context;
        requestRecord = AdPrefs.getInstance(context);
        if (adSizeType == -1) {
            this.adSizeType = AdSize.getDefaultSize();
        }
        if (!NetworkChecker.getInstance(context).isConnected()) {
            if (adListener != null) {
                adListener.onAdFailed("Network Error");
            }

        }
        // Removes spaces and lowercases the id, so " AbC 1" becomes "abc1" in the request body.
        // AdManager.init and signIn still receive the unmodified argument.
        this.appId = appId.replace(" ", "").toLowerCase();
        AdManager.getInstance().init(context, appId);
        webClient = new AdWebClient(context);
        webClient.listener = new WebEventListener();
        Utils.init(context);
        UniplayAdAPI.getInstance().signIn(context, appId, slotId);
    }

    /**
     * 广告是否已加载完成
     *
     * @return
     */
    public boolean isAdReady() {
        // Returns true when either the static globalLoaded flag or this instance's adReady is set.
        return globalLoaded ? globalLoaded : adReady;
    }

    /**
     * 设置广告事件监听器
     *
     * @param listener VideoAdEventListener
     */
    public void setAdListener(VideoAdEventListener listener) {
        this.adListener = listener;
    }

    /**
     * 设置广告尺寸
     */
    public void setAdSize() {
        // Writes the shared Constants.adSize value. It does not change this instance's adSizeType.
        Constants.adSize = 38;
    }

    /**
     * 设置log 广告标签
     */
    public void setLogoResId(int logoResId) {
        this.logoResId = logoResId;
    }

    /**
     * Request ad information
     */
    public void loadAd() {
        // Each gate below reports exactly one failure to the listener and posts no request. The
        // order decides which error the caller sees when several conditions hold at once.
        try {
            if (!NetworkChecker.getInstance(context).isConnected()) {
                if (adListener != null) {
                    adListener.onAdFailed("Network Error");
                }

                SDKLog.debug(getClass().getName(), "isConnected:");
            } else if (!(Boolean) ConfigureModule.getConfig(slotId, "adswitch")) {
                if (adListener != null) {
                    adListener.onAdFailed("Adswitch Disable");
                }
                SDKLog.debug(getClass().getName(), "getConfigureData:");

            } else if (Math.abs(AdManager.initStartTime - System.currentTimeMillis()) < 6000) {
                if (adListener != null) {
                    adListener.onAdFailed(ErrorCode.APP_FREQUENCY_LIMIT.getMessage());

                }
                SDKLog.debug(getClass().getName(), "请求太频繁:");
            } else if (loadState == STATE_LOADING) {
                if (adListener != null) {
                    adListener.onAdFailed(ErrorCode.REQUEST_STATE_LIMIT.getMessage());
                }
                SDKLog.debug(getClass().getName(), "adViewState:" + loadState);
            } else if (!RuleManage.getInstance().canShow(context, slotId)) {
                if (adListener != null) {
                    adListener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getMessage());
                }
            } else {

                // The timestamp and loading state are set before the post. A second loadAd during
                // the network call therefore hits the frequency or state gate.
                AdManager.initStartTime = System.currentTimeMillis();
                adReady = false;
                loadState = STATE_LOADING;
                // Builds the request body from the normalized appId, the slot, the ad size for
                // adSizeType, the channel config and the shared device, app and geo JSON.
                JSONObject j = new JSONObject();
                j.put("appid", appId);
                j.put("slotid", slotId);
                j.put("vsdk", 50704);
                j.put("adt", 1);
                j.put("adw", AdSize.getWidth(adSizeType));
                j.put("adh", AdSize.getHeight(adSizeType));
                j.put("chn", ConfigureModule.getConfig("", "c").toString());
                // dso is 1 only in landscape. Portrait and any other orientation value send 2.
                int o = context.getResources().getConfiguration().orientation;
                if (o == Configuration.ORIENTATION_LANDSCAPE)
                    j.put("dso", 1);// 横屏
                else
                    j.put("dso", 2);// 竖屏
                j.put("device", DeviceInfo.deviceJson);
                j.put("app", AppInfo.infoJson);
                j.put("geo", GeoInfo.geoJson);
                SDKLog.debug("InterstitialAd", "loadInterstitialAd " + j.toString());
                // Task id 259 is what onTaskSuccess and onTaskFailed match on. The AdParser result
                // arrives as the TaskEntity.result field.
                HttpUtil.post("https://api.adserver.example/phone/get.php",
                        new StringEntity(j.toString(), "utf-8"), 259, new AdParser(),
                        this);
                AdManager.trackAdRequest();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            loadState = STATE_IDLE;
            if (adListener != null) {
                adListener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getMessage());
            }
        }

    }

    /**
     * Attached to the shared webClient. It is the only place that sets adReady to true, and it is
     * also where a load sets the state back to idle.
     */
    private class WebEventListener implements WebViewListener {

        /**
         * Runs when the ad HTML finishes loading, which may be well after onTaskSuccess returns.
         * Only from this point may showAd be followed by onAdReady on the listener.
         */
        @Override
        public void onPageFinished(WebView view) {
            adReady = true;
            loadState = STATE_IDLE;
            if (adListener != null) {
                adListener.onAdReady();
            }
        }

        /**
         * A click in the ad page sends the InterstitialAdActivity.ACTION_CLOSE broadcast. Any
         * failure to send is caught and printed.
         */
        @Override
        public void onWebViewClick(WebView view) {
            try {
                SDKLog.debug("onWebViewClick", "111onWebViewClick");
                Intent intentInter = new Intent();
                intentInter.setAction(InterstitialAdActivity.ACTION_CLOSE);
                context.sendBroadcast(intentInter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageStarted() {

        }

    }

    /**
     * Requires a web view built by an earlier successful load. It does not check adReady, so it
     * can show a page that is still loading once onTaskSuccess has created the view.
     */
    public void showAd(Activity activity) {
        // Returns silently, with no listener callback, while a request is in flight or before any
        // web view exists.
        if (loadState == STATE_LOADING || webView == null) {
            return;
        }
        // The activity asks this wrapper for the view and its size. onHide forwards the close to
        // the listener.
        contentWrapper = new AdActivityContentWrapper() {

            @Override
            public View createView(Activity activity) {
                return webView;
            }

            // Sizes the ad to the screen while keeping the AdSize aspect ratio. Orientations other
            // than landscape and portrait, and any exception, fall back to the base class layout
            // params.
            @Override
            public ViewGroup.LayoutParams createLayoutParams() {
                try {
                    int o = context.getResources().getConfiguration().orientation;
                    if (o == Configuration.ORIENTATION_LANDSCAPE) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        int screenWidth = metrics.widthPixels;
                        int screenHeight = metrics.heightPixels;
                        int width;
                        int height;
                        // 以屏幕短边减去55作为广告宽度，按广告尺寸比例计算高度
                        if (screenWidth >= screenHeight) {
                            // For example, a 1920x1080 landscape screen with an ad size of 600x500
                            // gives a scale of 1025/600 ≈ 1.708. That yields width 1025 and height
                            // (int)(1.708×500) = 854.
                            float w = Float.valueOf(screenHeight - 55)
                                    / Float.valueOf(AdSize.getWidth(adSizeType));
                            width = screenHeight - 55;
                            height = (int) (w * AdSize.getHeight(adSizeType));
                        } else {
                            // Reached when the configuration says landscape but the reported width
                            // is still the shorter side. The width is then derived from
                            // screenWidth minus 55.
                            float w = Float.valueOf(screenWidth - 55)
                                    / Float.valueOf(AdSize.getWidth(adSizeType));
                            height = (int) (AdSize.getHeight(adSizeType) * w);
                            width = screenWidth - 55;
                        }
                        SDKLog.debug("AdActivityContentWrapper", " " + width
                                + " " + height + " width "
                                + metrics.widthPixels + " "
                                + metrics.heightPixels + " ");
                        return new FrameLayout.LayoutParams(width, height,
                                Gravity.CENTER);
                    } else if (o == Configuration.ORIENTATION_PORTRAIT) {
                        // In portrait, the ad keeps its size in dp, converted to pixels by
                        // density. It shrinks only when it would overflow the screen width.
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        float density = context.getResources().getDisplayMetrics().density;
                        int width = (int) (AdSize.getWidth(adSizeType) * density);
                        int height = (int) (AdSize.getHeight(adSizeType) * density);
                        // 判断分辨率宽度是否超过屏幕宽度
                        if (width > metrics.widthPixels) {
                            // For example, with density 3 a 600-wide ad needs 1800 px. On a 1080
                            // px screen the scale is 1070/600 ≈ 1.783, giving width 1070 and
                            // height (int)(1.783×500) = 891.
                            float w = Float.valueOf(metrics.widthPixels - 10)
                                    / Float.valueOf(AdSize.getWidth(adSizeType));
                            width = metrics.widthPixels - 10;
                            height = (int) (w * AdSize.getHeight(adSizeType));
                        }
                        SDKLog.debug("AdActivityContentWrapper", " " + width
                                + " " + height);
                        return new FrameLayout.LayoutParams(width, height,
                                Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SDKLog.debug("AdActivityContentWrapper", e.getMessage());
                }

                // Reached for undefined or square orientation and after any caught exception.
                return super.createLayoutParams();
            }

            @Override
            public void release() {
            }

            // Calls the base class behaviour first, then tells the listener the ad was closed.
            @Override
            public void onHide() {
                super.onHide();
                if (adListener != null) {
                    adListener.onAdClose();
                }
            }
        };
        Bundle data = new Bundle();
        // The logo drawable is converted to a bitmap and then to bytes so it can travel in the
        // Bundle under "video_topleft_logo".
        if (logoResId != 0) {
            data.putByteArray("video_topleft_logo",
                    PicUtils.bitmapToBytes(PicUtils.drawableToBitmap(context.getResources()
                            .getDrawable(logoResId))));
        }
        // The activity is started before the impression report and the show callbacks, so those
        // run while the ad is being displayed.
        InterstitialAdActivity.startFromActivity(activity, contentWrapper, data);
        reportImpression();
        AdManager.trackAdShow();
        // Clears readiness so isAdReady goes false after one show, unless globalLoaded is set. The
        // web view is kept, so showAd can run again without a reload.
        adReady = false;
        if (adListener != null) {
            adListener.onAdShow();
        }
    }

    @Override
    public void onTaskSuccess(Object ret) {
        TaskEntity entity = (TaskEntity) ret;
        // A code of 0 means the server returned an ad. The package rules then decide whether it
        // may be used.
        if (entity.taskId == 259) {
            AdEntity ad = (AdEntity) entity.result;
            if (ad.code == 0) {
                // On success, the failure counters are reset and the server's request limit and
                // interval are stored for this slot. Later RuleManage checks may read these
                // values.
                if (RuleManage.getInstance().isValid(context, ad.pkgInclude,
                        ad.pkgExclude, ad.pkgRuleType)) {
                    // 记录广告请求计数
                    if (requestRecord != null) {
                        requestRecord.setFailCount(0);
                        requestRecord.setFailTime("");
                        requestRecord.setRequestLimit(slotId, ad.requestLimit);
                        requestRecord.setRequestInterval(slotId, ad.requestInterval);
                    }
                    // A new web view replaces any earlier one. loadState stays STATE_LOADING until
                    // WebEventListener.onPageFinished runs.
                    String data = ad.html;
                    webView = new WZAdWebView(context);
                    webView.setAd(ad);
                    webView.getSettings().setSupportZoom(false);
                    webView.setBackgroundColor(0);
                    // Uses the shared webClient, so its listener handles both page-finished and
                    // click for this view.
                    webView.setWebViewClient(webClient);
                    webView.setInterstitialAdListener(adListener);
                    webClient.setAd(ad);
                    webView.setWebClick(webClient.listener);
                    // Placeholders are filled before loading, because closeTime and logoUrl are
                    // read only at this point. Setting them after a load has no effect on that
                    // page.
                    data = replaceHtmlTime(closeTime,
                            data);
                    data = replaceHtmlLogo(logoUrl,
                            data);
                    // The empty base URL loads the HTML as a data string, not from the server,
                    // with UTF-8 text.
                    webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
                    adEntity = ad;
                    // 记录已取，未记录展示
                    AdManager.trackAdFetched();
                } else {
                    // A package-rule rejection frees the load state, reports PKG_RULE_LIMIT, and
                    // counts as a failure with a timestamp.
                    loadState = STATE_IDLE;
                    if (adListener != null) {
                        adListener.onAdFailed(ErrorCode.PKG_RULE_LIMIT
                                .getMessage());
                    }
                    // 记录广告请求计数
                    if (requestRecord != null) {
                        requestRecord.setFailCount(requestRecord.getFailCount() + 1);
                        requestRecord.setFailTime(Utils.formatNow("yyyy-M-d HH:mm:ss"));
                    }
                }

            } else {
                // Any nonzero code frees the load state and counts as a failure.
                loadState = STATE_IDLE;
                if (adListener != null) {
                    // A non-empty server message is reported as AD_NOT_FOUND. A null or empty
                    // message is reported as FOUND_AD_ERR. The message text itself is never passed
                    // on.
                    if (ad.message != null && !ad.message.isEmpty()) {
                        adListener.onAdFailed(ErrorCode.AD_NOT_FOUND.getMessage());
                    } else {
                        adListener.onAdFailed(ErrorCode.FOUND_AD_ERR.getMessage());
                    }
                }

                // 记录广告请求计数
                if (requestRecord != null) {
                    requestRecord.setFailCount(requestRecord.getFailCount() + 1);
                    requestRecord.setFailTime(Utils.formatNow("yyyy-M-d HH:mm:ss"));
                }
            }
        }

    }

    @Override
    public void onTaskFailed(Object ret) {
        try {
            // Calls ret.toString() before the cast, so a null ret throws immediately and is caught
            // below.
            SDKLog.debug("InterstitialAd", "onError " + ret.toString());
            TaskEntity entity = (TaskEntity) ret;
            if (entity.taskId == 259) {
                if (adListener != null) {
                    adListener.onAdFailed(entity.error.message);
                }
                loadState = STATE_IDLE;
                // 记录广告请求计数
                if (requestRecord != null) {
                    requestRecord.setFailCount(requestRecord.getFailCount() + 1);
                    requestRecord.setFailTime(Utils.formatNow("yyyy-M-d HH:mm:ss"));
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public String replaceHtmlTime(int time, String html) {
        // -1 is the unset sentinel from closeTime.
        if (time != -1) {
            if (time > 0) {
                if (html.contains("{_CLOSE-TIME_}")) {
                    SDKLog.debug("info", getClass().getName()
                            + "replaceHtmlTimeAndLogo-setCloseTiem:" + time);
                    html = html.replace("{_CLOSE-TIME_}", time + "");
                }
            }
        }
        return html;
    }

    @Override
    public String replaceHtmlLogo(String logo, String html) {
        if (!TextUtils.isEmpty(logo)) {
            if (html.contains("{_AD-LOGO_}")) {
                SDKLog.debug("info", getClass().getName()
                        + "replaceHtmlTimeAndLogo-AD_LOGO:" + logo);

                html = html.replace("{_AD-LOGO_}", logo);
            }
        }
        return html;
    }

    public void setCloseTime(int time) {
        this.closeTime = time;
    }

    public void setLogoUrl(String logo) {
        this.logoUrl = logo;
    }

    /**
     * Builds, loads and shows an ad in one step, without waiting for onPageFinished, so the
     * activity may open before the page has rendered. It does not change loadState.
     */
    protected void showWebAd(Activity activity, final AdEntity ad) {
        String html = ad.html;
        webView = new WZAdWebView(context);
        webView.setAd(ad);
        webView.getSettings().setSupportZoom(false);
        webView.setBackgroundColor(0);
        webView.setWebViewClient(webClient);
        webView.setInterstitialAdListener(adListener);
        webView.setWebClick(webClient.listener);
        webClient.setAd(ad);
        // Placeholders are filled with the current closeTime and logoUrl before the HTML is
        // loaded.
        String data = replaceHtmlTime(closeTime,
                html);
        data = replaceHtmlLogo(logoUrl, data);
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
        adEntity = ad;
        // 记录已取，未记录展示
        AdManager.trackAdFetched();

        // Unlike showAd's wrapper, this one lets the ad's own size, and in landscape the
        // full-screen style, override the ratio-based size.
        contentWrapper = new AdActivityContentWrapper() {

            @Override
            public View createView(Activity activity) {
                return webView;
            }

            @Override
            public ViewGroup.LayoutParams createLayoutParams() {
                try {
                    int o = context.getResources().getConfiguration().orientation;
                    if (o == Configuration.ORIENTATION_LANDSCAPE) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        int screenWidth = metrics.widthPixels;
                        int screenHeight = metrics.heightPixels;
                        int width;
                        int height;
                        // 以屏幕短边减去55作为广告宽度，按广告尺寸比例计算高度
                        if (screenWidth >= screenHeight) {
                            float w = Float.valueOf(screenHeight - 55)
                                    / Float.valueOf(AdSize.getWidth(adSizeType));
                            width = screenHeight - 55;
                            height = (int) (w * AdSize.getHeight(adSizeType));
                        } else {
                            float w = Float.valueOf(screenWidth - 55)
                                    / Float.valueOf(AdSize.getWidth(adSizeType));
                            width = screenWidth - 55;
                            height = (int) (AdSize.getHeight(adSizeType) * w);
                        }
                        // A server size applies only when both sides are positive. A 0 in either
                        // side keeps the computed size.
                        if (ad.width > 0 && ad.height > 0) {
                            width = ad.width;
                            height = ad.height;
                        }
                        // Style 0 fills the whole screen in landscape. It overrides both the
                        // computed size and the ad's own size.
                        if (Constants.interstitialStyle == 0) {
                            width = UpdateData.getScreenWidth(context);
                            height = UpdateData.getScreenHeight(context);
                        }
                        SDKLog.debug("AdActivityContentWrapper", " " + width
                                + " " + height + " width "
                                + metrics.widthPixels + " "
                                + metrics.heightPixels + " ");
                        return new FrameLayout.LayoutParams(width, height,
                                Gravity.CENTER);
                    } else if (o == Configuration.ORIENTATION_PORTRAIT) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        float density = context.getResources().getDisplayMetrics().density;
                        int width = (int) (AdSize.getWidth(adSizeType) * density);
                        int height = (int) (AdSize.getHeight(adSizeType) * density);
                        // 判断分辨率宽度是否超过屏幕宽度
                        if (width > metrics.widthPixels) {
                            float w = Float.valueOf(metrics.widthPixels - 10)
                                    / Float.valueOf(AdSize.getWidth(adSizeType));
                            width = metrics.widthPixels - 10;
                            height = (int) (w * AdSize.getHeight(adSizeType));
                        }
                        // In portrait, the ad's own positive width and height replace the
                        // density-scaled size. There is no full-screen style check in this branch.
                        if (ad.width > 0 && ad.height > 0) {
                            width = ad.width;
                            height = ad.height;
                        }
                        SDKLog.debug("AdActivityContentWrapper", " " + width
                                + " " + height);
                        return new FrameLayout.LayoutParams(width, height,
                                Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SDKLog.debug("AdActivityContentWrapper", e.getMessage());
                }

                return super.createLayoutParams();
            }

            @Override
            public void release() {
            }

            @Override
            public void onHide() {
                super.onHide();
                if (adListener != null) {
                    adListener.onAdClose();
                }
            }
        };
        // Passes the ad's size, wait seconds and noxy value to the activity in addition to the
        // optional logo bytes.
        Bundle extras = new Bundle();
        if (logoResId != 0) {
            extras.putByteArray("video_topleft_logo",
                    PicUtils.bitmapToBytes(PicUtils.drawableToBitmap(context.getResources()
                            .getDrawable(logoResId))));
        }
        // These are copied as received, including 0 or negative values.
        extras.putInt("adw", ad.width);
        extras.putInt("adh", ad.height);
        extras.putInt("waitsec", ad.waitSec);
        extras.putInt("noxy", ad.noxy);

        // Sets the full-screen flag only in landscape with style 0, matching the layout override
        // above.
        int o = context.getResources().getConfiguration().orientation;
        if (o == Configuration.ORIENTATION_LANDSCAPE
                && Constants.interstitialStyle == 0) {
            extras.putBoolean("video_interstitia_full", true);
        }
        InterstitialAdActivity.startFromActivity(activity, contentWrapper, extras);
        reportImpression();
        AdManager.trackAdShow();
        adReady = false;
        if (adListener != null) {
            adListener.onAdShow();
        }
    }

    /**
     * Sends one GET per show-tracking URL of the ad last assigned to adEntity. It also publishes
     * the list through Constants.showTrackUrls. Any exception, including a missing adEntity or
     * list, is printed and the show still goes on.
     */
    private void reportImpression() {
        try {
            SDKLog.debug("info", "--imp上报--");
            // 广告展示上报
            for (String url : adEntity.showTracks) {
                // Each URL gets its own request with task 257. Its callback reaches this class but
                // is ignored there.
                SDKLog.debug("info", "--imp_url--" + url);
                HttpUtil.get(url, 257, new ClickParser(), this);
            }

            // Runs only after every GET has been posted without an exception.
            Constants.showTrackUrls = adEntity.showTracks;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the ad into a web view tied to ownerContext and delays the show until the page
     * finishes. At that point it starts the activity from a plain Context and reports impressions.
     * It does not call trackAdShow, onAdShow or change adReady or loadState.
     */
    public void renderAd(final Context ownerContext, AdEntity ad) {
        try {
            String html = ad.html;
            webView = new WZAdWebView(ownerContext);
            webView.setAd(ad);
            // A separate client and listener, so finishing this page shows the ad at once and does
            // not touch adReady or the state used by loadAd and showAd. The client is still built
            // with the instance's context field.
            final AdWebClient renderClient = new AdWebClient(context);
            renderClient.listener = new WebViewListener() {
                @Override
                public void onPageFinished(WebView view) {
                    // Built inside onPageFinished, so the activity opens only once the HTML has
                    // loaded. The sizing matches showAd and reads resources from the instance's
                    // context.
                    AdActivityContentWrapper contentWrapper = new AdActivityContentWrapper() {

                        @Override
                        public View createView(Activity activity) {
                            return webView;
                        }

                        @Override
                        public ViewGroup.LayoutParams createLayoutParams() {
                            try {
                                int o = context.getResources().getConfiguration().orientation;
                                if (o == Configuration.ORIENTATION_LANDSCAPE) {
                                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                    int screenWidth = metrics.widthPixels;
                                    int screenHeight = metrics.heightPixels;
                                    int width;
                                    int height;
                                    // 以屏幕短边减去55作为广告宽度，按广告尺寸比例计算高度
                                    if (screenWidth >= screenHeight) {
                                        float w = Float.valueOf(screenHeight - 55)
                                                / Float.valueOf(AdSize.getWidth(adSizeType));
                                        width = screenHeight - 55;
                                        height = (int) (w * AdSize.getHeight(adSizeType));
                                    } else {
                                        float w = Float.valueOf(screenWidth - 55)
                                                / Float.valueOf(AdSize.getWidth(adSizeType));
                                        height = (int) (AdSize.getHeight(adSizeType) * w);
                                        width = screenWidth - 55;
                                    }
                                    SDKLog.debug("AdActivityContentWrapper", " " + width
                                            + " " + height + " width "
                                            + metrics.widthPixels + " "
                                            + metrics.heightPixels + " ");
                                    return new FrameLayout.LayoutParams(width, height,
                                            Gravity.CENTER);
                                } else if (o == Configuration.ORIENTATION_PORTRAIT) {
                                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                    float density = context.getResources().getDisplayMetrics().density;
                                    int width = (int) (AdSize.getWidth(adSizeType) * density);
                                    int height = (int) (AdSize.getHeight(adSizeType) * density);
                                    // 判断分辨率宽度是否超过屏幕宽度
                                    if (width > metrics.widthPixels) {
                                        float w = Float.valueOf(metrics.widthPixels - 10)
                                                / Float.valueOf(AdSize.getWidth(adSizeType));
                                        width = metrics.widthPixels - 10;
                                        height = (int) (w * AdSize.getHeight(adSizeType));
                                    }
                                    SDKLog.debug("AdActivityContentWrapper", " " + width
                                            + " " + height);
                                    return new FrameLayout.LayoutParams(width, height,
                                            Gravity.CENTER);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SDKLog.debug("AdActivityContentWrapper", e.getMessage());
                            }

                            return super.createLayoutParams();
                        }

                        @Override
                        public void release() {
                        }

                        @Override
                        public void onHide() {
                            super.onHide();
                            if (adListener != null) {
                                adListener.onAdClose();
                            }
                        }
                    };
                    Bundle extras = new Bundle();
                    if (logoResId != 0) {
                        extras.putByteArray("video_topleft_logo",
                                PicUtils.bitmapToBytes(PicUtils.drawableToBitmap(ownerContext.getResources()
                                        .getDrawable(logoResId))));
                    }

                    // Uses startFromContext with ownerContext because no Activity is available
                    // here.
                    InterstitialAdActivity.startFromContext(ownerContext, contentWrapper, extras);
                    reportImpression();
                }

                // Clicks in this view are only logged. No close broadcast is sent, unlike the
                // shared listener.
                @Override
                public void onWebViewClick(WebView view) {
                    SDKLog.debug("onWebViewClick", "222frontWebView-onWebViewClick");
                }

                @Override
                public void onPageStarted() {
                }
            };

            // Any exception while setting up or loading the view is caught and printed, and no
            // listener callback is made.
            webView.getSettings().setSupportZoom(false);
            webView.setBackgroundColor(0);
            webView.setWebViewClient(renderClient);
            renderClient.setAd(ad);
            html = replaceHtmlTime(closeTime,
                    html);
            html = replaceHtmlLogo(logoUrl, html);

            // adEntity is assigned after the load call and before onPageFinished can run, so the
            // deferred reportImpression finds this ad.
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            adEntity = ad;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
