// Stand-in for the Android SDK's framework.aidl declaration, which Debian's aidl does not ship.
package android.hardware;

parcelable HardwareBuffer;
