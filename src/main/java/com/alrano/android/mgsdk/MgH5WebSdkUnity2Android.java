/*
 * Bridges Unity and the shared MgAndroidSdkProcessor using string message ids. fromUnity turns
 * init, login and payment messages into processor calls. The three processor events are relayed
 * back through Unity2Android.callUnity with matching result ids. The constructor must run first:
 * it binds the processor to Unity2Android as its activity resolver and subscribes the relays.
 */
package com.alrano.android.mgsdk;

import android.util.Log;

import com.alrano.android.assi.Unity2Android;
import com.alrano.event.EventHandler;
import com.alrano.util.android.AndroidUtil;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Unity与Android SDK之间的消息通道
 */
public class MgH5WebSdkUnity2Android {

    ///*******内容为对外通道*******

    final String MESSAGE_INIT = "MESSAGE_INIT";
    /**
     * These ids must match the strings the Unity side sends and listens for.
     */
    final String MESSAGE_LOGIN = "MESSAGE_LOGIN";
    final String MESSAGE_PAYMENT = "MESSAGE_PAYMENT";

    final String MESSAGE_INIT_SDK_RESULT = "MESSAGE_INIT_SDK_RESULT";
    final String MESSAGE_LOGIN_SUCCESS = "MESSAGE_LOGIN_SUCCESS";
    final String MESSAGE_PAYMENT_RESULT = "MESSAGE_PAYMENT_RESULT";

    Unity2Android unity2Android = new Unity2Android();

    public MgH5WebSdkUnity2Android() {
        // init comes before the subscriptions because init can call destroy, which would remove
        // any handlers added earlier.
        MgAndroidSdkProcessor.getInstance().init(unity2Android);
        MgAndroidSdkProcessor.getInstance().EVENT_INIT_SDK_RESULT.add(new OnEVENT_INIT_SDK_RESULT());
        MgAndroidSdkProcessor.getInstance().EVENT_LOGIN_SUCCESS.add(new OnEVENT_LOGIN_SUCCESS());
        MgAndroidSdkProcessor.getInstance().EVENT_PAYMENT_RESULT.add(new OnEVENT_PAYMENT_RESULT());
    }


    /**
     * 用于发送给Unity的简单数据通道
     *
     * @param messageID
     * @param message
     */
    public void callUnity(final String messageID, final String message) {
        Log.i("MgH5WebSdkUnity2Android", "callUnity:messageID=" + messageID + ",message=" + message);
        unity2Android.callUnity(messageID, message);
    }


    public static boolean isLanguageChinese() {
        return AndroidUtil.isLanguageChinese();
    }


    public void fromUnity(final String messageID, final String message) {
        if (messageID.equals(MESSAGE_INIT)) {
            // An empty message, or JSON that fromJson rejects, keeps the existing config;
            // initSDK() then throws if no AppKey was ever set.
            if (message != null && !message.isEmpty()) {
                MgSdkConfig mgInitSDKParam = MgSdkConfig.fromJson(message);
                if (mgInitSDKParam != null) {
                    MgAndroidSdkProcessor.getInstance().configSDK(mgInitSDKParam);
                }
            }
            MgAndroidSdkProcessor.getInstance().initSDK();
        } else if (messageID.equals(MESSAGE_LOGIN)) {
            // Throws if init has not finished; the exception is not caught here.
            MgAndroidSdkProcessor.getInstance().showLogin();
        } else if (messageID.equals(MESSAGE_PAYMENT)) {
            try {
                JSONObject jObject = new JSONObject(message);  // 结果 json 对象
                // A missing goodsKey or comment throws JSONException, which is only logged, so no
                // payment window opens.
                String goodsKey = jObject.getString("goodsKey");
                String comment = jObject.getString("comment");
                MgAndroidSdkProcessor.getInstance().showPayment(goodsKey, comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            ///other
            Log.i("MgH5WebSdkUnity2Android", "fromUnity:messageID=" + messageID + ",message=" + message);
        }
    }

    /**
     * Splits at the first comma: "a,b,c" gives ["a", "b,c"]. With no comma the index is -1, giving
     * "" and then the whole message.
     */
    void parseMessage(String message, String[] parse) {
        int index = message.indexOf(",");
        parse[0] = substring(message, 0, index);
        parse[1] = substring(message, index + 1, message.length());
    }

    /**
     * Clamps the range rather than throwing: null or empty input and end before start give "", a
     * negative start becomes 0, and end is capped at the length.
     */
    String substring(String src, int start, int end) {
        if (src == null || src.length() == 0) {
            return "";
        }
        int len = src.length();
        if (end < start) return "";
        if (start < 0) start = 0;
        if (end > len) {
            end = len;
        }
        return src.substring(start, end);
    }

    class OnEVENT_INIT_SDK_RESULT implements EventHandler.Action {
        @Override
        public void execute(Object sender, Object args) {
            String result = (String) args;
            Log.i("MgH5WebSdkUnity2Android", "初始化结果：" + result);
            // Forwards the "success,…" or "fail,…" string unchanged.
            callUnity(MESSAGE_INIT_SDK_RESULT, result);
        }
    }

    class OnEVENT_LOGIN_SUCCESS implements EventHandler.Action {
        @Override
        public void execute(Object sender, Object args) {
            Log.i("MgH5WebSdkUnity2Android", "登录成功");
            callUnity(MESSAGE_LOGIN_SUCCESS, (String) args);
        }
    }

    class OnEVENT_PAYMENT_RESULT implements EventHandler.Action {
        @Override
        public void execute(Object sender, Object args) {
            Log.i("MgH5WebSdkUnity2Android", "支付结果：" + args);
            callUnity(MESSAGE_PAYMENT_RESULT, (String) args);
        }
    }


}
