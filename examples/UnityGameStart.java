/*
 * Drives the SDK the way Unity does: messages go in through MgH5WebSdkUnity2Android.fromUnity, and
 * answers come back in UnityPlayer.receivedMessages, which are printed at the end. Init comes
 * first and its answer is awaited. Login follows, and the payment comes only after a successful
 * login.
 */
import static com.alrano.android.webview.PageSide.awaitLoginPage;
import static com.alrano.android.webview.PageSide.call;
import static com.alrano.android.webview.PageSide.closeButton;
import static com.alrano.android.webview.PageSide.finishLoad;
import static com.alrano.android.webview.PageSide.url;
import static com.alrano.android.webview.PageSide.waitUntil;

import android.app.Activity;
import android.webkit.WebView;

import com.alrano.android.mgsdk.MgAndroidSdkProcessor;
import com.alrano.android.mgsdk.MgH5WebSdkUnity2Android;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.H5ApiStandIn;

/**
 * The Unity game's start, under Robolectric: Unity (the UnityPlayer stand-in) sets its activity and
 * sends its messages to MgH5WebSdkUnity2Android; the login page is played through `external`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        H5ApiStandIn api = new H5ApiStandIn("demo-unity-key");
        MgAndroidSdkProcessor.getInstance().apiBaseUrl = api.baseUrl();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK pages are added to this activity, and awaitLoginPage looks for them there, so it
        // must be set before the first message.
        UnityPlayer.currentActivity = activity;

        MgH5WebSdkUnity2Android sdk = new MgH5WebSdkUnity2Android();
        // The AppKey must match the key that H5ApiStandIn accepts, or init answers with a failure.
        sdk.fromUnity("MESSAGE_INIT", "{\"AppKey\":\"demo-unity-key\",\"CallbackId\":\"unity-callback\","
                + "\"productIDMap\":{\"gem_pack\":\"com.demo.gems100\"}}");
        // Init completes asynchronously, and the first message sent back to Unity is taken as its
        // answer.
        waitUntil(() -> !UnityPlayer.receivedMessages.isEmpty());

        sdk.fromUnity("MESSAGE_LOGIN", "");
        WebView page = awaitLoginPage(activity);
        finishLoad(page);
        System.out.println("login page: " + url(page));
        call(page, "external", "MgExchange", "loginStatus", "success,10001,player1,Player One");

        // The payment reuses the login WebView, so finishLoad is called on page again to complete
        // the payment page's load.
        sdk.fromUnity("MESSAGE_PAYMENT", "{\"goodsKey\":\"gem_pack\",\"comment\":\"100 gems\"}");
        finishLoad(page);
        System.out.println("payment page: " + url(page));
        // The payment page is closed before it reports any result, which makes the SDK raise a
        // failed payment result.
        closeButton(activity).performClick();

        // Each entry holds the receiver object, the method and the message, as Unity2AndroidTest
        // checks for callUnity, so index 2 is the message text.
        for (String[] message : UnityPlayer.receivedMessages) {
            System.out.println("Unity received: " + message[2]);
        }
        // The processor is a singleton, so destroying it resets its state for the next start.
        MgAndroidSdkProcessor.getInstance().destroy();
        api.stop();
    }
}
