/*
 * Robolectric tests that reach Camera2BasicFragment through the facade's static camera field.
 * Cameras are added to the shadow CameraManager, init opens one, and private fields are read by
 * reflection. runCameraThreads idles the main looper, where openCamera is posted, and then the
 * background looper, where the camera and session callbacks arrive.
 */
package com.huawei.ArCameraAccessories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The back dual camera, opened through the facade's init and closed by closeBackDualCamera. */
@RunWith(RobolectricTestRunner.class)
public class BackDualCameraTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Only LENS_FACING is set on otherwise empty characteristics, which is all that openCamera
     * reads.
     */
    static void addCamera(Context context, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /**
     * The generic return lets the caller's target type choose the cast.
     */
    private static <T> T camera(String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ArCameraAccessories.class, "camera"), field);
    }

    private static void runCameraThreads() {
        shadowOf(Looper.getMainLooper()).idle();
        HandlerThread thread = camera("mBackgroundThread");
        // The order matters: openCamera, which runs on the main looper, is what queues
        // openCamera's work onto the background handler.
        shadowOf(thread.getLooper()).idle();
    }

    @Test
    public void initStreamsTheBackCameraAndCloseStopsIt() {
        // The front camera is listed first, so passing shows that the first back-facing id is
        // chosen and not simply the first id.
        addCamera(mActivity, "0", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera(mActivity, "1", CameraCharacteristics.LENS_FACING_BACK);
        ArCameraAccessories.init(mActivity, mActivity);
        runCameraThreads();
        CameraDevice device = camera("mCameraDevice");
        assertEquals("1", device.getId());
        assertNotNull(camera("mCaptureSession"));
        // more frames than the reader holds: each must be released for the next to arrive
        Surface surface = BackDualCameraTest.<ImageReader>camera("mImageReader").getSurface();
        for (int i = 0; i < 4; i++) {
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
            runCameraThreads();
        }

        // The thread is taken before closing, because closeBackDualCamera clears the field.
        HandlerThread thread = camera("mBackgroundThread");
        ArCameraAccessories.closeBackDualCamera();
        assertNull(camera("mCameraDevice"));
        // A closed CameraDevice throws IllegalStateException on use, which shows that the device
        // itself was closed and not only the field cleared.
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertFalse(thread.isAlive());
        assertNull(camera("mBackgroundThread"));
    }

    @Test
    public void withoutABackCameraNothingOpens() {
        addCamera(mActivity, "0", CameraCharacteristics.LENS_FACING_FRONT);
        // Covers the null-Activity path; with only a front camera nothing opens, and closing must
        // still work with every field null.
        ArCameraAccessories.init(null, mActivity);
        runCameraThreads();
        assertNull(camera("mCameraDevice"));
        ArCameraAccessories.closeBackDualCamera();
    }
}
