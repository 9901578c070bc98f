// Stand-in for the iFlytek speech SDK (not available here): the engine's init callback.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
