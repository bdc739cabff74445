/*
 * Tests of the facade's wrappers around the camera resource binder service, supplied here by
 * HwCameraResourceService through Robolectric's ShadowServiceManager. setUp clears the facade's
 * cached mHwCameraService so that each test looks the service up afresh. buffer() gives a 64x48
 * RGBA HardwareBuffer for registration.
 */
package com.huawei.ArCameraAccessories;

import android.hardware.HardwareBuffer;
import android.huawei.cameraresource.HwCameraResourceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

/** The platform camera resource service, reached through the facade's wrappers. */
@RunWith(RobolectricTestRunner.class)
public class CameraResourceServiceTest {

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "mHwCameraService", null);
    }

    static HardwareBuffer buffer() {
        return HardwareBuffer.create(64, 48, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_CPU_READ_OFTEN);
    }

    @Test
    public void unavailableServiceAnswersMinusOneUntilItAppears() {
        // While the service is unavailable, the lookup gives null and every wrapper answers -1.
        ShadowServiceManager.setServiceAvailability(HwCameraResourceService.NAME, false);
        assertNull(ArCameraAccessories.getHwCameraService());
        assertEquals(-1, ArCameraAccessories.registerBuffer(0, buffer(), 0, 64, 48, 64));
        assertEquals(-1, ArCameraAccessories.queueBuffer(0, 0));
        assertEquals(-1, ArCameraAccessories.unregisterBuffer(0, 0));
        assertEquals(-1, ArCameraAccessories.setListener(0));
        assertEquals(-1, ArCameraAccessories.processJpegEncoder(0, 1));
        assertEquals(-1, ArCameraAccessories.copybit(0, 1, 0, 0));

        HwCameraResourceService.register();
        ShadowServiceManager.setServiceAvailability(HwCameraResourceService.NAME, true);
        // Once the service is registered and available, the next lookup finds it, so a failed
        // lookup is not cached.
        assertNotNull("retried while the cache is empty", ArCameraAccessories.getHwCameraService());
    }

    @Test
    public void connectingRegistersListenersForStreamTypesZeroToTwo() {
        HwCameraResourceService.register();
        // Types 0 to 3 are each registered, but only types 0 to 2 get a listener. Queuing type 3
        // finds a buffer and no listener, so it gives -1.
        for (int type = 0; type < 4; type++) {
            ArCameraAccessories.registerBuffer(type, buffer(), 1, 64, 48, 64);
            assertEquals("a listener for types 0 to 2 only", type < 3 ? 0 : -1, ArCameraAccessories.queueBuffer(type, 1));
        }
    }

    @Test
    public void queuedFrameReachesNativeUntilUnregistered() {
        // The USB device is opened first so that the native camera is initialised and a queued
        // frame reaches it.
        ArCameraAccessoriesTest.setUpFacade(null, RuntimeEnvironment.getApplication());
        ArCameraAccessories.addEventListener(() -> { });
        ArCameraAccessoriesTest.attach(RuntimeEnvironment.getApplication(), 0x40e, true);
        ArCameraAccessories.openUSB();
        HwCameraResourceService.register();

        assertEquals(0, ArCameraAccessories.registerBuffer(1, buffer(), 4, 64, 48, 64));
        assertEquals(0, ArCameraAccessories.queueBuffer(1, 4));
        // The service passes the buffer index to onFrame, so index 4 is read back.
        assertEquals(4, ArInterface.TestReadFrame());
        assertEquals(0, ArCameraAccessories.unregisterBuffer(1, 4));
        // After unregistering, both a second unregister and a queue find no buffer and give -1.
        assertEquals(-1, ArCameraAccessories.unregisterBuffer(1, 4));
        assertEquals(-1, ArCameraAccessories.queueBuffer(1, 4));
    }

    @Test
    public void jpegAndCopybitNeedRegisteredBuffers() {
        // processJpegEncoder and copybit check only that the indexes are registered, whatever the
        // stream type; index 3 never is, so both give -1.
        HwCameraResourceService.register();
        ArCameraAccessories.registerBuffer(0, buffer(), 1, 64, 48, 64);
        ArCameraAccessories.registerBuffer(2, buffer(), 2, 64, 48, 64);
        assertEquals(0, ArCameraAccessories.processJpegEncoder(1, 2));
        assertEquals(0, ArCameraAccessories.copybit(2, 1, 0, 90));
        assertEquals(-1, ArCameraAccessories.processJpegEncoder(1, 3));
        assertEquals(-1, ArCameraAccessories.copybit(3, 1, 0, 90));
    }
}
