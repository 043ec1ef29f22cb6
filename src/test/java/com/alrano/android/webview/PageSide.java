/*
 * Test helpers play the page side under Robolectric. They find the MgWebviewCustomView children of
 * the activity's content view, read the last URL or script a WebView's shadow recorded, drive its
 * WebViewClient through start and finish, and invoke the registered JavaScript interfaces by
 * reflection. Almost every helper first runs the main looper's queue, so UI work the code posted
 * has happened before anything is read. waitUntil adds polling for work done on other threads.
 * Helpers that take the last view rely on the SDK's page being added after the game's.
 */
package com.alrano.android.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alrano.unityandroidinteropmodule.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the page side under Robolectric, whose WebView loads nothing: finishes a page's load and
 * calls the script bridges that the code registered, as the page's script would.
 */
public class PageSide {

    /**
     * The views of the MgWebviews on the activity, in the order they were added.
     */
    public static List<MgWebviewCustomView> views(Activity activity) {
        // Idling first makes views added by posted UI tasks count.
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<MgWebviewCustomView> views = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            // Other children of the content view are skipped, so indices count MgWebviews only.
            if (content.getChildAt(i) instanceof MgWebviewCustomView) {
                views.add((MgWebviewCustomView) content.getChildAt(i));
            }
        }
        return views;
    }

    /**
     * The game page is the first webview on the activity, the SDK's page the last.
     */
    public static WebView gamePage(Activity activity) {
        // Throws IndexOutOfBoundsException when no MgWebview has been added.
        return views(activity).get(0).mgWebview.webView;
    }

    public static WebView sdkPage(Activity activity) {
        List<MgWebviewCustomView> views = views(activity);
        return views.get(views.size() - 1).mgWebview.webView;
    }

    /**
     * The SDK's login page once it has its URL, which the SDK's request thread may give it.
     */
    public static WebView awaitLoginPage(Activity activity) throws InterruptedException {
        waitUntil(() -> {
            // Before any view exists the condition is false, instead of indexing an empty list.
            String url = views(activity).isEmpty() ? null : url(sdkPage(activity));
            return url != null && url.contains("/web/indexh4/");
        });
        return sdkPage(activity);
    }

    public static View closeButton(Activity activity) {
        List<MgWebviewCustomView> views = views(activity);
        // The button is searched only inside the last view, so with two webviews it is the SDK
        // page's button.
        return views.get(views.size() - 1).findViewById(R.id.btnClose);
    }

    public static boolean isShown(WebView page) {
        idle();
        // Visibility is read from the WebView's grandparent, not from the WebView itself, so this
        // depends on that nesting.
        return ((View) page.getParent().getParent()).getVisibility() == View.VISIBLE;
    }

    public static String url(WebView page) {
        idle();
        // Robolectric records the last URL given to loadUrl and fetches nothing.
        return shadowOf(page).getLastLoadedUrl();
    }

    public static String lastScript(WebView page) {
        idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /**
     * The page's start and finish for the URL that the webview loaded last.
     */
    public static void finishLoad(WebView page) {
        String url = url(page);
        // Robolectric never calls the client itself, so both callbacks are invoked by hand in the
        // order a real load gives, with no favicon.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        idle();
    }

    /**
     * Calls name.method(args) as the page's script does: only @JavascriptInterface methods.
     */
    public static Object call(WebView page, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface(name);
        // Methods match by name and argument count only, so the first annotated overload of that
        // arity is the one invoked.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                // Allows invoking methods declared on bridge classes that are not public.
                m.setAccessible(true);
                try {
                    return m.invoke(bridge, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets the test see the bridge's own exception rather than the
                    // reflection wrapper.
                    throw (Exception) e.getCause();
                } finally {
                    // Idling in finally runs the UI work the call posted, even when the call
                    // threw.
                    idle();
                }
            }
        }
        // Reached when no annotated method has that name and arity.
        throw new NoSuchMethodException(name + "." + method);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for what the SDK's request thread does, running the UI thread's queue meanwhile.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds, checking about every 10 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
        // A last idle runs any UI work posted just as the condition became true.
        idle();
    }
}
