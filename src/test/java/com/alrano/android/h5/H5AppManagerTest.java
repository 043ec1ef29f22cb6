/*
 * Tests H5AppManager and MgAndroidSdkProcessor together. The game and SDK WebViews are driven from
 * the page side through their external bridges, against an H5ApiStandIn that answers for APP_KEY.
 * Both objects are singletons reused by every test, so setUp points the processor at a fresh api
 * and tearDown destroys both before stopping it. login() is the shared route to a logged-in state,
 * and tests that need payments call it first.
 */
package com.alrano.android.h5;

import static com.alrano.android.webview.PageSide.awaitLoginPage;
import static com.alrano.android.webview.PageSide.call;
import static com.alrano.android.webview.PageSide.closeButton;
import static com.alrano.android.webview.PageSide.finishLoad;
import static com.alrano.android.webview.PageSide.gamePage;
import static com.alrano.android.webview.PageSide.idle;
import static com.alrano.android.webview.PageSide.isShown;
import static com.alrano.android.webview.PageSide.lastScript;
import static com.alrano.android.webview.PageSide.sdkPage;
import static com.alrano.android.webview.PageSide.url;
import static com.alrano.android.webview.PageSide.views;
import static com.alrano.android.webview.PageSide.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.alrano.android.assi.DefaultCurrentActivityResolver;
import com.alrano.android.mgsdk.MgAndroidSdkProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.H5ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class H5AppManagerTest {
    static final String APP_KEY = "app-key";
    static final String GAME_URL = "file:///android_asset/game/index.html";
    /**
     * The game page's payment request. Its three fields are expected back as goodskey, callback
     * and comment in the payment page URL.
     */
    static final String PAYMENT = "{\"DigitalGoodsKey\":\"gem\",\"CallbackId\":\"cb1\",\"Comment\":\"gift\"}";

    final H5AppManager manager = H5AppManager.getInstance();
    final MgAndroidSdkProcessor sdk = MgAndroidSdkProcessor.getInstance();
    /**
     * Filled only after login() adds its listener, so it holds payment results and nothing from
     * login.
     */
    final List<Object> paymentResults = new ArrayList<>();
    H5ApiStandIn api;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        api = new H5ApiStandIn(APP_KEY);
        sdk.apiBaseUrl = api.baseUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the next test always starts with no views and a
        // logged-out processor.
        manager.destroy();
        sdk.destroy();
        api.stop();
    }

    MgSdkConfigH5 config() {
        MgSdkConfigH5 config = new MgSdkConfigH5();
        config.AppKey = APP_KEY;
        return config;
    }

    /**
     * The game page asks for login once the SDK is inited, and the login page reports success.
     */
    WebView login() throws Exception {
        // Waiting for init lets sdkPage find the login page at once; a request made before init
        // opens the page only later.
        waitUntil(() -> manager.loginShowSignal.isSdkInited);
        call(gamePage(activity), "external", "notify", "login");
        WebView loginPage = sdkPage(activity);
        finishLoad(loginPage);
        call(loginPage, "external", "MgExchange", "loginStatus", "success,7,login7,Ann");
        sdk.EVENT_PAYMENT_RESULT.add((sender, result) -> paymentResults.add(result));
        return loginPage;
    }

    /**
     * Sends only the key-up event, which MgWebview's back handling checks for, then idles so that
     * any dialog it opens is shown.
     */
    static void back(WebView page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void startupKeepsTheScreenOnAndShowsTheFullScreenGamePageOnceLoaded() {
        manager.startup(activity, APP_KEY, GAME_URL);

        WebView game = gamePage(activity);
        // startup sets the keep-screen-on window flag and lays the game page out at the full
        // display width.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, views(activity).get(0).getLayoutParams().width);
        assertNotNull(shadowOf(game).getJavascriptInterface("external"));
        // The init URL carries the app key as its first query value.
        assertTrue(sdk.getInitSDKURL().startsWith(api.baseUrl() + "/h5init?key=" + APP_KEY + "&"));
        assertEquals(GAME_URL, url(game));
        assertFalse(isShown(game));
        finishLoad(game);
        assertTrue(isShown(game));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void gameWebviewSizeAndScaleComeFromCssPixels() {
        // At xhdpi the 400dp screen is 800 pixels wide. 800 CSS pixels at density 2 would need
        // 1600 pixels, so the test expects the width capped at 800 with scale 0.5, and the height
        // at 300 × 2 = 600.
        MgSdkConfigH5 config = config();
        config.WidthCssPx = 800;
        config.HeightCssPx = 300;
        manager.init(activity, config);
        View game = views(activity).get(0);
        assertEquals(800, game.getLayoutParams().width);
        assertEquals(600, game.getLayoutParams().height);
        assertEquals(0.5f, manager.getH5AppWebview().initialScaleX, 0.001f);

        // 100 CSS pixels need only 200 pixels, which fits the screen, so nothing is scaled down
        // and the scale stays 1.
        config.WidthCssPx = 100;
        config.HeightCssPx = 100;
        manager.init(activity, config);
        assertEquals(200, views(activity).get(0).getLayoutParams().width);
        assertEquals(1f, manager.getH5AppWebview().initialScaleX, 0f);
    }

    @Test
    public void loginShowsTheLoginPageAndReportsTheUserToTheGamePage() throws Exception {
        manager.startup(activity, APP_KEY, GAME_URL);
        waitUntil(() -> manager.loginShowSignal.isSdkInited);
        call(gamePage(activity), "external", "notify", "login");

        WebView loginPage = sdkPage(activity);
        assertEquals(api.baseUrl() + "/web/indexh4/" + sdk.getToken(), url(loginPage));
        assertFalse(isShown(loginPage));
        finishLoad(loginPage);
        assertTrue(isShown(loginPage));

        // The name contains a quote and a backslash to check escaping: A"n\n arrives in
        // MG_CallBack JSON-quoted as "A\"n\\n", followed by the id and the login. A successful
        // status also hides the login page.
        call(loginPage, "external", "MgExchange", "loginStatus", "success,7,login7,A\"n\\n");
        assertFalse(isShown(loginPage));
        assertTrue(sdk.getIsLoginSuccess());
        assertEquals("(function(){MG_CallBack(\"A\\\"n\\\\n\",\"7\",\"login7\")})();", lastScript(gamePage(activity)));
    }

    @Test
    public void loginOpensInEitherOrderOrOnInitAndAFailedStatusStaysLoggedOut() throws Exception {
        CountDownLatch pageAsked = new CountDownLatch(1);
        // Blocks the init answer until the game has asked for login, so the request arrives while
        // init is still pending.
        sdk.EVENT_INIT_SDK_RESULT.add((sender, result) -> {
            try {
                pageAsked.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        manager.startup(activity, APP_KEY, GAME_URL);
        call(gamePage(activity), "external", "notify", "login");
        // At that point only the game view exists, and the login page opens after init completes.
        assertEquals(1, views(activity).size());
        pageAsked.countDown();
        WebView loginPage = awaitLoginPage(activity);
        assertEquals(api.baseUrl() + "/web/indexh4/" + sdk.getToken(), url(loginPage));

        // A "fail" status leaves the processor logged out.
        call(loginPage, "external", "MgExchange", "loginStatus", "fail");
        assertFalse(sdk.getIsLoginSuccess());

        MgSdkConfigH5 config = config();
        // SHOW_ON_INIT_SUCCESS opens the login page as soon as init succeeds, without any request
        // from the game.
        config.loginShowType = MgSdkConfigH5.LOGIN_SHOW_TYPE.SHOW_ON_INIT_SUCCESS;
        manager.init(activity, config);
        loginPage = awaitLoginPage(activity);
        assertEquals(api.baseUrl() + "/web/indexh4/" + sdk.getToken(), url(loginPage));
    }

    @Test
    public void paymentShowsThePaymentPageAndRaisesItsResultOnce() throws Exception {
        manager.startup(activity, APP_KEY, GAME_URL);
        login();
        call(gamePage(activity), "external", "notify", PAYMENT);

        WebView paymentPage = sdkPage(activity);
        // The goods, callback and comment come from PAYMENT, and isonlymspay=2 is always appended.
        assertEquals(api.baseUrl() + "/web/paymentListh4/" + sdk.getToken()
                + "?goodskey=gem&callback=cb1&comment=gift&isonlymspay=2", url(paymentPage));
        finishLoad(paymentPage);
        assertTrue(isShown(paymentPage));
        assertEquals(View.VISIBLE, closeButton(activity).getVisibility());

        // A finished load of a result URL makes the SDK run a script in the page that calls
        // sendPaymentResult().
        shadowOf(paymentPage).getWebViewClient().onPageFinished(paymentPage, "https://pay.example/result");
        assertTrue(lastScript(paymentPage).contains("sendPaymentResult()"));
        call(paymentPage, "external", "MgExchange", "paymentResult", "success,order1");
        // The same result sent twice is raised only once.
        call(paymentPage, "external", "MgExchange", "paymentResult", "success,order1");
        assertEquals(List.of("success,order1"), paymentResults);
    }

    @Test
    public void paymentIsRefusedBeforeLoginAndFailsWhenClosedBeforeAResult() throws Exception {
        manager.startup(activity, APP_KEY, GAME_URL);
        waitUntil(() -> manager.loginShowSignal.isSdkInited);
        // A payment asked before login throws RuntimeException out through the bridge call.
        assertThrows(RuntimeException.class, () -> call(gamePage(activity), "external", "notify", PAYMENT));

        login();
        call(gamePage(activity), "external", "notify", PAYMENT);
        finishLoad(sdkPage(activity));
        // Closing the page before any result raises exactly one result, and it starts with
        // "fail,".
        closeButton(activity).performClick();
        idle();
        assertFalse(isShown(sdkPage(activity)));
        assertEquals(1, paymentResults.size());
        assertTrue(((String) paymentResults.get(0)).startsWith("fail,"));
    }

    @Test
    public void theH5TypeBridgeOpensLoginAndTheStore() throws Exception {
        manager.startup(activity, APP_KEY, GAME_URL);
        // A second processor of the H5 interface type is added to the game page with the manager
        // as its target, so OpenMgLogin and OpenMgStore open the login and store pages directly.
        H5JSCallbackProcessor h5Bridge = new H5JSCallbackProcessor(H5JSCallbackProcessor.JS_INTERFACE_TYPE_H5);
        h5Bridge.addJavascriptInterface(manager.getH5AppWebview());
        h5Bridge.h5JSCallbackMgSdk = manager;
        waitUntil(() -> manager.loginShowSignal.isSdkInited);

        call(gamePage(activity), "external", "OpenMgLogin");
        assertTrue(url(sdkPage(activity)).endsWith("/web/indexh4/" + sdk.getToken()));
        call(sdkPage(activity), "external", "MgExchange", "loginStatus", "success,7,login7,Ann");
        // The store call uses the lowercase keys goodsKey, callback and comment, unlike notify's
        // payment JSON.
        call(gamePage(activity), "external", "OpenMgStore", "{\"goodsKey\":\"gem\",\"callback\":\"cb2\",\"comment\":\"gift\"}");
        assertTrue(url(sdkPage(activity)).contains("/web/paymentListh4/" + sdk.getToken() + "?goodskey=gem&callback=cb2&"));
    }

    @Test
    public void backKeyShowsOneExitDialogAfterLoginWhoseOkExitsAndCancelCloses() throws Exception {
        manager.startup(activity, APP_KEY, GAME_URL);
        WebView game = gamePage(activity);
        // Before login the back key opens no dialog.
        back(game);
        assertNull(ShadowDialog.getLatestDialog());

        login();
        back(game);
        // A second back press while the dialog is open does not add a second dialog.
        back(game);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and leaves the process running.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        back(game);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK kills the process, which ShadowProcess records instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Unwraps the dialog's context through its ContextWrapper layers, which the AppCompat theme
     * adds, down to the Activity it was opened on.
     */
    static Context activityOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    @Test
    public void exitDialogOpensOnTheResolversActivityOrTheHostsContext() throws Exception {
        // The static activity is cleared so the dialog can only get its activity from the resolver
        // lambda passed to init.
        DefaultCurrentActivityResolver.currentActivity = null;
        manager.init(() -> activity, config());
        manager.getH5AppWebview().open(GAME_URL);
        login();
        back(gamePage(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(activity, activityOf(dialog));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Given a host, showExitGameDialog returns true and opens the dialog on that host's
        // context.
        assertTrue(manager.showExitGameDialog(host));
        assertSame(host, activityOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void destroyRemovesThePagesAndInitStartsAgain() throws Exception {
        manager.startup(activity, APP_KEY, GAME_URL);
        login();
        manager.destroy();
        // destroy removes every page view, logs out, and stops the exit dialog from opening.
        assertTrue(views(activity).isEmpty());
        assertFalse(sdk.getIsLoginSuccess());
        assertFalse(manager.showExitGameDialog(activity));

        // A second startup with a different URL loads that URL and runs init again.
        manager.startup(activity, APP_KEY, GAME_URL + "?again");
        assertEquals(GAME_URL + "?again", url(gamePage(activity)));
        waitUntil(() -> manager.loginShowSignal.isSdkInited);
        assertTrue(sdk.getIsInited());
    }
}
