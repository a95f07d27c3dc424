/*
 * Connects a Unity game to the M2M beacon SDK and relays SDK events back to Unity. A lazily
 * created singleton looks up UnityPlayer by reflection, reading its static currentActivity field
 * for the host activity and its static UnitySendMessage method for callbacks, all addressed to a
 * Unity object named InMarketManager. InitializeInMarket must run first: it registers lifecycle
 * callbacks that re-request location permission, hands the listener to the SDK and starts the
 * service once fine location is granted. ShowAd and IsAdReady then poll the SDK's engagement state
 * and report the outcome to Unity.
 */
package com.solrivex.inmarketplugin;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.inmarket.m2m.M2MBeaconMonitor;
import com.inmarket.m2m.M2MListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

public class InMarketBridge {

    /**
     * Shared singleton, created only by instance(); the listener, lifecycle callbacks and ad
     * methods read it directly and do not create it, so instance() must have run before they fire.
     */
    protected static InMarketBridge _instance;
    protected final static String TAG = "InMarketBridge";

    /**
     * Resolved once in the constructor; stays null when UnityPlayer cannot be found, which makes
     * getActivity skip the reflective read and return _activity.
     */
    protected Class<?> _unityPlayerClass;
    protected Field _unityPlayerActivityField;
    /**
     * Last activity read from UnityPlayer.currentActivity, returned by getActivity when the
     * reflective read is not possible or throws.
     */
    public static Activity _activity;
    /**
     * Null when the lookup failed, in which case UnitySendMessage shows a Toast and logs instead
     * of calling into Unity.
     */
    private Method _unitySendMessageMethod;

    /**
     * Registered on the Application by InitializeInMarket, so it sees every activity of the app;
     * only the created and started callbacks do work, the others just log.
     */
    public static class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

            Log.i(TAG, "onActivityCreated");

            // Asks for a single running task and reads element 0's top activity to tell whether
            // the Unity player screen is in front.
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

            // only ask for location access while the Unity player is on top
            if (taskInfo.get(0).topActivity.getClassName().contains("UnityPlayer")) {
                if (ContextCompat.checkSelfPermission(activity, Manifest
                        .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Reached only while ACCESS_FINE_LOCATION is not granted; the request then
                    // depends on the beacon monitor's own check.
                    if (!M2MBeaconMonitor.checkLocationPermission(activity)) {
                        // Requests through the activity being created with false, whereas
                        // onActivityStarted requests through Unity's current activity with true.
                        M2MBeaconMonitor.requestLocationPermission(activity, false);
                    }
                }
            }
        }


        @Override
        public void onActivityStarted(Activity activity) {

            Log.i(TAG, "onActivityStarted");

            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

            if (taskInfo.get(0).topActivity.getClassName().contains("UnityPlayer")) {
                if (ContextCompat.checkSelfPermission(activity, Manifest
                        .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Unlike onActivityCreated, the SDK check and request go to Unity's current
                    // activity from the singleton rather than the started activity, so _instance
                    // must already exist here.
                    if (!M2MBeaconMonitor.checkLocationPermission(
                            InMarketBridge._instance.getActivity())) {

                            M2MBeaconMonitor.requestLocationPermission(
                                    InMarketBridge._instance.getActivity(), true);
                    }
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i(TAG, " onResume()");

        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i(TAG, "onPause()");

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Log.i(TAG, "onSaveInstanceState(Bundle)");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i(TAG, "onActivityStopped");

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onDestroy()");
        }

    }

    private final MyActivityLifecycleCallbacks mCallbacks = new MyActivityLifecycleCallbacks();

    /**
     * Creates the singleton on first call; the constructor's reflective lookups then run once and
     * are reused by every later call.
     */
    public static InMarketBridge instance() {
        if (_instance == null)
            _instance = new InMarketBridge();

        return _instance;
    }

    /**
     * Static shortcut that also creates the singleton if needed, then returns Unity's current
     * activity or the cached one.
     */
    public static Activity currentActivity() {

        return InMarketBridge.instance().getActivity();
    }

    /**
     * Each lookup failure is only logged and the steps after it are skipped, e.g. a missing
     * currentActivity field leaves _unitySendMessageMethod null too because getMethod is never
     * reached.
     */
    public InMarketBridge() {

        try {

            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");

            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);

        } catch (ClassNotFoundException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, "unkown exception occurred locating getActivity(): " + e.getMessage());
        }
    }

    /**
     * Reads UnityPlayer.currentActivity on every call and caches it in _activity; if the field was
     * not found or the read throws, the cached value is returned, which is null when no read has
     * succeeded. A successful read of null also replaces the cache with null.
     */
    protected Activity getActivity() {

        Activity activity;

        if (_unityPlayerActivityField != null) {
            try {
                // currentActivity is static, so Field.get ignores its argument; the class object
                // is passed only to fill that parameter.
                activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);

                if (activity == null) {
                    Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
                }
                _activity = activity;
                return activity;

            } catch (Exception e) {
                Log.i(TAG, "error getting currentActivity: " + e.getMessage());
            }
        }
        return _activity;
    }

    /**
     * Every message targets the Unity object InMarketManager, which needs a handler named by
     * method; reflection errors are logged and never reach the caller.
     */
    public void UnitySendMessage(final String method, String data) {


        if (data == null)
            data = "";


        if (_unitySendMessageMethod != null) {
            try {
                _unitySendMessageMethod.invoke(null, "InMarketManager", method, data);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        } else {
            // Without the Unity method, the message is shown on screen and logged, e.g. a failed
            // ShowAd displays "UnitySendMessage:\nonAdShowFailed\nfalse".
            Toast.makeText(getActivity(), "UnitySendMessage:\n" + method + "\n" + data, Toast.LENGTH_LONG).show();
            Log.i(TAG, "UnitySendMessage: InMarketManager, " + method + ", " + data);
        }
    }

    /**
     * Maps SDK callbacks to Unity messages: engagementReceived sends onAdReady with "true",
     * engagementShowing sends onAdOpened and engagementDismissed sends onAdDismissed, both with
     * the literal "data" as payload; the remaining callbacks only log.
     */
    private M2MListener m2mListener = new M2MListener() {

        @Override
        public void engagementReceived() {
            _instance.UnitySendMessage("onAdReady", "true");
            Log.i(TAG, "M2MListenerInterface engagementReceived");
        }

        @Override
        public void engagementShowing() {
            _instance.UnitySendMessage("onAdOpened", "data");
            Log.i(TAG, "M2MListenerInterface engagementShowing");

        }


        @Override
        public void engagementNotAvailable() {
            Log.i(TAG, "M2MListenerInterface engagementNotAvailable");
        }


        @Override
        public void onStartM2MService() {
            Log.i(TAG, "M2MListenerInterface onStartM2MService");
        }

        @Override
        public void onAvailableOpps(JSONObject jsonObject) {
            Log.i(TAG, "M2MListenerInterface onAvailableOpps jsonObject.toString() " + jsonObject.toString());
        }


        @Override
        public void onError(JSONObject jsonObject) {
            Log.i(TAG, "M2MListenerInterface onError jsonObject.toString() " + jsonObject.toString());
        }


        @Override
        public void onDetection(JSONObject jsonObject) {
            Log.i(TAG, "M2MListenerInterface onDetection jsonObject.toString() " + jsonObject.toString());

        }

        @Override
        public void engagementDismissed() {
            _instance.UnitySendMessage("onAdDismissed", "data");
            Log.i(TAG, "M2MListenerInterface engagementDismissed");

        }
    };


    /**
     * unusedActivity is never read; every step uses getActivity(). Each call registers mCallbacks
     * again, so call once.
     */
    public void InitializeInMarket(final Activity unusedActivity, final String clientToken) {

        // Registered before the SDK setup so that later activity creations and starts re-check the
        // location permission.
        getActivity().getApplication().registerActivityLifecycleCallbacks(mCallbacks);

        // The SDK is initialized whether or not permission is granted, but the service is started
        // below only if fine location is already granted at that point; a later grant does not
        // start it from this method.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest
                .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (!M2MBeaconMonitor.checkLocationPermission(getActivity())) {
                M2MBeaconMonitor.requestLocationPermission(getActivity(), true);
            }
        }


        M2MBeaconMonitor.initApplication(getActivity(), clientToken, m2mListener);


        // Works together with ShowAd, which calls readyForEngagement once isEngagementReady
        // reports true.
        M2MBeaconMonitor.setWaitForReady(true);

        //Requires location permission enabled
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest
                .permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "about to checkLocationPermission and see if its true");

            if (M2MBeaconMonitor.checkLocationPermission(getActivity())) {
                M2MBeaconMonitor.startService();
            }
        }
    }

    /**
     * Reports onAdShowSuccess right after calling readyForEngagement, without waiting for
     * engagementShowing; when no engagement is ready, Unity receives onAdShowFailed with "false".
     */
    public void ShowAd() {
        if (M2MBeaconMonitor.isEngagementReady()) {

            M2MBeaconMonitor.readyForEngagement();
            _instance.UnitySendMessage("onAdShowSuccess", "true");
        } else {
            _instance.UnitySendMessage("onAdShowFailed", "false");

        }
    }

    /**
     * Answers through a Unity message instead of a return value, reusing the onAdReady name that
     * engagementReceived sends, so one Unity handler receives "true" or "false" from both paths.
     */
    public void IsAdReady() {
        if (M2MBeaconMonitor.isEngagementReady()) {

            _instance.UnitySendMessage("onAdReady", "true");

        } else {

            _instance.UnitySendMessage("onAdReady", "false");

        }
    }


}
