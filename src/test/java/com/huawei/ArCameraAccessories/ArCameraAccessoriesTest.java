/*
 * Robolectric tests of the facade's USB path. A fake device is attached to the shadow UsbManager,
 * a permission broadcast goes to the facade's receiver, and results are read from the facade's
 * static fields and from ArInterface.TestReadFrame. Because the facade's state is static and
 * outlives a test, setUpFacade resets it by reflection. A non-null mUSBConnection counts as an
 * opened device, and mEvents counts UsbPermitLister calls.
 */
package com.huawei.ArCameraAccessories;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The USB depth camera jobs, driven through the facade as an app drives it. */
@RunWith(RobolectricTestRunner.class)
public class ArCameraAccessoriesTest {
    private Activity mActivity;
    private int mEvents;

    /**
     * Builds a device with the given vendor id and product id 0x1234 and registers it with the
     * shadow UsbManager, where granted sets its initial permission. The other test classes reuse
     * it.
     */
    static UsbDevice attach(Context context, int vendorId, boolean granted) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x1234, 0, 0, 0, "maker", "depth",
                "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    static void setUpFacade(Activity activity, Context context) {
        // Without this reset, a connection left open by an earlier test would make opened() true.
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "deviceFound", false);
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "mInitFlag", false);
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "mUSBConnection", null);
        ArCameraAccessories.setActivityORContext(activity, context);
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The facade's static receiver is registered by hand, as an app would do; without it
        // sendPermission reaches nothing.
        mActivity.registerReceiver(ArCameraAccessories.mUsbReceiver,
                new IntentFilter(ArCameraAccessories.ACTION_USB_PERMISSION), Context.RECEIVER_EXPORTED);
        setUpFacade(mActivity, mActivity);
        ArCameraAccessories.addEventListener(() -> mEvents++);
    }

    private void sendPermission(UsbDevice device, boolean granted) {
        Intent intent = new Intent(ArCameraAccessories.ACTION_USB_PERMISSION);
        // A null device leaves out EXTRA_DEVICE, which exercises the branch that rescans for a
        // device.
        if (null != device) {
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        mActivity.sendBroadcast(intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // The broadcast is delivered through the main looper, so idling it runs the receiver
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean opened() {
        return null != ReflectionHelpers.getStaticField(ArCameraAccessories.class, "mUSBConnection");
    }

    @Test
    public void setupUsesActivityOrContextAndInitialisesNative() {
        // Uses a null Activity, so only the application Context is available.
        setUpFacade(null, RuntimeEnvironment.getApplication());
        attach(RuntimeEnvironment.getApplication(), 0x40e, true);
        ArCameraAccessories.openUSB();
        ArInterface.onFrame(0, 3, 1L);
        // While the native camera is open, TestReadFrame gives the second argument of the last
        // onFrame, as these tests expect.
        assertEquals(3, ArInterface.TestReadFrame());
        ArCameraAccessories.setActivityORContext(mActivity, null);
        assertEquals("initial() closes the native camera", -1, ArInterface.TestReadFrame());
    }

    @Test
    public void openUsbWithPermissionInitialisesCameraAndTellsApp() {
        // A frame sent before the device opens is dropped, so the read gives -1.
        ArInterface.onFrame(1, 8, 1L);
        assertEquals("a closed camera keeps no frame", -1, ArInterface.TestReadFrame());
        attach(mActivity, 0x40e, true);
        ArCameraAccessories.openUSB();
        assertTrue(opened() && ArCameraAccessories.mInitFlag);
        assertEquals(1, mEvents);
        // Opening leaves no frame behind, so the read gives -1 until the next onFrame.
        assertEquals("no frame yet", -1, ArInterface.TestReadFrame());
        ArInterface.onFrame(1, 9, 2L);
        assertEquals("CameraInit got the descriptor", 9, ArInterface.TestReadFrame());
    }

    @Test
    public void openUsbWithoutPermissionWaitsForTheBroadcast() {
        // Without permission, openUSB only waits: a refused broadcast leaves it closed, and a
        // granted one opens it and fires one event.
        UsbDevice device = attach(mActivity, 0x40e, false);
        ArCameraAccessories.openUSB();
        sendPermission(device, false);
        assertFalse(opened());
        sendPermission(device, true);
        assertTrue(opened());
        assertEquals(1, mEvents);

        // granted without a device extra: a rescan only while no device was found
        setUpFacade(mActivity, mActivity);
        attach(mActivity, 0x40e, true);
        // With deviceFound already true, a grant with no device extra does not rescan; once it is
        // false, the rescan finds the attached device and opens it.
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "deviceFound", true);
        sendPermission(null, true);
        assertFalse(opened());
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "deviceFound", false);
        sendPermission(null, true);
        assertTrue(opened());

        // granted for a device that can no longer be opened
        setUpFacade(mActivity, mActivity);
        // A manager whose openDevice returns null makes the grant fail to open, so mInitFlag stays
        // false.
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "mUsbManager", new UsbManager(mActivity, null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
                return null;
            }
        });
        sendPermission(device, true);
        assertFalse(ArCameraAccessories.mInitFlag);
        assertEquals(2, mEvents);
    }

    @Test
    public void onlyTheSupportedVendorOpensAndNothingRunsBeforeSetup() {
        // Vendor 0x1234 is not opened. Then, with both mActivity and mContext null, openUSB and
        // closeUSB must leave the connection null without throwing.
        attach(mActivity, 0x1234, true);
        ArCameraAccessories.openUSB();
        assertFalse(opened());
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "mActivity", null);
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "mContext", null);
        attach(mActivity, 0x40e, true);
        ArCameraAccessories.openUSB();
        ArCameraAccessories.closeUSB();
        assertFalse(opened());
    }

    @Test
    public void closeUsbClosesConnectionAndDeInitStopsCamera() {
        // closeUSB before any open must not throw.
        ArCameraAccessories.closeUSB();
        final int[] closed = {0};
        UsbDevice device = attach(mActivity, 0x40e, true);
        ArCameraAccessories.openUSB();
        // Swapping in a counting connection shows that closeUSB calls close exactly once.
        ReflectionHelpers.setStaticField(ArCameraAccessories.class, "mUSBConnection", new UsbDeviceConnection(device) {
            @Override
            public void close() {
                closed[0]++;
            }
        });
        ArCameraAccessories.closeUSB();
        assertEquals(1, closed[0]);
        ArInterface.onFrame(0, 4, 3L);
        // deInit closes the native camera, so frame 4 cannot be read back.
        ArCameraAccessories.deInit();
        assertEquals(-1, ArInterface.TestReadFrame());
    }
}
