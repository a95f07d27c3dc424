package com.dralatec.traceback;

/**
 * A Runnable that never throws: whatever safeRun() throws is logged instead.
 */
public abstract class SafeRunnable implements Runnable {
    private static final String TAG = "SafeRunnable";

    public abstract void safeRun();

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            LogUtils.LogError(TAG, "safeRun failed: " + t);
        }
    }
}
