/*
 * Sends messages to android.util.Log at error level, either under the app's own tag or under a tag
 * the caller gives.
 */
package com.dallavan.voicerecorder.core;

import android.util.Log;

/**
 * The app's log: every line goes to android.util.Log at error level.
 */
public class AppLog {
    private static final String TAG = "VoiceRecorder";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
