/*
 * Robolectric tests of the Chartboost integration, driven through Chartboost's static delegate.
 * Each test sets its own app delegate and registers recorders for the five ad events, then starts
 * Traceback. It calls whichever delegate Chartboost now holds and checks three things: the events
 * posted, their extras, and the calls that still reach the app delegate. setUp first empties
 * LocalEventManager's static listener map by reflection, so listeners left from earlier tests,
 * including any registered by an earlier integration start, cannot record or act twice. names and
 * extras are appended together, so index i of one belongs to index i of the other.
 */
package com.dralatec.traceback.integrations.chartboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.Traceback;
import com.dralatec.traceback.TracebackListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChartboostIntegrationTest {
    /**
     * The same five ad events the example prints; each gets a recorder in setUp.
     */
    private static final String[] AD_EVENTS = {LocalEventConsts.EVENT_AD_DISPLAYED, LocalEventConsts.EVENT_AD_CLICKED,
            LocalEventConsts.EVENT_AD_CLOSED, LocalEventConsts.EVENT_VIDEO_COMPLETED, LocalEventConsts.EVENT_IMP_EXTRA};

    private final List<String> names = new ArrayList<>();
    private final List<JSONObject> extras = new ArrayList<>();
    /**
     * Calls that reached the app delegate, used to check that calls are passed through.
     */
    private final List<String> appCalls = new ArrayList<>();
    private final ChartboostDelegate appDelegate = new AppDelegate();

    /**
     * An inner class, so each instance writes into this test's appCalls; shouldDisplayInterstitial
     * answers false, so a true from the forwarder would show the answer was not passed through.
     */
    private class AppDelegate extends ChartboostDelegate {
        @Override
        public boolean shouldDisplayInterstitial(String location) {
            appCalls.add("shouldDisplayInterstitial " + location);
            return false;
        }

        @Override
        public void didDisplayInterstitial(String location) {
            appCalls.add("didDisplayInterstitial " + location);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Must come before the registrations below, or the new recorders would be cleared too.
        listeners().clear();
        // Set before any Traceback start, so the integration finds this delegate in place.
        Chartboost.setDelegate(appDelegate);
        for (final String event : AD_EVENTS) {
            LocalEventManager.register(event, new LocalEvent() {
                @Override
                public void onEvent(JSONObject eventExtra, Object... params) {
                    names.add(event);
                    extras.add(eventExtra);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> listeners() throws Exception {
        // The field is read by name, so renaming sListeners in LocalEventManager breaks this test.
        Field field = LocalEventManager.class.getDeclaredField("sListeners");
        field.setAccessible(true);
        return (Map<String, ?>) field.get(null);
    }

    private static TracebackListener startWithActivity() {
        // setup() creates, starts and resumes the activity before Traceback gets it as its
        // context.
        return Traceback.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Read fresh on each call, since the integration may replace the delegate after start, as the
     * replacement test shows.
     */
    private static ChartboostDelegate forwarder() {
        return Chartboost.getDelegate();
    }

    /**
     * Scans all values because the tests check that the location or reward is carried, not the key
     * it is stored under.
     */
    private static boolean hasValue(JSONObject json, Object value) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            if (value.equals(json.opt(keys.next()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches every log line of the test, not just the last one.
     */
    private static boolean errorLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startInstallsForwarderAroundAppDelegate() {
        assertNotNull(startWithActivity());

        assertNotSame(appDelegate, forwarder());
        // The forwarder is recognized only by its simple class name.
        assertEquals("DelegateForwarder", forwarder().getClass().getSimpleName());
    }

    @Test
    public void displayPostsAdParamsAndReachesAppDelegate() {
        TracebackListener listener = startWithActivity();

        forwarder().didDisplayInterstitial("Home");

        assertEquals(LocalEventConsts.EVENT_AD_DISPLAYED, names.get(0));
        JSONObject displayed = extras.get(0);
        assertEquals("interstitial", displayed.optString(LocalEventConsts.EVENT_KEY_AD_TYPE));
        // The hash must be present and non-empty; its value is not checked here.
        assertFalse(displayed.optString(LocalEventConsts.EVENT_KEY_AD_HASH).isEmpty());
        assertEquals(listener.getListenerName(), displayed.optString(LocalEventConsts.EVENT_KEY_INTEGRATION));
        assertEquals(listener.getListenerVersion(), displayed.optString(LocalEventConsts.EVENT_KEY_IV));
        assertEquals(Chartboost.getSDKVersion(), displayed.optString(LocalEventConsts.EVENT_KEY_SIV));
        // "Home" must appear under some key of the extras.
        assertTrue(hasValue(displayed, "Home"));
        // The app delegate still gets the display call after the event is posted.
        assertEquals("[didDisplayInterstitial Home]", appCalls.toString());
    }

    @Test
    public void clickCarriesSourceAndDisplayHash() {
        startWithActivity();
        forwarder().didDisplayInterstitial("Home");

        forwarder().didClickInterstitial("Home");

        assertEquals(LocalEventConsts.EVENT_AD_CLICKED, names.get(1));
        JSONObject clicked = extras.get(1);
        assertFalse(clicked.optString(LocalEventConsts.EVENT_KEY_CLICK_SOURCE).isEmpty());
        // The click carries the same hash as the display before it, which ties the two events
        // together.
        assertEquals(extras.get(0).optString(LocalEventConsts.EVENT_KEY_AD_HASH),
                clicked.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
    }

    @Test
    public void onlyFirstDismissAfterDisplayIsPosted() {
        startWithActivity();
        forwarder().didDisplayInterstitial("Home");

        forwarder().didDismissInterstitial("Home");
        // The second dismiss must post nothing, leaving exactly two events.
        forwarder().didDismissInterstitial("Home");

        assertEquals("[" + LocalEventConsts.EVENT_AD_DISPLAYED + ", " + LocalEventConsts.EVENT_AD_CLOSED + "]",
                names.toString());
        // The close shares the display's hash.
        assertEquals(extras.get(0).optString(LocalEventConsts.EVENT_KEY_AD_HASH),
                extras.get(1).optString(LocalEventConsts.EVENT_KEY_AD_HASH));
    }

    @Test
    public void completedVideoCarriesRewardOnlyWhenPositive() {
        startWithActivity();
        forwarder().didDisplayRewardedVideo("Level");

        forwarder().didCompleteRewardedVideo("Level", 10);
        // A reward of 0 follows the reward of 10; both post video_completed, at indexes 1 and 2.
        forwarder().didCompleteRewardedVideo("Level", 0);

        assertEquals(LocalEventConsts.EVENT_VIDEO_COMPLETED, names.get(1));
        assertEquals("rewarded_video", extras.get(1).optString(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertTrue(hasValue(extras.get(1), 10));
        // The zero-reward extras have one entry fewer: the reward is left out when it is not
        // positive.
        assertEquals(extras.get(2).length() + 1, extras.get(1).length());
    }

    @Test
    public void passThroughReturnsAppDelegateAnswer() {
        startWithActivity();

        // The false comes from AppDelegate, and it is the only call recorded in appCalls.
        assertFalse(forwarder().shouldDisplayInterstitial("Home"));
        // AppDelegate does not override shouldRequestInterstitial, so this true is
        // ChartboostDelegate's own answer coming through the forwarder.
        assertTrue(forwarder().shouldRequestInterstitial("Home"));
        assertEquals("[shouldDisplayInterstitial Home]", appCalls.toString());
        // Pass-through calls post no ad events.
        assertTrue(names.isEmpty());
    }

    @Test
    public void delegateReplacedByAppIsWrappedOnNextActivityStart() {
        startWithActivity();
        AppDelegate replaced = new AppDelegate();
        // The app replaces the delegate after the integration has started, which removes the
        // forwarder.
        Chartboost.setDelegate(replaced);

        // Starting another activity is what makes the integration wrap the replacement.
        Robolectric.buildActivity(Activity.class).setup();

        assertNotSame(replaced, forwarder());
        forwarder().didDisplayInterstitial("Home");
        // The display reaches the replacement; it is an AppDelegate of this test, so it records
        // into the same appCalls.
        assertEquals("[didDisplayInterstitial Home]", appCalls.toString());
        assertEquals(LocalEventConsts.EVENT_AD_DISPLAYED, names.get(0));
    }

    @Test
    public void retryLoopInstallsForwarderOnceChartboostIsStarted() throws Exception {
        Field instance = Chartboost.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        Object started = instance.get(null);
        // A null sharedInstance makes Chartboost look not started; the started instance is kept so
        // it can be put back.
        instance.set(null, null);
        try {
            // Starting with the application and no activity, while Chartboost looks unstarted,
            // must leave the app delegate in place.
            Traceback.initialize(RuntimeEnvironment.getApplication());
            assertSame(appDelegate, forwarder());

            // The instance is restored before the looper runs, so a retry posted on the main
            // looper finds Chartboost started.
            instance.set(null, started);
            // Runs whatever was posted to the main looper within 200 ms.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        } finally {
            // The instance is restored again here so that later tests still see Chartboost started
            // when an assertion above fails.
            instance.set(null, started);
        }

        assertEquals("DelegateForwarder", forwarder().getClass().getSimpleName());
    }

    @Test
    public void webChromeClientMessageThatIsNotJsonIsReportedAsError() throws Exception {
        startWithActivity();
        String wccEvent = null;
        // The web chrome client event's exact name is found by its prefix among the registered
        // names; if several match, the last one wins.
        for (String name : listeners().keySet()) {
            if (name.startsWith(LocalEventConsts.EVENT_WEB_CHROME_CLIENT)) {
                wccEvent = name;
            }
        }
        // The extras take the shape the handler reads: wcc_params holding an onJsPrompt method
        // name and a message that is not valid JSON.
        JSONObject extra = new JSONObject().put(LocalEventConsts.EVENT_KEY_WCC_PARAMS, new JSONObject()
                .put(LocalEventConsts.EVENT_KEY_WCC_METHOD_NAME, LocalEventConsts.WCC_METHOD_ON_JS_PROMPT)
                .put(LocalEventConsts.EVENT_KEY_WCC_MESSAGE, "not json"));

        LocalEventManager.post(wccEvent, extra);

        // The handler removes wcc_params from the posted extras, logs a JSONException as an error,
        // and posts no ad event.
        assertFalse(extra.has(LocalEventConsts.EVENT_KEY_WCC_PARAMS));
        assertTrue(errorLogged("JSONException"));
        assertTrue(names.isEmpty());
    }

    @Test
    public void adWebViewWithoutPayloadIsScannedWithoutImpressionExtras() {
        // Only create() runs here, so the WebView becomes the content before Traceback starts;
        // start and resume come after initialization.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        WebView webView = new WebView(controller.get());
        controller.get().setContentView(webView);
        Traceback.initialize(controller.get());
        controller.start().resume();

        forwarder().didDisplayInterstitial("Home");

        // The current activity is the one started above, and the wildcard search finds the bare
        // WebView in it.
        assertSame(webView, IntegrationUtils.getAdWebViewFromActivity(IntegrationUtils.getCurrentActivity(), -1, null));
        // A WebView without an ad payload yields only the display event, with no imp_extra after
        // it.
        assertEquals("[" + LocalEventConsts.EVENT_AD_DISPLAYED + "]", names.toString());
    }

    @Test
    public void listenerFacts() {
        TracebackListener listener = startWithActivity();

        assertFalse(listener.getListenerName().isEmpty());
        assertFalse(listener.getListenerVersion().isEmpty());
        // The SDK version the listener reports must match Chartboost's own; the other values are
        // only checked as non-empty.
        assertEquals(Chartboost.getSDKVersion(), listener.getSdkVersion());
        assertFalse(listener.getMinSdkVersion().isEmpty());
        assertFalse(listener.getMaxSdkVersion().isEmpty());
    }
}
