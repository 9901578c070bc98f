// Stand-in for the BBB pen SDK (not available here): the pen commands, carried out through
// Android's Bluetooth LE API. Each pen found and each connection change goes to the delegate that
// the app set on BluetoothLEService. The pen's own notices (battery, points) are not read here.
package com.bbb.bpen.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.bbb.bpen.service.BluetoothLEService;

public class BiBiCommand {

    private static ScanCallback sScanCallback = null;
    private static BluetoothGatt sGatt = null;
    private static BluetoothDevice sConnectedDevice = null;

    /** Starts a Bluetooth LE scan; false when Bluetooth is off. */
    public static boolean startScanWithQueue(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        sScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothLEService.getBlueDelegate().didDiscoverWithPen(result.getDevice(), result.getRssi());
            }
        };
        adapter.getBluetoothLeScanner().startScan(sScanCallback);
        return true;
    }

    public static void stopscan(Context context) {
        ScanCallback callback = sScanCallback;
        sScanCallback = null;
        if (callback != null) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(callback);
        }
    }

    /** Connects to the pen at address; the delegate hears didConnect, didConnectFail or, later, didDisconnect. */
    public static void connect(Context context, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        sGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            private int mState = BluetoothProfile.STATE_CONNECTING;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (gatt != sGatt) {
                    return;  // a closed connection
                }
                int preState = mState;
                mState = newState;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    sConnectedDevice = gatt.getDevice();
                    BluetoothLEService.getBlueDelegate().didConnect(gatt.getDevice(), status, preState);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    sGatt = null;
                    if (preState == BluetoothProfile.STATE_CONNECTING) {
                        BluetoothLEService.getBlueDelegate().didConnectFail(gatt, status, preState);
                    } else {
                        sConnectedDevice = null;
                        BluetoothLEService.getBlueDelegate().didDisconnect(gatt.getDevice(), status, preState);
                    }
                }
            }
        });
    }

    public static void disconnect(Context context) {
        if (sGatt != null) {
            sGatt.disconnect();
        }
    }

    /** The pen that is connected now, or null. */
    public static BluetoothDevice getConnectedDevice() {
        return sConnectedDevice;
    }
}
