/*
 * Hosts a SurfaceView and starts a CameraSource on its holder once a start has been requested and
 * the surface exists, in whichever order these happen. start records the source and sets the
 * request flag, surfaceCreated sets the surface flag, and each then calls startIfReady.
 * startIfReady clears the overlay, starts the camera and clears the request. stop halts the
 * source's preview but keeps the source.
 */
package com.welrevan.cdv.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera preview; a camera source given to start runs once the surface exists.
 */
public class CameraSourcePreview extends FrameLayout implements SurfaceHolder.Callback {
    private static final String TAG = "CameraSourcePreview";
    private final SurfaceView mSurfaceView;
    /**
     * True from start until the camera actually starts, so a start that arrives before the surface
     * can run later.
     */
    private boolean mStartRequested;
    /**
     * Returns to false in surfaceDestroyed, so a new start waits for the next surfaceCreated.
     */
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView);
    }

    /**
     * Starts the camera source on this preview, at once or when the surface is created.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            // Clearing first removes points marked for an earlier barcode.
            mOverlay.clear();
            mCameraSource.start(mSurfaceView.getHolder());
            // The flag is cleared only after a successful start, so a start that throws stays
            // pending for the next surfaceCreated.
            mStartRequested = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException e) {
            // The surface callback cannot throw IOException, so the failure is only logged.
            Log.e(TAG, "Could not start camera source.", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceAvailable = false;
    }
}
