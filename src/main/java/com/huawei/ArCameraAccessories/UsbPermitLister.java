/*
 * A no-argument callback; the tests count each onEvent the facade makes.
 */
package com.huawei.ArCameraAccessories;

/**
 * Implemented by the app: told once the USB accessory is opened and native CameraInit has run.
 */
public interface UsbPermitLister {
    void onEvent();
}
