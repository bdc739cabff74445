/*
 * Connects a USB camera accessory and a system camera-resource service to the native code in
 * ArInterface, with all state held in static fields. init sets up the UsbManager, a
 * Camera2BasicFragment and native state, then opens the back camera. openUSB picks a device with
 * vendor id 0x40e and either asks for permission, with the answer arriving in mUsbReceiver, or
 * goes straight to performUsbPermissionCallback. That callback opens the device, hands its file
 * descriptor to native code, runs CameraInit and notifies mEventListener. The service wrappers
 * connect lazily through reflection and return RET_FAILURE (-1) when the service is missing or a
 * remote call throws.
 */
package com.huawei.ArCameraAccessories;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.HardwareBuffer;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.huawei.cameraresource.IHwCameraResourceListener;
import android.huawei.cameraresource.IHwCameraResourceService;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class ArCameraAccessories {
    public static final String LogTag = "ArCameraAccessories";
    public static final String ACTION_USB_PERMISSION = "com.sunny.huaweiar.USB_PERMISSION";
    private static final int RET_FAILURE = -1;
    private static final int RET_SUCCESS = 0;
    /**
     * mActivity takes precedence over mContext for system services and PendingIntents; the USB
     * methods return early only when both are null.
     */
    private static Activity mActivity = null;
    private static Context mContext = null;
    /**
     * Set once a matching device is seen and not cleared anywhere here, so mUsbReceiver skips
     * rescanning after the first match.
     */
    private static boolean deviceFound = false;
    private static UsbManager mUsbManager = null;
    private static UsbDeviceConnection mUSBConnection = null;
    private static int mFD = 0;
    /**
     * Becomes true after CameraInit in performUsbPermissionCallback, whatever CameraInit returns.
     */
    public static Boolean mInitFlag = false;
    /**
     * Must be set through addEventListener before a device is opened, because
     * performUsbPermissionCallback calls onEvent on it without a null check.
     */
    private static UsbPermitLister mEventListener;
    private static Camera2BasicFragment camera;

    /**
     * When act is null, context must be non-null, since its getSystemService is then called
     * directly; the fragment and native initial() are set up on every call.
     */
    public static void setActivityORContext(Activity act, Context context) {
        mActivity = act;
        mContext = context;
        if (null !=mActivity) {
            Log.i(LogTag, "get USB_SERVICE by mActivity "+mActivity);
            mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        } else {
            Log.i(LogTag, "get USB_SERVICE by mContext "+mContext);
            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        }
        camera = new Camera2BasicFragment(act, context);

        ArInterface.initial();

    }

    public static void addEventListener(UsbPermitLister listener)
    {
        mEventListener = listener;
    }

    /**
     * Acts only on ACTION_USB_PERMISSION. If permission is granted with a device extra, that
     * device is opened. If it is granted with no device extra and no device has been found yet,
     * openUSB rescans. A denial is only logged.
     */
    public static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.i(LogTag,"zjw in BroadcastReceiver onReceive");
            String action = intent.getAction();
            UsbDevice device;
            Log.i(LogTag,"recveive broadcast " + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                device = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        performUsbPermissionCallback(device);
                    } else {
                        if (!deviceFound) {
                            openUSB();
                        }
                    }
                } else {
                    Log.e(LogTag, "permission denied for device" + device);
                }
            }
        }

    };

    /**
     * Requires setActivityORContext first, otherwise camera is still null.
     */
    public static void openBackDualCamera() {
        Log.i(LogTag, "zjw java openBackDualCamera ");
        camera.openCameraOnUiThread();
        Log.i(LogTag, "openBackDualCamera ");
    }

    /**
     * Closes the camera before stopping its background thread, the reverse of the order in which
     * they are used.
     */
    public static void closeBackDualCamera() {
        camera.closeCamera();
        camera.stopBackgroundThread();
    }

    /**
     * Runs setup before openBackDualCamera because the camera object only exists after
     * setActivityORContext.
     */
    public static void init(Activity act, Context context)
    {
        Log.i(LogTag, "zjw in ArCameraAccessories before setActivityORContext");
        setActivityORContext(act, context);
        openBackDualCamera();
        Log.i(LogTag, "zjw after setActivityORContext");
    }

    /**
     * Calls only the native CameraDeInit; the USB connection is released separately through
     * closeUSB.
     */
    public static void deInit() {
        ArInterface.CameraDeInit();
    }

    public static void openUSB() {
        Log.e(LogTag, "zjw java in openUSB");
        if (null == mActivity && null == mContext) {
            Log.e(LogTag, "activity mContext is null, please call ArCameraAccessories.setActivity(activity) first");
            return;
        }

        UsbDevice device;
        // The device list is a HashMap, so when several devices match, which one counts as first
        // depends on its iteration order.
        final HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iterator;

        Log.d(LogTag, " Devices : " + deviceList.size());
        iterator = deviceList.values().iterator();


        while (iterator.hasNext()) {
            device = iterator.next();

            // only the first device with the supported vendor id is used
            if (device.getVendorId() != 0x40e){
                continue;
            }
            Log.d(LogTag, "Found compatible device(s)");
            deviceFound = true;

            Log.i(LogTag, "zjw 2 before get Permission");
            // Without permission the request is asynchronous and the device is opened later from
            // mUsbReceiver; with permission it is opened immediately.
            if (!mUsbManager.hasPermission(device)) {
                Log.i(LogTag,"zjw 1 before get Permission");
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                Log.i(LogTag,"zjw 2 before get Permission");
                intent.setAction(ACTION_USB_PERMISSION);
                Log.i(LogTag,"zjw 3 before get Permission");
                PendingIntent permissionIntent = null;
                Log.i(LogTag,"zjw 4 before get Permission");
                if (null != mActivity) {
                    Log.i(LogTag,"getBroadcast by mActivity "+ mActivity);
                    // Request code 0 and flags 0, so repeated requests reuse the same
                    // PendingIntent for this intent.
                    permissionIntent = PendingIntent.getBroadcast(mActivity, 0, intent, 0);
                } else {
                    Log.i(LogTag,"getBroadcast by mContext "+ mContext);
                    permissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                }
                mUsbManager.requestPermission(device, permissionIntent);
            }
            else {
                Log.i(LogTag,"zjw 5 before get Permission");
                performUsbPermissionCallback(device);
            }
            // Stops after the first matching device, so at most one device is handled per scan.
            break;
        }
        if (!deviceFound) {
            Log.d(LogTag, "No compatible devices found!!!");
        }
    }

    /**
     * Closes the connection but leaves mUSBConnection, mInitFlag and native state untouched, so a
     * later call closes the same connection again.
     */
    public static void closeUSB() {
        if (null == mActivity && null == mContext) {
            Log.e(LogTag, "activity mContext is null, please call ArCameraAccessories.setActivity(activity) first");
            return;
        }
        if (null != mUSBConnection) {
            mUSBConnection.close();
        } else {
            Log.e(LogTag, "mUSBConnection is null");
            return;
        }
    }

    private static void performUsbPermissionCallback(UsbDevice device) {
        if (null == mActivity && null == mContext) {
            Log.e(LogTag, "activity mContext is null, please call ArCameraAccessories.setActivity(activity) first");
            return;
        }

        // openDevice returns null on failure; then nothing is passed to native code and no event
        // is raised.
        mUSBConnection = mUsbManager.openDevice(device);
        if (null == mUSBConnection) {
            Log.e(LogTag, "openDevice failed for: " + device.getDeviceName());
            return;
        }
        Log.i(LogTag, "permission granted for: " + device.getDeviceName() + ", fileDesc: " + mUSBConnection.getFileDescriptor());

        int fd = mUSBConnection.getFileDescriptor();
        mFD = fd;
        Log.d(LogTag, "performUsbPermissionCallback: fd:"+fd + " vid:"+ device.getVendorId() + " pid:" + device.getProductId());

        // The descriptor reaches native code before CameraInit runs, and the return value of
        // CameraInit is ignored.
        ArInterface.setUsbFd(fd);
        ArInterface.CameraInit();

        mInitFlag = true;
        mEventListener.onEvent();

    }

    /**
     * Cached after the first successful lookup; nothing here resets it, even after a
     * RemoteException.
     */
    private static IHwCameraResourceService mHwCameraService = null;

    public static IHwCameraResourceService getHwCameraService() {
        Log.i(LogTag, "start getHwCameraService");
        connectHwCameraServiceLocked();
        if (null == mHwCameraService) {
            Log.e(LogTag, "mHwCameraService service is unavailable");
        }
        return mHwCameraService;
    }

    /**
     * Takes no lock itself; the synchronized wrappers reach it through getHwCameraService while
     * holding the class lock.
     */
    public static void connectHwCameraServiceLocked() {
        if (mHwCameraService != null) {
            return;
        }
        IBinder hwCameraServiceBinder = null;
        // ServiceManager is hidden API, so it is reached through reflection
        try {
            // Any reflection failure is only printed, leaving the binder null so the failure
            // branch below runs.
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = clazz.getDeclaredMethod("getService", String.class);
            hwCameraServiceBinder = (IBinder) getServiceMethod.invoke(null, "huawei.cameraresource.service");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        if (hwCameraServiceBinder == null) {
            Log.e(LogTag, "ServiceManager.getService() failure");
        } else {
            // Assigned before the setListener calls because each one calls getHwCameraService
            // again, which must find the cached service and return instead of reconnecting.
            mHwCameraService = IHwCameraResourceService.Stub.asInterface(hwCameraServiceBinder);
            Log.i(LogTag, "connectHwCameraServiceLocked success!");
            // Listeners for stream types 0, 1 and 2 are registered once, on the first successful
            // connection; their return codes are ignored.
            ArCameraAccessories.setListener(0);
            ArCameraAccessories.setListener(1);
            ArCameraAccessories.setListener(2);
            Log.i(LogTag, "setListener success!");
        }
    }
    /**
     * Every wrapper below follows the same pattern. It gets the service, returns -1 if
     * unavailable, and otherwise returns the remote result. A RemoteException leaves ret at -1.
     */
    public static synchronized int processJpegEncoder(int srcYuvBuf, int dstJpegBuf) {
        Log.i(LogTag, "processJpegEncoder");
        IHwCameraResourceService hwCameraService = getHwCameraService();
        if (hwCameraService == null) {
            Log.e(LogTag, "hwCameraService is unavaliable");
            return RET_FAILURE;
        }

        int ret = RET_FAILURE;
        try {
            ret = hwCameraService.processJpegEncoder(srcYuvBuf, dstJpegBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(LogTag, "hwCameraService service will be reset");

        }
        return ret;
    }

    public static synchronized int copybit(int srcYuvBuf, int dstRGBABuf, int flipMirror, int rotation) {
        Log.i(LogTag, "copybit");
        IHwCameraResourceService hwCameraService = getHwCameraService();
        if (hwCameraService == null) {
            Log.e(LogTag, "hwCameraService is unavaliable");
            return RET_FAILURE;
        }

        int ret = RET_FAILURE;
        try {
            ret = hwCameraService.copybit(srcYuvBuf, dstRGBABuf, flipMirror, rotation);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(LogTag, "hwCameraService service will be reset");

        }
        return ret;
    }

    /**
     * buf is dereferenced by the log line before the remote call, so a null buffer throws
     * NullPointerException rather than returning -1.
     */
    public static synchronized int registerBuffer(int streamType, HardwareBuffer buf, int index, int width,  int height, int stride) {
        Log.i(LogTag, "registerBuffer");
        IHwCameraResourceService hwCameraService = getHwCameraService();
        if (hwCameraService == null) {
            Log.e(LogTag, "hwCameraService is unavaliable");
            return RET_FAILURE;
        }

        int ret = RET_FAILURE;
        try {
            Log.i(LogTag,"sksk"+buf.toString()+" "+buf.getWidth()+" "+buf.getHeight());
            ret = hwCameraService.registerBuffer(streamType, buf, index, width, height, stride);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(LogTag, "hwCameraService service will be reset");

        }
        return ret;
    }

    public static synchronized int queueBuffer(int streamType, int index) {
        Log.i(LogTag, "queueBuffer");
        IHwCameraResourceService hwCameraService = getHwCameraService();
        if (hwCameraService == null) {
            Log.e(LogTag, "hwCameraService is unavaliable");
            return RET_FAILURE;
        }

        int ret = RET_FAILURE;
        try {
            Log.i(LogTag, "=====hwCameraService.queueBuffer.start==");
            ret = hwCameraService.queueBuffer(streamType, index);
            Log.i(LogTag, "=====hwCameraService.queueBuffer.end==");
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(LogTag, "hwCameraService service will be reset");
        }
        return ret;
    }

    /**
     * Remembers its stream type so that frames from the service reach ArInterface.onFrame tagged
     * with the stream they came from.
     */
    public static class CameraResourceListener extends IHwCameraResourceListener.Stub {
        private int mStreamType = 0;
        public CameraResourceListener(int type){
            mStreamType = type;
        }
        @Override
        public void onFrame(int index, long timestamp) throws RemoteException{

            Log.i(LogTag, "======IHwCameraResourceListener.index  ======" + index);
            Log.i(LogTag, "======IHwCameraResourceListener.timestamp======" + timestamp);
            ArInterface.onFrame(mStreamType, index, timestamp);
        }
    }

    /**
     * Creates a new listener object on each call, so calling it again for the same stream type
     * passes the service a different listener.
     */
    public static synchronized int setListener(int streamType) {
        Log.i(LogTag, "setListener");
        IHwCameraResourceService hwCameraService = getHwCameraService();
        if (hwCameraService == null) {
            Log.e(LogTag, "hwCameraService is unavaliable");
            return RET_FAILURE;
        }

        int ret = RET_FAILURE;
        try {
            Log.i(LogTag, "=====hwCameraService.setListener.start==");
            ret = hwCameraService.setListener(streamType, new CameraResourceListener(streamType));
            Log.i(LogTag, "=====hwCameraService.setListener.end==");
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(LogTag, "hwCameraService service will be reset");
        }
        return ret;
    }

    public static synchronized int unregisterBuffer(int streamType, int index) {
        Log.i(LogTag, "unregisterBuffer");
        IHwCameraResourceService hwCameraService = getHwCameraService();
        if (hwCameraService == null) {
            Log.e(LogTag, "hwCameraService is unavaliable");
            return RET_FAILURE;
        }

        int ret = RET_FAILURE;
        try {
            ret = hwCameraService.unregisterBuffer(streamType, index);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(LogTag, "hwCameraService service will be reset");
        }
        return ret;
    }

}
