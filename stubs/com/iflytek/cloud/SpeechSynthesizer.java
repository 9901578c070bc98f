// Stand-in for the iFlytek speech SDK (not available here): a plain local engine. It makes 16-bit
// mono PCM at 16 kHz from the text, one tone for each character, whose length follows "speed"
// and whose loudness follows "volume", writes it to the file it is given, and reports init and
// completion on the main looper. Nothing is played: an utterance started by startSpeaking
// "speaks" until its completion is reported or stopSpeaking is called.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    /** Completion code when the audio file can't be written. */
    public static final int ERROR_AUDIO_FILE = 20010;
    private static final int SAMPLE_RATE = 16000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<String, String>();
    private Runnable mPendingCompletion = null;
    private boolean mIsSpeaking = false;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        synthesizer.mMainHandler.post(() -> listener.onInit(0));
        return synthesizer;
    }

    /** Keeps one parameter; "params" with null clears them all. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            mParams.clear();
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    /** Synthesizes to the "tts_audio_path" file and speaks until completion. */
    public int startSpeaking(String text, SynthesizerListener listener) {
        mIsSpeaking = true;
        // Unlike the iFlytek engine, which plays the speech and reports onSpeakBegin,
        // onSpeakProgress and onBufferProgress along the way, this stub only ever calls
        // onCompleted, so a listener here gets no begin or progress callbacks.
        return synthesize(text, mParams.get("tts_audio_path"), listener);
    }

    /** Only synthesizes to the file at uri. */
    public int synthesizeToUri(String text, String uri, SynthesizerListener listener) {
        return synthesize(text, uri, listener);
    }

    public boolean isSpeaking() {
        return mIsSpeaking;
    }

    /** Ends the current utterance; its completion is not reported. */
    public void stopSpeaking() {
        if (mPendingCompletion != null) {
            mMainHandler.removeCallbacks(mPendingCompletion);
            mPendingCompletion = null;
        }
        mIsSpeaking = false;
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }

    private int synthesize(String text, String path, final SynthesizerListener listener) {
        SpeechError error = null;
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(pcm(text));
            }
        } catch (IOException e) {
            error = new SpeechError(ERROR_AUDIO_FILE, "Can not write audio file " + path);
        }
        final SpeechError result = error;
        mPendingCompletion = () -> {
            mPendingCompletion = null;
            mIsSpeaking = false;
            listener.onCompleted(result);
        };
        mMainHandler.post(mPendingCompletion);
        return 0;
    }

    /**
     * One sine tone for each character: its pitch from the character, 0.3 s at speed 0 down to
     * 0.1 s at speed 100, amplitude in proportion to volume (0 to 100).
     */
    private byte[] pcm(String text) {
        int speed = Math.max(0, Math.min(100, intParam("speed")));
        int volume = Math.max(0, Math.min(100, intParam("volume")));
        int samplesPerChar = SAMPLE_RATE * (300 - 2 * speed) / 1000;
        double amplitude = 32767.0 * volume / 100;
        ByteBuffer buffer = ByteBuffer.allocate(2 * samplesPerChar * text.length()).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < text.length(); i++) {
            double frequency = 200 + (text.charAt(i) % 50) * 10;
            for (int n = 0; n < samplesPerChar; n++) {
                buffer.putShort((short) (amplitude * Math.sin(2 * Math.PI * frequency * n / SAMPLE_RATE)));
            }
        }
        return buffer.array();
    }

    private int intParam(String key) {
        String value = mParams.get(key);
        return value == null ? 50 : Integer.parseInt(value);
    }
}
