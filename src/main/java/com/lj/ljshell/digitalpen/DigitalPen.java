/*
 * Defines the base for one vendor's digital pen. The host calls init with a context, an optional
 * Bluetooth key and a delegate, then drives the pen through the abstract commands. A subclass
 * reports each outcome by calling the matching protected onXxx method, which passes it unchanged
 * to that delegate, so init must come before any command that can raise an event. The nested
 * classes are plain records for those events. DigitalPenManager turns them into JSON by field
 * name, so renaming a public field changes the keys the game side reads.
 */
package com.lj.ljshell.digitalpen;

import android.content.Context;

import java.util.List;

/**
 * A digital pen of one vendor. Subclasses carry out the commands and report each event through
 * the onXxx methods, which hand it to the delegate given to init.
 */
public abstract class DigitalPen {

    protected Context mContext = null;
    protected byte[] mBluetoothKey = null;
    /**
     * Set only by init. Every onXxx calls it directly, so an event raised before init throws
     * NullPointerException.
     */
    protected DigitalPenDelegate mDelegate = null;

    public interface DigitalPenDelegate {
        void onInit(int result);
        void onScan(int result);
        void onScanDevice(List<DeviceInfo> devices);
        void onConnect(int result, DeviceInfo deviceInfo);
        void onDisconnect(int result, DeviceInfo deviceInfo);
        void onOpen(int result);
        void onPenInfo(PenInfo penInfo);
        void onBattery(BatteryData batteryData);
        void onData(PenData penData);
    }

    // 设备信息
    public static class DeviceInfo {
        public String mDeviceName;
        public String mDeviceMac;
        public int mDeviceRssi;
        /** The vendor's own device object; not sent to the game side. */
        public transient Object mOriginDeviceInfo;
    }

    // 笔信息
    public static class PenInfo {
        public String mName;
        public String mMac;
        public String mSerial;
        public String mHardVersion;
        public String mSoftVersion;
        public long mTime;
    }

    // 电量
    public static class BatteryData {
        public String mPenSerial;
        public int mPercent;
        public long mTime;
    }

    // 笔迹点
    public static class PenData {
        /** 1 down, 2 move, 0 up */
        public int mState;
        /**
         * DigitalPenManagerTest expects the BBB pen to fill this with the page's two numbers
         * joined by a hyphen, as "3-12".
         */
        public String mPageAddress;
        public int mCoordX;
        public int mCoordY;
        /**
         * DigitalPenManagerTest expects a force of 1.257 from the pen to arrive here as 125.
         */
        public int mCoordForce;
        public int mStrokeNum;
        public long mTimeLong;
        public boolean mIsOFFLine;
        public String mPenSerial;
    }

    /**
     * Only stores the references and starts nothing. Calling it again replaces the delegate that
     * later events go to.
     */
    public void init(Context context, byte[] bluetoothKey, DigitalPenDelegate delegate) {
        mContext = context;
        mBluetoothKey = bluetoothKey;
        mDelegate = delegate;
    }

    public abstract void startScan();
    public abstract void endScan();
    public abstract void connect(DeviceInfo deviceInfo);
    public abstract void disconnect();
    public abstract void open();
    public abstract void getMemoryFillLevel();
    public abstract void getBatteryCapacity();
    public abstract void clearMemory();

    protected void onInit(int result) {
        mDelegate.onInit(result);
    }

    protected void onScan(int result) {
        mDelegate.onScan(result);
    }

    protected void onScanDevice(List<DeviceInfo> devices) {
        mDelegate.onScanDevice(devices);
    }

    protected void onConnect(int result, DeviceInfo deviceInfo) {
        mDelegate.onConnect(result, deviceInfo);
    }

    protected void onDisconnect(int result, DeviceInfo deviceInfo) {
        mDelegate.onDisconnect(result, deviceInfo);
    }

    protected void onOpen(int result) {
        mDelegate.onOpen(result);
    }

    protected void onPenInfo(PenInfo penInfo) {
        mDelegate.onPenInfo(penInfo);
    }

    protected void onBattery(BatteryData batteryData) {
        mDelegate.onBattery(batteryData);
    }

    protected void onData(PenData penData) {
        mDelegate.onData(penData);
    }
}
