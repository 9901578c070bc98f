/*
 * Drives one scripted session under Robolectric, playing the game side. It runs speech init, a
 * setting, two utterances and close, then a pen init, scan, connect, open, battery read, stroke
 * and disconnect. Where a real device would act, it injects the event through shadows: scan
 * results through the scanner's callbacks, connection changes through
 * simulateGattConnectionChange, and pen notices through the SDK service's delegate. It asserts
 * nothing; step prints each answer as it arrives, so the printed output is the record to read.
 */
package com.lj.ljshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bbb.bpen.model.PointData;
import com.bbb.bpen.service.BluetoothLEService;
import com.lj.ljshell.digitalpen.DigitalPenManager;
import com.lj.ljshell.speech.synthesizer.SpeechSynthesizer;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts ljshell and plays the Cocos2d-x side (and the pens): it sends speech and pen requests
 * and prints each answer that comes back through Cocos2dxHelper. Run it with
 * mvn -B -ntp test -Dtest=LjshellExample
 */
@RunWith(RobolectricTestRunner.class)
public class LjshellExample {

    /**
     * Index of the first answer in Cocos2dxHelper.RETURNS not yet printed, so each answer prints
     * once, under the step that produced it.
     */
    private int printed = 0;

    private void step(String what) {
        // Runs work posted to the main looper first, because some answers, such as the speech
        // init's, arrive only after that.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("> " + what);
        for (; printed < Cocos2dxHelper.RETURNS.size(); printed++) {
            Cocos2dxHelper.JavaReturn r = Cocos2dxHelper.RETURNS.get(printed);
            System.out.println("  " + r.type + " #" + r.requestId + " " + r.text);
        }
    }

    @Test
    public void run() {
        Robolectric.buildActivity(ljshell.class).setup();
        System.out.println("started " + ljshell.thisPage);

        SpeechSynthesizer speech = SpeechSynthesizer.getInstance();
        speech.init(1, ljshell.thisPage, "{\"vendor\":101,\"props\":{}}");
        step("speech init");
        // With playAudio false the utterances are written to a PCM file, as SpeechSynthesizerTest
        // checks.
        speech.setSetting(2, "{\"vendor\":101,\"settings\":{\"playAudio\":false,\"voiceSpeed\":60}}");
        step("speech setting");
        speech.speeking(3, ljshell.thisPage, "{\"vendor\":101,\"info\":{\"text\":\"你好\",\"id\":\"hello\"}}");
        // Sent before idling, so the second utterance cancels the first. The printout shows a
        // cancel answer and then one success, both under request 4.
        speech.speeking(4, ljshell.thisPage, "{\"vendor\":101,\"info\":{\"text\":\"Good morning\",\"id\":\"morning\"}}");
        step("speech speeking x2");
        speech.close(5, "{}");
        step("speech close");

        // The host binds the pen SDK's service; Bluetooth is on.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BluetoothLEService.class);
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        // Makes bindService for this intent return the service's binder. Without it, the pen init
        // reports -4.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, BluetoothLEService.class), service.onBind(intent));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, init would report -1 and startScan -3.
        shadowOf(adapter).setEnabled(true);

        DigitalPenManager pens = DigitalPenManager.getInstance();
        pens.init(10);
        step("pen init");
        pens.startScan();
        BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice second = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(first).setName("BBB-1");
        shadowOf(second).setName("BBB-2");
        // Walks a copy of the callbacks that startScan registered, so a callback added or removed
        // meanwhile does not change the list being walked.
        for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(0, new ScanResult(first, null, -55, System.nanoTime()));
            callback.onScanResult(0, new ScanResult(second, null, -70, System.nanoTime()));
        }
        step("pen scan: two pens found");
        pens.endScan();
        // Works only because the scan above stored this MAC in the manager.
        pens.connect("{\"mac\":\"00:11:22:33:44:55\"}");
        // The stub's GATT callback turns this into didConnect, which produces the connect and
        // penInfo answers.
        shadowOf(first).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        step("pen connect BBB-1");
        pens.open();
        step("pen open");
        pens.getBatteryCapacity();
        // Reported because getBatteryCapacity asked for it; a notice nobody asked for is dropped.
        BluetoothLEService.getBlueDelegate().notifyBattery(85);
        step("pen battery");
        // The third and fourth arguments mark the first and last point. The three points therefore
        // come out as states 1, 2 and 0, all on page "3-12".
        BluetoothLEService.getBlueDelegate().notifyRealTimePointData(Arrays.asList(
                new PointData(100f, 200f, true, false, 3, 12, 1.2f),
                new PointData(110f, 205f, false, false, 3, 12, 1.4f),
                new PointData(120f, 210f, false, true, 3, 12, 1.1f)));
        step("pen stroke");
        pens.disconnect();
        // disconnect only asks the pen to disconnect. The disconnect answer comes when this state
        // change reaches the stub.
        shadowOf(first).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        step("pen disconnect");
    }
}
