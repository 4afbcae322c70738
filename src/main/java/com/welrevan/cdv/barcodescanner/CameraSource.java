package com.welrevan.cdv.barcodescanner;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Opens the camera facing the requested way, shows its preview on a surface and decodes each
 * preview frame (NV21) with ZXing, handing every barcode found to the listener.
 */
public class CameraSource implements Camera.PreviewCallback {
    /**
     * Receives each barcode decoded from a preview frame of the given size.
     */
    public interface BarcodeListener {
        void onBarcode(Result result, int frameWidth, int frameHeight);
    }

    private final int mFacing;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final BarcodeListener mListener;
    private Camera mCamera;
    private int mFrameWidth;
    private int mFrameHeight;

    /**
     * @param facing
     *            "front" for the front camera, anything else for the back one.
     * @param formats
     *            The formats to decode, or null for all of them.
     */
    public CameraSource(String facing, Collection<BarcodeFormat> formats, BarcodeListener listener) {
        // Any value other than "front", null included, selects the back camera.
        mFacing = "front".equals(facing) ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        // With no POSSIBLE_FORMATS hint, the reader tries every format it supports.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (formats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        // The hints are set once here. decodeWithState reuses them for every frame, while decode
        // would reset them.
        mReader.setHints(hints);
        mListener = listener;
    }

    /**
     * Opens the camera if needed and starts its preview on the given surface.
     */
    public void start(SurfaceHolder holder) throws IOException {
        // The preview size is read only when the camera opens. Every later frame is taken to have
        // that size.
        if (mCamera == null) {
            mCamera = open();
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mFrameWidth = size.width;
            mFrameHeight = size.height;
        }
        mCamera.setPreviewDisplay(holder);
        // The callback is registered on every start because stop clears it.
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    /**
     * Stops the preview and with it the decoding; the camera stays open for a later start.
     */
    public void stop() {
        if (mCamera != null) {
            // The callback is cleared first so frames stop reaching onPreviewFrame.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    /**
     * Stops and closes the camera.
     */
    public void release() {
        stop();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    private Camera open() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera whose facing matches is used. If none matches, an IOException is
        // thrown, and onResume handles it by releasing the source.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == mFacing) {
                return Camera.open(id);
            }
        }
        throw new IOException("No camera with the requested facing");
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // An NV21 frame begins with a full-size Y plane, so the first width*height bytes are
        // luminance. For example, a 640x480 frame has 307200 Y bytes out of 460800.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mFrameWidth, mFrameHeight, 0, 0,
                mFrameWidth, mFrameHeight, false);
        Result result;
        try {
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No barcode of the wanted formats in this frame
            return;
        } finally {
            // reset runs after both success and failure, so one frame's state never carries into
            // the next.
            mReader.reset();
        }
        mListener.onBarcode(result, mFrameWidth, mFrameHeight);
    }
}
