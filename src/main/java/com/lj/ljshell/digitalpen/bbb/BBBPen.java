/*
 * Adapts a Bluetooth LE pen library to the DigitalPen callback interface, using BiBiCommand static
 * calls and a bound BluetoothLEService. init binds the service. Once it is bound, the service
 * connection registers blueDelegate, so library events come back as onScanDevice, onConnect,
 * onDisconnect, onBattery and onData calls. mCurrentDevice holds the single device being handled
 * and its status: connect sets it to CONNECTING, and the delegate callbacks move it on or clear
 * it. mPenInfo is built in didConnect and cleared by disconnect(), and live points are dropped
 * while it is null.
 */
package com.lj.ljshell.digitalpen.bbb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.bbb.bpen.binder.BiBiBinder;
import com.bbb.bpen.command.BiBiCommand;
import com.bbb.bpen.delegate.BlueDelegate;
import com.bbb.bpen.model.PointData;
import com.bbb.bpen.service.BluetoothLEService;
import com.lj.ljshell.digitalpen.DigitalPen;
import com.lj.ljshell.ljshell;

import java.util.ArrayList;
import java.util.List;

public class BBBPen extends DigitalPen {
    private static final String TAG = "com.lj.ljshell.digitalpen.bbb.BBBPen";
    private boolean mIsScanning = false;
    /**
     * Replaced on every new connection attempt; the delegate callbacks compare its address with
     * the event's device before changing it.
     */
    private DeviceStatusInfo mCurrentDevice = null;
    private PenInfo mPenInfo = null;
    private PenTime mPenTime = null;
    private BluetoothLEService service = null;  // 服务
    private boolean isBound = false;
    public int status=0;

    /**
     * Set by getBatteryCapacity and consumed by the next battery notification, so several requests
     * before one notification yield a single onBattery report.
     */
    private boolean mIsGetBattery = false;

    @Override
    public void init(Context context, byte[] bluetoothKey, DigitalPenDelegate delegate) {
        try {
            super.init(context, bluetoothKey, delegate);

            // 启动服务
            Intent mIntent = new Intent(ljshell.thisPage, BluetoothLEService.class);
            // bindService is asynchronous, so onInit(0) can be reported before onServiceConnected
            // has run and the delegate has been registered. The bind comes first, so it stays in
            // place even when a later check fails.
            if (!ljshell.thisPage.bindService(mIntent, conn, Context.BIND_AUTO_CREATE)) {
                onInit(-4);
                return;
            }
            // Result codes: -4 bind failure or exception, -2 no location provider enabled, -1
            // Bluetooth off or absent, 0 success.
            if (!gpsIsOpen(context)) {
                onInit(-2);
                return;
            }
            if (!bluetoothIsEnabled()) {
                onInit(-1);
                return;
            }
            onInit(0);
        } catch (Exception e) {
            onInit(-4);
            Log.e(TAG, e.toString());
        }
    }

    // 开始搜索
    @Override
    public void startScan() {
        try {
            // Stopping first means a scan already in progress is restarted rather than duplicated.
            // Results arrive later through didDiscoverWithPen.
            endScan();
            if (!BiBiCommand.startScanWithQueue(ljshell.thisPage))  // 扫描失败
            {
                onScan(-3);
            }
            mIsScanning = true;
        } catch (Exception e) {
            onScan(-4);
            Log.e(TAG, e.toString());
        }
    }

    // 停止搜索
    @Override
    public void endScan() {
        try {
            BiBiCommand.stopscan(ljshell.thisPage);
            mIsScanning = false;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void connect(DeviceInfo deviceInfo) {
        try {
            // For a repeat request on the same address: DISCONNECTED drops the old record and
            // reconnects, and CONNECTING ignores the duplicate. DISCONNECTING falls through to a
            // fresh connect. CONNECTED, OPENING and OPENED report success at once with RSSI 0.
            if (mCurrentDevice != null && mCurrentDevice.mBleDevice.getAddress().equals(deviceInfo.mDeviceMac)) {
                // 和本次搜索的蓝牙地址相同的需要判断其是否已经连接 并返回回调
                if(mCurrentDevice.mStatus == DeviceStatusInfo.DISCONNECTED) {
                    mCurrentDevice = null;
                }else if (mCurrentDevice.mStatus == DeviceStatusInfo.CONNECTING) {
                    return;
                }else if (mCurrentDevice.mStatus == DeviceStatusInfo.DISCONNECTING) {
                    // 正在断开，继续重新连接
                }else {
                    onConnect(0, convertDeviceInfo(mCurrentDevice.mBleDevice, 0));  // mCurrentDevice.mBleDevice 当前连接设备
                    return;
                }
            }
            endScan();  // 结束扫描 若正在扫描，则停止扫描
            // Runs while mCurrentDevice still names the previous pen, so that pen is marked
            // DISCONNECTING and told to disconnect before the record is replaced.
            disconnect();
            mCurrentDevice = new DeviceStatusInfo();
            mCurrentDevice.mStatus = DeviceStatusInfo.CONNECTING;
            // The cast requires a DeviceInfo produced by convertDeviceInfo. Any other origin
            // object throws, and the exception is only logged, with no onConnect call.
            mCurrentDevice.mBleDevice = (BluetoothDevice) deviceInfo.mOriginDeviceInfo;
            BiBiCommand.connect(ljshell.thisPage, mCurrentDevice.mBleDevice.getAddress());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void disconnect() {
        try {
            if (mCurrentDevice != null && mCurrentDevice.mStatus != DeviceStatusInfo.DISCONNECTED) {  // 当前设备存在，并且尚未断开
                mCurrentDevice.mStatus = DeviceStatusInfo.DISCONNECTING;
                BiBiCommand.disconnect(ljshell.thisPage);
            }
            mPenInfo = null;  
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void open() {
        try {
            // No command is sent to the pen; the result depends only on the stored status. OPENED
            // or CONNECTED give 0, OPENING gives no callback, and a missing device or any other
            // status gives -5.
            if (mCurrentDevice == null) {
                onOpen(-5);
                return;
            }
            if (mCurrentDevice.mStatus == DeviceStatusInfo.OPENED) {
                onOpen(0);
                return;
            } else if (mCurrentDevice.mStatus == DeviceStatusInfo.OPENING) {
                return;
            } else if (mCurrentDevice.mStatus != DeviceStatusInfo.CONNECTED) {
                onOpen(-5);
                return;
            }
            onOpen(0);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void getMemoryFillLevel() {
    }

    @Override
    public void getBatteryCapacity() {
        // Only arms the flag; the value is delivered asynchronously from notifyBattery.
        mIsGetBattery = true;
    }

    @Override
    public void clearMemory() {
    }

    class DeviceStatusInfo {
        final static int CONNECTING    = 0;
        final static int CONNECTED     = 1;
        final static int DISCONNECTING = 2;
        final static int DISCONNECTED  = 3;
        final static int OPENING       = 4;
        final static int OPENED        = 5;
        /**
         * A fresh record starts as DISCONNECTED, but connect overwrites it with CONNECTING
         * straight away.
         */
        int                 mStatus = DISCONNECTED;
        BluetoothDevice mBleDevice = null;
    }

    // 返回获得的设备信息
    private DeviceInfo convertDeviceInfo(BluetoothDevice bleDevice, int rssi) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mDeviceName = bleDevice.getName();
        deviceInfo.mDeviceMac = bleDevice.getAddress();
        deviceInfo.mDeviceRssi = rssi;  // 该设备的信号强度，以dBm 为单位
        deviceInfo.mOriginDeviceInfo = bleDevice;  // 蓝牙设备
        return  deviceInfo;
    }

    /**
     * 判断GPS是否可用
     */
    private boolean gpsIsOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        //判断定位模块是否开启
        boolean isOpenGPS    = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isOpenPASSIVE = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        boolean isOpenNETWORK = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Any one of the three providers being enabled is enough for init to continue.
        return (isOpenGPS || isOpenNETWORK || isOpenPASSIVE);
    }

    /**
     *  判断蓝牙是否可用
     */
    private boolean bluetoothIsEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth hardware, which is treated the
        // same as Bluetooth being switched off.
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Can not get default bluetooth adapter");
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 绑定状态
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            isBound = true;
            Log.d("blueDelegate ", " blueDelegate ");
            // 获取服务的操作对象
            BiBiBinder binder = (BiBiBinder) iservice;
            service = binder.getService();
            service.setblueDelegate(blueDelegate);  // BiBi 设置代理
        }
    };

    /**
     * 代理回调
     */
    BlueDelegate blueDelegate = new BlueDelegate() {
        @Override
        public void didDiscoverWithPen(BluetoothDevice bleDevice, int rssi) {
            Log.d("blueDelegate", "blueDelegatedata " + bleDevice.getAddress() + "  " + rssi + "  " + bleDevice.getName());
            // Each discovery is wrapped in a one-element list, so onScanDevice runs once per
            // advertisement and can repeat for the same pen.
            List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
            devices.add(convertDeviceInfo(bleDevice, rssi));  // 保留符合的设备信息（名字，蓝牙地址，rssi，蓝牙设备）
            onScanDevice(devices);
        }

        @Override
        public void didConnect(BluetoothDevice bleDevice, int result, int preState) {
            Log.d("blueDelegate", "didConnect  智能笔蓝牙连接成功 " + BiBiCommand.getConnectedDevice());
            mPenInfo = new PenInfo();
            // Name and MAC come from the requested device, while the serial comes from the device
            // that reported the connection. With no current record, name and MAC are empty.
            mPenInfo.mName = (mCurrentDevice == null ? "" : mCurrentDevice.mBleDevice.getName());
            mPenInfo.mMac = (mCurrentDevice == null ? "" : mCurrentDevice.mBleDevice.getAddress());
            mPenInfo.mSerial = bleDevice.getAddress();
            mPenInfo.mHardVersion = "";
            mPenInfo.mSoftVersion = "";
            mPenInfo.mTime = -1;
            //将连接成功的结果反馈
            onConnect(0, convertDeviceInfo(bleDevice, 0));
            if (mCurrentDevice != null && mCurrentDevice.mBleDevice.getAddress().equals(bleDevice.getAddress())) {
                mCurrentDevice.mStatus = DeviceStatusInfo.CONNECTED;
            }
            onPenInfo(mPenInfo);
        }

        @Override
        public void didConnectFail(BluetoothGatt gatt, int status, int preState) {
            // Falls back to the GATT's device when no record exists. Dropping the record lets the
            // next connect start fresh instead of hitting the CONNECTING guard.
            onConnect(-3, convertDeviceInfo(mCurrentDevice != null ? mCurrentDevice.mBleDevice : gatt.getDevice(), 0));
            if (mCurrentDevice != null) {
                mCurrentDevice = null;
            }
        }
        @Override
        public void didDisconnect(BluetoothDevice bleDevice, int resultCode, int preState) {
            Log.d("blueDelegate", "printHexString Disconnected连接失败  " + BiBiCommand.getConnectedDevice());
            // The record is cleared only for a matching address that is not connecting anew (a
            // late notice of an earlier disconnect), but onDisconnect is always reported with code 0.
            if (mCurrentDevice != null && mCurrentDevice.mStatus != DeviceStatusInfo.CONNECTING && mCurrentDevice.mBleDevice.getAddress().equals(bleDevice.getAddress())) {
                mCurrentDevice = null;
            }
            onDisconnect(0, convertDeviceInfo(bleDevice, 0));
        }

        // 获取同步进度
        // 同步进度，用于非实时同步数据的进度通知
        @Override
        public void unsynchronizedDataWithPercentage(float percentage) {
            Log.d("blueDelegate ", "unsynchronizedDataWithPercentage 已使用 百分之  " +percentage+"  ");
        }

        // This and the following notifications up to the point-data handler are only logged or
        // ignored and produce no DigitalPen callbacks; batch point lists are not forwarded either.
        @Override
        public void notifyDataSynchronizationMode(int arg0) {
        }
        @Override
        public void notifyBoundMobile(String number) {
            Log.d("disconnect ", "notifyBoundMobile 连接失败  笔已经被尾号是 "+number+"手机号绑定了。");
        }
        // 同步完成通知
        @Override
        public void notifySyncComplete() {
            Log.d("blueDelegate ", "同步完成 ");
        }
        @Override
        public void notifyContinueToUseSuccess() {
            Log.d("disconnect ", "notifyContinueToUseSuccess ");
        }
        @Override
        public void notifyContinueToUseFail() {
            Log.d("disconnect ", "notifyContinueToUseFail ");
        }
        // 型号
        @Override
        public void notifyModel(String modelstr) {
            Log.d("disconnect ", "notifyModel  型号 " + modelstr);
        }
        @Override
        public void notifyBatchPointData(List<PointData> pointList_left) {
            Log.d("blueDelegate", "datanotifyBatchPointData ");
        }
        @Override
        public void notifyBattery(final int battery) {
            Log.d("blueDelegate", "notifyBattery 电量 " + battery);
            if (mIsGetBattery){
                BatteryData batteryData = new BatteryData();
                // The serial comes from the pen info set in didConnect, empty after a disconnect.
                batteryData.mPenSerial = (mPenInfo == null ? "" : mPenInfo.mSerial);
                batteryData.mPercent = battery;
                batteryData.mTime = getPenTime();  // 当前笔时间
                onBattery(batteryData);
                mIsGetBattery = false;
            }
        }
        // 升级检测 ；
        @Override
        public void notifyFirmwareWithNewVersion(String arg0) {
        }

        //获取实时笔迹
        //根据点的状态（isStroke_start, isIs_last）确定落笔、抬笔或移动；
        @Override
        public void notifyRealTimePointData(List<PointData> pointList) {
            // Points before didConnect or after disconnect() are discarded, since they would carry
            // no pen serial.
            if (mPenInfo == null) {
                return;
            }

            PenData data = null;
            for (int i = 0; i < pointList.size(); i++) {
                PointData pointData = pointList.get(i);
                if (pointData == null) continue;
                Log.d("blueDelegate", "notifyRealTimePointData 笔迹----x=== " + pointData.get_x() + "---y===" + pointData.get_y());
                data = new PenData();
                // Start takes precedence when a point is flagged as both start and last. The
                // mapping is start 1, last 0, and any other point 2.
                if (pointData.isStroke_start()) {
                    data.mState = 1;
                } else if (pointData.isIs_last()) {
                    data.mState = 0;
                } else {
                    data.mState = 2;
                }
                // For example, paper type 3 and page 12 give "3-12".
                data.mPageAddress = String.valueOf(pointData.getPaper_type()) + "-" + String.valueOf(pointData.getPage_id());
                data.mCoordX = (int) pointData.get_x();
                data.mCoordY = (int) pointData.get_y();
                // Line width is scaled to an integer force, truncating toward zero; 0.257 becomes
                // 25. Coordinates are truncated the same way.
                data.mCoordForce = (int) (100 * pointData.getlinewidth());
                // Stroke number and timestamp are fixed at zero, and every point is marked as live
                // rather than offline.
                data.mStrokeNum = 0;
                data.mTimeLong = 0l;
                data.mIsOFFLine = false;
                data.mPenSerial = mPenInfo.mSerial;  // 笔的编码mac
                onData(data);
            }
        }
    };

    /**
     * Pairs a pen clock reading with the system time taken at the same moment, which gives
     * getPenTime its offset.
     */
    class PenTime {
        long mSystemTime;
        long mPenTime;
    }

    private long getPenTime() {
        long currentTime = System.currentTimeMillis();
        if (mPenTime == null) {
            return currentTime;
        }
        // Advances the pen reading by the system time elapsed since it was captured. For example,
        // mPenTime 1000, mSystemTime 5000 and now 5300 give 1300. With no stored pair, the system
        // time is returned.
        return mPenTime.mPenTime + (currentTime - mPenTime.mSystemTime);
    }
}
