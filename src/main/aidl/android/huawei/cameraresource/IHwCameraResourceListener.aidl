package android.huawei.cameraresource;

interface IHwCameraResourceListener {
    void onFrame(int index, long timestamp);
}
