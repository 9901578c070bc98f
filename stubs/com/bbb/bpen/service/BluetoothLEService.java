// Stand-in for the BBB pen SDK (not available here): the bound service that keeps the app's
// delegate, to which BiBiCommand reports what the pen does.
package com.bbb.bpen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bbb.bpen.binder.BiBiBinder;
import com.bbb.bpen.delegate.BlueDelegate;

public class BluetoothLEService extends Service {

    private static BlueDelegate sBlueDelegate = null;

    private final BiBiBinder mBinder = new BiBiBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setblueDelegate(BlueDelegate delegate) {
        sBlueDelegate = delegate;
    }

    /** The delegate that the bound app set, or null before that. */
    public static BlueDelegate getBlueDelegate() {
        return sBlueDelegate;
    }
}
