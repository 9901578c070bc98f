/*
 * Launcher activity that records itself in thisPage when created, and supplies the storage path
 * and the names that other code builds file paths from.
 */
package com.lj.ljshell;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

/**
 * The launcher activity. The Cocos2d-x side and the Java helpers reach the running page through
 * thisPage.
 */
public class ljshell extends Activity {

    /**
     * Holds the most recently created page and is never cleared. DigitalPenManager.init reads it,
     * so it must be set before that call.
     */
    public static ljshell thisPage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisPage = this;
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** 应用文档根目录名 */
    public static String getAppDocRootName() {
        return "ljshell";
    }

    /** 应用方案名 */
    public static String getAppSchemeName() {
        return "teacher";
    }
}
