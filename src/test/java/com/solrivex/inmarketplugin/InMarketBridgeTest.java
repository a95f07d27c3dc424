package com.solrivex.inmarketplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;

import com.inmarket.m2m.M2MBeaconMonitor;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InMarketBridgeTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private InMarketActivity activity;

    @Before
    public void setUp() {
        // The bridge singleton, its cached activity and the monitor's ready flag are static, so
        // without this reset one test's state would carry into the next.
        InMarketBridge._instance = null;
        InMarketBridge._activity = null;
        M2MBeaconMonitor.engagementReady = false;
        // ActivityManager is made to report one running task whose top activity is the Unity
        // player activity's class name.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(application, "com.unity3d.player.UnityPlayerActivity");
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // Built after the reset, so the activity's own start-up runs against a clean bridge;
        // currentActivityFallsBackToCachedOne relies on this to find the activity afterwards.
        activity = Robolectric.buildActivity(InMarketActivity.class).setup().get();
    }

    /**
     * Sets both inputs of the monitor's location check: the fine-location permission and whether
     * device location is on.
     */
    private void allowLocation(boolean granted, boolean locationOn) {
        if (granted) {
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(locationOn);
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static boolean serviceStarted() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InMarketBridge.TAG)) {
            if (item.msg.endsWith("onStartM2MService")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initializeWithLocationAllowedStartsService() {
        allowLocation(true, true);

        // Permission held and location on: the service starts and no permission request is made.
        InMarketBridge.instance().InitializeInMarket(activity, "token");

        assertTrue(serviceStarted());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void initializeWithoutPermissionAsksForIt() {
        allowLocation(false, true);

        InMarketBridge.instance().InitializeInMarket(activity, "token");

        // Permission denied: no service, and one fine-location request goes through the activity.
        assertFalse(serviceStarted());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void initializeWithLocationOffStartsNothing() {
        allowLocation(true, false);

        InMarketBridge.instance().InitializeInMarket(activity, "token");

        // Location off with permission held: nothing starts and nothing is asked, so a request is
        // not made just because location is off.
        assertFalse(serviceStarted());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void isAdReadyAnswersBothWays() {
        // With the flag false and then true, the bridge is expected to report onAdReady(false) and
        // then onAdReady(true).
        InMarketBridge.instance().IsAdReady();
        M2MBeaconMonitor.engagementReady = true;
        InMarketBridge.instance().IsAdReady();

        assertEquals("[InMarketManager.onAdReady(false), InMarketManager.onAdReady(true)]", unityMessages().toString());
    }

    @Test
    public void showAdSucceedsOnlyWithReadyEngagement() {
        allowLocation(true, true);
        InMarketBridge.instance().InitializeInMarket(activity, "token");

        InMarketBridge.instance().ShowAd();
        M2MBeaconMonitor.engagementReady = true;
        InMarketBridge.instance().ShowAd();

        assertEquals("[InMarketManager.onAdShowFailed(false), InMarketManager.onAdOpened(data), "
                + "InMarketManager.onAdShowSuccess(true)]", unityMessages().toString());
    }

    @Test
    public void engagementEventsReachUnity() throws Exception {
        allowLocation(true, true);
        InMarketBridge.instance().InitializeInMarket(activity, "token");

        // The listener is stored only by initApplication during InitializeInMarket, so these calls
        // need that initialisation first. Of the four events, three reach Unity; onDetection is
        // expected to send no message.
        M2MBeaconMonitor.listener.engagementReceived();
        M2MBeaconMonitor.listener.engagementShowing();
        M2MBeaconMonitor.listener.onDetection(new JSONObject().put("beacon", 1));
        M2MBeaconMonitor.listener.engagementDismissed();

        assertEquals("[InMarketManager.onAdReady(true), InMarketManager.onAdOpened(data), "
                + "InMarketManager.onAdDismissed(data)]", unityMessages().toString());
    }

    @Test
    public void withoutUnityMessageIsShownAsToast() throws Exception {
        // A separate bridge rather than the singleton, with both ways of reaching Unity cleared;
        // the private method field can only be nulled by reflection.
        InMarketBridge bridge = new InMarketBridge();
        bridge._unityPlayerActivityField = null;
        Field send = InMarketBridge.class.getDeclaredField("_unitySendMessageMethod");
        send.setAccessible(true);
        send.set(bridge, null);
        InMarketBridge._activity = activity;

        // With no Unity route, the message is expected as a toast reading
        // "UnitySendMessage:\nonAdReady\n" for a null message, and nothing is logged for Unity.
        bridge.UnitySendMessage("onAdReady", null);

        assertEquals("UnitySendMessage:\nonAdReady\n", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), unityMessages());
    }

    @Test
    public void lifecycleCallbacksAskOnlyWithoutPermission() {
        allowLocation(true, true);
        InMarketBridge.instance().InitializeInMarket(activity, "token");

        // An activity created while permission is held triggers no request.
        Activity allowed = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(shadowOf(allowed).getLastRequestedPermission());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        allowLocation(false, true);
        // Once permission is denied, creating another activity makes both it and the original
        // InMarketActivity ask for fine location.
        Activity denied = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void currentActivityFallsBackToCachedOne() {
        // After setup the bridge returns the built activity; with the Unity field and
        // UnityPlayer.currentActivity both cleared it still returns it, from its cached copy.
        assertSame(activity, InMarketBridge.currentActivity());

        InMarketBridge.instance()._unityPlayerActivityField = null;
        UnityPlayer.currentActivity = null;

        assertSame(activity, InMarketBridge.currentActivity());
    }
}
