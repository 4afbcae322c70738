/*
 * Drives a capture screen end to end. A scan call on the Cordova host starts the screen,
 * CaptureScreen opens it with fake back and front cameras, and NV21 frames holding a QR code are
 * fed to the camera's preview callback. The checks cover the screen options taken from scan's
 * argument, a single result reaching JavaScript with the preview stopped and points drawn, and a
 * barcodeType filter that keeps a QR code from decoding.
 */
package com.welrevan.cdv.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.View;

import com.garrevik.android.CordovaHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CDVBarcodeCaptureActivityTest {
    /** An NV21 camera frame of the camera's preview size showing a QR code made by ZXing. */
    private static byte[] qrFrame(String text) throws Exception {
        // The frame must match the preview size, because CameraSource reads the bytes with that
        // width and height.
        Camera.Size size = CaptureScreen.camera().getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a full-size luma plane followed by a half-size chroma plane, hence width ×
        // height × 3 / 2 bytes; for example, 640 × 480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The whole frame starts white; the decoder reads only the luma plane, so the value of the
        // chroma bytes does not matter.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Dark modules are written into the luma plane at row y and column x. The 200
                    // × 200 code therefore sits in the top-left corner and needs a preview at
                    // least 200 pixels in each dimension.
                    frame[y * size.width + x] = 0;
                }
            }
        }
        return frame;
    }

    /**
     * The options object is wrapped in an array because exec takes the argument list as JSON.
     */
    private static CordovaHost scan(String options) throws Exception {
        CordovaHost host = new CordovaHost().grantCamera();
        host.exec("scan", "[" + options + "]");
        CaptureScreen.open(host.startedScreen());
        return host;
    }

    @Test
    public void decodedQrCodeReachesJavaScriptOnceWithScreenOptions() throws Exception {
        // The colours are given as hex strings in the options and are compared below as the
        // matching Color ints.
        CordovaHost host = scan("{\"cameraFacing\":\"front\",\"labelText\":\"Scan it\",\"labelColor\":\"#FF0000\","
                + "\"messageText\":\"Hold\",\"messageColor\":\"#0000FF\",\"backgroundColor\":\"#00FF00\","
                + "\"indicatorColor\":\"#FFFF00\"}");
        // CaptureScreen registers each camera under an id equal to its facing, so the front
        // camera's id is 1.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Scan it", CDVBarcodeCaptureActivity.mLabel.getText().toString());
        assertEquals(Color.RED, CDVBarcodeCaptureActivity.mLabel.getCurrentTextColor());
        assertEquals("Hold", CDVBarcodeCaptureActivity.mTextView.getText().toString());
        assertEquals(Color.BLUE, CDVBarcodeCaptureActivity.mTextView.getCurrentTextColor());
        assertEquals(Color.GREEN, ((ColorDrawable) CDVBarcodeCaptureActivity.mLabel.getBackground()).getColor());

        Camera camera = CaptureScreen.camera();
        byte[] frame = qrFrame("hello");
        shadowOf(camera).invokePreviewCallback(frame);
        // The second, identical frame checks that a barcode is reported only once, since onBarcode
        // has already stopped the preview by then.
        shadowOf(camera).invokePreviewCallback(frame);
        // In Cordova's bridge encoding, S11 is a success that keeps the callback, with OK status,
        // followed by the JSON result.
        String message = "S11 CDVBarcode1 {\"text\":\"hello\",\"format\":\"QR_CODE\",\"cancelled\":false}";
        String received = host.received();
        assertTrue(received, received.contains(message));
        // Equal first and last positions mean exactly one copy of the message.
        assertEquals(received.indexOf(message), received.lastIndexOf(message));
        assertFalse(CaptureScreen.previewing());
        assertEquals(View.VISIBLE, CDVBarcodeCaptureActivity.mOverlay.getVisibility());

        GraphicOverlay overlay = CDVBarcodeCaptureActivity.mGraphicOverlay;
        // The overlay is rendered into a bitmap; any yellow pixel shows that the points were drawn
        // in the indicator colour.
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.YELLOW));
    }

    @Test
    public void barcodeTypeLimitsWhatIsDecoded() throws Exception {
        // With only EAN_13 allowed, the QR frame fails to decode, so nothing reaches JavaScript
        // and the preview keeps running.
        CordovaHost host = scan("{\"barcodeType\":\"EAN_13\"}");
        shadowOf(CaptureScreen.camera()).invokePreviewCallback(qrFrame("hello"));
        assertFalse(host.received(), host.received().contains("hello"));
        assertTrue(CaptureScreen.previewing());
    }
}
