// Stand-in for the iFlytek speech SDK (not available here): the process-wide SDK utility. It only
// keeps the parameters it was created with; engines are created after it.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    static SpeechUtility sUtility = null;

    final String mParams;

    private SpeechUtility(String params) {
        mParams = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        sUtility = new SpeechUtility(params);
        return sUtility;
    }
}
