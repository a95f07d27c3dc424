/*
 * Runs an InMarket plugin under Robolectric: it sets Android's state, then plays Unity's C# calls
 * and a beacon engagement by hand and prints what was logged for Unity. The state is fine location
 * granted, location turned on, and a running task whose top activity is Unity's player. IsAdReady
 * and ShowAd are called twice: once before any engagement, and again after M2MBeaconMonitor's
 * static engagementReady flag is set and its listener is told that an engagement was received. A
 * dismissal follows. Each line the plugin logged under the tag "Unity" is then printed as a
 * message Unity received.
 */
package com.solrivex.inmarketplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;

import com.inmarket.m2m.M2MBeaconMonitor;
import com.solrivex.inmarketplugin.InMarketActivity;
import com.solrivex.inmarketplugin.InMarketBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * Unity's C# calls and the beacon side, made by hand: run under Robolectric with
 * mvn -q test -Dtest=InMarketExample
 */
@RunWith(RobolectricTestRunner.class)
public class InMarketExample {
    @Test
    public void run() {
        // Android's state: location allowed and on, Unity's player on top of the running task.
        Application application = RuntimeEnvironment.getApplication();
        // The grant and the location switch are made on Robolectric's shadows, so the plugin sees
        // them through the normal Android services.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the class name matters for the task's top activity; no such activity is built.
        task.topActivity = new ComponentName(application, "com.unity3d.player.UnityPlayerActivity");
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // setup() takes the activity through create, start and resume before the bridge is given
        // it.
        InMarketActivity activity = Robolectric.buildActivity(InMarketActivity.class).setup().get();

        // Unity's C#.
        InMarketBridge.instance().InitializeInMarket(activity, "token");
        InMarketBridge.instance().IsAdReady();
        InMarketBridge.instance().ShowAd();

        // The beacon side: an engagement arrives.
        M2MBeaconMonitor.engagementReady = true;
        // The listener is the static field on M2MBeaconMonitor; it must have been set by this
        // point, or this call throws NullPointerException.
        M2MBeaconMonitor.listener.engagementReceived();

        InMarketBridge.instance().IsAdReady();
        InMarketBridge.instance().ShowAd();
        M2MBeaconMonitor.listener.engagementDismissed();

        // ShadowLog holds every log line made during the test; only lines under the tag "Unity"
        // are read back.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
        }
    }
}
