package com.garrevik.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity and talks to the plugin the way cordova.js does: the bridge secret from the
 * gap_init prompt, then exec and retrieveJsMessages on _cordovaNative.
 */
public class CordovaHost {
    public final MainActivity activity;
    public final WebView webView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final StringBuilder received = new StringBuilder();
    private int callbackCount;

    public CordovaHost() {
        this(MainActivity.class);
    }

    public CordovaHost(Class<? extends MainActivity> activityClass) {
        activity = Robolectric.buildActivity(activityClass).setup().get();
        webView = activity.findViewById(100);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // Answering the gap_init prompt makes Cordova return its bridge secret, which every exec
        // and retrieveJsMessages call needs.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "",
                "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Grants the app the camera permission; returns this host. */
    public CordovaHost grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return this;
    }

    /** Calls the CDVBarcode service; returns the callback id used. */
    public String exec(String action, String args) throws Exception {
        // Ids run CDVBarcode1, CDVBarcode2 and so on in call order, and the tests match replies
        // against them.
        String callbackId = "CDVBarcode" + (++callbackCount);
        // exec can return queued messages straight away, so they are kept here for received().
        append(bridge.exec(secret, "CDVBarcode", action, callbackId, args));
        return callbackId;
    }

    /** Everything sent to JavaScript so far, once the main looper has run. */
    public String received() throws Exception {
        // The looper is idled first so results posted to the main looper are queued before
        // retrieval.
        shadowOf(Looper.getMainLooper()).idle();
        // retrieveJsMessages drains Cordova's queue, so everything is accumulated here.
        append(bridge.retrieveJsMessages(secret, false));
        return received.toString();
    }

    /** The intent of the capture screen that the plugin starts from Cordova's thread pool. */
    public Intent startedScreen() {
        Intent[] started = new Intent[1];
        await(() -> {
            var next = shadowOf(activity).getNextStartedActivityForResult();
            started[0] = next == null ? null : next.intent;
            return started[0] != null;
        });
        return started[0];
    }

    /** Waits for work done on Cordova's thread pool and the main looper. */
    public static void await(BooleanSupplier condition) {
        // There is a 5 s limit. It is checked only while the condition is still false.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives Cordova's pool threads time to run between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void append(String messages) {
        if (messages != null) {
            received.append(messages);
        }
    }
}
