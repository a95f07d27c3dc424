package com.dralatec.traceback;

public final class Advertising {
    private Advertising() {
    }

    /**
     * The ad formats an integration reports; the value is what events carry under
     * LocalEventConsts.EVENT_KEY_AD_TYPE.
     */
    public enum AdType {
        INTERSTITIAL("interstitial"),
        APP_WALL("app_wall"),
        REWARDED_VIDEO("rewarded_video");

        private final String mValue;

        AdType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
