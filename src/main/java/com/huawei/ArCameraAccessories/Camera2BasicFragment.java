/*
 * Opens the first back-facing camera and keeps a 1280x720 YUV preview flowing into an ImageReader
 * that discards every frame. openCameraOnUiThread starts one background HandlerThread, then runs
 * openCamera on the main thread. The camera and session callbacks are delivered on the background
 * handler: onOpened leads to createPreviewSession, which starts a repeating preview request once
 * the session is configured. closeCamera releases the session, device and reader, and
 * stopBackgroundThread ends the thread. The callbacks and closeCamera share mCameraDevice,
 * mCaptureSession and mImageReader, with no locking.
 */
package com.huawei.ArCameraAccessories;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.util.Collections;

import static com.huawei.ArCameraAccessories.ArCameraAccessories.LogTag;

/**
 * The back dual camera through camera2: opens the first back-facing camera and streams its
 * preview into an ImageReader. A plain class, not an Android Fragment, because the Activity may
 * be null and then only the Context is used.
 */
public class Camera2BasicFragment {
    /**
     * Fixed preview size, used only to size the ImageReader; the session and request take their
     * size from its surface.
     */
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;
    /**
     * May be null, and openCamera then falls back to mContext.
     */
    private final Activity mActivity;
    private final Context mContext;
    /**
     * Created lazily by openCameraOnUiThread and set back to null by stopBackgroundThread; every
     * camera callback and image callback is delivered to mBackgroundHandler.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Set only in onOpened, and cleared on disconnect, on error and by closeCamera.
     */
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private ImageReader mImageReader;

    public Camera2BasicFragment(Activity act, Context context) {
        mActivity = act;
        mContext = context;
    }

    public void openCameraOnUiThread() {
        // Repeated calls reuse the running thread, and a new one starts only after
        // stopBackgroundThread has cleared the field.
        if (null == mBackgroundThread) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
        // runOnUiThread runs openCamera at once when already on the UI thread; the Looper branch
        // always defers it to a later main-loop pass, so the main looper must run before anything
        // opens.
        if (null != mActivity) {
            mActivity.runOnUiThread(this::openCamera);
        } else {
            new Handler(Looper.getMainLooper()).post(this::openCamera);
        }
    }

    private void openCamera() {
        Context context = null != mActivity ? mActivity : mContext;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Stops at the first back-facing id in list order: with ids "0" front and "1" back, it
            // opens "1". A camera that reports no LENS_FACING is skipped, and the opened device
            // arrives later through mStateCallback.
            for (String cameraId : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
                if (null != facing && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    Log.i(LogTag, "opening back camera " + cameraId);
                    manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
                    return;
                }
            }
            Log.e(LogTag, "no back-facing camera");
        } catch (CameraAccessException | SecurityException e) {
            Log.e(LogTag, "cannot open the back camera", e);
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The reference is cleared so that closeCamera does not close the device a second
            // time; the session and reader stay until closeCamera.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(LogTag, "camera error " + error);
            camera.close();
            mCameraDevice = null;
        }
    };

    private void createPreviewSession() {
        // maxImages is 2, so a third acquireNextImage without closing one would throw
        // IllegalStateException.
        mImageReader = ImageReader.newInstance(PREVIEW_WIDTH, PREVIEW_HEIGHT, ImageFormat.YUV_420_888, 2);
        // Each image is released at once, so the stream never stalls.
        mImageReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireNextImage();
            if (null != image) {
                image.close();
            }
        }, mBackgroundHandler);
        // The request target must be one of the session's outputs, so the same surface is used for
        // both.
        final Surface surface = mImageReader.getSurface();
        try {
            mCameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Kept so that closeCamera can close it.
                    mCaptureSession = session;
                    try {
                        CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        // No capture callback is given, so per-frame results are ignored and
                        // frames go only to the reader until the session closes.
                        session.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.e(LogTag, "cannot start the preview", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // There is no retry, so the device stays open without a session until
                    // closeCamera.
                    Log.e(LogTag, "preview session configuration failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(LogTag, "cannot create the preview session", e);
        }
    }

    /**
     * The session is closed before the device and the reader last, so the surface stays valid
     * while the session uses it; fields that are already null are skipped, so repeated calls do
     * nothing.
     */
    public void closeCamera() {
        if (null != mCaptureSession) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    public void stopBackgroundThread() {
        if (null == mBackgroundThread) {
            return;
        }
        // quitSafely lets messages already queued run first, and join waits for the thread to end;
        // after an interrupt the fields are still cleared.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            Log.e(LogTag, "interrupted while stopping the camera thread", e);
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }
}
