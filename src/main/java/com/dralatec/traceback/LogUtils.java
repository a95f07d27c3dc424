/*
 * Thin wrappers that send debug and error lines to android.util.Log under the caller's tag; under
 * Robolectric those lines reach ShadowLog, which the tests read back.
 */
package com.dralatec.traceback;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {
    }

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
