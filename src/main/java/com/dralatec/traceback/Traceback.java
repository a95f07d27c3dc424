package com.dralatec.traceback;

import android.content.Context;

import java.lang.reflect.Constructor;

/**
 * The SDK's start: keeps the application context and starts the Chartboost integration.
 */
public final class Traceback {
    private static final String TAG = "Traceback";
    private static final String CHARTBOOST_INTEGRATION =
            "com.dralatec.traceback.integrations.chartboost.ChartboostIntegration";

    static Context sAppContext;

    private Traceback() {
    }

    /**
     * Returns the started integration, or null when it could not be created.
     */
    public static TracebackListener initialize(Context context) {
        sAppContext = context.getApplicationContext();
        try {
            Constructor<?> constructor = Class.forName(CHARTBOOST_INTEGRATION).getDeclaredConstructor();
            constructor.setAccessible(true);
            TracebackListener listener = (TracebackListener) constructor.newInstance();
            listener.initialize(context);
            return listener;
        } catch (ReflectiveOperationException e) {
            LogUtils.LogError(TAG, "could not start " + CHARTBOOST_INTEGRATION + ": " + e);
            return null;
        }
    }
}
