/*
 * Runs the whole app path once and prints what each page shows. H5AppManager starts the game page
 * under the same app key that H5ApiStandIn was built with. The game asks for login through its
 * external bridge, the login page reports a player, and then the game asks for a payment. The
 * steps must run in this order, because a payment asked before login is refused.
 */
import static com.alrano.android.webview.PageSide.awaitLoginPage;
import static com.alrano.android.webview.PageSide.call;
import static com.alrano.android.webview.PageSide.finishLoad;
import static com.alrano.android.webview.PageSide.gamePage;
import static com.alrano.android.webview.PageSide.isShown;
import static com.alrano.android.webview.PageSide.lastScript;
import static com.alrano.android.webview.PageSide.url;

import android.app.Activity;
import android.webkit.WebView;

import com.alrano.android.h5.H5AppManager;
import com.alrano.android.mgsdk.MgAndroidSdkProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.H5ApiStandIn;

/**
 * The Android app's start, under Robolectric: an activity starts the game page through
 * H5AppManager, and the pages are played through the `external` bridges that the code registered.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        H5ApiStandIn api = new H5ApiStandIn("demo-app-key");
        // The processor is a shared instance, so its API base URL is pointed at api before startup
        // builds the init request from it.
        MgAndroidSdkProcessor.getInstance().apiBaseUrl = api.baseUrl();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        H5AppManager.getInstance().startup(activity, "demo-app-key", "file:///android_asset/game/index.html");
        WebView game = gamePage(activity);
        finishLoad(game);
        System.out.println("game page: " + url(game) + " shown=" + isShown(game));

        // The login page may open only once SDK init has answered, so awaitLoginPage waits for it
        // instead of looking it up directly.
        call(game, "external", "notify", "login");
        WebView sdkPage = awaitLoginPage(activity);
        finishLoad(sdkPage);
        System.out.println("login page: " + url(sdkPage) + " shown=" + isShown(sdkPage));

        // loginStatus takes the status, user id, login and display name, comma separated. On
        // success the game page is sent an MG_CallBack script with the name, id and login, and
        // lastScript prints that script.
        call(sdkPage, "external", "MgExchange", "loginStatus", "success,10001,player1,Player One");
        System.out.println("game page ran: " + lastScript(game));

        // A JSON notify is a payment request. Its DigitalGoodsKey, CallbackId and Comment become
        // the goodskey, callback and comment query values of the payment page, which opens in the
        // same SDK WebView as login.
        call(game, "external", "notify", "{\"DigitalGoodsKey\":\"gem_pack\",\"CallbackId\":\"order-1\",\"Comment\":\"100 gems\"}");
        System.out.println("payment page: " + url(sdkPage));

        H5AppManager.getInstance().destroy();
        api.stop();
    }
}
