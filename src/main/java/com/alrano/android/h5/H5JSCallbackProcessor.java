/*
 * Connects page JavaScript to the SDK in one of two styles: a UWP-style object with a single
 * notify entry, or an H5-style object with named methods. The constructor fixes the style.
 * addJavascriptInterface creates the matching object and registers it on the web view under the
 * name "external". That object forwards login and payment requests to h5JSCallbackMgSdk, which
 * must be set for them to go anywhere. Results travel the other way through onLoginSuccess and
 * onPaymentResult, which delegate to the same object.
 */
package com.alrano.android.h5;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alrano.android.webview.MgWebViewProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class H5JSCallbackProcessor {
    public IH5JSCallbackMgSdk h5JSCallbackMgSdk;
    public static int JS_INTERFACE_TYPE_UWP = 1;
    public static int JS_INTERFACE_TYPE_H5 = 2;
    int jsInterfaceType = -1;
    MgWebViewProxy webview;
    IMgSdkJavascriptInterface mgSdkJavascriptInterface;

    public H5JSCallbackProcessor(int type) {
        jsInterfaceType = type;
    }

    /**
     * Defaults to the UWP-style interface, the one H5AppManager uses.
     */
    public H5JSCallbackProcessor() {
        jsInterfaceType = JS_INTERFACE_TYPE_UWP;
    }


    /**
     * Must run before onLoginSuccess or onPaymentResult, since both call through the object
     * created here.
     */
    public void addJavascriptInterface(MgWebViewProxy webview) {
        if (jsInterfaceType == JS_INTERFACE_TYPE_H5) {
            mgSdkJavascriptInterface = new H5AppWebviewMgSdkJavascriptInterface();
        } else if (jsInterfaceType == JS_INTERFACE_TYPE_UWP) {
            mgSdkJavascriptInterface = new H5AppWebviewMgSdkUWPJavascriptInterface();
        }

        webview.addJavascriptInterface(mgSdkJavascriptInterface, "external");
        this.webview = webview;
    }

    public void onLoginSuccess( String account,
                                      String userId,
                                      String userLoginID) {

        mgSdkJavascriptInterface.onLoginSuccess(account,userId,userLoginID);
    }

    public void onPaymentResult() {
        mgSdkJavascriptInterface.onPaymentResult();
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    static String escapeJsString(String value) {
        // Backslashes are doubled first; doing it later would also double the backslashes added
        // for quotes. For example, a"b becomes a\"b, and a null value becomes the text null.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    interface IMgSdkJavascriptInterface {

        void onLoginSuccess( String account,
                             String userId,
                             String userLoginID);

        void onPaymentResult();
    }

    class H5AppWebviewMgSdkUWPJavascriptInterface implements IMgSdkJavascriptInterface {
        @JavascriptInterface
        public String toString() {
            return "H5AppWebviewMgSdkUWPJavascriptInterface";
        }

        /**
         * The page sends "login", "advertisement" or a JSON payment request. Any other text that
         * is not JSON with DigitalGoodsKey, CallbackId and Comment throws JSONException back to
         * the bridge. With no callback target set, every message is dropped before parsing.
         */
        @JavascriptInterface
        public void notify(String data) throws JSONException {
            if (h5JSCallbackMgSdk == null) {
                return;
            }
            if ("login".equals(data)) {

                h5JSCallbackMgSdk.showLogin();
            } else if ("advertisement".equals(data)) {
                // advertisement requests are ignored
            } else {

                JSONObject jsonObject = new JSONObject(data);
                String goodsKey = jsonObject.getString("DigitalGoodsKey");
                String callbackId = jsonObject.getString("CallbackId");
                String comment = jsonObject.getString("Comment");
                // The comment is URL-encoded as UTF-8 before forwarding, so "a b&c" becomes
                // "a+b%26c". If encoding fails, the raw text is passed on.
                try {
                    comment = URLEncoder.encode(comment, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("H5JSCallbackProcessor", e.getMessage() + "\n" + e.getStackTrace());

                }
                h5JSCallbackMgSdk.showPayment(
                        goodsKey,
                        comment,
                        callbackId);
            }

        }

        /**
         * Calls the page function MG_CallBack with the three values as quoted string arguments,
         * e.g. MG_CallBack("alice","42","L1"). Escaping keeps quotes or newlines in a value from
         * breaking the script.
         */
        @Override
        public void onLoginSuccess( String account,
                                          String userId,
                                          String userLoginID) {

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("MG_CallBack(")
                    .append("\"").append(escapeJsString(account)).append("\",")
                    .append("\"").append(escapeJsString(userId)).append("\",")
                    .append("\"").append(escapeJsString(userLoginID)).append("\"")
                    .append(")");
            String MG_CallBack = stringBuilder.toString();

            webview.executeJS(MG_CallBack, null);
        }

        @Override
        public void onPaymentResult() {
        }
    }

    /**
     * Named-method variant: the page calls OpenMgLogin and OpenMgStore, and results are not pushed
     * back to the page.
     */
    class H5AppWebviewMgSdkJavascriptInterface implements IMgSdkJavascriptInterface {

        @JavascriptInterface
        public void OpenMgLogin() {

            if (h5JSCallbackMgSdk != null) {

                h5JSCallbackMgSdk.showLogin();
            }
        }

        /**
         * Same flow as the UWP payment branch, but with the keys goodsKey, callback and comment.
         * Parsing runs before the null check, so bad JSON throws even when there is no callback
         * target.
         */
        @JavascriptInterface
        public void OpenMgStore(String data) throws JSONException {

            JSONObject jsonObject = new JSONObject(data);
            String goodsKey = jsonObject.getString("goodsKey");
            String callbackId = jsonObject.getString("callback");
            String comment = jsonObject.getString("comment");
            try {
                comment = URLEncoder.encode(comment, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("H5JSCallbackProcessor", e.getMessage() + "\n" + e.getStackTrace());

            }
            if (h5JSCallbackMgSdk != null) {

                h5JSCallbackMgSdk.showPayment(
                        goodsKey,
                        comment,
                        callbackId);
            }

        }

        @Override
        public void onLoginSuccess(String account, String userId, String userLoginID) {

        }

        @Override
        public void onPaymentResult() {
        }
    }


}
