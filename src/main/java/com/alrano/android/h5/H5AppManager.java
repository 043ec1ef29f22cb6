/*
 * Runs a game page in a WebView together with MgAndroidSdkProcessor. init wires the activity
 * setting, the web view, a JavaScript bridge and the SDK, in that order, and destroy tears them
 * down. The page asks for login or payment through the bridge, which calls back into this
 * singleton; SDK events come back through two handler classes. LoginShowSignal holds the shared
 * state that decides when login opens. init must run before any bridge or SDK callback, since
 * those read configH5 and loginShowSignal.
 */
package com.alrano.android.h5;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alrano.android.assi.DefaultCurrentActivityResolver;
import com.alrano.android.assi.ICurrentActivityResolver;
import com.alrano.android.mgsdk.MgAndroidSdkProcessor;
import com.alrano.android.mgsdk.MgSdkConfig;
import com.alrano.event.EventHandler;
import com.alrano.util.android.AndroidUtil;

public class H5AppManager implements IH5JSCallbackMgSdk {
    static H5AppManager _instance = new H5AppManager();
    H5AppWebviewProxy h5AppWebview;
    public H5UIManager uiManager;

    H5JSCallbackProcessor h5JSCallbackProcessor;

    MgSdkConfigH5 configH5;

    LoginShowSignal loginShowSignal;

    /**
     * Builds a config holding only the app key, initialises, then opens the URL in the new web
     * view. The other fields keep their defaults, so the page fills the screen and login waits for
     * the page to ask.
     */
    public void startup(Activity mainActivity, String AppKey, String APPURL) {
        MgSdkConfigH5 config = new MgSdkConfigH5();
        config.AppKey = AppKey;
        H5AppManager.getInstance().init(mainActivity,config);
        H5AppManager.getInstance().getH5AppWebview().open(APPURL);
    }

    /**
     * Calling init again first destroys the previous web view, UI manager and SDK session.
     * configH5 is stored before the activity, web view and SDK steps because each of them reads
     * it.
     */
    public void init( final ICurrentActivityResolver currentActivityResolver, MgSdkConfigH5 mgSdkConfig)
    {
        if(h5AppWebview!=null)
        {
            destroy();
        }
        uiManager = new H5UIManager();
        this.configH5 =mgSdkConfig;
        this.configActivity(currentActivityResolver.getCurrentActivity(),this.configH5);
        initWebview(currentActivityResolver,this.configH5);
        initMgSdk(currentActivityResolver,this.configH5);
    }
    /**
     * Stores the activity in the shared static resolver, so this manager's getCurrentActivity
     * returns it later.
     */
    public void  init(Activity activity, MgSdkConfigH5 mgSdkConfig)
    {
        DefaultCurrentActivityResolver.currentActivity=activity;
        this.init(DefaultCurrentActivityResolver.instance,mgSdkConfig);
    }




    public void load(String url) {
        this.h5AppWebview.load(url);
    }


    /**
     * Acts only while a web view exists, so a second call returns at once. The dialog, the login
     * latch and the SDK session are released along with the web view.
     */
    public void destroy(){

        if(h5AppWebview!=null)
        {
            h5AppWebview.dispose();
            h5AppWebview=null;
            if(uiManager!=null)
            {
                uiManager.dispose();
                uiManager=null;
            }else{
                Log.i("H5AppManager","uiManager is null in dispose");
            }
            loginShowSignal=null;
            MgAndroidSdkProcessor.getInstance().destroy();

        }
    }
    public H5AppWebviewProxy getH5AppWebview() {
        return h5AppWebview;
    }

    public static H5AppManager getInstance() {
        return _instance;
    }


    /**
     * The bridge uses the default UWP-style interface on this web view and reports login and
     * payment requests back to this manager.
     */
    void initWebview(final ICurrentActivityResolver currentActivityResolver, MgSdkConfigH5 configH5) {

        this.h5AppWebview = new H5AppWebviewProxy(currentActivityResolver,configH5.WidthCssPx,configH5.HeightCssPx);

        h5JSCallbackProcessor = new H5JSCallbackProcessor( );
        h5JSCallbackProcessor.addJavascriptInterface(this.h5AppWebview);
        h5JSCallbackProcessor.h5JSCallbackMgSdk =this;
    }

    void initMgSdk(ICurrentActivityResolver currentActivityResolver, MgSdkConfig mgSdkConfig) {

        MgAndroidSdkProcessor.getInstance().configSDK(mgSdkConfig);
        MgAndroidSdkProcessor.getInstance().init(currentActivityResolver);
        MgAndroidSdkProcessor.getInstance().EVENT_INIT_SDK_RESULT.add(new ON_MGSDK_EVENT_INIT_SDK_RESULT());
        MgAndroidSdkProcessor.getInstance().EVENT_LOGIN_SUCCESS.add(new ON_MGSDK_EVENT_LOGIN_SUCCESS());
        loginShowSignal =new LoginShowSignal();
        // Sent last: the answer comes on the request thread and needs the handlers and the latch.
        MgAndroidSdkProcessor.getInstance().initSDK();
    }

    void configActivity(Activity activity, MgSdkConfigH5 configH5) {
        AndroidUtil.setKeepUnLockScreen( activity,configH5.keepScreenUnLock);
    }


    /**
     * In SHOW_ON_INIT_SUCCESS mode a page request to log in is ignored, because login opens as
     * soon as the SDK is initialised.
     */
    @Override
    public void showLogin() {
        if (configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_H5_JAVASCRIPT_CALLBACK) {
            loginShowSignal.setIsJsLoginCallbackCalled(true);
        }
    }

    @Override
    public void showPayment(String goodskey, String comment, String callbackID) {
        MgAndroidSdkProcessor.getInstance().showPayment(goodskey,comment,callbackID);

    }

    public  boolean showExitGameDialog(Context context)
    {
        if(uiManager!=null)
        {
            return uiManager.showExitGameDialog(context);
        }else{
            return false;
        }
    }
    Activity getCurrentActivity() {
        return DefaultCurrentActivityResolver.instance.getCurrentActivity();
    }
    /**
     * Either opens login at once (SHOW_ON_INIT_SUCCESS) or marks the SDK ready, so that login
     * opens once the page has also asked for it.
     */
    class ON_MGSDK_EVENT_INIT_SDK_RESULT implements EventHandler.Action {

        @Override
        public void execute(Object sender, Object args) {

            if (configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_H5_JAVASCRIPT_CALLBACK) {
                loginShowSignal.setIsSdkInited(true);
            } else if (configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_INIT_SUCCESS) {
                MgAndroidSdkProcessor.getInstance().showLogin();
            }
        }
    }


    /**
     * Forwards the account name, user ID and login ID to the page, but only when the page drives
     * login.
     */
    class ON_MGSDK_EVENT_LOGIN_SUCCESS implements EventHandler.Action {

        @Override
        public void execute(Object sender, Object args) {

            String account = MgAndroidSdkProcessor.getInstance().getUserLoginName();
            String userId = MgAndroidSdkProcessor.getInstance().getUserID();
            String userLoginID = MgAndroidSdkProcessor.getInstance().getUserLoginID();

            if (configH5.loginShowType == MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_H5_JAVASCRIPT_CALLBACK) {
                h5JSCallbackProcessor.onLoginSuccess(account, userId, userLoginID);
            }
        }
    }
    /**
     * Two-flag latch: login opens when the second of the two events arrives, in either order. For
     * example, if the page asks first, its flag is set and nothing happens; the SDK result then
     * sets the other flag and opens login. The setters are synchronized because JavaScript bridge
     * calls run on a WebView background thread, while the SDK result arrives on another thread.
     */
    class LoginShowSignal {
        boolean isJsLoginCallbackCalled =false;
        boolean isSdkInited =false;
        public synchronized void setIsJsLoginCallbackCalled( boolean value)
        {
            isJsLoginCallbackCalled =value;
            if(isSdkInited)
                showLogin();
        }
        public synchronized void setIsSdkInited(boolean value)
        {
            isSdkInited =value;
            if(isJsLoginCallbackCalled)
               showLogin();
        }
        void showLogin()
        {
            MgAndroidSdkProcessor.getInstance().showLogin();
        }
    }
}
