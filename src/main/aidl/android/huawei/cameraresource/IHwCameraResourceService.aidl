package android.huawei.cameraresource;

import android.hardware.HardwareBuffer;
import android.huawei.cameraresource.IHwCameraResourceListener;

interface IHwCameraResourceService {
    int processJpegEncoder(int srcYuvBuf, int dstJpegBuf);
    int copybit(int srcYuvBuf, int dstRGBABuf, int flipMirror, int rotation);
    int registerBuffer(int streamType, in HardwareBuffer buf, int index, int width, int height, int stride);
    int queueBuffer(int streamType, int index);
    int setListener(int streamType, IHwCameraResourceListener listener);
    int unregisterBuffer(int streamType, int index);
}
