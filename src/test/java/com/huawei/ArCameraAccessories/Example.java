/*
 * Runs the library end to end and prints each result. The host part attaches a vendor 0x40e device
 * without permission, a back camera and the resource service. The app then registers the receiver
 * and listener, calls init and openUSB, and a simulated grant opens the device. Buffers are then
 * registered and queued for types 0 and 1, JPEG encoding and copybit are called, and everything is
 * closed.
 */
package com.huawei.ArCameraAccessories;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.HardwareBuffer;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.huawei.cameraresource.HwCameraResourceService;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The library as an app uses it; run with `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static void print(String call, Object result) {
        System.out.println(call + ": " + result);
    }

    @Test
    public void run() {
        // The host's part: an Activity, the accessory, a back camera and the platform service.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbDevice device = ArCameraAccessoriesTest.attach(activity, 0x40e, false);
        BackDualCameraTest.addCamera(activity, "0", CameraCharacteristics.LENS_FACING_BACK);
        HwCameraResourceService.register();

        // The app's part.
        activity.registerReceiver(ArCameraAccessories.mUsbReceiver,
                new IntentFilter(ArCameraAccessories.ACTION_USB_PERMISSION), Context.RECEIVER_EXPORTED);
        ArCameraAccessories.addEventListener(() -> print("UsbPermitLister.onEvent", "fired"));
        ArCameraAccessories.init(activity, activity);
        // init posts the camera open to the main looper, so it runs here.
        shadowOf(Looper.getMainLooper()).idle();
        print("init", "back dual camera requested");
        ArCameraAccessories.openUSB();
        // Prints false, because openUSB only requested permission.
        print("openUSB: permission requested, mInitFlag", ArCameraAccessories.mInitFlag);

        // The system's permission dialog, answered yes.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        activity.sendBroadcast(new Intent(ArCameraAccessories.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        print("permission granted: mInitFlag", ArCameraAccessories.mInitFlag);

        for (int type = 0; type < 2; type++) {
            HardwareBuffer buffer = CameraResourceServiceTest.buffer();
            // The index equals the type, so TestReadFrame prints 0 and then 1.
            print("registerBuffer type " + type, ArCameraAccessories.registerBuffer(type, buffer, type, 64, 48, 64));
            print("queueBuffer type " + type, ArCameraAccessories.queueBuffer(type, type));
            print("TestReadFrame", ArInterface.TestReadFrame());
        }
        // Indexes 0 and 1 were both registered above, so both calls print 0.
        print("processJpegEncoder", ArCameraAccessories.processJpegEncoder(0, 1));
        print("copybit", ArCameraAccessories.copybit(1, 0, 0, 90));
        // The camera closes first, then USB, then the native side; after deInit, TestReadFrame
        // prints -1.
        ArCameraAccessories.closeBackDualCamera();
        ArCameraAccessories.closeUSB();
        ArCameraAccessories.deInit();
        print("closeBackDualCamera, closeUSB, deInit: TestReadFrame", ArInterface.TestReadFrame());
    }
}
