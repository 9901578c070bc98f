/*
 * Bridges the Cocos2d-x side to one speech engine. Each public call takes a request id and a JSON
 * string, parses it with Gson, forwards it to the current ISynthesizer, and answers with a JSON
 * reply carrying that request id. A small status machine lets repeated or overlapping init
 * requests be answered without building a second engine, and close tears the engine down and
 * resets that status.
 */
package com.lj.ljshell.speech.synthesizer;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.lj.ljshell.speech.synthesizer.iflytek.Synthesizer;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class SpeechSynthesizer {

    /**
     * The engine in use: null before the first init and after close, and kept after a failed init
     * until the next init destroys it.
     */
    private ISynthesizer mSynthesizer = null;
    private class InitStatus { // 初始化引擎状态
        final static int NO = 0;
        final static int INITING = 1;
        final static int SUCCESS = 2;
    }
    /**
     * Moves from NO to INITING when init starts, then to SUCCESS or back to NO in the engine
     * callback; close always returns it to NO.
     */
    private int mInitStatus = InitStatus.NO; // init 为耗时操作，在这里也要做个中间状态

    // 单例 /////////////////////////////////////////////////////
    private static SpeechSynthesizer sSpeechSynthesizer;
    /**
     * Lazily creates the one instance; only this method is synchronized, so the other methods
     * share fields without locking.
     */
    public static synchronized SpeechSynthesizer getInstance() {
        if (sSpeechSynthesizer == null) {
            sSpeechSynthesizer = new SpeechSynthesizer();
        }
        return sSpeechSynthesizer;
    }
    private SpeechSynthesizer() { }


    // Interface Function ////////////////////////////////////////////////////
    public void init(final int requestId, final Context context, String paramsJson) {
        try {
            // A second init while the first is still pending gets code -1, while one after success
            // gets 0 at once without touching the engine.
            if (mInitStatus != InitStatus.NO) {
                if (mInitStatus == InitStatus.SUCCESS) {
                    sendInitResult(requestId, 0, "success");
                } else {
                    sendInitResult(requestId, -1, "Init status is wrong");
                }
                return;
            }

            // A non-null engine here is left over from an init whose SDK callback failed, so it is
            // destroyed before a new one is built.
            if (mSynthesizer != null) {
                mSynthesizer.destroy();
                mSynthesizer = null;
            }

            // JSON without a vendor field leaves it at 0, which matches no vendor and yields
            // "Engine type is wrong"; malformed JSON throws and is reported as -2.
            ISynthesizer.InitParams p = new Gson().fromJson(paramsJson, ISynthesizer.InitParams.class);
            if (p.vendor == ISynthesizer.VENDOR_IFLYTEK){
                mSynthesizer = new Synthesizer();
            }

            if (mSynthesizer == null) {
                sendInitResult(requestId, -1, "Engine type is wrong");
                return ;
            }

            mInitStatus = InitStatus.INITING;
            // Captured for the identity check in the callback; when that check fails, the request
            // that started this init gets no reply at all.
            final ISynthesizer synthesizer = mSynthesizer;
            mSynthesizer.init(context, p.props, new ISynthesizer.InitListener() {
                @Override
                public void onInit(int result) {
                    // The engine was closed or replaced while it was initing.
                    if (mSynthesizer != synthesizer) return;
                    if (result == 0) {
                        mInitStatus = InitStatus.SUCCESS;
                    } else {
                        // A failed result returns the status to NO so a later init is accepted;
                        // the nonzero SDK code itself goes out as the reply code.
                        mInitStatus = InitStatus.NO;
                    }
                    sendInitResult(requestId, result, result == 0 ? "success" : "SDK error");
                }
            });

        } catch (Exception ex){
            Log.e("SpeechSynthesizer.init", ex.toString());
            sendInitResult(requestId, -2, "Exception on init");
        }
    }

    public void setSetting(int requestId, String paramsJson){
        try {
            ISynthesizer.SettingParams p = new Gson().fromJson(paramsJson, ISynthesizer.SettingParams.class);
            // Before any init, or after close, mSynthesizer is null, so the call throws and the
            // reply carries code -1.
            mSynthesizer.setSetting(p.settings);
            sendSettingResult(requestId, 0, "success");
        } catch (Exception ex){
            Log.e("setSetting", ex.toString());
            sendSettingResult(requestId, -1, "Exception on setSetting");
        }
    }

    public void speeking(final int requestId, Context context, String paramsJson) {
        try {
            ISynthesizer.SpeekParams p = new Gson().fromJson(paramsJson, ISynthesizer.SpeekParams.class);
            // The engine may call this listener more than once per request, for example a -2
            // cancellation followed by the completion result, so one request id can receive
            // several replies.
            mSynthesizer.speeking(context, p.info, new ISynthesizer.SpeekListener() {
                @Override
                public void onSpeeking(String id, int result, String errorDes, String audioPath) {
                    sendSpeekingResult(requestId, id, result, errorDes, audioPath);
                }
            });
        } catch (Exception ex){
            Log.e("speeking", ex.toString());
            sendSpeekingResult(requestId, "", -1, "Exception on speeking","");
        }
    }

    public void close(int requestId, String paramsJson){
        try {
            // Clearing the engine here also makes any pending init callback from it fail its
            // identity check.
            if (mSynthesizer != null) {
                mSynthesizer.destroy();
                mSynthesizer = null;
            }
            mInitStatus = InitStatus.NO;
            sendCloseResult(requestId, 0, "success");
        } catch (Exception ex){
            Log.e("close", ex.toString());
            sendCloseResult(requestId, -1, "Exception on close");
        }
    }

    // 发送 ////////////////////////////////////////////////////
    private void sendInitResult(int requestId, int result, String errorDes) {
        try{
            // All replies share the fields type, code and msg, with code 0 meaning success; the
            // speek reply adds id and audioPath.
            JSONObject json = new JSONObject();
            json.put("type", "init");
            json.put("code", result);
            json.put("msg", errorDes);
            sendResult(requestId, json);
        } catch (Exception ex){
            Log.e("sendInitResult", ex.toString());
        }
    }

    private void sendSettingResult(int requestId, int result, String errorDes) {
        try{
            JSONObject json = new JSONObject();
            json.put("type", "setting");
            json.put("code", result);
            json.put("msg", errorDes);
            sendResult(requestId, json);
        } catch (Exception ex){
            Log.e("sendInitResult", ex.toString());
        }
    }

    private void sendSpeekingResult(int requestId, String id, int result, String errorDes, String audioPath) {
        try{
            JSONObject json = new JSONObject();
            json.put("type", "speek");
            json.put("id", id);
            json.put("code", result);
            json.put("msg", errorDes);
            json.put("audioPath", audioPath);
            sendResult(requestId, json);
        } catch (Exception ex){
            Log.e("sendInitResult", ex.toString());
        }
    }

    private void sendCloseResult(int requestId, int result, String errorDes) {
        try{
            JSONObject json = new JSONObject();
            json.put("type", "close");
            json.put("code", result);
            json.put("msg", errorDes);
            sendResult(requestId, json);
        } catch (Exception ex){
            Log.e("sendInitResult", ex.toString());
        }
    }

    private void sendResult(int requestId, JSONObject json) {
        try {
            // The JSON is sent as UTF-8 bytes, with their length and the request id, through the
            // Cocos2d-x helper; an encoding or bridge failure is only logged, so the caller then
            // gets no reply.
            byte[] bytes = json.toString().getBytes("UTF8");
            Cocos2dxHelper.SendJavaReturnBuf(4400, requestId, 0, 0, bytes.length, bytes);
        } catch (Exception e) {
            Log.e("sendResult", e.toString());
        }
    }
}
