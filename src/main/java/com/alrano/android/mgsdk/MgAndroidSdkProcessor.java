/*
 * Drives a web-based game SDK as a shared singleton through three steps, each ending in an
 * EventHandler that callers subscribe to. initSDK requests the init URL through a URLLoader, and
 * the reply sets the token and the inited flag. showLogin and showPayment then load pages into one
 * reused MgWebViewProxy. Those pages report back by calling MgExchange through the
 * JavascriptInterface registered as "external". The order is fixed: init with an activity
 * resolver, then configSDK or initSDK, then showLogin, and showPayment only after a successful
 * login. destroy clears every subscriber and all state.
 */
package com.alrano.android.mgsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.webkit.JavascriptInterface;

import com.alrano.android.assi.ICurrentActivityResolver;
import com.alrano.android.assi.MgLogger;
import com.alrano.android.webview.MgWebViewProxy;
import com.alrano.android.webview.MgWebview;
import com.alrano.event.EventHandler;
import com.alrano.net.URLLoader;
import com.alrano.util.android.AndroidUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

//MG H5 SDK 处理类：初始化、登录、支付
public class MgAndroidSdkProcessor {
    /**
     * web窗口的默认宽度
     */
    public int webViewWidth = 1024;
    /**
     * web窗口的默认高度
     */
    public int webViewHeight = 896;
    /**
     * web API的地址，initSDK、登录和支付的URL都以它开头
     */
    public String apiBaseUrl = "https://api.alrano.net";

    /**
     * Init result is "success," or "fail," followed by the raw server reply. Subscribers are
     * removed by destroy, so they must be added again after any re-init that replaces the
     * resolver.
     */
    public EventHandler EVENT_INIT_SDK_RESULT = new EventHandler<String>();     //返回参数success/fail,sdk返回
    public EventHandler EVENT_LOGIN_SUCCESS = new EventHandler<String>();        //返回登录参数 success,userID,userLoginID,userLoginName
    public EventHandler EVENT_PAYMENT_RESULT = new EventHandler<String>();

    URLLoader urlLoader;    ////获取url资源和url状态管理协助类
    /**
     * These boxed flags are compared with == false, which would throw on null; clearState gives
     * them values before any such check.
     */
    Boolean _isInited;
    Boolean _isIniting;
    Boolean _isLoginSuccess;
    String _token = "";
    String _userID = "";
    String _userLoginID = "";
    String _userLoginName = "";
    String _initSDKURL = "";
    String _loginURL = "";
    String _paymentURL = "";
    public MgSdkConfig mgSdkConfig;        //sdk配置信息，比如appkey
    Boolean isSendPaymentResult;

    public static final String WEBVIW_STATE_LOGIN = "WEBVIW_STATE_LOGIN";
    public static final String WEBVIW_STATE_PAYMENT = "WEBVIW_STATE_PAYMENT";

    String webViewState = "";

    ICurrentActivityResolver currentActivityResolver;
    public MgLogger logger;//主要用于在外面打印输出日志


    /**
     * clearState must run here so the Boolean flags are never null when first read.
     */
    public MgAndroidSdkProcessor() {
        clearState();
    }

    static MgAndroidSdkProcessor instance = new MgAndroidSdkProcessor();

    public static MgAndroidSdkProcessor getInstance() {
        return instance;
    }


    /**
     * Passing a new resolver while one is already set runs destroy first, which also clears all
     * event subscribers and the config.
     */
    public void init(ICurrentActivityResolver currentActivityResolver) {
        if (this.currentActivityResolver != null) {
            destroy();
        }
        this.currentActivityResolver = currentActivityResolver;
    }

    public void init(Activity currentActivity) {
        init(new DefaultCurrentActivityResolver(currentActivity));
    }

    /***
     * 清理数据，方便下回重来的时候覆盖
     * 清理WebView，清理javascriptInterface_WindowExternal
     */
    public void destroy() {

        Log.i("MgAndroidSdkProcessor", "destroy: MgAndroidSdkProcessor dispose");
        if (webView != null) {
            try {
                webView.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            webView = null;
        }

        EVENT_INIT_SDK_RESULT.clear();
        EVENT_LOGIN_SUCCESS.clear();
        EVENT_PAYMENT_RESULT.clear();


        mgSdkConfig = null;
        javascriptInterface_WindowExternal = null;
        currentActivityResolver = null;

        clearState();

    }

    /**
     * Resets only per-session data; the web view, event subscribers, config and resolver are kept
     * (destroy handles those).
     */
    void clearState() {
        webViewState = "";
        urlLoader = null;
        _isInited = false;
        _isIniting = false;
        _isLoginSuccess = false;
        _token = "";
        _userID = "";
        _userLoginID = "";
        _userLoginName = "";
        _initSDKURL = "";
        _loginURL = "";
        _paymentURL = "";

        isSendPaymentResult = false;
    }


    ////准备initSDK的URL，并向服务端请求初始化
    public void initSDK(MgSdkConfig mgSdkConfig) {
        //如果没有进入初始化状态,并且没有初始化才可以执行
        if (_isIniting == false && _isInited == false) {
            //赋值给成员变量，方便在处理服务器的消息，与串联这个过程
            configSDK(mgSdkConfig);
            // AppKey is put into the URL as given, and the view size is the configured default,
            // not the size clamped to the screen.
            _initSDKURL = createInitSDKURL(mgSdkConfig.AppKey, webViewWidth, webViewHeight);


            urlLoader = new URLLoader();        ////获取url资源和url状态管理协助类
            urlLoader.EVENT_COMPLETE.add(onInitSDKResult);  //收到服务端的结果后处理

            _isIniting = true;
            // Sent last: the answer comes on the loader's thread, so its handler and _isIniting must be set first.
            urlLoader.load(_initSDKURL);    ////请求initSDK的URL
        }
    }

    private EventHandler.Action onInitSDKResult = new OnInitSDKResult();

    /***
     * 收到来自服务端的onInitSDK结果
     */
    class OnInitSDKResult implements EventHandler.Action {
        @Override
        public void execute(Object sender, Object evtArgs) {
            String data = (String) evtArgs;

            try {
                // The handler detaches itself so it runs only once for this loader.
                urlLoader.EVENT_COMPLETE.remove(this);
                _isIniting = false;
                // If the reply is not valid JSON or lacks a field, the exception skips the rest of
                // this block: _isInited stays false and the fail branch below fires.
                parseInitSDKResult(data);
                _loginURL = createLoginURL(_token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (_isInited) {
                EVENT_INIT_SDK_RESULT.execute(this, "success," + data);
                trace("init sdk success");

            } else {
                EVENT_INIT_SDK_RESULT.execute(this, "fail," + data);
            }
        }
    }

    ////显示登陆界面
    public void showLogin() {
        if (_isInited == false) {
            throw new RuntimeException("MGH5WebSDKProcess is not inited");

        }

        // Cleared first so that showPayment is refused until the page reports a new login.
        _isLoginSuccess = false;
        initWebView();
        webView.SetIsNeedCloseButton(false);
        // This handler removes itself on the first load, so the window opens once and later
        // navigations inside the login page don't reopen it.
        webView.EVENT_URL_LOADED.add(onLoginPageLoaded);
        webView.load(_loginURL);
    }

    private EventHandler.Action onLoginPageLoaded = new OnLoginPageLoaded();

    class OnLoginPageLoaded implements EventHandler.Action {
        @Override
        public void execute(Object sender, Object evtArgs) {
            webView.EVENT_URL_LOADED.remove(this);
            webViewState = WEBVIW_STATE_LOGIN;
            webView.open();
            trace("login page show");
        }
    }


    public void initSDK() {
        // The no-argument form needs a config set earlier by configSDK; it throws rather than
        // sending a request without a key.
        if (mgSdkConfig == null || mgSdkConfig.AppKey == null || mgSdkConfig.AppKey.isEmpty()) {
            throw new RuntimeException("please config MgSdk");
        }
        initSDK(mgSdkConfig);

    }

    public void initSDK(String appkey) {
        MgSdkConfig mgSdkConfig = new MgSdkConfig();
        mgSdkConfig.AppKey = appkey;
        initSDK(mgSdkConfig);
    }

    public void showPayment(String goodskey, String comment, String callbackId) {
        if (_isInited == false) {
            throw new RuntimeException("MGHtmlSDKProcessor is not inited");
        }
        if (_isLoginSuccess == false) {
            throw new RuntimeException("User is not logined");
        }
        // Allows exactly one EVENT_PAYMENT_RESULT for this payment attempt.
        isSendPaymentResult = false;
        // showPayment reuses the web view that showLogin created, because a successful login
        // normally comes from that page.
        webView.SetIsNeedCloseButton(true);
        webView.EVENT_URL_LOADED.add(onPaymentPageLoaded);
        String configedGoodsKey = mgSdkConfig.getProductKeyOrOriginalKey(goodskey);
        _paymentURL = createPaymentURL(_token, configedGoodsKey, callbackId, comment, 2);       //isonlymspay

        webView.load(_paymentURL);
    }

    private EventHandler.Action onPaymentPageLoaded = new OnPaymentPageLoaded();

    class OnPaymentPageLoaded implements EventHandler.Action {
        @Override
        public void execute(Object sender, Object evtArgs) {
            webView.EVENT_URL_LOADED.remove(this);
            webViewState = WEBVIW_STATE_PAYMENT;
            webView.open();
            trace("payment page show");

        }
    }


    public void showPayment(String goodskey, String comment) {
        // The callback id comes from the config; createPaymentURL turns a null into an empty
        // string.
        showPayment(goodskey, comment, mgSdkConfig.CallbackId);
    }


    MgWebViewProxy webView;

    /////方便调试
    public void testPayresult() {
        initWebView();
        webView.load("http://localhost:8080/html/MGPayresultRedirect.html");
        webView.open();
    }

    //region webView

    /**
     * 是否正在初始化
     */
    public Boolean getisIniting() {
        return _isIniting;
    }

    public Boolean getIsInited() {
        return _isInited;
    }

    public String getInitSDKURL() {
        return _initSDKURL;
    }

    public String getLoginURL() {
        return _loginURL;
    }

    public String getToken() {
        return _token;
    }

    public String getUserID() {
        return _userID;
    }

    public String getUserLoginID() {
        return _userLoginID;
    }

    public String getUserLoginName() {
        return _userLoginName;
    }

    public String getAppkey() {
        return mgSdkConfig.AppKey;
    }


    public Boolean getIsLoginSuccess() {
        return _isLoginSuccess;
    }

    /***
     * 设置sdk的配置
     * 调用该方法后，需要调用initSDK()的方法来激活
     *
     * @param mgSdkConfig
     */
    public void configSDK(MgSdkConfig mgSdkConfig) {
        // configSDK wipes the token, login and init flags, so calling it after init means initSDK
        // has to run again.
        clearState();
        this.mgSdkConfig = mgSdkConfig;
    }

    public void showWebview() {
        webView.open();
    }

    public void loadUrl(String url) {
        webView.load(url);
    }


    /**
     * 处理网页端调用的MgExchange方法
     *
     * @param methodName
     * @param methodParamater
     * @return
     */
    public String MgExchange(String methodName, String methodParamater) {
        //loginStatus的参数格式：结果,userID,userLoginID,userLoginName
        trace("MgExchange：" + methodName + "," + methodParamater);
        // Fields map by position: for "success,u1" the copy below gives [success, u1, null, null],
        // so missing fields become null and extra ones are dropped.
        if (methodName.equals("loginStatus")) {
            String[] paramaters = Arrays.copyOf(methodParamater.split(","), 4);
            String loginResult = paramaters[0];
            _userID = paramaters[1];
            _userLoginID = paramaters[2];
            _userLoginName = paramaters[3];
            if (loginResult.equals("success")) {
                trace("login success");
                // The window is closed before the flag is set. OnWebViewClosed then sees the login
                // state and clears it without sending a payment event.
                webView.close();
                _isLoginSuccess = true;
                EVENT_LOGIN_SUCCESS.execute(this, methodParamater);
            } else {
                trace("login fail");
            }
        } else if (methodName.equals("closeWindow")) {
            trace("close login window");
        } else if (methodName.equals("maxStore")) {
            trace("maxStore");
            // Neither JavaScript bridge in this file hands this return value back to the page.
            return "success";
        } else if (methodName.equals("paymentResult")) {
            String[] paramters = methodParamater.split(",");
            String paymentResult = paramters[0];    //如果是success则为支付成功，否则就是失败
            if (paymentResult.equals("success")) {
                trace("pay success");
            } else {
                trace("pay fail");
            }
            // Reports only while a payment page is showing, and only once; a later page result or
            // a window close adds nothing.
            if (webViewState == WEBVIW_STATE_PAYMENT && isSendPaymentResult == false) {
                isSendPaymentResult = true;
                EVENT_PAYMENT_RESULT.execute(this, methodParamater);
            }
        } else if (methodName.equals("openMsPay")) {
            //微软支付
            webView.html_window_alert("微软支付请实现：\n");
        } else {  //其他
            trace("其他：" + methodName + "," + methodParamater);
        }
        return "";
    }

    /**
     * Forwards params[0] as the method name and params[1] as its parameter, so a call must supply
     * at least two values.
     */
    class MGExchangeNativeCallBack implements MgWebview.IJsNativeCallBack {

        //html端传来的回调id
        protected String id;

        /**
         * html执行该回调时传入方法名和参数
         *
         * @param params
         */
        @Override
        public void onCallInJs(String... params) {
            //params[0]为方法名，params[1]为参数
            String methodName = params[0];
            String methodParamater = params[1];
            MgAndroidSdkProcessor.this.MgExchange(methodName, methodParamater);
        }

        @Override
        public void setID(String id) {
            this.id = id;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return "MgExchange";
        }
    }

    /**
     * Registered once per web view. destroy sets it to null so the next web view registers a fresh
     * one.
     */
    JavascriptInterface_WindowExternal javascriptInterface_WindowExternal;//(webView)

    void registerJavascriptInterface() {
        if (javascriptInterface_WindowExternal == null) {
            javascriptInterface_WindowExternal = new JavascriptInterface_WindowExternal();
            // The name "external" makes the object reachable from page script as window.external.
            webView.addJavascriptInterface(javascriptInterface_WindowExternal, "external");
        }

    }


    void onMSPaySuccess(String resultMSPay) {
        trace("微软支付成功并返回结果：" + resultMSPay);
        // Unlike the paymentResult path, this sends "success" without checking or setting
        // isSendPaymentResult.
        EVENT_PAYMENT_RESULT.execute(this, "success");
    }

    void onMSPayFailed(String message) {
        trace("微软支付失败：" + message);
    }

    class JavascriptInterface_WindowExternal {

        @JavascriptInterface
        public void MgExchange(String methodName, String methodParamater) {

            MgAndroidSdkProcessor.this.MgExchange(methodName, methodParamater);
        }

        @Override
        @JavascriptInterface
        public String toString() {
            return "MiracleGamesWin32.UI.FrmUI";
        }

    }


    //endregion

    /***
     * 收到sdk信息后，解析sdk消息
     *
     * @param data
     */
    void parseInitSDKResult(String data) throws JSONException {
        // Example: {"token":"t","code":0,"check_flag":1} sets the token and the inited flag. A
        // non-zero code stores the token but leaves init false. A missing token, code or
        // check_flag throws JSONException.
        JSONObject obj = new JSONObject(data);
        _token = obj.getString("token");
        int code = obj.getInt("code");
        obj.getInt("check_flag");
        if (code == 0) {        //0为正常
            _isInited = true;
        }
    }

    /**
     * 初始化窗口，
     */
    void initWebView() {
        // The view is created once and reused for login and payment until destroy. It needs
        // mgSdkConfig and a resolver that returns a live activity.
        if (webView == null) {
            int[] wh = calculateViewWH();
            webView = new MgWebViewProxy(wh[0], wh[1]);
            webView.initialScaleX = webView.initialScaleY = mgSdkConfig.initialScale;
            webView.setCurrentActivityResolver(currentActivityResolver);
            webView.EVENT_URL_BEGIN_LOAD.add(onWebViewPageBeginParse);
            webView.EVENT_URL_LOADED.add(onWebViewPageLoaded);
            webView.EVENT_WINDOW_CLOSED.add(onWebViewClosed);
            registerJavascriptInterface();
        }
    }

    private EventHandler.Action onWebViewPageBeginParse = new OnWebViewPageBeginParse();

    class OnWebViewPageBeginParse implements EventHandler.Action {
        @Override
        public void execute(Object sender, Object evtArgs) {

        }
    }

    private EventHandler.Action onWebViewPageLoaded = new OnWebViewPageLoaded();

    class OnWebViewPageLoaded implements EventHandler.Action {
        @Override
        public void execute(Object sender, Object evtArgs) {
            trace("onWebViewPageLoaded:" + evtArgs);
            // Reference comparison works here because webViewState is only ever assigned these
            // constants or "".
            if (webViewState == WEBVIW_STATE_LOGIN) {
                //当前为login状态，不做处理
            } else if (webViewState == WEBVIW_STATE_PAYMENT) {
                if (isSendPaymentResult == false) {
                    //让页面发送支付结果
                    webView.executeJS("if(typeof(sendPaymentResult) != 'undefined'){sendPaymentResult();}", null);
                }
            }
        }
    }

    private EventHandler.Action onWebViewClosed = new OnWebViewClosed();

    class OnWebViewClosed implements EventHandler.Action {
        @Override
        public void execute(Object sender, Object evtArgs) {
            if (webViewState == WEBVIW_STATE_PAYMENT) {
                if (isSendPaymentResult == false) {
                    // Closing the payment window before the page reported counts as a failed
                    // payment; the text after "fail," is fixed.
                    EVENT_PAYMENT_RESULT.execute(this, "fail,玩家还未完成支付，选择关闭支付窗口");
                }
            }

            // Any close, login or payment, leaves the processor in no page state.
            webViewState = "";
        }
    }


    String createInitSDKURL(String appkey, int windowWidth, int windowHeight) {
        return apiBaseUrl + "/h5init?key=" + appkey + "&deviceid=" + getDevieceId() + "&osname=" + getOSName() + "&osversion=10.0.0.0&appplatformversion=10.0&viewwidth=" + windowWidth + "&viewheight=" + windowHeight + "&packagename=&sdkversion=1.0&language=" + getLanguage();
    }

    String createLoginURL(String token) {
        return apiBaseUrl + "/web/indexh4/" + token;
    }

    /**
     * Only comment is URL-encoded: "a b" becomes "a+b". If UTF-8 encoding is unsupported, the raw
     * text is used.
     */
    String createPaymentURL(String token, String goodskey, String callback, String comment, int isonlymspay) {
        String _comment = comment;
        try {
            _comment = URLEncoder.encode(comment, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        callback = (callback == null) ? "" : callback;
        return apiBaseUrl + "/web/paymentListh4/" + _token + "?goodskey=" + goodskey + "&callback=" + callback + "&comment=" + _comment + "&isonlymspay=" + isonlymspay;
    }

    ///输出日志
    void trace(String value) {
        // An injected logger replaces Logcat output; both use the same tag and "trace: " prefix.
        if (logger == null) {
            Log.i("MgAndroidSdkProcessor", "trace: " + value);
        } else {
            logger.i("MgAndroidSdkProcessor", "trace: " + value);
        }
    }

    /***
     * 默认绑定activity时候使用
     */
    class DefaultCurrentActivityResolver implements ICurrentActivityResolver {

        Activity activity;

        public DefaultCurrentActivityResolver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getCurrentActivity() {
            return activity;
        }
    }

    /***
     * 获取设备的ID，获取失败时返回默认值
     */
    String getDevieceId() {
        String deviceid = "";
        try {
            // If reading the serial throws, a fixed literal is used, so the init URL always has a
            // device id.
            deviceid = Build.SERIAL;       ///这个东西值得商榷
        } catch (Exception e) {
            deviceid = "abcdefg";
        }

        return deviceid;
    }

    String getOSName() {
        String osName = "Android";
        // No separator is added: release "10" gives "Android10".
        osName += Build.VERSION.RELEASE;
        return osName;
    }

    String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Only the bare "zh" code is widened to "zh-CN"; every other language code is sent
        // unchanged.
        if (language.equals("zh")) {
            language = "zh-CN";
        }
        return language;
    }

    /**
     * 默认宽高与实际窗口的宽高，获取最小值
     *
     * @return int[0]是宽度，int[1]是高度
     */
    int[] calculateViewWH() {
        // Each side is capped at the screen: a 720x1280 display with defaults 1024x896 gives {720,
        // 896}.
        int[] wh = {webViewWidth, webViewHeight};
        DisplayMetrics displayMetrics = AndroidUtil.getDisplayMetrics(currentActivityResolver.getCurrentActivity());
        if (displayMetrics.widthPixels < webViewWidth) {
            wh[0] = displayMetrics.widthPixels;
        }
        if (displayMetrics.heightPixels < webViewHeight) {
            wh[1] = displayMetrics.heightPixels;
        }
        return wh;
    }


    public class MgSdkOrientationEventListener extends OrientationEventListener {
        int lastOrientation = 0;

        public MgSdkOrientationEventListener(final Context context) {
            super(context);
        }

        //把角度归为0/90/180/270，其余角度忽略
        @Override
        public void onOrientationChanged(int orientation) {
            // Readings with no usable tilt are ignored rather than treated as 0°.
            if (orientation == ORIENTATION_UNKNOWN) return;
            // Bounds are exclusive, so 10° and 45° both fall through to the return and are
            // ignored; only readings within 10° of a right angle count.
            if (orientation > 350 || orientation < 10) { //这里是0度，误差消除是10度
                orientation = 0;
            } else if (orientation > 80 && orientation < 100) { //这里是90度，误差消除是10度
                orientation = 90;
            } else if (orientation > 170 && orientation < 190) { //这里是180度，误差消除是10度
                orientation = 180;
            } else if (orientation > 260 && orientation < 280) { //这里是270度，误差消除是10度
                orientation = 270;
            } else {
                return;
            }

            // lastOrientation starts at 0, so a first reading near 0° reports no change.
            if (lastOrientation != orientation) {
                onOrientationChanged90Degree(lastOrientation, orientation);//90度角方向切换了
                lastOrientation = orientation;
            }
            android.util.Log.i("MgAndroidSdkProcessor", "onOrientationChanged:" + orientation);
        }

        /**
         * Empty hook called with the old and new right angle; subclasses override it to react.
         */
        public void onOrientationChanged90Degree(int lastOrientation, int nowOrientation) {

        }
    }
}
