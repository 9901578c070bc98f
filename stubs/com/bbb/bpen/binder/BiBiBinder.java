// Stand-in for the BBB pen SDK (not available here): the binder that BluetoothLEService hands out.
package com.bbb.bpen.binder;

import android.os.Binder;

import com.bbb.bpen.service.BluetoothLEService;

public class BiBiBinder extends Binder {

    private final BluetoothLEService mService;

    public BiBiBinder(BluetoothLEService service) {
        mService = service;
    }

    public BluetoothLEService getService() {
        return mService;
    }
}
