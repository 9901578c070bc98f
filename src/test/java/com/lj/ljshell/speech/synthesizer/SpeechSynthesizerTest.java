/*
 * Tests the SpeechSynthesizer singleton under Robolectric through its JSON requests and answers.
 * Answers arrive in Cocos2dxHelper.RETURNS with type 4400 and the request id of the call. Some
 * calls, such as setSetting and rejected requests, answer at once, while engine start and speaking
 * answer only after the main looper idles. Because the singleton survives between tests, each test
 * first closes it and clears the answers.
 */
package com.lj.ljshell.speech.synthesizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizerTest {

    /**
     * Vendor 101 is the only engine accepted; other vendors are rejected with "Engine type is
     * wrong".
     */
    private static final String INIT = "{\"vendor\":101,\"props\":{}}";
    private final SpeechSynthesizer speech = SpeechSynthesizer.getInstance();

    @Before
    public void startApp() {
        Robolectric.buildActivity(ljshell.class).setup();
        // Closing returns the singleton to its uninitialised state, so each test starts from
        // nothing.
        speech.close(0, "{}");  // the singleton outlives a test
        Cocos2dxHelper.RETURNS.clear();
    }

    /** The answer at index, checked to be the speech type and request id. */
    private static JSONObject answer(int index, int requestId) throws Exception {
        Cocos2dxHelper.JavaReturn r = Cocos2dxHelper.RETURNS.get(index);
        assertEquals(4400, r.type);
        assertEquals(requestId, r.requestId);
        return new JSONObject(r.text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaves an engine ready with the given settings. setSetting answers without idling, so
     * clearing right after drops both answers.
     */
    private void initEngine(String settings) {
        speech.init(1, ljshell.thisPage, INIT);
        idle();
        speech.setSetting(2, "{\"vendor\":101,\"settings\":" + settings + "}");
        Cocos2dxHelper.RETURNS.clear();
    }

    @Test
    public void initAnswersOnceTheEngineIsReady() throws Exception {
        speech.init(1, ljshell.thisPage, INIT);
        speech.init(2, ljshell.thisPage, INIT);
        idle();
        speech.init(3, ljshell.thisPage, INIT);

        // Request 2 came while request 1 was still starting, so it is refused at once and lands
        // first, at index 0.
        assertEquals("{\"type\":\"init\",\"code\":-1,\"msg\":\"Init status is wrong\"}", answer(0, 2).toString());
        // Request 1 is answered only after idle, at index 1. Request 3, sent once the engine is
        // ready, succeeds without idling.
        assertEquals("{\"type\":\"init\",\"code\":0,\"msg\":\"success\"}", answer(1, 1).toString());
        assertEquals(0, answer(2, 3).getInt("code"));
    }

    @Test
    public void initRejectsAnotherVendorAndAnEmptyBody() throws Exception {
        speech.init(1, ljshell.thisPage, "{\"vendor\":7}");
        speech.init(2, ljshell.thisPage, "");
        idle();

        assertEquals("Engine type is wrong", answer(0, 1).getString("msg"));
        assertEquals(-1, answer(0, 1).getInt("code"));
        assertEquals(-2, answer(1, 2).getInt("code"));
        // Neither request starts an engine, so idling adds no third answer.
        assertEquals(2, Cocos2dxHelper.RETURNS.size());
    }

    @Test
    public void settingNeedsAnEngine() throws Exception {
        speech.setSetting(1, "{\"vendor\":101,\"settings\":{\"playAudio\":false}}");
        speech.init(2, ljshell.thisPage, INIT);
        idle();
        speech.setSetting(3, "{\"vendor\":101,\"settings\":{\"playAudio\":false}}");

        // Before init, setSetting fails with -1. Index 1, skipped here, is the init answer.
        assertEquals("{\"type\":\"setting\",\"code\":-1,\"msg\":\"Exception on setSetting\"}", answer(0, 1).toString());
        assertEquals("{\"type\":\"setting\",\"code\":0,\"msg\":\"success\"}", answer(2, 3).toString());
    }

    @Test
    public void speekingToFileWritesPcmFromTheText() throws Exception {
        initEngine("{\"playAudio\":false,\"voiceSpeed\":50}");
        speech.speeking(4, ljshell.thisPage, "{\"vendor\":101,\"info\":{\"text\":\"你好abc\",\"id\":\"u1\"}}");
        idle();

        JSONObject done = answer(0, 4);
        assertEquals("speek", done.getString("type"));
        assertEquals("u1", done.getString("id"));
        assertEquals(0, done.getInt("code"));
        // The path is built from getSDCardPath, getAppDocRootName and getAppSchemeName, then tmp.
        String path = ljshell.getSDCardPath() + "/ljshell/teacher/tmp/_speechsynthesizer_.pcm";
        assertEquals(path, done.getString("audioPath"));
        // 16 kHz, 16 bit: 0.2 s for each of the 5 characters at speed 50
        assertEquals(5 * 3200 * 2, new File(path).length());
        assertEquals(1, Cocos2dxHelper.RETURNS.size());
    }

    @Test
    public void newUtteranceCancelsTheOneSpeaking() throws Exception {
        initEngine("{\"playAudio\":true}");
        speech.speeking(4, ljshell.thisPage, "{\"vendor\":101,\"info\":{\"text\":\"one\",\"id\":\"u1\"}}");
        speech.speeking(5, ljshell.thisPage, "{\"vendor\":101,\"info\":{\"text\":\"two\",\"id\":\"u2\"}}");
        idle();

        // The second request cancels the first while the engine is busy. The cancel answer carries
        // the new id u2 and the new request id 5, not u1 and 4.
        assertEquals("{\"type\":\"speek\",\"id\":\"u2\",\"code\":-2,\"msg\":\"Speeking is cancel\",\"audioPath\":\"\"}", answer(0, 5).toString());
        assertEquals("u2", answer(1, 5).getString("id"));
        assertEquals(0, answer(1, 5).getInt("code"));
        assertEquals(2, Cocos2dxHelper.RETURNS.size());
    }

    @Test
    public void speekingWithoutInfoIsRejected() throws Exception {
        initEngine("{}");
        speech.speeking(4, ljshell.thisPage, "{\"vendor\":101}");

        // Answered at once. With no info there is no id to echo, so "No id" is sent and audioPath
        // is empty.
        assertEquals("{\"type\":\"speek\",\"id\":\"No id\",\"code\":-1,\"msg\":\"Params is wrong\",\"audioPath\":\"\"}", answer(0, 4).toString());
    }

    @Test
    public void closeLetsTheNextInitStartOver() throws Exception {
        initEngine("{}");
        speech.close(4, "{}");
        speech.setSetting(5, "{\"vendor\":101,\"settings\":{}}");
        speech.init(6, ljshell.thisPage, INIT);
        // close and the refused setSetting have answered; init 6 has not until the looper idles.
        assertEquals(2, Cocos2dxHelper.RETURNS.size());
        idle();

        assertEquals("{\"type\":\"close\",\"code\":0,\"msg\":\"success\"}", answer(0, 4).toString());
        // After close, setSetting fails again, just as it does before the first init.
        assertEquals(-1, answer(1, 5).getInt("code"));
        assertEquals("{\"type\":\"init\",\"code\":0,\"msg\":\"success\"}", answer(2, 6).toString());
    }
}
