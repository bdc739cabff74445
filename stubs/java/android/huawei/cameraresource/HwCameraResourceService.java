package android.huawei.cameraresource;

import android.hardware.HardwareBuffer;
import android.os.RemoteException;
import android.util.SparseArray;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's camera resource service (huawei.cameraresource.service), which is
 * part of the phone's system. It keeps the buffers and listeners it is handed and, when a buffer
 * is queued, reports it back as the camera would once it has filled it.
 */
public class HwCameraResourceService extends IHwCameraResourceService.Stub {
    public static final String NAME = "huawei.cameraresource.service";
    private final SparseArray<IHwCameraResourceListener> mListeners = new SparseArray<>();
    private final Map<List<Integer>, HardwareBuffer> mBuffers = new HashMap<>();

    /** Registers a new instance with Robolectric's ServiceManager, where the facade looks it up. */
    public static HwCameraResourceService register() {
        HwCameraResourceService service = new HwCameraResourceService();
        ShadowServiceManager.addBinderService(NAME, IHwCameraResourceService.class, service);
        return service;
    }

    @Override
    public int setListener(int streamType, IHwCameraResourceListener listener) {
        mListeners.put(streamType, listener);
        return 0;
    }

    @Override
    public int registerBuffer(int streamType, HardwareBuffer buf, int index, int width, int height, int stride) {
        mBuffers.put(Arrays.asList(streamType, index), buf);
        return 0;
    }

    @Override
    public int unregisterBuffer(int streamType, int index) {
        return null != mBuffers.remove(Arrays.asList(streamType, index)) ? 0 : -1;
    }

    @Override
    public int queueBuffer(int streamType, int index) throws RemoteException {
        IHwCameraResourceListener listener = mListeners.get(streamType);
        if (!mBuffers.containsKey(Arrays.asList(streamType, index)) || null == listener) {
            return -1;
        }
        listener.onFrame(index, System.nanoTime());
        return 0;
    }

    @Override
    public int processJpegEncoder(int srcYuvBuf, int dstJpegBuf) {
        return isRegistered(srcYuvBuf) && isRegistered(dstJpegBuf) ? 0 : -1;
    }

    @Override
    public int copybit(int srcYuvBuf, int dstRGBABuf, int flipMirror, int rotation) {
        return isRegistered(srcYuvBuf) && isRegistered(dstRGBABuf) ? 0 : -1;
    }

    private boolean isRegistered(int index) {
        for (List<Integer> key : mBuffers.keySet()) {
            if (key.get(1) == index) {
                return true;
            }
        }
        return false;
    }
}
