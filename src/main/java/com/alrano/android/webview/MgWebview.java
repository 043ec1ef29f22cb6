/*
 * Wraps one WebView that hosts SDK or game pages. SetCurrentActivityResolver must come first,
 * because every call looks up the activity through it. Init must come next, because every other
 * view call uses the customView and webView that Init creates. Page load events and the back key
 * go out through IListener. Pages reach Java in two ways: through interfaces added by name, or
 * through genCodeJsNativeCallback scripts that one shared bridge routes by id to callbacks added
 * with registerJsNativeCallBack.
 */
package com.alrano.android.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alrano.android.assi.ICurrentActivityResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView in an MgWebviewCustomView on the current activity. Every view call runs on the
 * activity's UI thread, in call order.
 */
public class MgWebview {

    /**
     * Page-side events. onGoback returns true when it has handled the back key, and then the
     * WebView does not act on the key.
     */
    public interface IListener {
        boolean onGoback();

        void onClose();

        void onBeginLoad(String url);

        void onLoaded(String url);
    }

    /**
     * A Java target for page scripts. registerJsNativeCallBack hands it its id through setID, and
     * onCallInJs receives the script's values as strings, with null where the value was null.
     */
    public interface IJsNativeCallBack {
        void onCallInJs(String... params);

        void setID(String id);

        String getID();

        String getName();
    }

    /**
     * The name under which Init adds the bridge that genCodeJsNativeCallback's script calls.
     */
    static final String JS_NATIVE_CALLBACK_BRIDGE = "MgWebviewNativeCallBack";

    ICurrentActivityResolver currentActivityResolver;
    IListener listener;
    MgWebviewCustomView customView;
    WebView webView;
    /**
     * Registered callbacks keyed by id. The map is locked on itself because JavascriptInterface
     * methods run on a WebView thread rather than the UI thread.
     */
    final Map<String, IJsNativeCallBack> jsNativeCallBacks = new HashMap<>();

    public void SetCurrentActivityResolver(ICurrentActivityResolver currentActivityResolver) {
        this.currentActivityResolver = currentActivityResolver;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is resolved at call time, so after an activity change the work goes to the new
     * activity's UI thread.
     */
    void runOnUiThread(Runnable action) {
        currentActivityResolver.getCurrentActivity().runOnUiThread(action);
    }

    /**
     * Adds the hidden view, width x height, centred on the activity and moved by the two offsets.
     */
    public void Init(final int horizontalCenter, final int verticalCenter, final int width, final int height,
                     final float scaleX, final float scaleY) {
        runOnUiThread(() -> {
            Activity activity = currentActivityResolver.getCurrentActivity();
            customView = new MgWebviewCustomView(activity);
            customView.mgWebview = this;
            webView = new WebView(activity) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // The back key asks the listener first; true means it is handled.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && listener != null && listener.onGoback()) {
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            webView.getSettings().setJavaScriptEnabled(true);
            // setInitialScale takes a percentage. The smaller scale is used so the page fits both
            // ways: scaleX 0.5 and scaleY 0.8 give 50.
            webView.setInitialScale(Math.round(Math.min(scaleX, scaleY) * 100));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (listener != null) {
                        listener.onBeginLoad(url);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (listener != null) {
                        listener.onLoaded(url);
                    }
                }
            });
            // The bridge is added before any page loads, so every page can call registered
            // callbacks under JS_NATIVE_CALLBACK_BRIDGE.
            webView.addJavascriptInterface(new JsNativeCallBackBridge(), JS_NATIVE_CALLBACK_BRIDGE);
            customView.mgWebviewContainer.addView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Translation moves only the drawn view, so the layout box stays centred by
            // Gravity.CENTER.
            customView.setTranslationX(horizontalCenter);
            customView.setTranslationY(verticalCenter);
            // The view starts hidden, and only SetVisibility(true) shows it.
            customView.setVisibility(View.GONE);
            activity.addContentView(customView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        });
    }

    public void LoadURL(final String url) {
        runOnUiThread(() -> webView.loadUrl(url));
    }

    public void SetVisibility(final boolean visible) {
        runOnUiThread(() -> customView.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    public void SetIsNeedCloseButton(final boolean visible) {
        runOnUiThread(() -> customView.SetIsNeedCloseButton(visible));
    }

    public void addJavascriptInterface(final Object object, final String name) {
        runOnUiThread(() -> webView.addJavascriptInterface(object, name));
    }

    public void EvaluateJS(final String js, final ValueCallback<String> valueCallback) {
        runOnUiThread(() -> webView.evaluateJavascript(js, valueCallback));
    }

    /**
     * Makes the page's object at jsObjChain (for example "window.a.b") objDefine.
     */
    public void SetJsObject(String jsObjChain, String objDefine) {
        // objDefine is pasted in as script text without quoting, so a string needs its own quotes:
        // SetJsObject("window.a", "\"x\"") runs window.a="x";.
        EvaluateJS(jsObjChain + "=" + objDefine + ";", null);
    }

    public String registerJsNativeCallBack(IJsNativeCallBack nativeCallBack) {
        synchronized (jsNativeCallBacks) {
            // Nothing here removes entries, so size+1 is never reused and ids stay unique across
            // names. A first "pay" callback gets "pay_1", and a later "login" callback gets
            // "login_2".
            String id = nativeCallBack.getName() + "_" + (jsNativeCallBacks.size() + 1);
            nativeCallBack.setID(id);
            jsNativeCallBacks.put(id, nativeCallBack);
            return id;
        }
    }

    /**
     * Script that, run in the page, calls the registered callback's onCallInJs with the values of
     * the params, which are script expressions.
     */
    public static String genCodeJsNativeCallback(String nativeCallBackIdentity, String... params) {
        // The id is quoted as a JS string, and the params are pasted as expressions into an array
        // that JSON.stringify turns into the single string the bridge takes. For example, ("cb_1",
        // "a", "1+1") gives MgWebviewNativeCallBack.onCallInJs("cb_1",JSON.stringify([a,1+1]));.
        return JS_NATIVE_CALLBACK_BRIDGE + ".onCallInJs(" + JSONObject.quote(nativeCallBackIdentity)
                + ",JSON.stringify([" + String.join(",", params) + "]));";
    }

    class JsNativeCallBackBridge {
        @JavascriptInterface
        public void onCallInJs(String nativeCallBackIdentity, String paramsJson) throws JSONException {
            IJsNativeCallBack nativeCallBack;
            synchronized (jsNativeCallBacks) {
                nativeCallBack = jsNativeCallBacks.get(nativeCallBackIdentity);
            }
            if (nativeCallBack == null) {
                return;
            }
            JSONArray array = new JSONArray(paramsJson);
            String[] params = new String[array.length()];
            for (int i = 0; i < params.length; i++) {
                // org.json turns each element into text, so a number 2 arrives as "2" and JSON
                // null arrives as null. A paramsJson that is not an array throws JSONException.
                params[i] = array.isNull(i) ? null : array.getString(i);
            }
            nativeCallBack.onCallInJs(params);
        }
    }

    /**
     * Hides the view; the listener's onClose is left to the close button.
     */
    public void Close() {
        SetVisibility(false);
    }

    public void onClick_closeBtn() {
        Close();
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * Removes the container from its parent before destroying the WebView. Afterwards customView
     * and webView still refer to the old views, so using this instance again requires a new Init.
     */
    public void Dispose() {
        runOnUiThread(() -> {
            ((ViewGroup) customView.getParent()).removeView(customView);
            webView.destroy();
        });
    }
}
