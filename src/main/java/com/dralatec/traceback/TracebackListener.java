package com.dralatec.traceback;

import android.content.Context;

/**
 * An integration that the SDK starts: it turns an ad network's callbacks into local events.
 */
public interface TracebackListener {
    void initialize(Context context);

    String getListenerName();

    String getListenerVersion();

    String getSdkVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();

    void shutdown();
}
