// Stand-in for the iFlytek speech SDK (not available here): names a voice resource for the
// "tts_res_path" parameter. The stand-in engine reads no resource files.
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {

    public enum RESOURCE_TYPE { assets }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return type.name() + ":" + path;
    }
}
