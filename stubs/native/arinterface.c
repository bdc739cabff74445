/*
 * Stand-in for the USB depth camera's vendor libraries (built as libarcamera.so; the other five
 * are empty). It keeps the state that ArInterface's natives hand it and computes every answer
 * from it. It prints nothing: standard output belongs to the test runner.
 */
#include <jni.h>

static int usbFd = -1;
static int cameraOpen = 0;
static int latestFrame = -1;

JNIEXPORT void JNICALL Java_com_huawei_ArCameraAccessories_ArInterface_initial(JNIEnv *env, jclass cls) {
    usbFd = -1;
    cameraOpen = 0;
    latestFrame = -1;
}

JNIEXPORT void JNICALL Java_com_huawei_ArCameraAccessories_ArInterface_setUsbFd(JNIEnv *env, jclass cls, jint fd) {
    usbFd = fd;
}

JNIEXPORT jint JNICALL Java_com_huawei_ArCameraAccessories_ArInterface_CameraInit(JNIEnv *env, jclass cls) {
    if (usbFd < 0) {
        return -1;
    }
    cameraOpen = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_ArCameraAccessories_ArInterface_CameraDeInit(JNIEnv *env, jclass cls) {
    if (!cameraOpen) {
        return -1;
    }
    cameraOpen = 0;
    latestFrame = -1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_huawei_ArCameraAccessories_ArInterface_onFrame(JNIEnv *env, jclass cls,
        jint type, jint index, jlong timestamp) {
    if (cameraOpen) {
        latestFrame = index;
    }
}

JNIEXPORT jint JNICALL Java_com_huawei_ArCameraAccessories_ArInterface_TestReadFrame(JNIEnv *env, jclass cls) {
    return cameraOpen ? latestFrame : -1;
}
