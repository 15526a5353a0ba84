/*
 * Sets up a WebView for ad content when it is built: normal render priority, JavaScript and
 * plugins on, and a default zoom chosen from the screen density.
 */
package com.prilador.sdk;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

class AdWebView extends WebView {
    AdWebView(Context context) {
        super(context);

       getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL);
       getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);

        int density = DeviceInfo.densityDpi;
        WebSettings.ZoomDensity zoom = WebSettings.ZoomDensity.MEDIUM;

        // Density 120 maps to CLOSE and 240 to FAR, while 160 and any other value keep MEDIUM.
        switch (density) {
            case 160:
                zoom = WebSettings.ZoomDensity.MEDIUM;
                break;
            case 120:
                zoom = WebSettings.ZoomDensity.CLOSE;
                break;
            case 240:
                zoom = WebSettings.ZoomDensity.FAR;
                break;
        }
        
        getSettings().setDefaultZoom(zoom);
    }

}
