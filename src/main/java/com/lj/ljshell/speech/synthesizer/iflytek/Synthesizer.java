/*
 * Implements ISynthesizer with the com.iflytek.cloud SDK, running a local engine whose voice
 * resources load from app assets. The SDK utility is created once per process, and each instance
 * then builds its own synthesizer. Settings are pushed into the engine lazily, on the first speak
 * after construction or after a settings change.
 */
package com.lj.ljshell.speech.synthesizer.iflytek;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;
import com.lj.ljshell.ljshell;
import com.lj.ljshell.speech.synthesizer.ISynthesizer;

public class Synthesizer implements ISynthesizer {

    private SpeechSynthesizer mSpeechSynthesizer = null; // 语音合成对象
    /**
     * False means mSettingProps has not yet been pushed into the engine; setSetting clears it, and
     * speeking sets it after calling setParam.
     */
    private boolean mIsParamSetted = false;
    private SettingProps mSettingProps = new SettingProps();
    /**
     * One fixed file under the app's SD card folder, shared by every synthesis of this instance
     * and reported in each completion whether or not audio was played.
     */
    private String mSaveAudioPath = ljshell.getSDCardPath() + "/" + ljshell.getAppDocRootName() + "/" + ljshell.getAppSchemeName() + "/tmp/_speechsynthesizer_.pcm";

    /**
     * Static, so instances created after a close reuse the process-wide SDK utility instead of
     * creating it again.
     */
    private static boolean sInitSDK = false; // SDK 全局初始化只做一次

    public Synthesizer (){
    }

    @Override
    public void init(final Context context, InitProps props, final InitListener listener) {
        if (!sInitSDK) {
            //TODO 这里的 appid 要改动
            // 设置你申请的应用appid
            SpeechUtility.createUtility(context, "appid=YOUR_APP_ID,engine_mode=msc");
            sInitSDK = true;
        }

        // Creation returns at once, while the SDK reports readiness later through this callback,
        // which passes its result code on unchanged.
        mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(context, new com.iflytek.cloud.InitListener() {
            @Override
            public void onInit(int result) {
                listener.onInit(result);
            }
        });
    }

    @Override
    public void setSetting(SettingProps settings) {
        if (settings == null) return;

        mSettingProps = settings;
        // Forces setParam to run on the next speak, so a new voice, speed or volume takes effect
        // there rather than immediately.
        mIsParamSetted = false;
    }
    public SettingProps getSetting() {
        return mSettingProps;
    }

    @Override
    public void speeking(Context context, final SpeekProps speekProps, final SpeekListener listener) {

        // Covers speaking before init or after destroy, as well as missing text; the reply then
        // has the id "No id" and code -1.
        if (mSpeechSynthesizer == null || speekProps == null || speekProps.text == null) {
            listener.onSpeeking("No id", -1, "Params is wrong", "");
            return ;
        }

        if (!mIsParamSetted) {
            setParam(context);
            mIsParamSetted = true;
        }

        // Only one utterance runs at a time: a busy engine is stopped, and code -2 is reported
        // through the new request's listener before the new text starts.
        if (mSpeechSynthesizer.isSpeaking()) {
            mSpeechSynthesizer.stopSpeaking();
            listener.onSpeeking(speekProps.id, -2, "Speeking is cancel", "");
        }

        SynthesizerListener synthesizerListener = new SynthesizerListener() {
            @Override
            public void onSpeakBegin() {
            }

            @Override
            public void onSpeakProgress(int progress, int beginPos, int endPos) {
            }

            @Override
            public void onSpeakPaused() {
            }

            @Override
            public void onSpeakResumed() {
            }

            @Override
            public void onBufferProgress(int progress, int beginPos, int endPos, String info) {
            }

            @Override
            public void onCompleted(SpeechError speechError) {
                // A null error means success, giving code 0 and "success"; otherwise the SDK error
                // code and description are passed on, each time with the save path.
                if (listener != null) {
                    listener.onSpeeking(speekProps.id,
                            speechError == null ? 0 : speechError.getErrorCode(),
                            speechError == null ? "success" : speechError.getErrorDescription(),
                            mSaveAudioPath);
                }
            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {
            }
        };

        // With playAudio true, the text plays on the music stream and is also saved via
        // tts_audio_path; with false, the audio is only written to mSaveAudioPath.
        if (mSettingProps.playAudio) {
            mSpeechSynthesizer.startSpeaking(speekProps.text, synthesizerListener);
        } else {
            // 只合成音频到文件，不播放
            mSpeechSynthesizer.synthesizeToUri(speekProps.text, mSaveAudioPath, synthesizerListener);
        }
    }


    @Override
    public void destroy() {
        if(mSpeechSynthesizer != null) {
            mSpeechSynthesizer.destroy();
            mSpeechSynthesizer = null;
        }
    }


    /**
     * Clearing all parameters first stops values from an earlier configuration from lingering;
     * voice_name and the .jet resource both come from voicePeople, so they stay matched.
     */
    private void setParam(Context context) {
        // 清空参数
        mSpeechSynthesizer.setParameter("params", null);
        // 根据合成引擎设置相应参数
        mSpeechSynthesizer.setParameter("engine_type", "local");
        // 设置本地合成资源路径
        mSpeechSynthesizer.setParameter("tts_res_path", getResourcePath(context));

        //设置合成发音人
        mSpeechSynthesizer.setParameter("voice_name", getVoicePeopleName());
        //设置合成语速
        mSpeechSynthesizer.setParameter("speed", String.valueOf(mSettingProps.voiceSpeed));
        //设置合成音调
        mSpeechSynthesizer.setParameter("pitch", "50");
        //设置合成音量
        mSpeechSynthesizer.setParameter("volume", String.valueOf(mSettingProps.voiceVolume));

        //设置播放器音频流类型
        mSpeechSynthesizer.setParameter("stream_type", String.valueOf(AudioManager.STREAM_MUSIC));
        // 设置播放合成音频打断音乐播放
        mSpeechSynthesizer.setParameter("request_audio_focus", "true");

        // 设置音频保存路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mSpeechSynthesizer.setParameter("audio_format", "pcm");
        mSpeechSynthesizer.setParameter("tts_audio_path", mSaveAudioPath);
    }

    private String getResourcePath(Context context) {
        // Joins two asset resource paths with a semicolon; with voicePeople 0 they name common.jet
        // and xiaoyan.jet under speechsynthesizer/iflytek.
        String tmpPath = ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets,"speechsynthesizer/iflytek" + "/" + "common.jet");
        tmpPath += ";";
        tmpPath += ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets,"speechsynthesizer/iflytek" + "/" + getVoicePeopleName() + ".jet");
        return tmpPath;
    }

    private String getVoicePeopleName() {
        // Any value other than 0, for example 1 or -1, selects xiaofeng.
        return mSettingProps.voicePeople == 0 ? "xiaoyan" : "xiaofeng";
    }
}
