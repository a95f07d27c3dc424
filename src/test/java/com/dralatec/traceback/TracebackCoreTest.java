/*
 * Robolectric tests of the core helpers: event delivery by name, SafeRunnable catching and
 * logging, JS calls through JsContext, reflective field lookups and package extraction from store
 * links. LocalEventManager's map is static and keeps every listener, so these tests use event
 * names of their own ("core_a", "core_b", "core_none") to stay apart from other listeners. The JS
 * calls are synchronous, so each result can be read right after callFunction returns.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracebackCoreTest {
    /**
     * Gives Fields exactly one inherited field, which the getFields count below relies on.
     */
    static class Base {
        private String inherited;
    }

    /**
     * The lookups below assume getDeclaredFields returns these fields in declaration order:
     * skipped at 0, number at 1, first at 2, second at 3, prefixedValue at 4.
     */
    static class Fields extends Base {
        private static String skipped = "skipped";
        private int number;
        private String first;
        private static String second = "second";
        private static String prefixedValue = "value";
    }

    @Test
    public void eventsReachOnlyListenersOfTheirName() throws Exception {
        final List<String> seen = new ArrayList<>();
        LocalEventManager.register("core_a", new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventExtra, Object... params) {
                // Only one param is posted, so getParam(1) returns null and the entry reads "v p0
                // null".
                seen.add(eventExtra.optString("k") + " " + getParam(0, params) + " " + getParam(1, params));
            }
        });
        LocalEventManager.register("core_b", new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventExtra, Object... params) {
                seen.add("b");
            }
        });

        LocalEventManager.post("core_a", new JSONObject().put("k", "v"), "p0");
        // No listener is registered under this name, so post returns without calling anything;
        // core_b is never posted, so "b" must not appear.
        LocalEventManager.post("core_none", new JSONObject());

        assertEquals("[v p0 null]", seen.toString());
    }

    @Test
    public void safeRunnableLogsWhatItThrows() {
        new SafeRunnable() {
            @Override
            public void safeRun() {
                throw new IllegalStateException("boom");
            }
        }.run();

        // run() returned normally; the throw shows up only as the last, error-level log line.
        ShadowLog.LogItem last = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
        assertEquals(Log.ERROR, last.type);
        assertTrue(last.msg.contains("boom"));
    }

    private static String callJs(String source, String function, String... args) {
        // Holds whichever callback fired; it stays null if neither fires.
        final String[] outcome = new String[1];
        IntegrationUtils.createJsContext(source).callFunction(new JsCallback() {
            @Override
            public void onResult(String result) {
                outcome[0] = "result " + result;
            }

            @Override
            public void onError(String error) {
                outcome[0] = "error " + error;
            }
        }, function, args);
        return outcome[0];
    }

    @Test
    public void jsFunctionResultAndErrors() {
        // The arguments arrive as strings, so a + b concatenates "1" and "2" into "12" instead of
        // adding them.
        String source = "function join(a, b) { return JSON.stringify({v: a + b}); }"
                + "function fail() { throw new Error('bad ad'); }";

        assertEquals("result {\"v\":\"12\"}", callJs(source, "join", "1", "2"));
        // A JS throw surfaces through the caught exception's message, which starts with the JS
        // error's text.
        assertTrue(callJs(source, "fail").startsWith("error Error: bad ad"));
        // The name is not a function in the scope, so onError gets "no JS function missing".
        assertTrue(callJs(source, "missing").startsWith("error "));
        // The source fails to parse, so evaluateString throws and the catch reports the error.
        assertTrue(callJs("function (", "join").startsWith("error "));
    }

    @Test
    public void fieldLookups() throws Exception {
        // Mask 8 is Modifier.STATIC: from index 1, skipped is passed over, first is not static, so
        // second is returned.
        assertEquals(Fields.class.getDeclaredField("second"),
                IntegrationUtils.getFirstFieldOfType(Fields.class, String.class, 8, 1));
        // Mask 0 accepts any modifiers, so the first String from index 1 is first.
        assertEquals(Fields.class.getDeclaredField("first"),
                IntegrationUtils.getFirstFieldOfType(Fields.class, String.class, 0, 1));
        // No field has type Long, and the match must be exact, so the result is null.
        assertNull(IntegrationUtils.getFirstFieldOfType(Fields.class, Long.class, 0, 0));
        assertEquals(Fields.class.getDeclaredField("prefixedValue"),
                IntegrationUtils.getFirstFieldWithPrefix(Fields.class, "pre"));
        assertEquals("value", IntegrationUtils.getFirstString(Fields.class, "pre"));
        // first starts with "fir" but is not static, and getFirstString takes only static Strings,
        // so the result is null.
        assertNull(IntegrationUtils.getFirstString(Fields.class, "fir"));
        // One more than Fields' own fields: Base.inherited.
        assertEquals(Fields.class.getDeclaredFields().length + 1,
                IntegrationUtils.getFields(new Fields(), true).length);
    }

    @Test
    public void packageTakenFromStoreLink() {
        // Here id is the only parameter, right after the ?.
        assertEquals("com.example.game",
                IntegrationUtils.extractPackageNameFromString("market://details?id=com.example.game"));
        assertEquals("com.example.game",
                IntegrationUtils.extractPackageNameFromString("https://store.example/details?hl=en&id=com.example.game&x=1"));
        // "pid=1" contains "id=", but it follows a "p" rather than ? or &, so nothing matches.
        assertNull(IntegrationUtils.extractPackageNameFromString("https://store.example/details?pid=1"));
    }
}
