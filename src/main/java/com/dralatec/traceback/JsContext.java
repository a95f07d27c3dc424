package com.dralatec.traceback;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import java.util.Arrays;

/**
 * Runs a JavaScript source with Rhino, interpreted, since Android cannot load generated classes.
 */
public class JsContext {
    private final String mSource;

    public JsContext(String source) {
        mSource = source;
    }

    /**
     * Runs the source in a fresh scope, then calls the named function with the args. Its result,
     * as a string, goes to onResult; a failure to run either goes to onError.
     */
    public void callFunction(JsCallback callback, String function, String... args) {
        String result;
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initSafeStandardObjects();
            context.evaluateString(scope, mSource, "traceback", 1, null);
            Object value = scope.get(function, scope);
            if (!(value instanceof Function)) {
                callback.onError("no JS function " + function);
                return;
            }
            Object[] jsArgs = Arrays.copyOf(args, args.length, Object[].class);
            result = Context.toString(((Function) value).call(context, scope, scope, jsArgs));
        } catch (Exception e) {
            callback.onError(e.getMessage());
            return;
        } finally {
            Context.exit();
        }
        callback.onResult(result);
    }
}
