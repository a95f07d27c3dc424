/*
 * Watches ad impressions of the Chartboost SDK and reports them as local events. A
 * DelegateForwarder is installed as the SDK delegate; its display, click, dismiss and reward
 * callbacks call onAdDisplayed, onAdClicked, onAdDismissed and onVideoCompleted before passing
 * each call on to the app's own delegate. onAdDisplayed opens an impression by setting mAdActive,
 * mAdType, mAdHash and mAdLocation, then gathers extras by reflection from SDK fields and from the
 * ad WebView; later events read that shared state through fillAdParams. initialize must run first:
 * it stores the context, registers event hooks and starts the retry loop that installs the
 * forwarder.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.dralatec.traceback.Advertising.AdType;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TracebackListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TracebackListener, so it is driven through initialize, the name and version getters
 * and shutdown; all tracking hangs off the fields below, which SDK callbacks write and event
 * posting reads.
 */
class ChartboostIntegration implements TracebackListener {
    /**
     * Application context captured in initialize; setTracebackDelegate opens shared preferences
     * through it, so that method needs initialize to have run first.
     */
    private Context mAppContext;
    /**
     * Set once the first decor-view layout listener is added, so later activity starts never add a
     * second listener; it is never cleared.
     */
    private boolean mLayoutHooked = false;
    /**
     * Extra fields taken from SDK internals for the current interstitial; reset to null at each
     * display, rebuilt by resolveAdFields only when the parsed status is 200, and merged into
     * events by fillAdParams for interstitials only.
     */
    private JSONObject mClickExtras;
    /**
     * Extras scraped from the ad WebView for the current impression; cleared at each display
     * before processWebView rebuilds it, then copied into close, click, completion and
     * impression-extra events.
     */
    JSONObject mVideoExtras;
    /**
     * Value sent with every event by fillAdParams; looked up from shared preferences or, failing
     * that, by reflection, and kept for the life of this object once non-null.
     */
    private String mFieldName;
    /**
     * Main-thread handler that mSafeRunner reposts itself on; static, so every instance shares it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Retry delay, doubled after each repost: 200, 400, 800, 1600 and 3200 ms are used, then 6400
     * fails the under-5000 test and the runner forces the install instead. It is static and never
     * reset, so a second instance starts from whatever delay the first left behind.
     */
    private static int retryDelayMs = 200;
    /**
     * True between a display callback and the next dismiss; gates sendImpressionExtras and makes
     * onAdDismissed post at most one close event per display.
     */
    private boolean mAdActive;
    /**
     * Type, hash and location of the last displayed ad; handleWebChromeClientEvent and
     * sendImpressionExtras tag their events with these, while delegate callbacks pass their own
     * type and location.
     */
    AdType mAdType;
    /**
     * Random tag for the current impression, drawn in onAdDisplayed and sent as hex, so every
     * event of one impression carries the same value.
     */
    int mAdHash;
    String mAdLocation;


    /**
     * String hash codes of JSON objects already returned by collectJsonObject; a match found again
     * on a later display is skipped, so the same ad JSON is not reported twice. Entries are never
     * removed.
     */
    private HashSet mSeenHashes = new HashSet();

    /**
     * Script context used to process the ad payload; written and read only through the
     * synchronized initJsContext and getJsContext, since a script callback can replace it.
     */
    private JsContext mJsContext;

    @Override
    public void initialize(Context context) {
        // Keeps the application context rather than the passed one, so this long-lived object
        // holds no activity.
        mAppContext = context.getApplicationContext();
        final ChartboostIntegration self = this;

        // On every activity start the forwarder install is retried with force set, so a delegate
        // set by the app after startup still gets wrapped, and the new activity's decor view is
        // hooked if none has been yet.
        LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_STARTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventExtra, Object... params) {
                self.setTracebackDelegate(true);
                // The started activity arrives as the first event parameter; a null only skips the
                // layout hook, since the delegate retry has already run.
                Activity activity = (Activity) getParam(0, params);
                if (activity != null) {
                    self.hookLayoutChanges(activity);
                }
            }
        });

        // When initialized from an activity, hooks its layout at once instead of waiting for the
        // next start event.
        if (context instanceof Activity) {
            hookLayoutChanges((Activity) context);
        }

        // Hands the description built by buildIntegrationInfo to the shared activity listener
        // setup.
        IntegrationUtils.setupActivityListener(buildIntegrationInfo());
        // Subscribes to web chrome client events under a name made of the shared prefix plus two
        // decoded parts; each event goes to handleWebChromeClientEvent, which turns matching JS
        // prompts into click events.
        LocalEventManager.register(LocalEventConsts.EVENT_WEB_CHROME_CLIENT +
                        decodeString(ENCODED_BYTES[1329], 296, 1171) +
                        decodeString(ENCODED_BYTES[1666], 355, 1142),
                        new LocalEvent() {
                            @Override
                            public void onEvent(JSONObject eventExtra, Object... params) {
                                self.handleWebChromeClientEvent(eventExtra);
                            }
                        });

        // Builds a script context from a decoded source first, so one exists before the utility
        // script below arrives. keySeed feeds the start index here, so changing it changes this
        // source.
        initJsContext(decodeString(ENCODED_BYTES[128], keySeed | 0x240, ENCODED_BYTES[43]));
        // Both the string returned by getUtilsJs and the later callback result go through
        // initJsContext, where empty values are ignored and the last non-empty one wins.
        initJsContext(IntegrationUtils.getUtilsJs(
                decodeString(ENCODED_BYTES[28], ENCODED_BYTES[492], 1153),
                decodeString(ENCODED_BYTES[611], 124, 1169),
                new JsCallback() {
                    @Override
                    public void onResult(String result) {
                        self.initJsContext(result);
                    }

                    @Override
                    public void onError(String error) {
                        // A failed script fetch is only reported; the context from the earlier
                        // initJsContext call stays in place.
                        IntegrationUtils.sendErrorForIntegration(
                                decodeString(ENCODED_BYTES[201], 265, 1146),
                                error, decodeString(ENCODED_BYTES[1666], 679, 1162), null);
                    }
                }));

        // Runs the first install attempt synchronously; if it fails, the runner schedules its own
        // retries on the main handler.
        mSafeRunner.run();
    }

    @Override
    public String getListenerName() {
        // Same decoded string that fillAdParams sends under the integration key.
        return decodeString(ENCODED_BYTES[194], ENCODED_BYTES[1261], 1162);
    }

    @Override
    public String getListenerVersion() {
        // Same decoded value that fillAdParams sends as the integration version.
        return decodeString(ENCODED_BYTES[44], 549, 1167);
    }

    @Override
    public String getSdkVersion() {
        // Catches Error rather than Exception because a missing or incompatible SDK surfaces as a
        // linkage error such as NoClassDefFoundError; a fixed decoded value is returned instead.
        try {
            return Chartboost.getSDKVersion();
        } catch (Error error) {
            return decodeString(ENCODED_BYTES[874], 315, 1167);
        }
    }

    @Override
    public String getMinSdkVersion() {
        // Shares its table byte and end with the fallback in getSdkVersion; only the start index
        // differs.
        return decodeString(ENCODED_BYTES[874], 248, 1167);
    }

    @Override
    public String getMaxSdkVersion() {
        return decodeString(ENCODED_BYTES[307], 143, 1167);
    }

    /**
     * Nothing is undone here: the forwarder, layout listener and event registrations all stay in
     * place.
     */
    @Override
    public void shutdown() {
        // no-op
    }


    /**
     * Wraps whatever delegate the app had set and takes its place as the SDK delegate. Callbacks
     * that mark display, click, dismiss or completion first notify the outer tracker, then
     * forward; every other callback is forwarded unchanged, and boolean answers come from the
     * wrapped delegate.
     */
    private final class DelegateForwarder extends ChartboostDelegate {
        /**
         * Byte table read by decodeName; element 21 also supplies all three decodeName arguments,
         * so editing it changes both the read position and the decoded name.
         */
        private final byte[] ENCODED = {41, -93, 72, -89, 6, -4, -19, 18, 21, -1, -13, -33, 42, -2, -5, 9, -36, 42, 4,
                -46, 45, 0, -7, 4, 10, -4, -11, 20, -10, 7, 0};
        private ChartboostDelegate mDelegate;
        private ChartboostIntegration mOuter;

        public DelegateForwarder(ChartboostDelegate delegate) {
            mOuter = ChartboostIntegration.this;
            mDelegate = delegate;

            // With no app delegate, an empty anonymous subclass stands in, so every forward below
            // can call through without null checks and gets the base class defaults.
            if (mDelegate == null) {
                mDelegate = new ChartboostDelegate() {
                };
            }
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return mDelegate.shouldRequestInterstitial(location);
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return mDelegate.shouldDisplayInterstitial(location);
        }

        @Override
        public void didCacheInterstitial(String location) {
            mDelegate.didCacheInterstitial(location);
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            mDelegate.didFailToLoadInterstitial(location, error);
        }

        @Override
        public void didDismissInterstitial(String location) {
            // The tracker runs before the app's delegate, so the close event is posted even if the
            // app's callback throws.
            mOuter.onAdDismissed(AdType.INTERSTITIAL, location);
            mDelegate.didDismissInterstitial(location);
        }

        @Override
        public void didCloseInterstitial(String location) {
            mDelegate.didCloseInterstitial(location);
        }

        @Override
        public void didClickInterstitial(String location) {
            // Clicks are recorded before forwarding; onAdClicked does not check mAdActive, so
            // clicks are posted even outside an open impression.
            mOuter.onAdClicked(AdType.INTERSTITIAL, location);
            mDelegate.didClickInterstitial(location);
        }

        @Override
        public void didDisplayInterstitial(String location) {
            // Opens a new impression, with a fresh hash and cleared extras, before the app sees
            // the display callback.
            mOuter.onAdDisplayed(AdType.INTERSTITIAL, location);
            mDelegate.didDisplayInterstitial(location);
        }

        @Override
        public boolean shouldRequestMoreApps(String location) {
            return mDelegate.shouldRequestMoreApps(location);
        }

        @Override
        public void didCacheMoreApps(String location) {
            mDelegate.didCacheMoreApps(location);
        }

        @Override
        public boolean shouldDisplayMoreApps(String location) {
            return mDelegate.shouldDisplayMoreApps(location);
        }

        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            mDelegate.didFailToLoadMoreApps(location, error);
        }

        @Override
        public void didDismissMoreApps(String location) {
            // More-apps callbacks map to AdType.APP_WALL.
            mOuter.onAdDismissed(AdType.APP_WALL, location);
            mDelegate.didDismissMoreApps(location);
        }

        @Override
        public void didCloseMoreApps(String location) {
            mDelegate.didCloseMoreApps(location);
        }

        @Override
        public void didClickMoreApps(String location) {
            mOuter.onAdClicked(AdType.APP_WALL, location);
            mDelegate.didClickMoreApps(location);
        }

        @Override
        public void didDisplayMoreApps(String location) {
            mOuter.onAdDisplayed(AdType.APP_WALL, location);
            mDelegate.didDisplayMoreApps(location);
        }

        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
            mDelegate.didFailToRecordClick(uri, error);
        }

        /**
         * Not an override: the method is looked up by name with getDeclaredMethod, which finds
         * only methods declared on the delegate's own class, not inherited ones. Any failure,
         * including a missing method, is swallowed, so the SDK call never sees an exception.
         */
        public void didPauseClickForConfirmation() {
            try {
                Method method = mDelegate.getClass().getDeclaredMethod(
                        decodeName(ENCODED[21], ENCODED[21], ENCODED[21]).intern());
                method.invoke(mDelegate);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Same reflective forward for the overload that takes an Activity; both overloads decode
         * the same name and differ only in the parameter list.
         */
        public void didPauseClickForConfirmation(Activity activity) {
            try {
                Method method = mDelegate.getClass().getDeclaredMethod(
                        decodeName(ENCODED[21], ENCODED[21], ENCODED[21]).intern(), Activity.class);
                method.invoke(mDelegate, activity);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            return mDelegate.shouldDisplayRewardedVideo(location);
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            mDelegate.didCacheRewardedVideo(location);
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            mDelegate.didFailToLoadRewardedVideo(location, error);
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            mOuter.onAdDismissed(AdType.REWARDED_VIDEO, location);
            mDelegate.didDismissRewardedVideo(location);
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            mDelegate.didCloseRewardedVideo(location);
        }

        @Override
        public void didClickRewardedVideo(String location) {
            mOuter.onAdClicked(AdType.REWARDED_VIDEO, location);
            mDelegate.didClickRewardedVideo(location);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            // The reward goes to the tracker before forwarding; onVideoCompleted records it only
            // when positive.
            mOuter.onVideoCompleted(AdType.REWARDED_VIDEO, location, reward);
            mDelegate.didCompleteRewardedVideo(location, reward);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            mOuter.onAdDisplayed(AdType.REWARDED_VIDEO, location);
            mDelegate.didDisplayRewardedVideo(location);
        }

        @Override
        public void willDisplayVideo(String location) {
            mDelegate.willDisplayVideo(location);
        }

        @Override
        public void didCacheInPlay(String location) {
            mDelegate.didCacheInPlay(location);
        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            mDelegate.didFailToLoadInPlay(location, error);
        }

        @Override
        public void didInitialize() {
            mDelegate.didInitialize();
        }

        // Decodes an obfuscated method name from ENCODED.
        private String decodeName(int key, byte seed, byte offset) {
            // Builds the name one byte at a time: the first byte is 100 - seed * 2, and each next
            // byte adds data[index] - 1 after index has advanced, so deltas are read from 4 -
            // offset * 2 onward. Length is 28 - key * 3; for example, key 5 yields 13 bytes.
            int length = 28 - key * 3;
            byte[] data = ENCODED;
            byte[] result = new byte[length];
            int last = length - 1;
            int value = 100 - seed * 2;
            int index = 3 - offset * 2;
            int i = 0;
            while (true) {
                result[i] = (byte) value;
                index++;
                if (i == last) {
                    // String(byte[], int) with high byte 0 maps each byte to the char with the
                    // same unsigned value, so negative bytes become chars 128 to 255 rather than
                    // UTF-8 sequences.
                    return new String(result, 0);
                }
                i++;
                value = value + data[index] - 1;
            }
        }

    }

    /**
     * Adds one layout-change listener to the activity's decor view; every relayout of that window
     * then retries the forwarder install with force set, so a delegate swapped in by the app is
     * wrapped again on the next layout.
     */
    private void hookLayoutChanges(Activity activity) {
        // addOnLayoutChangeListener exists from API 11 (Honeycomb) onward, so older devices skip
        // the hook; the flag limits the hook to the first activity seen.
        if (mLayoutHooked || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // Set before adding the listener; later activities are not hooked even after this one is
        // destroyed.
        mLayoutHooked = true;
        final ChartboostIntegration self = this;

        activity.getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Byte table read by decode; elements 13, 21 and 28 also provide its arguments.
            private final byte[] ENCODED = {58, 125, -21, -77, -5, -1, -3, -2, -12, -34, 51, 29, -18, 1, 1, -4, -2, 1,
                    7, -41, 36, -8, 16, 1, -19, 12, -1, 3, 0, 44, -1, -4, 2, -83, 82, -15, 14, -1, -12, 4, -8, -72, 83,
                    -3, -18, 1, 1, -4, -2, 1, 7, -76, 67, 0, 6, -8, 1, -7, 18, -16, 36, -8, 16, 1, -19, 12, -1, 3, 0};

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    // Runs on every layout pass, so each pass repeats the reflective lookups in
                    // setTracebackDelegate; the instanceof check there prevents wrapping the
                    // forwarder again.
                    self.setTracebackDelegate(true);
                } catch (Exception e) {
                    // Failures are reported with strings decoded from this listener's own table
                    // rather than thrown out of the layout pass.
                    byte tagKey = (byte) -ENCODED[21];
                    String tag = decode((byte) 56, tagKey, tagKey).intern();
                    byte messageKey = ENCODED[13];
                    String message = decode((byte) 31, messageKey, (byte) (messageKey | 0xa)).intern();
                    byte sourceKey = ENCODED[28];
                    IntegrationUtils.sendErrorForIntegration(tag, message,
                            decode(sourceKey, sourceKey, sourceKey).intern(), e);
                }
            }

            // Decodes an obfuscated string from ENCODED.
            private String decode(byte key, short seed, byte size) {
                byte[] data = ENCODED;
                // Length is size * 2 + 10, the first byte is seed * 2 + 67, and each next byte
                // adds delta + 1; for example, size 3 gives 16 bytes.
                int length = size * 2 + 10;
                byte[] result = new byte[length];
                int last = length - 1;
                int value = seed * 2 + 67;
                int index = 60 - key;
                int i = 0;
                while (true) {
                    result[i] = (byte) value;
                    if (i == last) {
                        return new String(result, 0);
                    }
                    // The delta is read before index advances, so the first delta comes from 60 -
                    // key itself.
                    byte delta = data[index];
                    index++;
                    value = value + delta + 1;
                    i++;
                }
            }
        });
    }

    /**
     * Describes the integration for setupActivityListener: the impression activity's class name,
     * the same decoded suffix used in the web chrome event name, and a true flag, each under a
     * decoded key.
     */
    private static JSONObject buildIntegrationInfo() {
        JSONObject json = new JSONObject();

        try {
            json.put(decodeString(ENCODED_BYTES[125], 195, 1158), CBImpressionActivity.class.getName());
            json.put(decodeString(ENCODED_BYTES[18], 252, 1158), decodeString(ENCODED_BYTES[1666], 355, 1142));
            json.put(decodeString(ENCODED_BYTES[0], 553, 1154), true);
        } catch (JSONException e) {
            LogUtils.LogError(
                    decodeString(ENCODED_BYTES[201], 265, 1146),
                    decodeString(ENCODED_BYTES[796], ENCODED_BYTES[796] | 0x1c9, 1143) + e +
                            decodeString((byte) (ENCODED_BYTES[591] - 1), ENCODED_BYTES[768], 1169) +
                            e.getLocalizedMessage());
        }

        return json;
    }

    /**
     * Replaces the shared script context from a source string; null or empty sources are ignored,
     * so a failed fetch never clears a working context.
     */
    private synchronized void initJsContext(String source) {
        if (!TextUtils.isEmpty(source)) {
            mJsContext = IntegrationUtils.createJsContext(source);
        }
    }

    /**
     * Returns null until initJsContext has accepted a source.
     */
    private synchronized JsContext getJsContext() {
        return mJsContext;
    }

    /**
     * Depth-first search for the first JSONObject field that carries a marker key and whose id
     * string has not been seen. Starting from the WebView at level 0, it follows WeakReference
     * targets and fields whose class name starts with a decoded prefix, one level deeper each
     * time, so levels 0 to 6 are inspected and level 7 returns null. seen uses equals and
     * hashCode, so an object equal to one already visited is skipped too.
     */
    private JSONObject collectJsonObject(Object object, final int recursionLevel, Set<Object> seen) {
        // Stops at a fixed depth, at objects already visited and at activities reached by recursion
        if (recursionLevel == 7 || object == null || seen.contains(object)
                || (recursionLevel > 0 && object instanceof Activity)) {
            return null;
        }
        // Marked before the fields are walked, so a cycle back to this object stops at the check
        // above.
        seen.add(object);

        // Fields come from IntegrationUtils.getFields; their order decides which match is returned
        // first.
        Field[] fields = IntegrationUtils.getFields(object, true);

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            try {
                // Private fields are read, so the access check is switched off per field.
                field.setAccessible(true);
                // Exact type match: fields declared as Object or as a JSONObject subclass skip
                // this branch even when they hold a JSON object.
                if (field.getType().equals(JSONObject.class)) {
                    JSONObject json = (JSONObject) field.get(object);

                    if (json != null) {
                        // Only objects with the marker key qualify; resolveAdFields compares the
                        // same key to 200.
                        if (json.has(decodeString(ENCODED_BYTES[13], ENCODED_BYTES[13] | 0xd8, 1166))) {
                            // The hash of the id string is the dedupe key, so two objects with
                            // equal id strings count as one, and a hash collision also skips an
                            // object. A seen match is not returned; the loop moves on to the next
                            // field.
                            if (!mSeenHashes.contains(json.optString(decodeString(ENCODED_BYTES[125], 688, 1167)).hashCode())) {
                                mSeenHashes.add(json.optString(decodeString(ENCODED_BYTES[125], 688, 1167)).hashCode());
                                return json;
                            }
                        }
                    }
                } else if (field.get(object) instanceof WeakReference
                        && ((WeakReference) field.get(object)).get() != null) {
                    JSONObject json = collectJsonObject(((WeakReference) field.get(object)).get(), recursionLevel + 1, seen);
                    if (json != null) {
                        return json;
                    }
                } else if (field.get(object) instanceof Object) {
                    if (field.get(object).getClass().getName().startsWith(
                            decodeString(ENCODED_BYTES[194], ENCODED_BYTES[194] | 0x2c0, 1157))) {
                        JSONObject json = collectJsonObject(field.get(object), recursionLevel + 1, seen);
                        if (json != null) {
                            return json;
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                LogUtils.LogError(
                        decodeString(ENCODED_BYTES[201], 265, 1146),
                        decodeString(ENCODED_BYTES[796], 290, 1165) + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Installs the forwarder once the SDK shows signs of being set up, and returns true only when
     * the current SDK delegate is a DelegateForwarder. With force false it wraps only an existing
     * foreign delegate; with force true it also installs a forwarder where no delegate is set. It
     * also resolves mFieldName while that is still null.
     */
    public boolean setTracebackDelegate(boolean force) {
        boolean found = false;

        // A non-null object from any of the three reflective probes counts as the SDK being set
        // up; with none, nothing changes and false is returned, which keeps mSafeRunner retrying.
        if (findChartboostInstance() != null || findCbStaticObject() != null || findPrefsStaticObject() != null) {
            // Wraps a foreign delegate, or installs one when forced and none is set yet
            if ((Chartboost.getDelegate() == null && force)
                    || (Chartboost.getDelegate() != null && !(Chartboost.getDelegate() instanceof DelegateForwarder))) {
                LogUtils.LogDebug(
                        decodeString(ENCODED_BYTES[201], 265, 1146),
                        decodeString(ENCODED_BYTES[201], 576, 1133));
                Chartboost.setDelegate(new DelegateForwarder(Chartboost.getDelegate()));
                // Each new install posts the display-timer start event with an empty payload.
                LocalEventManager.post(LocalEventConsts.EVENT_START_DISPLAY_TIMER, new JSONObject());
            }

            if (mFieldName == null) {
                // The value stored in private shared preferences is tried first; the reflective
                // result below is not written back, so the lookup repeats in any process with no
                // stored value.
                SharedPreferences preferences = mAppContext.getSharedPreferences(
                        decodeString(ENCODED_BYTES[194], 305, 1165), Context.MODE_PRIVATE);
                mFieldName = preferences.getString(
                        decodeString(ENCODED_BYTES[125], 296, 1167), null);

                if (mFieldName == null) {
                    // Fallback: the first string that IntegrationUtils.getFirstString gets from
                    // the SDK class holding a static mediation field. mFieldName stays null if no
                    // such class is found, and the lookup repeats on the next call.
                    Class cbClass = findCBMediationClass();
                    if (cbClass != null) {
                        mFieldName = IntegrationUtils.getFirstString(
                                cbClass, decodeString(ENCODED_BYTES[1462], 535, 1157));
                        LogUtils.LogDebug(
                                decodeString(ENCODED_BYTES[201], 265, 1146),
                                decodeString(ENCODED_BYTES[1318], 738, 1155) + mFieldName);
                    }
                }
            }
            // Checked after the install attempt, so a forwarder installed earlier still counts as
            // found when nothing was installed this time.
            found = Chartboost.getDelegate() != null && (Chartboost.getDelegate() instanceof DelegateForwarder);
        }

        return found;
    }

    /**
     * Returns the value of the first field declared on the Chartboost class whose type is
     * Chartboost itself, read with a null receiver as a static field. The first matching field
     * decides the result even when its value is null; later fields are not tried.
     */
    private static Chartboost findChartboostInstance() {
        try {
            Field[] fields = Chartboost.class.getDeclaredFields();

            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (field.getType().equals(Chartboost.class)) {
                    field.setAccessible(true);
                    return (Chartboost) field.get(null);
                }
            }
        } catch (IllegalAccessException e) {
            LogUtils.LogError(
                    decodeString(ENCODED_BYTES[201], 265, 1146),
                    decodeString(ENCODED_BYTES[796], 147, 1123) + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Same probe on a sibling SDK class: findChartboostClass picks the first single-letter class
     * in the SDK package with a Chartboost-typed field, and that field's static value is returned,
     * or null when no class or field matches.
     */
    private static Object findCbStaticObject() {
        Object object = null;

        try {
            Class chartboostClass = findChartboostClass(Chartboost.class, 0);
            if (chartboostClass != null) {
                Field[] fields = chartboostClass.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i].getType().equals(Chartboost.class)) {
                        fields[i].setAccessible(true);
                        object = fields[i].get(null);
                        break;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            LogUtils.LogError(
                    decodeString(ENCODED_BYTES[201], 265, 1146),
                    decodeString(ENCODED_BYTES[796], 147, 1123) + e.getLocalizedMessage());
        }
        return object;
    }

    /**
     * Finds the single-letter SDK class that has a SharedPreferences field, searching from field
     * position 1, and returns the value of its first static field typed as that class itself; null
     * when either is absent.
     */
    private static Object findPrefsStaticObject() {
        Object object = null;

        try {
            Class chartboostClass = findChartboostClass(SharedPreferences.class, 1);
            if (chartboostClass != null && chartboostClass.getDeclaredFields().length > 0) {
                Field[] fields = chartboostClass.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i].getType().equals(chartboostClass)) {
                        fields[i].setAccessible(true);
                        object = fields[i].get(null);
                        break;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            LogUtils.LogError(
                    decodeString(ENCODED_BYTES[201], 265, 1146),
                    decodeString(ENCODED_BYTES[796], 147, 1123) + e.getLocalizedMessage());
        }
        return object;
    }

    /**
     * Tries the 26 class names formed from the SDK package name, a decoded separator and one
     * letter from a to z, in order. It returns the first class in which
     * IntegrationUtils.getFirstFieldOfType finds a field of fieldType; fieldsStart is passed
     * through as the last argument. Missing classes are skipped, and null means no letter matched.
     */
    private static Class findChartboostClass(Class fieldType, int fieldsStart) {
        for (char c = 'a'; c <= 'z'; c++) {
            try {
                Class cls = Class.forName(
                        Chartboost.class.getPackage().getName() +
                                decodeString((byte) -ENCODED_BYTES[31], 231, 1171) + c);
                if (IntegrationUtils.getFirstFieldOfType(cls, fieldType, 0, fieldsStart) != null) {
                    return cls;
                }
            } catch (ClassNotFoundException ignore) {
            }
        }

        return null;
    }

    /**
     * Same a-to-z scan, but the match is a field of type Chartboost.CBMediation, with
     * Modifier.STATIC as the third argument and 0 as the last; used only to find mFieldName.
     */
    private static Class findCBMediationClass() {
        for (char c = 'a'; c <= 'z'; c++) {
            try {
                Class cls = Class.forName(
                        Chartboost.class.getPackage().getName() +
                                decodeString((byte) -ENCODED_BYTES[31], 231, 1171) + c);
                if (IntegrationUtils.getFirstFieldOfType(cls, Chartboost.CBMediation.class, Modifier.STATIC, 0) != null) {
                    return cls;
                }
            } catch (ClassNotFoundException ignore) {
            }
        }

        return null;
    }

    /**
     * Builds mVideoExtras for the current impression from the ad WebView. It finds the ad JSON
     * with collectJsonObject, and a URL containing the marker ends the work at once as a
     * destination URL. Otherwise it copies an array under a decoded key, pulls a payload from a
     * parameter array, decodes it from Base64 when flagged, and passes it to a script function
     * whose callback merges the result and posts the impression extras.
     */
    private void processWebView(WebView webView) {
        // A fresh seen set per call; mSeenHashes is the set that persists across displays.
        JSONObject json = collectJsonObject(webView, 0, new HashSet());
        if (json != null) {
            // Replaced only when a JSON match is found; otherwise it stays null after
            // onAdDisplayed cleared it.
            mVideoExtras = new JSONObject();
            String url = json.optString(decodeString(ENCODED_BYTES[100], 324, 1168));
            // Same URL key and marker test as in resolveAdFields; a match skips the script step
            // entirely.
            if (!TextUtils.isEmpty(url) && url.contains(decodeString(ENCODED_BYTES[1329], 410, 1169))) {
                try {
                    mVideoExtras.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, url);
                    // Posts only while the impression is active; a put failure returns without
                    // posting.
                    sendImpressionExtras();
                    return;
                } catch (JSONException e) {
                    return;
                }
            }

            // optJSONObject returns null for a missing nested object, so the optJSONArray call
            // then throws; the catch-all reports it, and processing goes on to the payload step.
            try {
                mVideoExtras.put(decodeString(ENCODED_BYTES[18], ENCODED_BYTES[910], 1161),
                        json.optJSONObject(decodeString(ENCODED_BYTES[86], ENCODED_BYTES[86] | 0x12d, 1166))
                                .optJSONArray(decodeString(ENCODED_BYTES[18], ENCODED_BYTES[910], 1161)));
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration(
                        decodeString(ENCODED_BYTES[201], 265, 1146),
                        decodeString(ENCODED_BYTES[796], ENCODED_BYTES[796] | 0x18c, 1147),
                        decodeString(ENCODED_BYTES[1666], 679, 1162), e);
            }

            try {
                // Reads the parameter array from another nested object; a missing object or array
                // throws inside this try and is reported by the catch at the end.
                JSONArray params = json.optJSONObject(decodeString(ENCODED_BYTES[43], ENCODED_BYTES[43] | 0xe1, 1165))
                        .optJSONArray(decodeString(ENCODED_BYTES[86], 136, 1164));
                // Payload and encoding are each looked up by their own key plus the same
                // field-name filter; see findFieldValue.
                String payload = findFieldValue(params, decodeString(ENCODED_BYTES[125], 300, 1166),
                        decodeString(ENCODED_BYTES[28], ENCODED_BYTES[28] | 0x130, 1167));
                if (!TextUtils.isEmpty(payload)) {
                    String encoding = findFieldValue(params,
                            decodeString(ENCODED_BYTES[86], ENCODED_BYTES[86] | 0x1a5, 1164),
                            decodeString(ENCODED_BYTES[28], ENCODED_BYTES[28] | 0x130, 1167));
                    // Constant-first equals, so a null encoding fails the test and the payload is
                    // used as read.
                    if (decodeString(ENCODED_BYTES[117], 674, 1166).equals(encoding)) {
                        // The decoded bytes become a String through the platform default charset,
                        // which is UTF-8 on Android.
                        payload = new String(Base64.decode(payload, Base64.DEFAULT));
                    }

                    final ChartboostIntegration self = this;
                    // The payload is the argument to a script function named by a decoded string;
                    // results arrive through this callback, which works on self.mVideoExtras as it
                    // stands when the callback runs.
                    getJsContext().callFunction(new JsCallback() {
                        // Byte table read by decode; many elements also supply decode's arguments,
                        // so editing one can change several strings.
                        private final byte[] ENCODED = {64, 114, 40, -116, -5, -4, -5, 1, 16, -3, -9, 5, -14, -2, -46,
                                -1, 2, -4, 81, -81, 14, -18, -2, 9, -6, 6, 70, -75, -10, 82, -83, 12, -15, -3, 8, -9, 83,
                                -71, -13, 2, 1, 76, -72, 1, -16, 42, -37, -4, 42, -52, 3, 1, 16, 64, -74, -6, 77, 3, -1,
                                1, 0, 10, 32, -53, -31, 16, -3, -3, 2, 0, -3, -9, 39, -38, 6, -18, -3, 17, -14, -1, -5,
                                -2, -14, -1, 2, -4, -38, 6, -18, -3, 17, -14, -1, -5, -2};

                        @Override
                        public void onResult(String result) {
                            try {
                                JSONObject jsonResult = new JSONObject(result);
                                // A result carrying the error key is reported with that message
                                // removed and the rest of the result attached; nothing is merged
                                // in that case.
                                if (jsonResult.has(decode(ENCODED[56], ENCODED[60], ENCODED[77]))) {
                                    String errMsg = (String) jsonResult.remove(decode(ENCODED[56], ENCODED[60], ENCODED[77]));
                                    IntegrationUtils.sendErrorForIntegration(
                                            decode((byte) -ENCODED[49], 21, ENCODED[34]),
                                            errMsg,
                                            decode(ENCODED[18], ENCODED[11], ENCODED[60]),
                                            null, jsonResult);
                                } else {
                                    // Successful results are merged into the video extras and
                                    // posted; the return skips the fallback post below.
                                    IntegrationUtils.copyJSONEntries(self.mVideoExtras, jsonResult);
                                    self.sendImpressionExtras();
                                    return;
                                }
                            } catch (Exception e) {
                                IntegrationUtils.sendErrorForIntegration(
                                        decode((byte) -ENCODED[49], 21, ENCODED[34]),
                                        decode(ENCODED[23], ENCODED[72], ENCODED[7]) + self.getJsContext().toString(),
                                        decode(ENCODED[18], ENCODED[11], ENCODED[60]), e);
                            }

                            // Fallback after an error result or a parse failure: the extras are
                            // still posted when they already hold the array copied earlier.
                            if (self.mVideoExtras.has(decode(ENCODED[15], ENCODED[25], 19))) {
                                self.sendImpressionExtras();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            IntegrationUtils.sendErrorForIntegration(
                                    decode((byte) -ENCODED[49], 21, ENCODED[34]),
                                    error, decode(ENCODED[18], ENCODED[11], ENCODED[60]), null);
                            // Same fallback as in onResult: a script error still posts the extras
                            // if the array was copied.
                            if (self.mVideoExtras.has(decode(ENCODED[15], ENCODED[25], 19))) {
                                self.sendImpressionExtras();
                            }
                        }

                        // Decodes an obfuscated string from ENCODED.
                        private String decode(byte key, int size, int seed) {
                            byte[] data = ENCODED;
                            // Length is size + 5 and the first byte is seed * 2 + 67; index is
                            // bumped before each read and each delta is subtracted along with 1,
                            // so deltas start at key + 5.
                            int length = size + 5;
                            byte[] result = new byte[length];
                            int index = key + 4;
                            int value = seed * 2 + 67;
                            int i = 0;
                            while (true) {
                                index++;
                                result[i] = (byte) value;
                                if (++i == length) {
                                    return new String(result, 0).intern();
                                }
                                value = value - data[index] - 1;
                            }
                        }
                    }, decodeString(ENCODED_BYTES[37], ENCODED_BYTES[37] | 0x6e, 1161), payload);
                } else {
                    // An empty payload is reported, and the extras are posted only if the array
                    // step succeeded; the key checked below is the same one that step wrote.
                    IntegrationUtils.sendErrorForIntegration(
                            decodeString(ENCODED_BYTES[201], 265, 1146),
                            decodeString(ENCODED_BYTES[682], ENCODED_BYTES[35], 1158),
                            decodeString(ENCODED_BYTES[1666], 679, 1162), null);
                    if (mVideoExtras.has(decodeString(ENCODED_BYTES[18], ENCODED_BYTES[910], 1161))) {
                        sendImpressionExtras();
                    }
                }
            } catch (Exception e) {
                // Any failure in the payload step, including a null script context or a missing
                // nested object, is reported here without posting.
                IntegrationUtils.sendErrorForIntegration(
                        decodeString(ENCODED_BYTES[201], 265, 1146),
                        decodeString(ENCODED_BYTES[796], 412, 1147),
                        decodeString(ENCODED_BYTES[1666], 679, 1162), e);
            }
        }
    }

    /**
     * Posts the current video extras, passed through IntegrationUtils.copyJSONObject and tagged
     * with the last display's hash, type and location; ignored once the ad has been dismissed, so
     * script results that arrive after a close are dropped.
     */
    private void sendImpressionExtras() {
        if (mAdActive) {
            LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA,
                    fillAdParams(IntegrationUtils.copyJSONObject(mVideoExtras), mAdHash, mAdType, mAdLocation));
        }
    }

    /**
     * Scans the array in order and returns the third decoded field of the first object whose first
     * decoded field equals key and whose second equals fieldName. Entries that are not objects are
     * skipped, and null means no match. optString yields a string even for absent fields, so the
     * equals calls never see null.
     */
    private static String findFieldValue(JSONArray params, String key, String fieldName) {
        for (int i = 0; i < params.length(); i++) {
            JSONObject json = params.optJSONObject(i);
            if (json != null && json.optString(decodeString(ENCODED_BYTES[144], 436, 1168)).equals(key)) {
                if (json.optString(decodeString(ENCODED_BYTES[85], ENCODED_BYTES[796], 1168)).equals(fieldName)) {
                    return json.optString(decodeString(ENCODED_BYTES[8], 120, 1167));
                }
            }
        }
        return null;
    }

    /**
     * Adds the standard ad fields to dest in place and returns the same object. For interstitials
     * the click extras are merged first. Then the field name, location, type value, hex hash,
     * integration name and version, which match getListenerName and getListenerVersion, and the
     * SDK version are put, so these fields win over any merged entry with the same key.
     */
    JSONObject fillAdParams(JSONObject dest, int adHash, AdType adType, String adLocation) {
        try {
            if (adType == AdType.INTERSTITIAL) {
                if (mClickExtras != null) {
                    IntegrationUtils.copyJSONEntries(dest, mClickExtras);
                }
            }

            // org.json put with a null value removes the key, so a null mFieldName or location
            // leaves the field out rather than storing null.
            dest.put(decodeString(ENCODED_BYTES[194], ENCODED_BYTES[43], ENCODED_BYTES[43] | 0x48d), mFieldName);
            dest.put(decodeString(ENCODED_BYTES[194], 614, 1162), adLocation);
            dest.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType.getValue());
            // Hex without padding: a hash of 255 is sent as ff, and 4096 as 1000.
            dest.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(adHash));
            dest.put(LocalEventConsts.EVENT_KEY_INTEGRATION, decodeString(ENCODED_BYTES[194], ENCODED_BYTES[1261], 1162));
            dest.put(LocalEventConsts.EVENT_KEY_IV, decodeString(ENCODED_BYTES[44], 549, 1167));
            dest.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(
                    decodeString(ENCODED_BYTES[201], 265, 1146),
                    decodeString(ENCODED_BYTES[796], 384, 1145) + e.getLocalizedMessage());
        }
        return dest;
    }

    /**
     * Fills mClickExtras for an interstitial from SDK internals. A field with a decoded prefix on
     * the Chartboost class yields an object, and a prefixed field on that object holds JSON text;
     * when its status key equals 200, four entries are extracted. Other ad types leave
     * mClickExtras null, as onAdDisplayed set it.
     */
    private void resolveAdFields(AdType adType) {
        if (adType == AdType.INTERSTITIAL) {
            Field delegate = IntegrationUtils.getFirstFieldWithPrefix(Chartboost.class,
                    decodeString(ENCODED_BYTES[194], ENCODED_BYTES[194] | 0x2a0, 1148));

            if (delegate != null) {
                try {
                    delegate.setAccessible(true);
                    Object object = null;
                    // When the Chartboost class holds its own instance, the field is read with a
                    // null receiver, as a static field; otherwise the object found in the sibling
                    // class is the receiver.
                    if (findChartboostInstance() == null) {
                        object = findCbStaticObject();
                    }

                    object = delegate.get(object);
                    if (object != null) {
                        Field location = IntegrationUtils.getFirstFieldWithPrefix(object.getClass(),
                                decodeString(ENCODED_BYTES[194], 623, 1144));

                        if (location != null) {
                            location.setAccessible(true);
                            Object locationValue = location.get(object);
                            // The field value's toString must be valid JSON; a null value or other
                            // text throws and is reported below.
                            JSONObject delegateJson = new JSONObject(locationValue.toString());

                            if (delegateJson.optInt(decodeString(ENCODED_BYTES[13], ENCODED_BYTES[13] | 0xd8, 1166)) == 200) {
                                // Assigned before the puts, so a failure midway leaves
                                // mClickExtras with the entries added so far, and fillAdParams
                                // will merge them.
                                mClickExtras = new JSONObject();
                                mClickExtras.put(decodeString(ENCODED_BYTES[194], ENCODED_BYTES[194] | 0x1c2, 1155),
                                        delegateJson.getString(decodeString(ENCODED_BYTES[85], ENCODED_BYTES[39],
                                                ENCODED_BYTES[39] & 0x492)));

                                String url = delegateJson.getString(decodeString(ENCODED_BYTES[100], 324, 1168));
                                // The destination URL is stored only when it contains the marker,
                                // but the package name below is extracted from the same URL either
                                // way.
                                if (url.contains(decodeString(ENCODED_BYTES[1329], 410, 1169))) {
                                    mClickExtras.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, url);
                                }

                                mClickExtras.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE,
                                        IntegrationUtils.extractPackageNameFromString(
                                                delegateJson.getString(decodeString(ENCODED_BYTES[100], 324, 1168))));
                                // The last entry comes from a nested JSON object stored as a
                                // string inside the parsed JSON; getString throws if that string
                                // or its key is absent.
                                mClickExtras.put(decodeString(ENCODED_BYTES[194], 486, 1160),
                                        new JSONObject(
                                                delegateJson.getString(decodeString(ENCODED_BYTES[194], 208, 1164)))
                                                .getString(decodeString(ENCODED_BYTES[194], ENCODED_BYTES[194] | 0x282, 1161)));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception is reported with its message appended; onAdDisplayed still
                    // posts the display event afterward.
                    IntegrationUtils.sendErrorForIntegration(
                            decodeString(ENCODED_BYTES[201], 265, 1146),
                            decodeString(ENCODED_BYTES[796], 335, 1151) + e.getLocalizedMessage(),
                            decodeString(ENCODED_BYTES[1666], 679, 1162), e);
                }
            }
        }
    }

    /**
     * Turns a JS prompt from the ad's web chrome client into a click event when its JSON message
     * carries a particular type value. The raw client parameters are removed from the event first,
     * in every case, so a posted click holds only the click source, the video extras and the ad
     * fields of the last display.
     */
    private void handleWebChromeClientEvent(JSONObject eventExtra) {
        try {
            JSONObject wccParams = eventExtra.optJSONObject(LocalEventConsts.EVENT_KEY_WCC_PARAMS);
            eventExtra.remove(LocalEventConsts.EVENT_KEY_WCC_PARAMS);
            if (wccParams != null && wccParams.optString(LocalEventConsts.EVENT_KEY_WCC_METHOD_NAME)
                    .equals(LocalEventConsts.WCC_METHOD_ON_JS_PROMPT)) {
                String message = wccParams.optString(LocalEventConsts.EVENT_KEY_WCC_MESSAGE);
                // The prompt message must itself be JSON; plain text throws JSONException and is
                // reported below.
                String messageType = new JSONObject(message).optString(decodeString(ENCODED_BYTES[86], 327, 1163));
                if (decodeString(ENCODED_BYTES[23], ENCODED_BYTES[23] | 0x232, 1165).equals(messageType)) {
                    eventExtra.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE,
                            decodeString(ENCODED_BYTES[43], ENCODED_BYTES[43] | 0xe7, 1169));
                    // Null until processWebView finds an ad JSON, so clicks before that carry no
                    // video extras.
                    if (mVideoExtras != null) {
                        IntegrationUtils.copyJSONEntries(eventExtra, mVideoExtras);
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                            fillAdParams(eventExtra, mAdHash, mAdType, mAdLocation));
                }
            }
        } catch (JSONException e) {
            IntegrationUtils.sendErrorForIntegration(
                    decodeString(ENCODED_BYTES[201], 265, 1146),
                    decodeString(ENCODED_BYTES[796], ENCODED_BYTES[591] - 1, 1138),
                    decodeString(ENCODED_BYTES[1666], 679, 1162), e);
        }
    }

    /**
     * Closes the open impression. Only the first dismiss after a display posts, because mAdActive
     * is cleared here; later dismisses, or one with no display before it, are ignored. The hash is
     * the last display's, while type and location come from the callback.
     */
    private void onAdDismissed(AdType adType, String location) {
        if (mAdActive) {
            LogUtils.LogDebug(decodeString(ENCODED_BYTES[201], 265, 1146),
                    adType + decodeString((byte) (ENCODED_BYTES[591] - 1), 715, 1162));
            mAdActive = false;
            JSONObject json = new JSONObject();
            if (mVideoExtras != null) {
                IntegrationUtils.copyJSONEntries(json, mVideoExtras);
            }
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, fillAdParams(json, mAdHash, adType, location));
        }
    }

    /**
     * Posts a click with a click-source marker plus any video extras; it leaves mAdActive alone,
     * so clicks after a dismiss are still reported under the last hash.
     */
    private void onAdClicked(AdType adType, String location) {
        LogUtils.LogDebug(decodeString(ENCODED_BYTES[201], 265, 1146),
                adType + decodeString((byte) (ENCODED_BYTES[591] - 1), 497, 1161));
        JSONObject json = new JSONObject();
        try {
            json.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, decodeString(ENCODED_BYTES[194], 672, 1169));
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(ENCODED_BYTES[201], 265, 1146),
                    decodeString(ENCODED_BYTES[796], ENCODED_BYTES[4], 1145) + e.getLocalizedMessage());
        }
        if (mVideoExtras != null) {
            IntegrationUtils.copyJSONEntries(json, mVideoExtras);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, fillAdParams(json, mAdHash, adType, location));
    }

    /**
     * Starts a new impression, and the order matters. State is set and mClickExtras cleared before
     * resolveAdFields refills it, so the display event already carries this ad's click extras, and
     * an impression-extra event follows at once when a destination URL was found. mVideoExtras is
     * cleared only after that, then rebuilt from the current activity's ad WebView if one is
     * found.
     */
    private void onAdDisplayed(AdType adType, String location) {
        LogUtils.LogDebug(decodeString(ENCODED_BYTES[201], 265, 1146),
                adType + decodeString((byte) (ENCODED_BYTES[591] - 1), 650, 1159));
        mAdActive = true;
        mAdType = adType;
        // Math.random() is below 1, so the product truncates to 0 through Integer.MAX_VALUE - 1;
        // for example, 0.5 gives 1073741823, sent as 3fffffff.
        mAdHash = (int) (Math.random() * Integer.MAX_VALUE);
        mAdLocation = location;
        mClickExtras = null;
        resolveAdFields(adType);
        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                fillAdParams(new JSONObject(), mAdHash, adType, location));
        // Only interstitials can set a destination URL here, since resolveAdFields ignores other
        // types.
        if (mClickExtras != null && mClickExtras.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL)) {
            LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA,
                    fillAdParams(new JSONObject(), mAdHash, adType, location));
        }
        mVideoExtras = null;
        // The -1 and null arguments go straight to IntegrationUtils; when no WebView is found,
        // mVideoExtras stays null for this impression.
        WebView adWebView = IntegrationUtils.getAdWebViewFromActivity(IntegrationUtils.getCurrentActivity(), -1, null);
        if (adWebView != null) {
            processWebView(adWebView);
        }
    }

    /**
     * Posts completion under the last impression's hash, with the callback's type and location;
     * the reward is added only when positive, so 0 or less leaves that field out.
     */
    private void onVideoCompleted(AdType adType, String location, int reward) {
        LogUtils.LogDebug(decodeString(ENCODED_BYTES[201], 265, 1146),
                adType + decodeString((byte) (ENCODED_BYTES[591] - 1), 233, 1156));
        // The ad fields go in before the reward and the video extras, the reverse of the other
        // events, where extras go in first and ad fields last.
        JSONObject json = fillAdParams(new JSONObject(), mAdHash, adType, location);
        if (reward > 0) {
            try {
                json.put(decodeString(ENCODED_BYTES[19], ENCODED_BYTES[19] | 0xd2, 1166), reward);
            } catch (JSONException ignored) {
            }
        }
        if (mVideoExtras != null) {
            IntegrationUtils.copyJSONEntries(json, mVideoExtras);
        }
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, json);
    }

    /**
     * Retry loop for the forwarder install. Each run tries without force; on failure it reposts
     * itself on the main handler with a doubling delay, and once the delay reaches 5000 ms it logs
     * and forces the install once. A successful run posts nothing, which ends the loop.
     */
    private SafeRunnable mSafeRunner = new SafeRunnable() {
        // Byte table for decode; element 33 also supplies the arguments of both strings decoded
        // below.
        private final byte[] ENCODED = {12, 102, 110, 26, -46, -8, 10, -11, -10, 2, 66, -40, -42, 2, -22, -7, 13,
                -18, -5, -9, -6, 79, -78, -10, -11, 10, -7, -16, 12, -24, 6, -11, -4, -1, -5, -3, -4, 6, 28, -57, -35,
                12, -7, -7, -2, -4, -7, -13, 35, -42, 2, -22, -7, 13, -18, -5, -9, -6};

        @Override
        public void safeRun() {
            switch (!ChartboostIntegration.this.setTracebackDelegate(false) ? 1 : 0) {
                case 1:
                    // 13 has no case label and lands in default, the repost path; 5 is chosen once
                    // the delay reaches 5000 ms.
                    switch (retryDelayMs < 5000 ? 13 : 5) {
                        default:
                            mainHandler.postDelayed(this, retryDelayMs);
                            // Doubling happens after posting, so the run that posted with 3200
                            // leaves 6400 behind, and the next run takes the forced path.
                            retryDelayMs <<= 1;
                            break;
                        case 5:
                            byte tagKey = (byte) -ENCODED[33];
                            byte messageKey = (byte) (ENCODED[33] + 1);
                            LogUtils.LogDebug(
                                    decode(tagKey, tagKey, (byte) (tagKey - 1)).intern(),
                                    decode(messageKey, messageKey, (byte) -ENCODED[33]).intern());
                            // After the last retry the install is forced, which also covers an app
                            // that never sets a delegate of its own; the loop ends here whatever
                            // the result.
                            setTracebackDelegate(true);
                            break;
                    }
                default:
                    break;
            }
        }

        // Decodes an obfuscated string from ENCODED.
        private String decode(byte key, int seed, short offset) {
            // Length is 30 - key * 4 and the first byte is seed * 13 + 70; deltas are read from 33
            // - offset * 29 upward, each subtracted along with 5; for example, key 5 gives 10
            // bytes.
            int length = 30 - key * 4;
            byte[] data = ENCODED;
            byte[] result = new byte[length];
            int last = length - 1;
            int value = seed * 13 + 70;
            int index = 32 - offset * 29;
            int i = 0;
            while (true) {
                result[i] = (byte) value;
                if (i == last) {
                    return new String(result, 0);
                }
                i++;
                index++;
                value = value - data[index] - 5;
            }
        }
    };
    /**
     * OR-ed with 0x240 to give a start index in initialize; it is not final, so changing it alters
     * that decoded source.
     */
    private static int keySeed = 178;

    // Decodes an obfuscated string from ENCODED_BYTES.
    private static String decodeString(byte key, int start, int end) {
        // Turns a window of ENCODED_BYTES into an interned string. Length is 1172 - end and the
        // first byte is 119 - key; each next byte subtracts the delta read from start + 5 upward
        // and adds 1. For example, end 1170 gives two bytes: 119 - key, then that value minus
        // data[start + 5] plus 1.
        int length = 1172 - end;
        byte[] data = ENCODED_BYTES;
        byte[] result = new byte[length];
        int last = length - 1;
        int value = 119 - key;
        int index = start + 4;
        int i = 0;
        while (true) {
            index++;
            result[i] = (byte) value;
            if (i == last) {
                // Interned, so equal decoded strings share one instance; callers still compare
                // them with equals.
                return new String(result, 0).intern();
            }
            byte delta = data[index];
            i++;
            value = value - delta + 1;
        }
    }

    /**
     * Shared table for decodeString. Each string depends on a window of it, and some elements also
     * serve as arguments, so editing one byte can change many keys, event names and log texts at
     * once.
     */
    static final byte[] ENCODED_BYTES = {2, -50, 12, 51, 6, 2, 34, -46, 1, 40, -26, -44, 1, 4, -2, 83, -66, -14, 14, 5,
            -18, 12, -4, 8, 72, -66, -8, 4, 7, -7, 76, -73, -8, 5, 2, 53, 27, 16, -16, -1, 7, 10, -12, 0, 69, -51, -4,
            8, -16, -1, 19, -12, 1, -3, 0, -4, 10, 12, -39, -4, 85, -68, -7, -2, -3, -4, 90, -71, -11, 8, 2, -4, 8, -16,
            -1, 19, -12, 1, -3, 0, -12, 14, -3, -2, -3, 3, 18, -1, -7, 7, -12, 0, -44, 1, 4, -2, 83, -82, 15, -8, 11,
            -4, -4, 8, 72, -66, -8, 4, 7, -7, 76, -69, -11, 4, 3, 78, -86, 21, 1, 68, -68, -16, 18, -8, -5, 22, -10, -8,
            17, 4, -1, 3, -14, 44, -35, -2, 44, -50, 5, 3, 18, -6, 8, -7, 9, -8, -5, 2, 10, -1, 3, -2, -44, 1, 4, -2,
            83, -66, -4, 4, 3, -7, 3, -4, 8, 72, -34, -36, 8, -16, -1, 19, -12, 1, -3, 0, 85, -72, -4, 6, -10, 12, 9,
            -10, 4, -16, 26, -18, 12, -5, 2, 79, -82, 0, 20, -18, 0, 3, 58, 27, -2, 36, -33, -16, 12, -12, 14, -10, -4,
            44, -18, -11, 9, -14, 14, 5, -18, 12, -12, 18, 14, -17, 23, -16, 15, 0, 20, -18, 0, 3, 19, 4, -19, 14, 5,
            -17, 21, 1, -85, 14, 6, 0, -9, 80, -66, -11, 3, -2, 5, 8, -14, 16, 2, 9, -5, 7, -1, -4, -5, 16, -1, -10, 18,
            -18, 12, -5, 2, 36, -25, -19, 5, 1, 3, 2, 12, 34, -51, -29, 18, -1, -1, 4, 2, -1, -7, 41, -36, 8, -16, -1,
            19, -12, 1, -3, 0, -44, 1, 4, -2, 57, 27, -14, 1, 40, -26, -2, -8, 64, -59, -8, 2, 19, -33, 14, 0, -12, 16,
            -16, 18, -11, 9, -2, 4, -1, -16, 18, -8, -5, 2, 4, -4, 4, -16, 18, -8, -5, 33, -36, 10, 12, -44, 1, 4, -2,
            83, -70, 3, -14, 1, 12, -4, 8, 72, -64, -2, 69, -72, -4, 9, -8, -36, 8, -16, -1, 19, -12, 1, -3, 0, 44, -36,
            -5, 16, -12, 0, 0, 12, -10, 12, 9, -10, 44, -33, -16, 12, -12, 14, -10, -4, -44, 1, 4, -2, 83, -66, -14, 14,
            5, -18, 12, -4, 8, 72, -68, -16, 18, -8, -5, 85, -73, -8, 5, 2, 53, 27, 12, 1, -44, 1, 4, -2, 83, -68, -18,
            5, 3, 18, -1, -16, 12, -4, 8, 72, -72, -3, -2, 44, -50, 5, 3, 18, 14, -11, 9, -8, 12, -11, 12, -4, -4, 8,
            -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -72, -3, -2, -3, 3, 18, -1, -7, 7, -12, 0, 2, 34, -34,
            -17, 18, -12, -1, 12, -9, 15, 2, 36, -46, 1, 40, -26, 2, 32, -46, 14, 5, -18, 12, -12, 18, 29, -26, -64, -2,
            69, -66, -8, 4, 7, -7, 7, 2, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -82, 15, -14, 0, 6, 81,
            -79, 16, -16, 18, -11, -5, 58, 27, 44, 4, -11, -39, 53, -56, 38, 21, -24, -22, -29, 74, -1, -72, 5, -4, 6,
            -1, 3, 15, 15, -13, 4, 32, -36, -9, 4, 3, 9, 35, -40, 4, 5, -8, -5, 0, 12, -8, 26, -28, 7, -17, -14, 1, 12,
            -4, 8, 72, -77, 10, -17, 88, -34, -36, 8, -16, -1, 19, -12, 1, -3, 0, 85, -67, 0, -6, 8, -1, 7, -18, 16, 70,
            -86, 6, 18, -14, 1, 12, -12, 2, 23, -34, 13, 3, -18, 12, -5, 2, -11, 3, 64, -52, -4, 8, -16, -1, 19, -12, 1,
            -3, 0, 71, -68, 16, -6, 62, -29, -28, 8, -15, 18, -16, 10, 5, -13, -64, -2, 69, -67, -4, -9, 4, 5, 12, -23,
            21, 2, -14, 14, 5, -18, 12, -12, 18, 7, -9, 6, 2, -1, 2, -17, 15, 48, 3, -36, 8, -16, -1, 19, -12, 1, -3, 0,
            -2, 6, -9, 6, -11, 3, 64, -52, -4, 8, -16, -1, 19, -12, 1, -3, 0, 71, -68, 16, -6, 62, -30, -33, 12, 0, -6,
            -64, -2, 69, -66, -8, -2, -3, 15, 2, -11, 3, 64, -52, -4, 8, -16, -1, 19, -12, 1, -3, 0, 71, -18, -14, 3,
            10, 5, -16, 18, 2, 69, -64, -14, 1, 40, -26, 43, 27, -14, 8, 12, -16, 12, -5, 2, 79, -81, 75, 0, -81, 22,
            -14, 8, 12, -16, 12, -5, 2, 79, -81, 75, -73, 71, -71, 76, -81, 22, -8, -2, 75, -77, 22, -16, 83, -77, 50,
            14, -10, -50, 51, -55, 71, -61, 8, -8, 8, -12, 13, 46, -50, 68, 1, 3, -60, -8, -2, 75, -77, 22, -16, 83,
            -68, 41, 14, -10, -41, 42, -53, 69, -61, 8, -8, 8, -12, 13, 46, -41, 59, 1, 3, -81, 6, 22, -16, 83, -72, 45,
            -54, 26, -18, 18, 50, -54, 39, -52, 24, -9, 9, 35, -45, 4, 63, -58, 54, -58, -4, 11, 0, -18, 42, -22, 63,
            -64, 65, -20, 2, 14, 8, -72, 14, -14, 0, 4, 5, 79, -66, -25, 12, 14, -14, 0, 4, 5, 79, -77, -6, 10, 1, -16,
            24, -14, 8, 12, -16, 12, -5, 2, 79, -83, 77, -73, 74, -81, 22, -8, -2, 75, -77, 22, -16, 83, -83, 56, -29,
            -1, 50, -65, 50, 14, -10, -50, 51, -53, 69, -61, 8, -8, 8, -12, 13, 46, -50, 68, 1, 3, -72, 24, -18, 18, 48,
            -58, -4, 11, 0, -18, 42, -22, 63, 7, -28, 30, -6, -20, 2, 14, 11, 1, -75, 24, -18, 18, 48, -58, -4, 11, 0,
            -18, 42, -22, 63, 7, -67, -8, 2, -5, 2, 70, -56, -7, 1, 9, -4, 8, 5, -14, 8, -9, 70, -52, -11, 3, 76, -6,
            -18, 13, 11, 1, -77, 71, -58, -4, 11, 0, -18, 42, -22, 63, -73, 24, -18, 18, 53, -18, 13, 11, 1, -77, 71,
            -65, -4, 3, 12, 65, -73, 24, -18, 18, 53, -17, -54, 14, -14, 0, 4, 5, 79, -83, -8, 24, -14, 8, 12, -16, 12,
            -5, 2, 79, -77, 71, -73, 71, -71, 76, -81, 22, -8, -2, 75, -77, 22, -16, 83, -77, 50, -29, -1, 50, -60, 45,
            14, -10, -45, 46, -55, 71, -61, 8, -8, 8, -12, 13, 46, -45, 63, 1, 3, -68, 50, -48, 65, -52, -11, 2, 12, 3,
            -18, 77, -60, 62, -73, 71, -71, 26, -13, 13, 53, 1, -17, -54, 14, -14, 0, 4, 5, 79, -77, -14, 24, -14, 8,
            12, -16, 12, -5, 2, 79, -68, 62, -73, 71, -71, 76, -81, 6, 22, -16, 83, -77, 50, -29, -1, 35, -56, 3, -6,
            -1, 22, -8, -2, 75, -77, 22, -16, 83, -68, 41, -52, 69, -68, 4, 5, 4, -10, 77, -75, 76, -2, -60, 45, 13, -9,
            -45, 46, -40, 56, -61, 8, -8, 8, -12, 13, 46, -45, 63, 1, 3, -68, 65, -65, -4, 3, 12, 65, -75, 74, -57, 11,
            -13, 13, 48, -68, 4, 5, 4, -10, 77, -6, -43, 58, -4, -52, 0, 1, 47, -55, 63, -49, 44, -44, 53, -83, 27, 3,
            -18, 18, -4, 65, -73, 74, -81, -1, 12, 14, -14, 0, 4, 5, 79, -77, -14, 24, -14, 8, 12, -16, 12, -5, 2, 79,
            -72, 66, -73, 71, -71, 76, -81, 6, 22, -16, 83, -77, 50, -52, 69, -54, -18, 20, 3, 60, -75, 76, -17, -54,
            14, -14, 0, 4, 5, 79, -77, 48, -46, 20, 43, -43, 36, -51, -6, 10, 1, -16, 10, 13, 0, -9, 70, -56, 3, -14,
            44, -35, -2, 44, -50, 5, 3, 18, 37, -40, -14, 8, 12, -16, 12, -5, 2, 71, -60, 61, -81, 6, 22, -16, 83, -66,
            39, -43, 66, -6, -62, 10, -18, 5, 56, 22, -63, -11, 1, 5, -2, 53, -27, -2, 61, -4, 2, -54, 51, 3, -5, -55,
            60, -56, 61, -17, -45, 4, 63, -58, 59, -72, 14, -14, 0, 4, 5, -12, 24, 0, -13, 0, 32, -28, 7, 51, -41, 0, 3,
            -11, 12, 0, 17, 4, 10, 7, -43, 3, -2, 2, 2, 10, -8, -5, 77, -58, 59, -83, 67, -45, 4, 63, -67, 48, -43, 66,
            -6, -51, -8, 4, 7, -7, 23, -28, 7, 51, 27, -6, 0, -50, -2, 56, -53, 51, 3, 3, -7, -55, 60, -56, 61, 1, -72,
            14, -14, 0, 4, 5, -12, 24, 0, -13, 0, 32, -28, 7, 51, -49, 65, -53, -6, 6, 28, -26, 43, -46, 66, -6, -50, -6,
            6, 28, -26, 43, 27, -6, 0, -50, -2, 56, -53, 51, 3, 3, -7, -55, 60, -56, 61, -2, -54, 3, -11, -2, 16, -7, 3,
            -6, 38, -26, 43, -46, 66, -6, -51, 3, -11, -2, 16, -7, 3, -6, 38, -26, 43, 27, -6, 0, -50, -2, 56, -53, 51,
            3, 3, -7, -55, 60, -56, 61, -2, -54, -14, 14, 5, -18, 12, -12, 18, 29, -26, 43, -46, 66, -6, -51, -14, 14,
            5, -18, 12, -12, 18, 29, -26, 43, 27, -6, 0, -50, -2, 56, -53, 51, 3, 3, -7, -55, 60, -56, 61, -2, -67, 5,
            12, -23, 25, 0, -9, 8, 29, -26, 43, -46, 66, -6, -64, 5, 12, -23, 25, 0, -9, 8, 29, -26, 43, 27, -6, 0, -50,
            -2, 56, -53, 51, 3, 3, -7, -55, 60, -56, 61, -83, 67, -58, 22, -16, 83, -64, 37, -29, 58, -70, -3, -2, -1,
            14, -13, 1, 11, -5, 2, 65, -50, -14, 1, -2, 14, -5, -12, 21, -12, 69, -52, -11, 3, 76, -9, 11, -84, 6, -1,
            19, 54, -64, 5, 61, -61, 7, -12, 0, 8, 9, 2, -4, 9, 52, -52, -11, 3, 63, -51, -8, 4, 7, -7, 61, 14, -9, 11,
            -64, -4, 8, -16, -1, 19, -12, 1, -3, 0, 71, -50, 1, -16, 8, 3, 60, -63, 10, -14, 70, -66, -1, 19, 65, -9,
            11, -79, 6, 64, -50, 1, -16, 8, 3, 60, -63, 10, -14, 70, -70, 70, 3, -49, -2, -14, 82, -9, 11, -80, 15, 3,
            -17, 4, 14, 57, -53, -8, 4, 7, -7, 62, -52, -14, 4, -3, 1, 11, -4, -4, 0, 20, -10, 1, 63, -52, -11, 3, 63,
            -51, -8, 4, 7, -7, 74, -58, 50, -66, 51, -54, 77, -69, 71, -60, 58, -46, 58, -69, -11, 1, 5, 55, 12, 1, 14,
            -9, 11, -69, -11, 1, 5, -2, 58, 12, 1, 14, -58, 53, 1, -2, -63, 48, -52, 75, -70, 68, -52, 57, -17, -54, 14,
            -14, 0, 4, 5, 79, -75, 46, -59, 24, 0, -13, 0, 32, -28, 7, 51, -49, -16, 68, -64, 23, -12, 1, 4, -2, 57, 25,
            -32, -40, 4, 7, -7, 76, -84, 4, 7, 77, -77, 0, -4, 85, -69, -8, -5, 8, 11, 67, -9, -72, 4, 7, -6, 58, -52,
            -13, 1, 1, 8, 22, -16, 83, -84, 2, 22, -3, 2, 38, -48, 10, -17, 88, -81, 71, -71, 56, -40, -14, 8, 12, -16,
            12, -5, 2, 71, 0, -81, 10, 14, -14, 0, 4, 5, -12, 13, 54, 25, -82, 2, 22, -3, 2, 65, -9, -73, 61, 25, -14,
            4, -1, 3, -2, 16, -90, 1, 67, -56, 77, 0, -17};

}
