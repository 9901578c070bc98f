/*
 * Defines the contract that a speech-synthesis engine implements, along with the parameter classes
 * parsed from JSON, where each Params subclass pairs the vendor code with one payload object. A
 * caller inits an engine, may change settings, and then requests speech. Results come back
 * asynchronously through InitListener and SpeekListener, and destroy releases the engine.
 */
package com.lj.ljshell.speech.synthesizer;

import android.content.Context;

public interface ISynthesizer {

    /** 科大讯飞 */
    final static int VENDOR_IFLYTEK = 101;

    // @Params 参数 /////////////////////////////////////////////////////////////
    static class Params {
        /** 使用的厂商，VENDOR_xxx */
        public int vendor;
    }

    // @InitParam
    static class InitParams extends Params {
        public InitProps props;
    }
    static class InitProps {
    }

    // @SettingParam
    static class SettingParams extends Params {
        public SettingProps settings;
    }
    /**
     * When Gson parses JSON that omits a field, these defaults remain, because the class has a
     * no-argument constructor; volume and speed reach the engine as decimal strings.
     */
    static class SettingProps {
        /** 人声 ; 0:女,其他:男 */
        public int voicePeople = 0;
        /** 音量 */
        public int voiceVolume = 50;
        /** 语速 */
        public int voiceSpeed = 50;
        /** 播放 ; false 时只合成到文件，不播放 */
        public boolean playAudio = true;
    }

    // @SpeekParam
    static class SpeekParams extends Params {
        public SpeekProps info;
    }
    static class SpeekProps {
        /** 要合成的文本 */
        public String text = "";
        /** 唯一标记 */
        public String id = "";
    }

    // @CloseParam
    static class CloseParams extends Params {
    }

    interface InitListener {
        void onInit(int result);
    }
    interface SpeekListener {
        void onSpeeking(String id, int result, String errorDes, String audioPath);
    }

    // Interface Function ////////////////////////////////////////////////////
    void init(Context context, InitProps props, InitListener listener);
    void setSetting(SettingProps settings);
    SettingProps getSetting();
    void speeking(Context context, SpeekProps speekProps, SpeekListener listener);
    void destroy();
}
