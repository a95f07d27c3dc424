/*
 * Helpers that the integrations share. It reads and caches JS sources from the app's assets,
 * registers lifecycle callbacks once per application and keeps the last created, started or
 * resumed activity, and finds a WebView in an activity's view tree breadth-first. It also looks up
 * fields by reflection, copies JSON entries and takes the package id from a store link. getUtilsJs
 * and setupActivityListener read Traceback.sAppContext, so Traceback.initialize must have run
 * first; setupActivityListener also needs that context to be an Application. Shared state is the
 * asset cache, guarded by its own lock, and the weakly held current activity.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the integrations: activity tracking, JS sources, reflection and JSON.
 */
public final class IntegrationUtils {
    private static final String TAG = "IntegrationUtils";
    /**
     * Matches "id=" only right after ? or &, up to the next & or #: in
     * "...?hl=en&id=com.example.game&x=1" group 1 is "com.example.game", while "?pid=1" has no
     * match.
     */
    private static final Pattern PACKAGE_ID = Pattern.compile("[?&]id=([^&#]+)");
    /**
     * Maps an asset name to the last source read for it; every access synchronizes on the map
     * itself.
     */
    private static final Map<String, String> sUtilsJs = new HashMap<>();
    /**
     * Compared by identity, so a second setup for the same application returns without registering
     * the callbacks again.
     */
    private static Application sListenedApplication;
    /**
     * Held weakly so a finished activity can still be collected; it starts empty, so
     * getCurrentActivity returns null until a lifecycle callback fires.
     */
    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);

    private IntegrationUtils() {
    }

    public static JsContext createJsContext(String source) {
        return new JsContext(source);
    }

    /**
     * Returns the source already held under that name (null at first) and reads it again from the
     * app's assets, handing it to the callback and keeping it for the next call.
     */
    public static String getUtilsJs(String name, String tag, JsCallback callback) {
        // The lock covers only the map lookups, not the asset read, so a slow read does not block
        // other callers.
        String held;
        synchronized (sUtilsJs) {
            held = sUtilsJs.get(name);
        }
        String source;
        try {
            source = readAsset(name);
        } catch (IOException e) {
            // On a failed read the cache keeps its old entry and the caller still gets that old
            // value back.
            callback.onError(tag + ": " + e);
            return held;
        }
        synchronized (sUtilsJs) {
            // The fresh source replaces the held one; it is returned only by the next call under
            // this name.
            sUtilsJs.put(name, source);
        }
        callback.onResult(source);
        // The value held before this read is returned, not the one just read: the first call for a
        // name returns null even when the read succeeds.
        return held;
    }

    private static String readAsset(String name) throws IOException {
        // sAppContext is null until Traceback.initialize runs, and this line throws
        // NullPointerException before then.
        InputStream in = Traceback.sAppContext.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read() returns -1 at the end of the stream; otherwise the n bytes it filled are
            // appended.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 only once all of them are in, so a multibyte
            // character split across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }

    /**
     * Once per application, keeps the current activity and posts EVENT_ACTIVITY_STARTED with the
     * started activity as param 0.
     */
    public static synchronized void setupActivityListener(JSONObject info) {
        // The cast throws ClassCastException if the stored context is not an Application.
        Application application = (Application) Traceback.sAppContext;
        LogUtils.LogDebug(TAG, "activity listener for " + info);
        // Together with the synchronized method, this makes the setup happen once per application;
        // the info argument is only logged.
        if (application == sListenedApplication) {
            return;
        }
        sListenedApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Created, started and resumed all overwrite the reference, so the most recent of
                // these callbacks decides the current activity.
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                sCurrentActivity = new WeakReference<>(activity);
                // A fresh, empty extras object goes with each start, and listeners get the
                // activity as param 0.
                LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_STARTED, new JSONObject(), activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sCurrentActivity = new WeakReference<>(activity);
            }

            // Pause, stop and destroy leave the reference alone, so a stopped activity stays
            // current until another one is created, started or resumed, or until it is collected.
            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Activity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    /**
     * The first WebView in the activity's view tree with that id and class name; -1 and null ask
     * for any. Null without an activity or a matching WebView.
     */
    public static WebView getAdWebViewFromActivity(Activity activity, int id, String className) {
        // An activity without a window has no view tree to search.
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        // A FIFO queue gives a breadth-first walk, so the shallowest match wins, and siblings are
        // checked in child order.
        List<View> pending = new ArrayList<>();
        pending.add(activity.getWindow().getDecorView());
        while (!pending.isEmpty()) {
            View view = pending.remove(0);
            // id -1 and className null each act as wildcards; the class is compared by its full
            // name, so a WebView subclass matches a given name only when it is named exactly.
            if (view instanceof WebView && (id == -1 || view.getId() == id)
                    && (className == null || view.getClass().getName().equals(className))) {
                return (WebView) view;
            }
            // Views that do not match, WebViews included, still have their children queued.
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    pending.add(group.getChildAt(i));
                }
            }
        }
        return null;
    }

    public static void sendErrorForIntegration(String tag, String message, String type, Throwable error) {
        sendErrorForIntegration(tag, message, type, error, null);
    }

    public static void sendErrorForIntegration(String tag, String message, String type, Throwable error,
                                               JSONObject extras) {
        // Only logs, as "type: message extras error", leaving out the parts that are null.
        LogUtils.LogError(tag, type + ": " + message
                + (extras != null ? " " + extras : "")
                + (error != null ? " " + error : ""));
    }

    /**
     * The object's declared fields, then those of its superclasses when asked.
     */
    public static Field[] getFields(Object object, boolean withSuperclasses) {
        List<Field> fields = new ArrayList<>();
        // With withSuperclasses false, the step sets cls to null after the first class; with true,
        // the walk climbs until getSuperclass() returns null. Subclass fields come first.
        for (Class<?> cls = object.getClass(); cls != null; cls = withSuperclasses ? cls.getSuperclass() : null) {
            Collections.addAll(fields, cls.getDeclaredFields());
        }
        return fields.toArray(new Field[0]);
    }

    /**
     * The first declared field, from index from on, of exactly that type and carrying all the
     * given modifier bits, or null.
     */
    public static Field getFirstFieldOfType(Class cls, Class type, int modifiers, int from) {
        // getDeclaredFields gives no guaranteed order, so "first" and the from index both refer to
        // the array as this JVM returns it.
        Field[] fields = cls.getDeclaredFields();
        for (int i = from; i < fields.length; i++) {
            // The type must be equal, not assignable; a modifiers mask of 0 accepts any field, and
            // 8 (Modifier.STATIC) requires static.
            if (fields[i].getType().equals(type) && (fields[i].getModifiers() & modifiers) == modifiers) {
                return fields[i];
            }
        }
        return null;
    }

    public static Field getFirstFieldWithPrefix(Class cls, String prefix) {
        // Only this class's declared fields are searched; inherited ones are not.
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().startsWith(prefix)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The value of the first static String field whose name starts with the prefix, or null.
     */
    public static String getFirstString(Class cls, String prefix) {
        for (Field field : cls.getDeclaredFields()) {
            // The field must be static because it is read with a null target; the first match is
            // returned even when its value is null.
            if (field.getType().equals(String.class) && Modifier.isStatic(field.getModifiers())
                    && field.getName().startsWith(prefix)) {
                try {
                    field.setAccessible(true);
                    return (String) field.get(null);
                } catch (IllegalAccessException e) {
                    LogUtils.LogError(TAG, "could not read " + field + ": " + e);
                    return null;
                }
            }
        }
        return null;
    }

    public static void copyJSONEntries(JSONObject dest, JSONObject src) {
        // Only the top-level entries are copied; each value is put as it is, so nested objects
        // stay shared with src.
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                dest.put(key, src.opt(key));
            } catch (JSONException e) {
                // A key that fails to copy is logged and skipped, and the remaining keys are still
                // copied.
                LogUtils.LogError(TAG, "could not copy " + key + ": " + e);
            }
        }
    }

    public static JSONObject copyJSONObject(JSONObject src) {
        JSONObject copy = new JSONObject();
        copyJSONEntries(copy, src);
        return copy;
    }

    /**
     * The app package that a store link names in its id parameter, or null.
     */
    public static String extractPackageNameFromString(String link) {
        if (link == null) {
            return null;
        }
        Matcher matcher = PACKAGE_ID.matcher(link);
        // find() takes the first id parameter anywhere in the link; the link does not have to be a
        // store URL as a whole.
        return matcher.find() ? matcher.group(1) : null;
    }
}
