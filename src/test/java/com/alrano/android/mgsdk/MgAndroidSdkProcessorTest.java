/*
 * Tests MgAndroidSdkProcessor on its own in three areas. The first is SDK init against an
 * H5ApiStandIn that accepts only "known-key". The second is MgLogger's on-screen trace, and the
 * third is how raw orientation angles fold into 90-degree steps. Init answers asynchronously
 * through EVENT_INIT_SDK_RESULT, so results are read from a blocking queue with a timeout. The
 * processor is a singleton, so tearDown destroys it and clears its logger.
 */
package com.alrano.android.mgsdk;

import static com.alrano.android.webview.PageSide.idle;
import static com.alrano.android.webview.PageSide.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.OrientationEventListener;
import android.widget.TextView;

import com.alrano.android.assi.MgLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.H5ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class MgAndroidSdkProcessorTest {
    final MgAndroidSdkProcessor sdk = MgAndroidSdkProcessor.getInstance();
    final BlockingQueue<Object> initResults = new LinkedBlockingQueue<>();
    H5ApiStandIn api;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        api = new H5ApiStandIn("known-key");
        sdk.apiBaseUrl = api.baseUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.init(activity);
        // Added after init(activity) and kept for the whole test, so each initSdk call adds one
        // result to the queue.
        sdk.EVENT_INIT_SDK_RESULT.add((sender, result) -> initResults.add(result));
    }

    @After
    public void tearDown() {
        sdk.destroy();
        sdk.logger = null;
        api.stop();
    }

    void initSdk(String appKey) {
        MgSdkConfig config = new MgSdkConfig();
        config.AppKey = appKey;
        sdk.configSDK(config);
        sdk.initSDK();
    }

    @Test
    public void initSdkGivesATokenForAKnownKeyAndFailsOtherwise() throws Exception {
        initSdk("known-key");
        String result = (String) initResults.poll(10, TimeUnit.SECONDS);
        // A success is "success," followed by the server's JSON, which must hold the same token
        // the processor now reports.
        assertTrue(result, result.startsWith("success,{") && result.contains("\"token\":\"" + sdk.getToken() + "\""));
        assertFalse(sdk.getToken().isEmpty());
        assertEquals(api.baseUrl() + "/web/indexh4/" + sdk.getToken(), sdk.getLoginURL());

        initSdk("unknown-key");
        // A key the api does not know gives "fail," followed by JSON, and the processor is left
        // not inited.
        assertTrue(((String) initResults.poll(10, TimeUnit.SECONDS)).startsWith("fail,{"));
        assertFalse(sdk.getIsInited());

        // Port 0 asks for a free port, and closing the socket leaves nothing listening there. The
        // request cannot connect, so the result is "fail,null" with no JSON.
        try (ServerSocket socket = new ServerSocket(0)) {
            sdk.apiBaseUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        initSdk("known-key");
        assertEquals("fail,null", initResults.poll(10, TimeUnit.SECONDS));

        sdk.configSDK(new MgSdkConfig());
        // A config with no AppKey makes initSDK throw, and no init URL is built.
        assertThrows(RuntimeException.class, sdk::initSDK);
        assertEquals("", sdk.getInitSDKURL());
    }

    @Test
    public void loggerShowsTheLatestFiveTraceLinesOldestFirst() throws Exception {
        TextView view = new TextView(activity);
        activity.setContentView(view);
        sdk.logger = new MgLogger();
        sdk.logger.textView = view;

        initSdk("known-key");
        // The init trace line is written asynchronously, so the test waits for it before counting
        // lines.
        waitUntil(() -> view.getText().toString().contains("trace: init sdk success"));
        // Each closeWindow call adds an MgExchange line and a "close login window" line, giving
        // seven lines with the init line. The view keeps the last five, so the init line and the
        // first MgExchange line are gone, and the oldest lines come first.
        for (int i = 1; i <= 3; i++) {
            sdk.MgExchange("closeWindow", "" + i);
        }
        idle();
        assertEquals("MgAndroidSdkProcessortrace: close login window\n"
                + "MgAndroidSdkProcessortrace: MgExchange：closeWindow,2\n"
                + "MgAndroidSdkProcessortrace: close login window\n"
                + "MgAndroidSdkProcessortrace: MgExchange：closeWindow,3\n"
                + "MgAndroidSdkProcessortrace: close login window\n", view.getText().toString());
    }

    @Test
    public void orientationListenerFoldsAnglesAndReportsEach90DegreeChange() {
        List<String> changes = new ArrayList<>();
        // An inner class, so it is created through the sdk instance with sdk.new.
        MgAndroidSdkProcessor.MgSdkOrientationEventListener listener = sdk.new MgSdkOrientationEventListener(activity) {
            @Override
            public void onOrientationChanged90Degree(int lastOrientation, int nowOrientation) {
                changes.add(lastOrientation + ">" + nowOrientation);
            }
        };
        // 5 matches the starting 0, so it reports nothing. 85 folds to 90 and 95 stays at 90. 45
        // lies between steps and changes nothing. 185 folds to 180 and 355 to 0.
        // ORIENTATION_UNKNOWN is skipped, and 265 folds to 270.
        for (int angle : new int[]{5, 85, 95, 45, 185, 355, OrientationEventListener.ORIENTATION_UNKNOWN, 265}) {
            listener.onOrientationChanged(angle);
        }
        assertEquals(List.of("0>90", "90>180", "180>0", "0>270"), changes);
    }
}
