// Stand-in for the iFlytek speech SDK (not available here): the callbacks of one utterance.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onSpeakBegin();
    void onSpeakProgress(int progress, int beginPos, int endPos);
    void onSpeakPaused();
    void onSpeakResumed();
    void onBufferProgress(int progress, int beginPos, int endPos, String info);
    void onCompleted(SpeechError error);
    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
