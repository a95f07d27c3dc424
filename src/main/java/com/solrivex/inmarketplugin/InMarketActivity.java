/*
 * Unity player activity for the plugin; onCreate only defers to UnityPlayerActivity, and _instance
 * is not assigned in this class.
 */
package com.solrivex.inmarketplugin;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class InMarketActivity extends UnityPlayerActivity {
    protected static InMarketActivity _instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
