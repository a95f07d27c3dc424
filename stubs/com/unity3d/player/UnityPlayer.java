// Stand-in for the Unity engine's player class (com.unity3d.player), not Unity itself: it holds
// the current activity and logs each message that Unity's scripts would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
