/*
 * Takes one MgWebViewProxy through a webview's life under Robolectric. open adds a hidden view of
 * the given size, and finishing the load shows it. The close button hides it and fires
 * EVENT_WINDOW_CLOSED once. Scripts, JS objects and interfaces must reach the WebView in the exact
 * forms asserted. PageBridge and runInPage evaluate the code from genCodeJsNativeCallback in
 * Rhino, with the bridge name bound to an object that forwards to the WebView's registered
 * interface, so the native callback gets the values the script computed. dispose must remove the
 * view and destroy the WebView, and a later executeJS must not throw.
 */
package com.alrano.android.webview;

import static com.alrano.android.webview.PageSide.closeButton;
import static com.alrano.android.webview.PageSide.finishLoad;
import static com.alrano.android.webview.PageSide.isShown;
import static com.alrano.android.webview.PageSide.lastScript;
import static com.alrano.android.webview.PageSide.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MgWebViewProxyTest {

    /**
     * What the page's script sees of the bridge that MgWebview added: calls reach it as a
     * WebView's calls do.
     */
    public static class PageBridge {
        /**
         * The WebView whose JS_NATIVE_CALLBACK_BRIDGE interface the calls are forwarded to.
         */
        final WebView page;

        PageBridge(WebView page) {
            this.page = page;
        }

        public void onCallInJs(String nativeCallBackIdentity, String params) throws Exception {
            PageSide.call(page, MgWebview.JS_NATIVE_CALLBACK_BRIDGE, "onCallInJs", nativeCallBackIdentity, params);
        }
    }

    static void runInPage(WebView page, String script) {
        Context context = Context.enter();
        try {
            // Level -1 puts Rhino in interpreted mode, so the script runs without compiling it to
            // Java classes.
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initStandardObjects();
            // The global under the bridge's name stands in for the interface MgWebview added, so
            // the generated code finds it as in a real page.
            ScriptableObject.putProperty(scope, MgWebview.JS_NATIVE_CALLBACK_BRIDGE,
                    Context.javaToJS(new PageBridge(page), scope));
            // Errors from the script or the bridge propagate to the test, and the finally block
            // still exits the context.
            context.evaluateString(scope, script, "page", 1, null);
        } finally {
            Context.exit();
        }
    }

    @Test
    public void proxyShowsLoadedPagesClosesRunsScriptsAndCallsNativeCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 300 wide and 200 high; the width reaches the added view's layout params.
        MgWebViewProxy proxy = new MgWebViewProxy(300, 200);
        proxy.setCurrentActivityResolver(() -> activity);
        List<Object> closed = new ArrayList<>();
        proxy.EVENT_WINDOW_CLOSED.add((sender, arg) -> closed.add(sender));

        proxy.open("file:///android_asset/page.html");
        WebView page = proxy.webview.webView;
        assertEquals(300, views(activity).get(0).getLayoutParams().width);
        // The view stays hidden until the page's load finishes.
        assertFalse(isShown(page));
        finishLoad(page);
        assertTrue(isShown(page));

        proxy.SetIsNeedCloseButton(true);
        closeButton(activity).performClick();
        assertFalse(isShown(page));
        assertEquals(1, closed.size());

        proxy.executeJS("return document.title", null);
        // executeJS wraps the code in an immediately invoked function, so a bare return is valid
        // script.
        assertEquals("(function(){return document.title})();", lastScript(page));
        proxy.html_window_alert("pay \"now\"\n");
        // The alert text becomes a JavaScript string literal, with its quotes and newline escaped.
        assertEquals("alert(\"pay \\\"now\\\"\\n\")", lastScript(page));
        proxy.setJsObject("window.game.config", "{level:1}");
        // setJsObject emits a plain assignment statement ended with a semicolon.
        assertEquals("window.game.config={level:1};", lastScript(page));
        Object external = new Object();
        proxy.addJavascriptInterface(external, "extra");
        assertSame(external, shadowOf(page).getJavascriptInterface("extra"));

        List<String[]> calls = new ArrayList<>();
        // The proxy gives the callback its id through setID and returns it, and the page's code
        // names that id to reach this object.
        String id = proxy.registerJsNativeCallBack(new MgWebview.IJsNativeCallBack() {
            String id;

            public void onCallInJs(String... params) {
                calls.add(params);
            }

            public void setID(String id) {
                this.id = id;
            }

            public String getID() {
                return id;
            }

            public String getName() {
                return "test";
            }
        });
        // Arguments are JavaScript expressions evaluated in the page, so 'success,' + (6 + 1)
        // arrives as "success,7" and the literal "a\"b" arrives as a"b.
        runInPage(page, MgWebViewProxy.genCodeJsNativeCallback(id, "'loginStatus'", "'success,' + (6 + 1)", "\"a\\\"b\""));
        assertArrayEquals(new String[]{"loginStatus", "success,7", "a\"b"}, calls.get(0));

        proxy.dispose();
        assertTrue(views(activity).isEmpty());
        assertTrue(shadowOf(page).wasDestroyCalled());
        // After dispose this must return quietly; an exception here fails the test.
        proxy.executeJS("document.title", null);
    }
}
