// Stand-in for the Chartboost ad SDK (com.chartboost.sdk), not the real SDK: only the members
// that this project calls. It stands for an SDK that the app has already started.
package com.chartboost.sdk;

public final class Chartboost {
    /** The started SDK's instance, found by reflection as the real SDK's is. */
    private static Chartboost sharedInstance = new Chartboost();
    private static ChartboostDelegate delegate;

    /** Mediation details an app may pass to the SDK. */
    public static class CBMediation {
    }

    private Chartboost() {
    }

    public static String getSDKVersion() {
        return "1.0-stand-in";
    }

    public static ChartboostDelegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(ChartboostDelegate newDelegate) {
        delegate = newDelegate;
    }
}
