/*
 * Sizes a web view for content designed at a fixed CSS pixel size, and treats Back as a request to
 * exit the game.
 */
package com.alrano.android.h5;

import android.util.DisplayMetrics;

import com.alrano.android.assi.ICurrentActivityResolver;
import com.alrano.android.webview.MgWebViewProxy;

public class H5AppWebviewProxy  extends MgWebViewProxy {

    public H5AppWebviewProxy(final ICurrentActivityResolver currentActivityResolver,int widthCssPx,int heightCssPx)
    {
        setCurrentActivityResolver(currentActivityResolver);
        initSizeByCssPx(widthCssPx,heightCssPx);

    }
    /**
     * Converts CSS px to device px using density, clamps the view to the screen, and picks the
     * initial zoom that fits the content. For example, widthCssPx 720 at density 3 is 2160 px on a
     * 1080 px screen: width becomes 1080 and scaleW 0.5. Height -1 keeps scaleH at 1, so the
     * smaller value, 0.5, wins. Content smaller than the screen would give a scale above 1, which
     * is capped to 1.
     */
    void initSizeByCssPx(int widthCssPx,int heightCssPx)
    {
        DisplayMetrics displayMetrics = getDisplayMetrics();

        float initialScaleW=1f;
        float initialScaleH=1f;
        float initialScale =1f;
        if (widthCssPx == -1) {
            webViewWidth = displayMetrics.widthPixels;
        } else {
            float cssContentWToDevicePix =  widthCssPx * displayMetrics.density;
            webViewWidth = Math.min((int)cssContentWToDevicePix, displayMetrics.widthPixels);

            initialScaleW = displayMetrics.widthPixels / cssContentWToDevicePix;
        }

        if (heightCssPx == -1) {
            webViewHeight = displayMetrics.heightPixels;
        } else {
            float cssContentHToDevicePix = heightCssPx * displayMetrics.density;
            webViewHeight = Math.min((int)cssContentHToDevicePix, displayMetrics.heightPixels);

            initialScaleH = displayMetrics.heightPixels / cssContentHToDevicePix;
        }

        if (initialScaleW < initialScaleH) {
            initialScale = initialScaleW;
        } else {
            initialScale = initialScaleH;
        }

        if (initialScale > 1.0f) {
            initialScale = 1.0f;
        }

        initialScaleX = initialScaleY = initialScale;
    }
    public H5AppWebviewProxy(final ICurrentActivityResolver currentActivityResolver)
    {
        this(currentActivityResolver,-1,-1);
    }

    /**
     * Returning true consumes Back whether or not a dialog was shown.
     */
    @Override
    public boolean onGoback() {
        H5AppManager.getInstance().showExitGameDialog(getCurrentActivity());
        return true;
    }


}
