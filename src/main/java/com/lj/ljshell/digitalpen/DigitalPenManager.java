/*
 * Bridges the Cocos2d-x side and one digital pen. The game calls init with a request id, then the
 * command methods, and each is passed straight to the pen. The pen answers asynchronously through
 * the DigitalPenDelegate methods, which all funnel into sendEvent. That method wraps each answer
 * as JSON and hands it to Cocos2dxHelper with type 4500 and the request id from the latest init.
 * Scan results are remembered by MAC so that connect, which receives only a MAC string, can give
 * the pen its own DeviceInfo record.
 */
package com.lj.ljshell.digitalpen;

import android.util.Log;

import com.google.gson.Gson;
import com.lj.ljshell.digitalpen.bbb.BBBPen;
import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton between requests from the Cocos2d-x side and the digital pen. The pen
 * answers through its delegate, so every event is sent through sendResult under the request id
 * that init was called with, as {"type":..,"code":..,"data":..}.
 */
public class DigitalPenManager implements DigitalPen.DigitalPenDelegate {

    private DigitalPen mPen = null;
    /**
     * Overwritten by each init. Every later event goes out under the newest id, whichever command
     * caused it.
     */
    private int mRequestId = 0;
    /** Pens from the scan, by MAC, so that connect can name one. */
    private final Map<String, DigitalPen.DeviceInfo> mScannedDevices = new HashMap<String, DigitalPen.DeviceInfo>();

    // 单例 /////////////////////////////////////////////////////
    private static DigitalPenManager sDigitalPenManager;
    /**
     * Synchronized so that two threads cannot each create an instance. The one instance lives for
     * the whole process, so tests see state left by earlier tests.
     */
    public static synchronized DigitalPenManager getInstance() {
        if (sDigitalPenManager == null) {
            sDigitalPenManager = new DigitalPenManager();
        }
        return sDigitalPenManager;
    }
    private DigitalPenManager() { }


    // Interface Function ////////////////////////////////////////////////////
    /** Creates the BBB pen, the only vendor here, and inits it; its events go to requestId. */
    public void init(int requestId) {
        mRequestId = requestId;
        // Each call creates a fresh pen. mScannedDevices is not cleared, so MACs from earlier
        // scans stay in the map.
        mPen = new BBBPen();
        // No Bluetooth key is passed. ljshell.thisPage must already have been set by the
        // activity's onCreate.
        mPen.init(ljshell.thisPage, null, this);
    }

    /**
     * Like every command below, this needs init first, because mPen is null until then.
     */
    public void startScan() {
        mPen.startScan();
    }

    public void endScan() {
        mPen.endScan();
    }

    /** paramsJson: {"mac":"..."}, the MAC of a pen that the scan reported. */
    public void connect(String paramsJson) {
        try {
            // A MAC that no scan reported gives null here, and the pen receives that null.
            // Malformed JSON or a missing "mac" key throws a JSONException, which is only logged,
            // so the game gets no answer.
            mPen.connect(mScannedDevices.get(new JSONObject(paramsJson).getString("mac")));
        } catch (Exception ex) {
            Log.e("DigitalPenManager.connect", ex.toString());
        }
    }

    public void disconnect() {
        mPen.disconnect();
    }

    public void open() {
        mPen.open();
    }

    public void getBatteryCapacity() {
        mPen.getBatteryCapacity();
    }

    // DigitalPenDelegate ////////////////////////////////////////////////////
    @Override
    public void onInit(int result) {
        sendEvent("init", result, null);
    }

    @Override
    public void onScan(int result) {
        sendEvent("scan", result, null);
    }

    @Override
    public void onScanDevice(List<DigitalPen.DeviceInfo> devices) {
        // A later report of the same MAC replaces the earlier record; the map is never emptied.
        for (DigitalPen.DeviceInfo device : devices) {
            mScannedDevices.put(device.mDeviceMac, device);
        }
        // Only the devices of this report are sent, not the whole map. They go as a JSON array
        // with code 0.
        sendEvent("scanDevice", 0, devices);
    }

    @Override
    public void onConnect(int result, DigitalPen.DeviceInfo deviceInfo) {
        sendEvent("connect", result, deviceInfo);
    }

    @Override
    public void onDisconnect(int result, DigitalPen.DeviceInfo deviceInfo) {
        sendEvent("disconnect", result, deviceInfo);
    }

    @Override
    public void onOpen(int result) {
        sendEvent("open", result, null);
    }

    @Override
    public void onPenInfo(DigitalPen.PenInfo penInfo) {
        // penInfo, battery and data carry no result of their own, so their code is always 0.
        sendEvent("penInfo", 0, penInfo);
    }

    @Override
    public void onBattery(DigitalPen.BatteryData batteryData) {
        sendEvent("battery", 0, batteryData);
    }

    @Override
    public void onData(DigitalPen.PenData penData) {
        sendEvent("data", 0, penData);
    }

    // 发送 ////////////////////////////////////////////////////
    private void sendEvent(String type, int result, Object data) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("code", result);
            // Without data the key is left out, e.g. {"type":"init","code":0}. With data, Gson
            // writes the public fields by name and skips the transient mOriginDeviceInfo and any
            // null fields. JSONTokener.nextValue then parses that text back into a JSONObject or
            // JSONArray, so data nests as JSON rather than as a quoted string.
            if (data != null) {
                // The data classes' field names are the keys.
                json.put("data", new JSONTokener(new Gson().toJson(data)).nextValue());
            }
            sendResult(mRequestId, json);
        } catch (Exception ex) {
            Log.e("sendEvent", ex.toString());
        }
    }

    private void sendResult(int requestId, JSONObject json) {
        try {
            // The length passed on is the UTF-8 byte count, which is larger than the string length
            // once any non-ASCII character appears. The tests show that 4500 marks pen answers,
            // while speech answers use 4400.
            byte[] bytes = json.toString().getBytes("UTF8");
            Cocos2dxHelper.SendJavaReturnBuf(4500, requestId, 0, 0, bytes.length, bytes);
        } catch (Exception e) {
            Log.e("sendResult", e.toString());
        }
    }
}
