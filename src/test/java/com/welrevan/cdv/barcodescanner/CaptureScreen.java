package com.welrevan.cdv.barcodescanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

/**
 * Opens the capture screen the plugin started, on a device with a back (0) and a front (1)
 * camera, the way the system does it: activity first, then its preview surface.
 */
final class CaptureScreen {
    private CaptureScreen() {
    }

    static void open(Intent intent) {
        // The camera id equals the facing, so back is id 0 and front is id 1.
        for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // setup runs through onResume. The camera start waits there because no surface exists yet.
        Robolectric.buildActivity(CDVBarcodeCaptureActivity.class, intent).setup();
        SurfaceView surface = (SurfaceView) CDVBarcodeCaptureActivity.mPreview.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric never creates the surface, so the callbacks are fired by hand. This runs the
        // pending camera start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera the screen's camera source opened. */
    static Camera camera() {
        try {
            // Reflection is used because the camera is private to CameraSource. Renaming mCamera
            // breaks this.
            java.lang.reflect.Field field = CameraSource.class.getDeclaredField("mCamera");
            field.setAccessible(true);
            return (Camera) field.get(CDVBarcodeCaptureActivity.mCameraSource);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean previewing() {
        return shadowOf(camera()).isPreviewing();
    }
}
