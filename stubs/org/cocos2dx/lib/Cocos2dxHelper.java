// Stand-in for the Cocos2d-x engine's Java helper (the game engine is the host and is not here).
// It logs each buffer handed to the game side and keeps it in RETURNS, where the example and the
// tests read it.
package org.cocos2dx.lib;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Cocos2dxHelper {

    /** One buffer handed to the game side. */
    public static class JavaReturn {
        public final int type;
        public final int requestId;
        public final String text;

        JavaReturn(int type, int requestId, String text) {
            this.type = type;
            this.requestId = requestId;
            this.text = text;
        }
    }

    public static final List<JavaReturn> RETURNS = new ArrayList<JavaReturn>();

    public static void SendJavaReturnBuf(int type, int requestId, int param1, int param2, int length, byte[] buf) {
        String text = new String(buf, 0, length, StandardCharsets.UTF_8);
        Log.d("Cocos2dxHelper", type + " " + requestId + " " + text);
        RETURNS.add(new JavaReturn(type, requestId, text));
    }
}
