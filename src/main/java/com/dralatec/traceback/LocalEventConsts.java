/*
 * Names of local events and of the JSON keys and values their extras carry. Events are matched by
 * exact string in LocalEventManager, so changing a name here changes which listeners receive an
 * event.
 */
package com.dralatec.traceback;

/**
 * Names of the local events and of the keys and values they carry.
 */
public final class LocalEventConsts {
    /**
     * Posted by IntegrationUtils' lifecycle callbacks with empty extras and the started activity
     * as param 0.
     */
    public static final String EVENT_ACTIVITY_STARTED = "activity_started";
    public static final String EVENT_WEB_CHROME_CLIENT = "web_chrome_client";
    public static final String EVENT_START_DISPLAY_TIMER = "start_display_timer";
    /**
     * The five events from here through EVENT_IMP_EXTRA are the ad events that the example and the
     * Chartboost integration test record.
     */
    public static final String EVENT_AD_DISPLAYED = "ad_displayed";
    public static final String EVENT_AD_CLICKED = "ad_clicked";
    public static final String EVENT_AD_CLOSED = "ad_closed";
    public static final String EVENT_VIDEO_COMPLETED = "video_completed";
    public static final String EVENT_IMP_EXTRA = "imp_extra";

    /**
     * Keys of the ad event extras; the value under ad_type is one of Advertising.AdType's values,
     * such as "interstitial".
     */
    public static final String EVENT_KEY_AD_TYPE = "ad_type";
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    public static final String EVENT_KEY_AD_PACKAGE = "ad_package";
    public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
    public static final String EVENT_KEY_CLICK_SOURCE = "click_source";
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_SIV = "siv";

    /**
     * wcc_params holds a nested object with the method name and message, as the Chartboost
     * integration test builds it for the web_chrome_client event.
     */
    public static final String EVENT_KEY_WCC_PARAMS = "wcc_params";
    public static final String EVENT_KEY_WCC_METHOD_NAME = "wcc_method_name";
    public static final String EVENT_KEY_WCC_MESSAGE = "wcc_message";
    /**
     * A value for wcc_method_name, not a key.
     */
    public static final String WCC_METHOD_ON_JS_PROMPT = "onJsPrompt";

    private LocalEventConsts() {
    }
}
