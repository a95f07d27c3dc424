// Stand-in for the inMarket beacon ad SDK's listener (com.inmarket.m2m): the callbacks that this
// project overrides.
package com.inmarket.m2m;

import org.json.JSONObject;

public interface M2MListener {
    void engagementReceived();

    void engagementShowing();

    void engagementNotAvailable();

    void engagementDismissed();

    void onStartM2MService();

    void onAvailableOpps(JSONObject jsonObject);

    void onError(JSONObject jsonObject);

    void onDetection(JSONObject jsonObject);
}
