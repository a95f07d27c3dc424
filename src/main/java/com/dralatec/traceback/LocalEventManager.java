package com.dralatec.traceback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events inside the app by name: every listener registered under a name gets each event
 * posted under it, in the order of registration.
 */
public final class LocalEventManager {
    private static final Map<String, List<LocalEvent>> sListeners = new HashMap<>();

    private LocalEventManager() {
    }

    public static synchronized void register(String event, LocalEvent listener) {
        List<LocalEvent> listeners = sListeners.get(event);
        if (listeners == null) {
            listeners = new ArrayList<>();
            sListeners.put(event, listeners);
        }
        listeners.add(listener);
    }

    public static void post(String event, JSONObject extra, Object... params) {
        List<LocalEvent> listeners;
        // A copy, so a listener may register others while the event is delivered.
        synchronized (LocalEventManager.class) {
            List<LocalEvent> registered = sListeners.get(event);
            if (registered == null) {
                return;
            }
            listeners = new ArrayList<>(registered);
        }
        for (LocalEvent listener : listeners) {
            listener.onEvent(extra, params);
        }
    }
}
