/*
 * Exercises the CDVBarcode plugin through the Cordova bridge, as JavaScript would. Each test calls
 * exec on a fresh CordovaHost and reads back the encoded callback messages. Together they cover
 * scan launching the capture screen and ignoring a second scan, the camera permission request, the
 * stop and settings buttons, results and cancellations returned by the screen, setOptions, pause
 * and resume, close, delay and unknown actions. Screen state is checked through the capture
 * activity's static views, so each check sees the most recently opened screen.
 */
package com.welrevan.cdv.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.garrevik.android.CordovaHost;
import com.garrevik.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CDVBarcodeTest {
    /**
     * The request code that close must pass to finishActivity for the close test to succeed.
     */
    private static final int REQUEST_CODE = 0x0ba7c0de;

    /** Records the request codes the host is asked to finish. */
    public static class RecordingMainActivity extends MainActivity {
        /**
         * Stays -1 until finishActivity is called.
         */
        int finishedRequestCode = -1;

        @Override
        public void finishActivity(int requestCode) {
            finishedRequestCode = requestCode;
            // Calls through to the real method, so the host still finishes the activity as usual.
            super.finishActivity(requestCode);
        }
    }

    @Test
    public void scanOpensScreenAndIgnoresSecondScan() throws Exception {
        CordovaHost host = new CordovaHost().grantCamera();
        host.exec("scan", "[{\"labelText\":\"Point\"}]");
        Intent intent = host.startedScreen();
        assertEquals(CDVBarcodeCaptureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Point", intent.getStringExtra("labelText"));

        // A second scan while the first screen is open must start nothing and get no answer. The
        // sleep gives Cordova's thread pool time to act before the check.
        String second = host.exec("scan", "[]");
        Thread.sleep(200);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        assertFalse(host.received().contains(second));
    }

    @Test
    public void scanAsksForCameraPermission() throws Exception {
        CordovaHost granted = new CordovaHost();
        granted.exec("scan", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(granted.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Drains the start of the system's permission dialog, so startedScreen below sees only the
        // capture screen.
        shadowOf(granted.activity).getNextStartedActivityForResult(); // the system's permission dialog
        granted.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(CDVBarcodeCaptureActivity.class.getName(), granted.startedScreen().getComponent().getClassName());

        CordovaHost denied = new CordovaHost();
        String id = denied.exec("scan", "[]");
        request = shadowOf(denied.activity).getLastRequestedPermission();
        shadowOf(denied.activity).getNextStartedActivityForResult();
        denied.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        // F03 is a failure with illegal access status; the leading s marks the message as a
        // string.
        assertTrue(denied.received(), denied.received().contains("F03 " + id + " sIllegal access"));
        assertNull(shadowOf(denied.activity).getNextStartedActivityForResult());
    }

    @Test
    public void stopAndSettingButtonsWorkAfterTheWait() throws Exception {
        CordovaHost host = new CordovaHost().grantCamera();
        String id = host.exec("scan", "[{\"btnSetting\":\"openSettings\"}]");
        CaptureScreen.open(host.startedScreen());
        // Advances the main looper three seconds, the wait the test name refers to, before the
        // buttons are clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        CDVBarcodeCaptureActivity.mBtnStop.performClick();
        // Stop ends the scan as cancelled, with empty text and format; S01 means the callback is
        // not kept.
        assertTrue(host.received(), host.received().contains(
                "S01 " + id + " {\"text\":\"\",\"format\":\"\",\"cancelled\":true}"));
        CDVBarcodeCaptureActivity.mBtnSetting.performClick();
        // The settings button runs the JavaScript function named by the btnSetting option in the
        // WebView.
        assertEquals("javascript:openSettings();", shadowOf(host.webView).getLastLoadedUrl());
    }

    @Test
    public void cancelledScreenAllowsAnotherScanWhoseResultArrives() throws Exception {
        CordovaHost host = new CordovaHost().grantCamera();
        String first = host.exec("scan", "[]");
        // Simulates the screen finishing without a result.
        shadowOf(host.activity).receiveResult(host.startedScreen(), Activity.RESULT_CANCELED, null);
        assertTrue(host.received(), host.received().contains(
                "S01 " + first + " {\"text\":\"\",\"format\":\"\",\"cancelled\":true}"));

        String second = host.exec("scan", "[]");
        // The extras use the same keys as the bundle the capture activity sends when it finds a
        // barcode.
        Intent result = new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(host.activity).receiveResult(host.startedScreen(), Activity.RESULT_OK, result);
        assertTrue(host.received(), host.received().contains(
                "S11 " + second + " {\"text\":\"4006381333931\",\"format\":\"EAN_13\",\"cancelled\":false}"));
    }

    @Test
    public void otherResultCodeIsAnError() throws Exception {
        CordovaHost host = new CordovaHost().grantCamera();
        String id = host.exec("scan", "[]");
        shadowOf(host.activity).receiveResult(host.startedScreen(), Activity.RESULT_FIRST_USER, null);
        // A result code other than OK or CANCELED comes back as F09, a failure with error status.
        assertTrue(host.received(), host.received().contains("F09 " + id + " sresultCode: Unexpected error"));
    }

    @Test
    public void setOptionsChangesOpenScreenOnly() throws Exception {
        CordovaHost idle = new CordovaHost();
        // A screen is opened with no scan in progress; setOptions on this host must leave its
        // label empty.
        CaptureScreen.open(new Intent());
        idle.exec("setOptions", "[{\"labelText\":\"Ignored\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", CDVBarcodeCaptureActivity.mLabel.getText().toString());

        CordovaHost host = new CordovaHost().grantCamera();
        host.exec("scan", "[]");
        CaptureScreen.open(host.startedScreen());
        host.exec("setOptions", "[{\"messageText\":\"Wait\",\"labelText\":\"Busy\",\"messageColor\":\"#0000FF\","
                + "\"labelColor\":\"#00FF00\",\"overlayLoading\":\"true\"}]");
        // Idling the main looper for a second lets the posted view changes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Wait", CDVBarcodeCaptureActivity.mTextView.getText().toString());
        assertEquals(View.VISIBLE, CDVBarcodeCaptureActivity.mTextView.getVisibility());
        assertEquals(Color.BLUE, CDVBarcodeCaptureActivity.mTextView.getCurrentTextColor());
        assertEquals("Busy", CDVBarcodeCaptureActivity.mLabel.getText().toString());
        assertEquals(Color.GREEN, CDVBarcodeCaptureActivity.mLabel.getCurrentTextColor());
        // overlayLoading "true" shows the progress bar, and "false" below sets it to GONE.
        assertEquals(View.VISIBLE, CDVBarcodeCaptureActivity.mProgress.getVisibility());

        host.exec("setOptions", "[{\"overlayLoading\":\"false\"}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, CDVBarcodeCaptureActivity.mProgress.getVisibility());

        host.exec("setOptions", "[{\"overlayStatus\":\"success\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, CDVBarcodeCaptureActivity.mOverlayImage.getVisibility());
        // overlayStatus chooses the overlay image: success and error each map to their own
        // drawable.
        assertEquals(com.garrevik.android.R.drawable.ic_success,
                shadowOf(CDVBarcodeCaptureActivity.mOverlayImage.getBackground()).getCreatedFromResId());
        host.exec("setOptions", "[{\"overlayStatus\":\"error\"}]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.garrevik.android.R.drawable.ic_failed,
                shadowOf(CDVBarcodeCaptureActivity.mOverlayImage.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pauseStopsDetectionAndResumeRestoresScreen() throws Exception {
        CordovaHost host = new CordovaHost().grantCamera();
        host.exec("scan", "[{\"labelText\":\"Scan\",\"labelColor\":\"#FF0000\",\"messageText\":\"Hold still\"}]");
        CaptureScreen.open(host.startedScreen());
        assertTrue(CaptureScreen.previewing());

        host.exec("pause", "[]");
        // pause is handled off the test thread, so the test polls until the preview stops; the
        // overlay is then visible, as after a decode.
        CordovaHost.await(() -> !CaptureScreen.previewing());
        assertEquals(View.VISIBLE, CDVBarcodeCaptureActivity.mOverlay.getVisibility());

        host.exec("setOptions", "[{\"labelText\":\"Done\",\"labelColor\":\"#00FF00\",\"messageText\":\"Ok\","
                + "\"overlayStatus\":\"success\",\"overlayLoading\":\"true\"}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // resume restarts the preview and puts back the scan's original options, discarding the
        // setOptions changes. The message colour returns to black because the scan set none, and
        // the progress bar, status image and overlay are hidden again.
        host.exec("resume", "[]");
        CordovaHost.await(CaptureScreen::previewing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Scan", CDVBarcodeCaptureActivity.mLabel.getText().toString());
        assertEquals(Color.RED, CDVBarcodeCaptureActivity.mLabel.getCurrentTextColor());
        assertEquals("Hold still", CDVBarcodeCaptureActivity.mTextView.getText().toString());
        assertEquals(Color.BLACK, CDVBarcodeCaptureActivity.mTextView.getCurrentTextColor());
        assertEquals(View.GONE, CDVBarcodeCaptureActivity.mProgress.getVisibility());
        assertEquals(View.GONE, CDVBarcodeCaptureActivity.mOverlayImage.getVisibility());
        assertEquals(View.GONE, CDVBarcodeCaptureActivity.mOverlay.getVisibility());
    }

    @Test
    public void closeFinishesScreenByRequestCode() throws Exception {
        CordovaHost host = new CordovaHost(RecordingMainActivity.class).grantCamera();
        host.exec("scan", "[]");
        host.startedScreen();
        host.exec("close", "[]");
        RecordingMainActivity activity = (RecordingMainActivity) host.activity;
        // close is carried out off the test thread, so the test waits until finishActivity has
        // received the expected request code.
        CordovaHost.await(() -> activity.finishedRequestCode == REQUEST_CODE);
    }

    @Test
    public void delayAnswersAfterItsTimeAndNeedsPositiveMs() throws Exception {
        CordovaHost host = new CordovaHost();
        String id = host.exec("delay", "[{\"ms\":500}]");
        // The answer must not arrive after 499 ms of looper time but must arrive at 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(host.received().contains(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(host.received(), host.received().contains("S01 " + id + " sOK"));

        // A delay with no ms or with ms 0 is refused as an invalid action, status F07.
        String noArgument = host.exec("delay", "[]");
        String zero = host.exec("delay", "[{\"ms\":0}]");
        assertTrue(host.received(), host.received().contains("F07 " + noArgument + " sInvalid action"));
        assertTrue(host.received(), host.received().contains("F07 " + zero + " sInvalid action"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        CordovaHost host = new CordovaHost();
        // An action the plugin does not know gets F07, invalid action.
        String id = host.exec("focus", "[]");
        assertTrue(host.received(), host.received().contains("F07 " + id + " sInvalid action"));
    }
}
