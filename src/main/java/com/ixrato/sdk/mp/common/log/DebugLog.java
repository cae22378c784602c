package com.ixrato.sdk.mp.common.log;

import android.util.Log;

/**
 * The player's log, written to android.util.Log under one tag. Callers check DEBUG before the
 * messages that are only for debugging.
 */
public class DebugLog
{
    public static boolean DEBUG = false;

    private static final String TAG = "VideoPlayer";

    public static void info(String message)
    {
        Log.i(TAG, message);
    }

    public static void debug(String message)
    {
        Log.d(TAG, message);
    }

    public static void warn(String message)
    {
        Log.w(TAG, message);
    }

    public static void error(String message)
    {
        Log.e(TAG, message);
    }
}
