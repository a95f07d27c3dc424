package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * A listener for one local event name, registered with LocalEventManager.
 */
public abstract class LocalEvent {
    public abstract void onEvent(JSONObject eventExtra, Object... params);

    /**
     * The param at that index, or null when there are fewer params.
     */
    protected Object getParam(int index, Object[] params) {
        if (params == null || index < 0 || index >= params.length) {
            return null;
        }
        return params[index];
    }
}
