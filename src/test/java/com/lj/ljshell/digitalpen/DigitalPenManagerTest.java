/*
 * Tests DigitalPenManager end to end against the BBB pen and the SDK stubs under Robolectric.
 * startApp binds the SDK service and turns Bluetooth on. Each test then drives the manager as the
 * game would and injects the pen's side through shadows or the service's delegate. Every answer is
 * read back from Cocos2dxHelper.RETURNS as the JSON the game would get. The helpers build on each
 * other: init, then findPen, then connectPen, each leaving the state the next needs.
 */
package com.lj.ljshell.digitalpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.bbb.bpen.model.PointData;
import com.bbb.bpen.service.BluetoothLEService;
import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DigitalPenManagerTest {

    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The singleton is shared by all tests, so its scanned devices and its pen from an earlier
     * test are still there. startApp resets what the assertions depend on.
     */
    private final DigitalPenManager pens = DigitalPenManager.getInstance();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Application app;

    @Before
    public void startApp() {
        Robolectric.buildActivity(ljshell.class).setup();
        app = RuntimeEnvironment.getApplication();
        // The host binds the SDK's service.
        Intent intent = new Intent(app, BluetoothLEService.class);
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, BluetoothLEService.class), service.onBind(intent));
        // Cleared so that initBindsAndReportsReady can tell that this test's init set the delegate
        // again.
        service.setblueDelegate(null);  // a pen of an earlier test set it
        shadowOf(adapter).setEnabled(true);
        // Answers from the activity start and earlier tests are dropped, so indexes count from
        // this test's first answer.
        Cocos2dxHelper.RETURNS.clear();
    }

    /**
     * Every pen answer must carry type 4500 and request id 9, the id that init below passes.
     */
    private static JSONObject answer(int index) throws Exception {
        Cocos2dxHelper.JavaReturn r = Cocos2dxHelper.RETURNS.get(index);
        assertEquals(4500, r.type);
        assertEquals(9, r.requestId);
        return new JSONObject(r.text);
    }

    private static JSONObject last() throws Exception {
        return answer(Cocos2dxHelper.RETURNS.size() - 1);
    }

    private void init() {
        pens.init(9);
        // Idles the main looper so that any work init posted has run before its answer is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scan reports the pen at rssi -60. That stores its MAC in the manager, which connect
     * needs.
     */
    private BluetoothDevice findPen() {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("BBB-1");
        pens.startScan();
        for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(0, new ScanResult(device, null, -60, System.nanoTime()));
        }
        return device;
    }

    private BluetoothDevice connectPen() {
        init();
        BluetoothDevice device = findPen();
        pens.connect("{\"mac\":\"" + MAC + "\"}");
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Drops the init, scanDevice, connect and penInfo answers, so callers see only what
        // follows the connection.
        Cocos2dxHelper.RETURNS.clear();
        return device;
    }

    private static void draw(PointData... points) {
        BluetoothLEService.getBlueDelegate().notifyRealTimePointData(Arrays.asList(points));
    }

    @Test
    public void initBindsAndReportsReady() throws Exception {
        init();
        // The exact text shows that an event without data has no "data" key.
        assertEquals("{\"type\":\"init\",\"code\":0}", last().toString());
        assertTrue(BluetoothLEService.getBlueDelegate() != null);  // bound
    }

    @Test
    public void initReportsLocationOffBluetoothOffAndBindFailure() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        init();
        // Location off with Bluetooth on gives -2.
        assertEquals(-2, last().getInt("code"));

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(adapter).setEnabled(false);
        init();
        assertEquals(-1, last().getInt("code"));

        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLEService.class));
        init();
        // Bluetooth is still off from above, yet -4 is expected, so a failed bind must take
        // precedence over the Bluetooth-off code -1.
        assertEquals(-4, last().getInt("code"));
    }

    @Test
    public void scanReportsEachPenFoundUntilEndScan() throws Exception {
        init();
        findPen();
        // mOriginDeviceInfo does not appear because it is transient. The data is an array holding
        // only this report's pen.
        assertEquals("{\"type\":\"scanDevice\",\"code\":0,\"data\":[{\"mDeviceName\":\"BBB-1\",\"mDeviceMac\":\"" + MAC + "\",\"mDeviceRssi\":-60}]}", last().toString());

        pens.endScan();
        // endScan must unregister the callback that startScan added.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithBluetoothOffFails() throws Exception {
        shadowOf(adapter).setEnabled(false);
        init();
        pens.startScan();
        // Init with Bluetooth off has already reported -1; startScan then answers -3 as type
        // "scan".
        assertEquals("{\"type\":\"scan\",\"code\":-3}", last().toString());
    }

    @Test
    public void connectReportsThePenAndItsInfo() throws Exception {
        init();
        BluetoothDevice device = findPen();
        Cocos2dxHelper.RETURNS.clear();
        pens.connect("{\"mac\":\"" + MAC + "\"}");
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // The rssi is 0 although the scan saw -60, so the connect event carries a freshly built
        // record, not the scanned one.
        assertEquals("{\"type\":\"connect\",\"code\":0,\"data\":{\"mDeviceName\":\"BBB-1\",\"mDeviceMac\":\"" + MAC + "\",\"mDeviceRssi\":0}}", answer(0).toString());
        JSONObject info = answer(1);
        assertEquals("penInfo", info.getString("type"));
        // The pen's serial is expected to equal its MAC.
        assertEquals(MAC, info.getJSONObject("data").getString("mSerial"));
        assertEquals("BBB-1", info.getJSONObject("data").getString("mName"));
        // Exactly two answers: connect, then penInfo, in that order.
        assertEquals(2, Cocos2dxHelper.RETURNS.size());
    }

    @Test
    public void failedConnectionReportsMinusThree() throws Exception {
        init();
        BluetoothDevice device = findPen();
        pens.connect("{\"mac\":\"" + MAC + "\"}");
        // The stub sees the drop while still connecting and calls didConnectFail, which the
        // manager reports as connect -3.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);

        assertEquals("connect", last().getString("type"));
        assertEquals(-3, last().getInt("code"));

        // A failure that comes after the record was cleared is still reported.
        Cocos2dxHelper.RETURNS.clear();
        // Calls didConnectFail directly on a new GATT for the same device. The MAC must come from
        // that GATT's device even though no connection is recorded any more.
        BluetoothLEService.getBlueDelegate().didConnectFail(device.connectGatt(app, false, new BluetoothGattCallback() { }), BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTING);
        assertEquals(-3, last().getInt("code"));
        assertEquals(MAC, last().getJSONObject("data").getString("mDeviceMac"));
    }

    @Test
    public void reconnectWhileDisconnectingKeepsTheNewConnection() throws Exception {
        BluetoothDevice device = connectPen();
        pens.disconnect();
        pens.connect("{\"mac\":\"" + MAC + "\"}");
        // The late notice of the first disconnect, then the new connection.
        BluetoothLEService.getBlueDelegate().didDisconnect(device, 0, BluetoothProfile.STATE_CONNECTED);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        pens.open();
        assertEquals("{\"type\":\"open\",\"code\":0}", last().toString());
    }

    @Test
    public void openNeedsAConnectedPen() throws Exception {
        init();
        pens.open();
        // Open before any connection gives -5.
        assertEquals("{\"type\":\"open\",\"code\":-5}", last().toString());

        connectPen();
        pens.open();
        assertEquals("{\"type\":\"open\",\"code\":0}", last().toString());
    }

    @Test
    public void batteryIsReportedOnceWhenAsked() throws Exception {
        connectPen();
        // The 70 arrives before anyone asked and is dropped. The 80 answers the request, and the
        // 90 is dropped again, so each request yields one answer.
        BluetoothLEService.getBlueDelegate().notifyBattery(70);
        pens.getBatteryCapacity();
        BluetoothLEService.getBlueDelegate().notifyBattery(80);
        BluetoothLEService.getBlueDelegate().notifyBattery(90);

        assertEquals(1, Cocos2dxHelper.RETURNS.size());
        JSONObject battery = answer(0);
        assertEquals("battery", battery.getString("type"));
        assertEquals(MAC, battery.getJSONObject("data").getString("mPenSerial"));
        assertEquals(80, battery.getJSONObject("data").getInt("mPercent"));

        // The pen's notice may come after a disconnect.
        pens.getBatteryCapacity();
        pens.disconnect();
        BluetoothLEService.getBlueDelegate().notifyBattery(60);
        assertEquals(60, last().getJSONObject("data").getInt("mPercent"));
    }

    @Test
    public void strokePointsBecomePenData() throws Exception {
        connectPen();
        draw(new PointData(10.7f, 20f, true, false, 3, 12, 1.257f),
                new PointData(11f, 21f, false, false, 3, 12, 1f),
                new PointData(12f, 22f, false, true, 3, 12, 0.5f));

        assertEquals(3, Cocos2dxHelper.RETURNS.size());
        // Expected conversion: x 10.7 becomes 10 (truncated), force 1.257 becomes 125, page "3-12"
        // comes from the fifth and sixth arguments, and stroke number and time stay 0.
        assertEquals("{\"mState\":1,\"mPageAddress\":\"3-12\",\"mCoordX\":10,\"mCoordY\":20,\"mCoordForce\":125,\"mStrokeNum\":0,\"mTimeLong\":0,\"mIsOFFLine\":false,\"mPenSerial\":\"" + MAC + "\"}",
                answer(0).getJSONObject("data").toString());
        assertEquals(2, answer(1).getJSONObject("data").getInt("mState"));
        assertEquals(0, answer(2).getJSONObject("data").getInt("mState"));
    }

    @Test
    public void disconnectReportsAndDropsLaterPoints() throws Exception {
        BluetoothDevice device = connectPen();
        pens.disconnect();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Sent after the disconnect completed, so it must produce no answer; only the disconnect
        // answer is counted.
        draw(new PointData(1f, 1f, true, false, 3, 12, 1f));

        assertEquals(1, Cocos2dxHelper.RETURNS.size());
        assertEquals("disconnect", answer(0).getString("type"));
        assertEquals(0, answer(0).getInt("code"));
        assertEquals(MAC, answer(0).getJSONObject("data").getString("mDeviceMac"));
    }
}
