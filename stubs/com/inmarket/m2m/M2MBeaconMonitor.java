// Stand-in for the inMarket beacon ad SDK's monitor (com.inmarket.m2m), not the real SDK: no
// beacons are scanned. It holds the app's listener and whether an engagement is ready, which the
// beacon side (an example or a test) sets in the beacons' place.
package com.inmarket.m2m;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

public final class M2MBeaconMonitor {
    private static final int LOCATION_REQUEST_CODE = 2001;

    public static M2MListener listener;
    public static boolean engagementReady;

    private M2MBeaconMonitor() {
    }

    /** True when the app holds ACCESS_FINE_LOCATION and the device's location is on. */
    public static boolean checkLocationPermission(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && locationManager != null && locationManager.isLocationEnabled();
    }

    /** Asks for ACCESS_FINE_LOCATION through the activity; the flag is the caller's. */
    public static void requestLocationPermission(Activity activity, boolean flag) {
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
    }

    public static void initApplication(Context context, String clientToken, M2MListener m2mListener) {
        listener = m2mListener;
    }

    /** The stand-in shows an engagement only through readyForEngagement(), so it always waits. */
    public static void setWaitForReady(boolean wait) {
    }

    public static void startService() {
        listener.onStartM2MService();
    }

    public static boolean isEngagementReady() {
        return engagementReady;
    }

    /** Shows the ready engagement through the listener. */
    public static void readyForEngagement() {
        if (engagementReady) {
            engagementReady = false;
            listener.engagementShowing();
        }
    }
}
