// Stand-in for the BBB pen SDK (not available here): the events that the pen driver reports.
package com.bbb.bpen.delegate;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.bbb.bpen.model.PointData;

import java.util.List;

public interface BlueDelegate {
    void didDiscoverWithPen(BluetoothDevice device, int rssi);
    void didConnect(BluetoothDevice device, int result, int preState);
    void didConnectFail(BluetoothGatt gatt, int status, int preState);
    void didDisconnect(BluetoothDevice device, int resultCode, int preState);
    void unsynchronizedDataWithPercentage(float percentage);
    void notifyDataSynchronizationMode(int mode);
    void notifyBoundMobile(String number);
    void notifySyncComplete();
    void notifyContinueToUseSuccess();
    void notifyContinueToUseFail();
    void notifyModel(String model);
    void notifyBatchPointData(List<PointData> points);
    void notifyBattery(int battery);
    void notifyFirmwareWithNewVersion(String version);
    void notifyRealTimePointData(List<PointData> points);
}
