/*
 * Shows the camera preview with a label, an optional message and a point indicator, all styled
 * from the launching intent's extras. Preview frames are decoded through a CameraSource bound to
 * the preview, and the first barcode found goes to the ResultReceiver passed in the intent. Views
 * and the camera source sit in public static fields so other code can reach the open screen, and
 * each onCreate overwrites them. The camera starts in onResume, stops in onPause and on each
 * decode, and is released in onDestroy.
 */
package com.welrevan.cdv.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.garrevik.android.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Collections;

/**
 * The capture screen started by CDVBarcode: shows the camera preview and sends each barcode
 * found to the plugin's result receiver. Its views are kept in static fields while it is open,
 * so that the plugin can change them.
 */
public class CDVBarcodeCaptureActivity extends Activity implements CameraSource.BarcodeListener {
    private static final String TAG = "CDVBarcodeCapture";
    /**
     * A barcodeType extra with this value means no format restriction, the same as leaving the
     * extra out.
     */
    private static final String ALL_FORMATS = "ALL_FORMATS";

    /**
     * These are set on each onCreate and not cleared in onDestroy, so they refer to the most
     * recently created screen.
     */
    public static Button mBtnStop;
    public static Button mBtnSetting;
    public static CameraSourcePreview mPreview;
    public static CameraSource mCameraSource;
    public static GraphicOverlay mGraphicOverlay;
    public static View mOverlay;
    public static TextView mLabel;
    public static TextView mTextView;
    public static ContentLoadingProgressBar mProgress;
    public static ImageView mOverlayImage;

    /**
     * The receiver onBarcode sends each result to, taken from the RESULT_RECEIVER extra.
     */
    private ResultReceiver mResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        mBtnStop = findViewById(R.id.btnStop);
        mBtnSetting = findViewById(R.id.btnSetting);
        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);
        mOverlay = findViewById(R.id.overlay);
        mLabel = findViewById(R.id.label);
        mTextView = findViewById(R.id.textView);
        mProgress = findViewById(R.id.progressBar);
        mOverlayImage = findViewById(R.id.overlayImage);

        Intent intent = getIntent();
        mResultReceiver = intent.getParcelableExtra("RESULT_RECEIVER");
        // One background colour, transparent by default, is applied to both the label and the
        // message.
        int backgroundColor = intent.getIntExtra("backgroundColor", Color.TRANSPARENT);
        mLabel.setText(intent.getStringExtra("labelText"));
        mLabel.setTextColor(intent.getIntExtra("labelColor", Color.BLACK));
        mLabel.setBackgroundColor(backgroundColor);
        String messageText = intent.getStringExtra("messageText");
        mTextView.setText(messageText);
        mTextView.setTextColor(intent.getIntExtra("messageColor", Color.BLACK));
        mTextView.setBackgroundColor(backgroundColor);
        // Without a messageText extra the message row is GONE, so an absent message leaves no
        // empty band.
        mTextView.setVisibility(messageText == null ? View.GONE : View.VISIBLE);
        mGraphicOverlay.setColor(intent.getIntExtra("indicatorColor", Color.BLACK));

        // A null or ALL_FORMATS barcodeType gives a null format set, which CameraSource takes as
        // every format. Any other value must be a BarcodeFormat constant name such as QR_CODE or
        // EAN_13, because valueOf throws otherwise.
        String barcodeType = intent.getStringExtra("barcodeType");
        mCameraSource = new CameraSource(intent.getStringExtra("cameraFacing"),
                barcodeType == null || barcodeType.equals(ALL_FORMATS) ? null
                        : Collections.singleton(BarcodeFormat.valueOf(barcodeType)),
                this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera source is null after a failed start or after onDestroy, and then resuming
        // shows no preview.
        if (mCameraSource != null) {
            try {
                // The preview defers the real camera start until its surface exists, so this call
                // may only record the request.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // A camera that cannot start is released and dropped, so later resumes do not
                // retry it and onDestroy has nothing left to release.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This stops the preview and decoding but keeps the camera open, so the next onResume
        // reuses it instead of opening it again.
        mPreview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * Sends the barcode to the plugin, then holds detection until the plugin resumes it.
     */
    @Override
    public void onBarcode(Result result, int frameWidth, int frameHeight) {
        // Stopping first removes the preview callback, so the following frames cannot report the
        // same barcode again; detection stays off until the preview is restarted.
        mPreview.stop();
        mOverlay.setVisibility(View.VISIBLE);
        // The points are in camera-frame coordinates, and the overlay scales them to its own size.
        mGraphicOverlay.show(result.getResultPoints(), frameWidth, frameHeight);
        Bundle bundle = new Bundle();
        bundle.putString("SCAN_RESULT", result.getText());
        bundle.putString("SCAN_RESULT_FORMAT", result.getBarcodeFormat().name());
        // RESULT_OK carries the decoded text and the format's enum name, for example QR_CODE.
        mResultReceiver.send(RESULT_OK, bundle);
    }
}
