/*
 * Declares the native entry points called by ArCameraAccessories and loads their libraries when
 * the class is initialized.
 */
package com.huawei.ArCameraAccessories;

public class ArInterface{
    private static boolean isLoaded = false;
    public static final native void initial();
    public static final native int CameraInit();
    public static final native int CameraDeInit();
    public static final native int TestReadFrame();
    public static final native void onFrame(int type, int index, long timestamp);
    public static final native void setUsbFd(int fd);

    static {
        if(isLoaded == false) {
            // Libraries load in this order; a missing one throws UnsatisfiedLinkError and fails
            // class initialization.
            System.loadLibrary("usb100");
            System.loadLibrary("dfu");
            System.loadLibrary("Idepthservice");
            System.loadLibrary("arcamera");
            System.loadLibrary("HSLPreProcessing");
            System.loadLibrary("slaccuracy");
            isLoaded = true;
        }
    }
}
