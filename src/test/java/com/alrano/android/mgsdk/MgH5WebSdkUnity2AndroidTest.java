package com.alrano.android.mgsdk;

import static com.alrano.android.webview.PageSide.awaitLoginPage;
import static com.alrano.android.webview.PageSide.call;
import static com.alrano.android.webview.PageSide.closeButton;
import static com.alrano.android.webview.PageSide.finishLoad;
import static com.alrano.android.webview.PageSide.isShown;
import static com.alrano.android.webview.PageSide.url;
import static com.alrano.android.webview.PageSide.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.H5ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class MgH5WebSdkUnity2AndroidTest {
    final MgAndroidSdkProcessor sdk = MgAndroidSdkProcessor.getInstance();
    H5ApiStandIn api;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        api = new H5ApiStandIn("unity-key");
        sdk.apiBaseUrl = api.baseUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The list is static, so clearing it makes indices 0 to 2 below count only this test's
        // replies.
        UnityPlayer.receivedMessages.clear();
    }

    @After
    public void tearDown() {
        sdk.destroy();
        api.stop();
    }

    static String unityReceived(int index) {
        return UnityPlayer.receivedMessages.get(index)[2];
    }

    @Test
    public void unityInitsLogsInAndPaysWithTheMappedProductKey() throws Exception {
        MgH5WebSdkUnity2Android bridge = new MgH5WebSdkUnity2Android();
        bridge.fromUnity("MESSAGE_INIT",
                "{\"AppKey\":\"unity-key\",\"CallbackId\":\"cb\",\"productIDMap\":{\"gem\":\"product.gem\"}}");
        waitUntil(() -> !UnityPlayer.receivedMessages.isEmpty());
        assertArrayEquals(new String[]{"com.alrano.android.interop.UnityAndroidInterOpMessageReceiver", "fromAndroid"},
                new String[]{UnityPlayer.receivedMessages.get(0)[0], UnityPlayer.receivedMessages.get(0)[1]});
        assertTrue(unityReceived(0).startsWith("MESSAGE_INIT_SDK_RESULT,success,"));

        bridge.fromUnity("MESSAGE_LOGIN", "");
        WebView page = awaitLoginPage(activity);
        finishLoad(page);
        assertTrue(isShown(page));
        // Plays the page reporting a login, and Unity gets "MESSAGE_LOGIN_SUCCESS," followed by
        // the same comma list.
        call(page, "external", "MgExchange", "loginStatus", "success,7,login7,Ann");
        assertEquals("MESSAGE_LOGIN_SUCCESS,success,7,login7,Ann", unityReceived(1));

        bridge.fromUnity("MESSAGE_PAYMENT", "{\"goodsKey\":\"gem\",\"comment\":\"gift\"}");
        // The goodskey is product.gem, mapped from gem through productIDMap. The callback comes
        // from CallbackId and the token from init, and the URL is loaded into the login page's
        // WebView.
        assertEquals(api.baseUrl() + "/web/paymentListh4/" + sdk.getToken()
                + "?goodskey=product.gem&callback=cb&comment=gift&isonlymspay=2", url(page));
        finishLoad(page);
        // Closing the page before it reports a result gives Unity a fail.
        closeButton(activity).performClick();
        assertTrue(unityReceived(2).startsWith("MESSAGE_PAYMENT_RESULT,fail,"));

        bridge.fromUnity("MESSAGE_UNKNOWN", "ignored");
        // An unknown message type sends no reply, so the count stays at three.
        assertEquals(3, UnityPlayer.receivedMessages.size());
    }
}
