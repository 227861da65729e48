/*
 * Checks the rules that decide which wake pushes, private snapshot rows and opened pages are
 * accepted, and how a notification tap is staged and claimed. Static helpers build rows: row turns
 * alternating keys and values into a JSONObject, message, dataRing and linked add fixed fields on
 * top, and rejected asserts that a snapshot throws IllegalArgumentException. Most tests call the
 * policy classes as pure functions against the fixed clock NOW. The last test goes through
 * PrivateNativeState, PrivateNoticeLaunch and NoticeTapOrder on the Robolectric application
 * context with the real clock.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeRulesTest {
    /**
     * Fixed epoch seconds. Every expiry is written relative to it, so the boundaries are exact.
     */
    static final long NOW = 1_800_000_000L;
    /**
     * Made once per class load. Rows reuse these ids to point at the same link, event, notice,
     * relation or call.
     */
    static final String LINK = id(), EVENT = id(), NOTICE = id(), RELATION = id(), CALL = id();
    static final String ROUTE = "/r/" + "Ab_-".repeat(8) + "/";

    /**
     * Each call draws a fresh value from NativeState.random(16). Tests use separate calls for ids
     * that must not match.
     */
    static String id() { return NativeState.random(16); }

    static JSONObject row(Object... pairs) throws Exception {
        JSONObject row = new JSONObject();
        // Arguments alternate key and value. An odd count indexes past the end and throws, and a
        // non-String key fails the cast.
        for (int index = 0; index < pairs.length; index += 2) row.put((String) pairs[index], pairs[index + 1]);
        return row;
    }

    static JSONObject message(String event, String notice, String relation, long expires) throws Exception {
        // A pending message event; only the ids and the expiry vary between cases.
        return row("id", event, "notice_id", notice, "relation_id", relation, "state", "pending", "expires_at", expires);
    }

    static JSONObject dataRing(String relation, String url, long expires) throws Exception {
        // A ringing, answerable data call, with a fresh row id and call id each time.
        return row("id", id(), "call_id", id(), "relation_id", relation, "kind", "data", "state", "ringing",
                "can_answer", true, "url", url, "expires_at", expires);
    }

    /**
     * Lets snapshot lambdas throw checked exceptions such as JSONException.
     */
    interface Snapshot { void run() throws Exception; }

    static void rejected(Snapshot snapshot) throws Exception {
        // fail throws AssertionError, which this catch does not swallow, so an accepted snapshot
        // fails the test. Any other exception also propagates.
        try { snapshot.run(); fail("accepted"); } catch (IllegalArgumentException expected) {}
    }

    @Test
    public void homeWakeTakesOnlyTheFourKeyPayloadOfTheActiveLink() {
        // The accepted wake has exactly four keys: v "1", type "wake", native_id and event. Each
        // case below copies it and changes one thing.
        Map<String, String> wake = new HashMap<>(Map.of("v", "1", "type", "wake", "native_id", LINK, "event", EVENT));
        assertTrue(NativePolicy.wake(wake, LINK));
        // native_id must equal the active link passed in.
        assertFalse(NativePolicy.wake(wake, id()));
        Map<String, String> domain = new HashMap<>(wake);
        // Any extra key, a version other than "1", or an event value of "wake" refuses the push.
        domain.put("domain", "private");
        assertFalse(NativePolicy.wake(domain, LINK));
        Map<String, String> version = new HashMap<>(wake);
        version.put("v", "2");
        assertFalse(NativePolicy.wake(version, LINK));
        Map<String, String> event = new HashMap<>(wake);
        event.put("event", "wake");
        assertFalse(NativePolicy.wake(event, LINK));
    }

    @Test
    public void privateSnapshotsRejectMalformedListsSkipExpiredRowsAndHideDataBehindMessages() throws Exception {
        JSONObject pending = message(EVENT, NOTICE, RELATION, NOW + 100);
        // A row with expires_at equal to NOW counts as expired and is dropped, leaving one event.
        JSONArray messages = new JSONArray().put(pending).put(message(id(), id(), id(), NOW));
        assertEquals(1, PrivateMessagePolicy.events(row("message_events", messages), NOW).length());
        // Two live rows with the same notice id reject the whole snapshot instead of keeping one.
        rejected(() -> PrivateMessagePolicy.events(row("message_events",
                new JSONArray().put(pending).put(message(id(), NOTICE, id(), NOW + 100))), NOW));
        // A row expiring 86701 seconds ahead rejects the snapshot.
        rejected(() -> PrivateMessagePolicy.events(row("message_events",
                new JSONArray().put(message(id(), id(), id(), NOW + 86701))), NOW));

        // hidden shares RELATION with the pending message, while shown has its own relation.
        JSONObject hidden = dataRing(RELATION, ROUTE, NOW + 100), shown = dataRing(id(), ROUTE, NOW + 100);
        JSONObject audio = row("id", id(), "kind", "audio");
        JSONObject coalesced = PrivateMessagePolicy.coalesce(row("message_events", new JSONArray().put(pending),
                "events", new JSONArray().put(hidden).put(audio).put(shown)), NOW);
        // coalesce keeps only non-data rows in events. Of the data rows, the one behind a pending
        // message of the same relation is dropped and only shown reaches data_events.
        assertEquals(audio.toString(), coalesced.getJSONArray("events").join(","));
        assertEquals(1, coalesced.getJSONArray("data_events").length());
        assertEquals(shown.getString("call_id"), coalesced.getJSONArray("data_events").getJSONObject(0).getString("call_id"));

        JSONObject request = row("id", EVENT, "relation_id", RELATION, "state", "pending", "expires_at", NOW + 100);
        JSONObject expired = row("id", id(), "relation_id", id(), "state", "pending", "expires_at", NOW);
        // The expired request is dropped; the live one remains.
        assertEquals(1, PrivateRequestPolicy.events(row("request_events", new JSONArray().put(request).put(expired)), NOW).length());
        // Two live requests for the same relation reject the snapshot.
        rejected(() -> PrivateRequestPolicy.events(row("request_events", new JSONArray().put(request)
                .put(row("id", id(), "relation_id", RELATION, "state", "pending", "expires_at", NOW + 100))), NOW));
        JSONArray many = new JSONArray();
        for (int index = 0; index < 51; index++) many.put(row("id", id(), "relation_id", id(), "state", "pending", "expires_at", NOW + 100));
        // 51 live requests also reject the whole snapshot instead of being cut short.
        rejected(() -> PrivateRequestPolicy.events(row("request_events", many), NOW));

        // Of these rings, one with another route and one expiring 301 seconds ahead are dropped
        // without rejecting, so only shown remains.
        JSONArray rings = new JSONArray().put(shown).put(dataRing(id(), "/elsewhere/", NOW + 100)).put(dataRing(id(), ROUTE, NOW + 301));
        assertEquals(1, PrivateDataPolicy.events(row("data_events", rings), NOW).length());
        // The same ring listed twice rejects the snapshot.
        rejected(() -> PrivateDataPolicy.events(row("data_events", new JSONArray().put(shown).put(shown)), NOW));
    }

    @Test
    public void openedPagesMustMatchTheirNoticeAndNotOutliveIt() throws Exception {
        String url = "https://app.example" + ROUTE;
        JSONObject record = message(EVENT, NOTICE, RELATION, NOW + 100);
        // The opened page must repeat the notice's ids and state, carry a boolean active, and
        // expire no later than the record (NOW+50 against NOW+100).
        JSONObject opened = row("active", true, "state", "pending", "notice_id", NOTICE, "relation_id", RELATION,
                "expires_at", NOW + 50, "url", url);
        // On a match, the page URL is returned; any mismatch below gives null instead of throwing.
        assertEquals(url, PrivateMessagePolicy.opened(opened, record, NOW));
        assertNull(PrivateMessagePolicy.opened(new JSONObject(opened.toString()).put("url", "https://other.example" + ROUTE), record, NOW));
        // An expiry of NOW+101 outlives the record's NOW+100, so it is refused.
        assertNull(PrivateMessagePolicy.opened(new JSONObject(opened.toString()).put("expires_at", NOW + 101), record, NOW));
        // A string "true" is not accepted as active: the type is checked as well as the value.
        assertNull(PrivateMessagePolicy.opened(new JSONObject(opened.toString()).put("active", "true"), record, NOW));

        assertEquals(url, PrivateRequestPolicy.opened(opened, record, NOW));
        // The request rule also compares relation_id.
        assertNull(PrivateRequestPolicy.opened(new JSONObject(opened.toString()).put("relation_id", id()), record, NOW));

        JSONObject ring = dataRing(RELATION, ROUTE, NOW + 100).put("call_id", CALL);
        JSONObject open = row("active", true, "state", "ringing", "call_id", CALL, "expires_at", NOW + 50, "url", url);
        // A data page binds by call_id and must use the ring's own route: a page on another /r/
        // route is refused.
        assertEquals(url, PrivateDataPolicy.opened(open, ring, NOW));
        assertNull(PrivateDataPolicy.opened(new JSONObject(open.toString()).put("url", "https://app.example/r/" + "x".repeat(32) + "/"), ring, NOW));
        assertNull(PrivateDataPolicy.opened(new JSONObject(open.toString()).put("expires_at", NOW + 101), ring, NOW));
    }

    /**
     * State with the given generation, an enabled active link, and one message keyed by EVENT that
     * carries the same link and generation and expires at NOW+300.
     */
    static JSONObject linked(long generation) throws Exception {
        return row("generation", generation, "active", row("native_id", LINK, "enabled", true), "messages",
                row(EVENT, message(EVENT, NOTICE, RELATION, NOW + 300).put("link", LINK).put("generation", generation)));
    }

    @Test
    public void launchRecordKeepsOneTapBoundToItsNotice() throws Exception {
        JSONObject state = linked(3);
        String nonce = id();
        // until is taken from the message's expiry, NOW+300.
        JSONObject launch = NoticeLaunchPolicy.prepare(state, "message", LINK, EVENT, NOTICE, 3, nonce, NOW, 5000);
        assertEquals(NOW + 300, launch.getLong("until"));
        state.put(NoticeLaunchPolicy.KEY, launch);
        assertEquals(launch.toString(), NoticeLaunchPolicy.read(state, NOW).toString());
        // Preparing the same notice again with a lower order (4000) keeps the first nonce and
        // order 5000. A higher order (6000) replaces the order.
        JSONObject again = NoticeLaunchPolicy.prepare(state, "message", LINK, EVENT, NOTICE, 3, id(), NOW + 1, 4000);
        assertEquals(nonce, again.getString("nonce"));
        assertEquals(5000, again.getLong("order"));
        assertEquals(6000, NoticeLaunchPolicy.prepare(state, "message", LINK, EVENT, NOTICE, 3, id(), NOW + 1, 6000).getLong("order"));
        // A generation that no longer matches the state, or a kind with no matching record ("call"
        // here), gives null.
        assertNull(NoticeLaunchPolicy.prepare(state, "message", LINK, EVENT, NOTICE, 2, id(), NOW, 5000));
        assertNull(NoticeLaunchPolicy.prepare(state, "call", LINK, EVENT, NOTICE, 3, id(), NOW, 5000));

        // At NOW+300 the launch has reached until and no longer reads.
        assertNull(NoticeLaunchPolicy.read(state, NOW + 300));
        // 33 recorded attempts, an unknown extra key, or an enabled flag stored as a string all
        // make read return null.
        assertNull(NoticeLaunchPolicy.read(new JSONObject(state.toString()).put(NoticeLaunchPolicy.KEY,
                new JSONObject(launch.toString()).put("attempts", 33)), NOW));
        assertNull(NoticeLaunchPolicy.read(new JSONObject(state.toString()).put(NoticeLaunchPolicy.KEY,
                new JSONObject(launch.toString()).put("extra", 1)), NOW));
        JSONObject disabled = new JSONObject(state.toString());
        disabled.getJSONObject("active").put("enabled", "true");
        assertNull(NoticeLaunchPolicy.read(disabled, NOW));
        // put changes launch itself, so shorter is the same object with until at NOW+600.
        JSONObject shorter = launch.put("until", NOW + 600);
        state.getJSONObject("messages").getJSONObject(EVENT).put("expires_at", NOW + 900);
        // The launch reads while the notice outlives it (NOW+900). Once the notice expires at
        // NOW+500, before until, it no longer reads.
        assertNotNull(NoticeLaunchPolicy.read(state.put(NoticeLaunchPolicy.KEY, shorter), NOW));
        state.getJSONObject("messages").getJSONObject(EVENT).put("expires_at", NOW + 500);
        assertNull(NoticeLaunchPolicy.read(state, NOW));

        // These statuses count as definitive; 409, 429 and 503 do not.
        for (int status : new int[] {400, 401, 403, 404, 410}) assertTrue(NoticeLaunchPolicy.definitive(status));
        for (int status : new int[] {409, 429, 503}) assertFalse(NoticeLaunchPolicy.definitive(status));
    }

    @Test
    public void newestTapWinsAcrossDomainsAndEachTapHasThirtyTwoAttempts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrivateNativeState store = new PrivateNativeState(context);
        JSONObject state = store.read();
        // The staging calls take no clock, so expiries here are set from the real clock in
        // seconds.
        long generation = state.getLong("generation"), now = System.currentTimeMillis() / 1000;
        JSONObject linked = linked(generation);
        linked.getJSONObject("messages").getJSONObject(EVENT).put("expires_at", now + 300);
        // Puts the linked active entry and messages into the stored state under its current
        // generation.
        store.write(state.put("active", linked.get("active")).put("messages", linked.get("messages")));
        // Staging for a generation that is not stored is refused and leaves nothing pending.
        assertFalse(PrivateNoticeLaunch.stage(context, "message", LINK, EVENT, NOTICE, generation + 1));
        assertNull(PrivateNoticeLaunch.pending(context));
        assertTrue(PrivateNoticeLaunch.stage(context, "message", LINK, EVENT, NOTICE, generation));
        JSONObject pending = PrivateNoticeLaunch.pending(context);
        long order = pending.getLong("order");
        // Each new tap order is higher than the staged one, so a later tap outranks it.
        assertTrue(NoticeTapOrder.next(context) > order);

        // A claim with a lower order than the staged one fails and leaves the launch pending.
        assertFalse(NoticeTapOrder.claim(context, "wait", order - 1));
        assertNotNull(PrivateNoticeLaunch.pending(context));
        // Each staged tap allows 32 attempts. The 33rd throws a Failure with status 410, one of
        // the definitive statuses.
        for (int attempt = 0; attempt < 32; attempt++) PrivateNoticeLaunch.attempt(context, pending);
        try {
            PrivateNoticeLaunch.attempt(context, pending);
            fail("33rd attempt");
        } catch (NativeApi.Failure spent) {
            assertEquals(410, spent.status);
        }
        // A claim with the staged order succeeds, and pending then reads null.
        assertTrue(NoticeTapOrder.claim(context, "wait", order));
        assertNull(PrivateNoticeLaunch.pending(context));
    }
}
