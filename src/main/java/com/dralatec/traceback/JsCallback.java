/*
 * Receives the outcome of a JS run: JsContext.callFunction and getUtilsJs each call only one of
 * these two methods per call.
 */
package com.dralatec.traceback;

public interface JsCallback {
    void onResult(String result);

    void onError(String error);
}
