// Stand-in for the iFlytek speech SDK (not available here): the SDK utility. It only keeps the
// parameters (the appid) it was created with.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    final String mParams;

    private SpeechUtility(String params) {
        mParams = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility(params);
    }
}
