/*
 * Pins down the rules the native update features check before acting. For the wait, service and
 * business policies these cover the exact JSON shape of page requests, push wake maps and allowed
 * page URLs, plus the consistency of server replies. The tap-epoch guards are tested against their
 * files in the no-backup directory, and the wait scheduler against WorkManager's unique work. The
 * helpers with, page and event derive each variant from one accepted value, so every refused
 * assertion differs from an accepted one in a single field.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * ID comes from ServiceTest.id(), and the capabilities are joined from it and a 43-character
     * secret. WAIT has the w1 prefix and a doubled first id, SERVICE has the s1 prefix, and
     * BUSINESS is ID behind b:.
     */
    static final String ID = ServiceTest.id(), SECRET = "A".repeat(43), WAIT = "w1." + ID + ID + "." + ID + "." + SECRET,
            SERVICE = "s1." + ID + "." + ID + "." + SECRET, BUSINESS = "b:" + ID;
    /**
     * Whole seconds, the unit of server_now, until and expires below; every reply offsets from
     * this one value so its times agree with each other.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    /** A copy of value with these keys set, a Java null as JSON null. */
    static JSONObject with(JSONObject value, Object... pairs) throws Exception {
        // Round-tripping through toString gives a separate object, so the base value stays
        // unchanged and can seed the next variant.
        JSONObject copy = new JSONObject(value.toString());
        // pairs alternates key and value, so an odd count reads past the end and throws. Mapping a
        // Java null to JSONObject.NULL keeps the key present with a JSON null, where put with null
        // would remove the key instead.
        for (int index = 0; index < pairs.length; index += 2) copy.put((String) pairs[index], pairs[index + 1] == null ? JSONObject.NULL : pairs[index + 1]);
        return copy;
    }

    /**
     * A minimal page request; each caller adds only the fields its action takes, so any further
     * key is a deliberate change.
     */
    static JSONObject page(int v, String capability, String action) throws Exception {
        return new JSONObject().put("v", v).put("request", ID).put("capability", capability).put("action", action);
    }

    @Test
    public void pageRequestsWakesAndPagesNeedTheirExactShape() throws Exception {
        // The accepted protocol 2 enable, with manual as boolean true and a known preference; each
        // of the next four lines changes one field.
        JSONObject waitEnable = page(2, WAIT, "enable").put("manual", true).put("preference", "all");
        assertTrue(WaitNativePolicy.request2(waitEnable));
        // The string "true" is refused, so the type is checked and not only the value.
        assertFalse(WaitNativePolicy.request2(with(waitEnable, "manual", "true")));
        assertFalse(WaitNativePolicy.request2(with(waitEnable, "preference", "none")));
        // An unknown key alone makes the request invalid, as does v given as the string "2".
        assertFalse(WaitNativePolicy.request2(with(waitEnable, "extra", 1)));
        assertFalse(WaitNativePolicy.request2(with(waitEnable, "v", "2")));
        // On protocol 1, request accepts enable with manual false, but refuses the test action
        // even with manual true.
        assertTrue(WaitNativePolicy.request(page(1, WAIT, "enable").put("manual", false)));
        assertFalse(WaitNativePolicy.request(page(1, WAIT, "test").put("manual", true)));
        // The secret must be canonical base64url of 32 bytes: set spare bits do not round-trip.
        assertFalse(WaitNativePolicy.request(page(1, WAIT.replace(SECRET, "A".repeat(42) + "B"), "status")));
        // For the service policy, test with manual true passes on protocol 2, status with an added
        // manual is refused, and a wait capability is refused outright.
        assertTrue(ServiceNativePolicy.request2(page(2, SERVICE, "test").put("manual", true)));
        assertFalse(ServiceNativePolicy.request2(page(2, SERVICE, "status").put("manual", true)));
        assertFalse(ServiceNativePolicy.request2(page(2, WAIT, "status")));
        JSONObject business = new JSONObject().put("v", 1).put("request", ID).put("actor", ID).put("business", BUSINESS).put("action", "status");
        assertTrue(BusinessNativePolicy.request(business));
        // An upper-cased business id is refused, so case is not folded.
        assertFalse(BusinessNativePolicy.request(with(business, "business", "b:" + ID.toUpperCase())));
        // The preference action carries manual and preference; test with the same fields is
        // refused for business.
        assertTrue(BusinessNativePolicy.request(with(business, "action", "preference", "manual", true, "preference", "important")));
        assertFalse(BusinessNativePolicy.request(with(business, "action", "test", "manual", true, "preference", "important")));

        // A wake push is a flat string map whose domain selects the policy, so the wait map fails
        // the service check, and one extra key fails the business check.
        Map<String, String> wake = Map.of("domain", "wait", "v", "1", "type", "wake", "native_id", ID, "event", ID);
        assertTrue(WaitNativePolicy.wake(wake));
        assertFalse(ServiceNativePolicy.wake(wake));
        assertFalse(BusinessNativePolicy.wake(Map.of("domain", "business", "v", "1", "type", "wake", "native_id", ID, "event", ID, "extra", "1")));

        // The wait ticket path with the capability as fragment passes; adding a query string
        // refuses it.
        assertTrue(WaitNativePolicy.page("https://app.example/wait/ticket/#" + WAIT, WAIT));
        assertFalse(WaitNativePolicy.page("https://app.example/wait/ticket/?x=1#" + WAIT, WAIT));
        // The fragment here has a different first id than the expected capability, so the service
        // page is refused.
        assertFalse(ServiceNativePolicy.page("https://app.example/service/ticket.php#" + SERVICE.replace("s1." + ID, "s1." + ServiceTest.id()), SERVICE));
        // Business pages pass by path alone; a query string, or a host that only begins with
        // app.example, is refused.
        assertTrue(BusinessNativePolicy.page("https://app.example/business/index.php"));
        assertFalse(BusinessNativePolicy.page("https://app.example/business/?business=" + BUSINESS));
        assertFalse(BusinessNativePolicy.page("https://app.example.evil/business/"));
    }

    /**
     * A pushed event at revision 1; last fills the final flag.
     */
    static JSONObject event(long expires, boolean last) throws Exception {
        return new JSONObject().put("id", ID).put("revision", 1).put("expires", expires).put("final", last);
    }

    @Test
    public void ticketRepliesMustBeCompleteAndConsistent() throws Exception {
        // A complete protocol 1 reply for an enabled, pending ticket: until lies 3600 seconds
        // after server_now and the event expires 60 seconds after it.
        JSONObject first = new JSONObject().put("ok", true).put("schema", 1).put("protocol", 1).put("server_now", NOW)
                .put("server_ready", true).put("eligible", true).put("enabled", true).put("native_id", ID).put("intent", 2)
                .put("generation", ID).put("until", NOW + 3600).put("app_processed", JSONObject.NULL).put("status", "pending")
                .put("event", event(NOW + 60, false));
        // The protocol 2 form adds preference and sets last_attempt, last_accepted and test to
        // JSON null. The number passed to response must agree with the reply's protocol and key
        // set, so each reply fails when checked against the other protocol.
        JSONObject second = with(first, "protocol", 2, "preference", "all", "last_attempt", null, "last_accepted", null, "test", null);
        assertTrue(WaitNativePolicy.response(first, 1));
        assertTrue(WaitNativePolicy.response(second, 2));
        assertFalse(WaitNativePolicy.response(with(first, "preference", "all")));
        assertFalse(WaitNativePolicy.response(second, 1));
        // An intent of 2.0 is refused although it equals 2, so integer fields must be JSON
        // integers.
        assertFalse(WaitNativePolicy.response(with(first, "intent", 2.0)));
        assertFalse(WaitNativePolicy.response(with(first, "generation", null)));
        // An event expiring at NOW + 3601 outlives until at NOW + 3600 and is refused. One
        // expiring exactly at server_now is refused too, so expiry must come after server_now.
        assertFalse(WaitNativePolicy.response(with(first, "event", event(NOW + 3601, false))));
        assertFalse(WaitNativePolicy.response(with(first, "event", event(NOW, false))));
        // enabled false while native_id, generation and event are set is inconsistent and refused.
        assertFalse(WaitNativePolicy.response(with(first, "enabled", false)));
        // A closed ticket stays enabled only to deliver its final event.
        assertFalse(WaitNativePolicy.response(with(first, "eligible", false)));
        assertTrue(WaitNativePolicy.response(with(first, "eligible", false, "event", event(NOW + 60, true))));
        // The blank state has enabled false, no native_id, generation or event, intent 0 and
        // status ready; any nonzero intent contradicts it.
        JSONObject blank = with(first, "enabled", false, "native_id", null, "intent", 0, "generation", null, "event", null, "status", "ready");
        assertTrue(WaitNativePolicy.response(blank));
        assertFalse(WaitNativePolicy.response(with(blank, "intent", 1)));
        // preference none with enabled true is refused on protocol 2.
        assertFalse(WaitNativePolicy.response(with(second, "preference", "none")));

        // The service policy takes only the protocol 2 reply.
        assertTrue(ServiceNativePolicy.response(second, 2));
        assertFalse(ServiceNativePolicy.response(first));
        // A retired reply has enabled, eligible and event off and preference none, but keeps
        // native_id, intent and generation. Claiming eligibility, or dropping those three fields,
        // fails.
        JSONObject retired = with(second, "status", "retired", "enabled", false, "eligible", false, "preference", "none", "event", null);
        assertTrue(ServiceNativePolicy.response(retired));
        assertFalse(ServiceNativePolicy.response(with(retired, "eligible", true)));
        assertFalse(ServiceNativePolicy.response(with(retired, "native_id", null, "intent", 0, "generation", null)));
    }

    @Test
    public void businessRepliesMustMatchTheRecord() throws Exception {
        // The stored business record that a reply must echo.
        JSONObject record = new JSONObject().put("actor", ID).put("business", BUSINESS).put("role", "owner").put("epoch", 1)
                .put("scope", ID + ID).put("native_id", ID).put("intent", 3).put("mode", "all");
        // The reply copies the record and adds the server fields, open_event, and an open_url
        // naming the business as b%3A plus its id and the job.
        JSONObject reply = with(record, "ok", true, "schema", 1, "protocol", 1, "server_now", NOW, "server_ready", true,
                "eligible", true, "enabled", true, "generation", ID, "until", NOW + 3600, "app_processed", null,
                "last_attempt", null, "last_accepted", null, "status", "pending", "preference", "all", "test", null,
                "event", event(NOW + 60, false), "open_event", ID,
                "open_url", "https://app.example/service/beheer.php?business=b%3A" + ID + "&job=" + ID);
        // mode is not part of the reply; the later assertions show it is compared with the reply's
        // preference.
        reply.remove("mode");
        assertTrue(BusinessNativePolicy.matches(record, reply));
        // A final event is refused for business, while a closed wait ticket accepts one.
        assertFalse(BusinessNativePolicy.response(with(reply, "event", event(NOW + 60, true))));
        // open_url must name this business, so a g%3A prefix fails; an enabled reply also needs
        // open_event.
        assertFalse(BusinessNativePolicy.response(with(reply, "open_url", "https://app.example/service/beheer.php?business=g%3A" + ID)));
        assertFalse(BusinessNativePolicy.response(with(reply, "open_event", null)));
        assertFalse(BusinessNativePolicy.response(with(reply, "enabled", false)));
        JSONObject retired = with(reply, "status", "retired", "enabled", false, "eligible", false, "preference", "none",
                "event", null, "open_event", null, "open_url", null);
        assertTrue(BusinessNativePolicy.response(retired));
        assertFalse(BusinessNativePolicy.response(with(retired, "eligible", true)));
        // The echo rule: another intent, scope or mode is not this record's answer.
        assertFalse(BusinessNativePolicy.matches(with(record, "intent", 4), reply));
        assertFalse(BusinessNativePolicy.matches(with(record, "scope", ServiceTest.id() + ID), reply));
        assertFalse(BusinessNativePolicy.matches(with(record, "mode", "important"), reply));
        // A disabled reply with preference none matches a record whose mode is important, so a
        // disabled reply need not echo the mode.
        assertTrue(BusinessNativePolicy.matches(with(record, "mode", "important"), with(reply, "enabled", false, "event", null,
                "open_event", null, "open_url", null, "preference", "none")));
    }

    /**
     * Drives one tap guard through its cycle. ensure returns an epoch that stays stable and that a
     * tap carrying it as tap_epoch matches. rotate voids the old epoch, and a corrupted file
     * forces a new one. name is the guard's file in the no-backup directory.
     */
    static void guard(Context context, String name, Callable<String> ensure, Callable<String> rotate, Predicate<JSONObject> matches) throws Exception {
        String epoch = ensure.call();
        JSONObject tap = new JSONObject().put("tap_epoch", epoch);
        assertTrue(matches.test(tap));
        assertEquals(epoch, ensure.call());
        String next = rotate.call();
        assertFalse(matches.test(tap));
        assertTrue(matches.test(tap.put("tap_epoch", next)));
        // An unreadable epoch matches no tap and is replaced by a fresh one.
        Files.writeString(new File(context.getNoBackupFilesDir(), name).toPath(), "1\n" + next.toUpperCase() + "\n");
        assertFalse(matches.test(tap));
        assertNotEquals(next, ensure.call());
        // A tap without tap_epoch is refused.
        assertFalse(matches.test(new JSONObject()));
    }

    @Test
    public void tapGuardsForgetEarlierTaps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        guard(context, "business-native-tap-epoch-v1.dat", () -> BusinessNativeTapGuard.ensure(context),
                () -> BusinessNativeTapGuard.rotate(context), tap -> BusinessNativeTapGuard.matches(context, tap));
        guard(context, "service-native-tap-epoch-v1.dat", () -> ServiceNativeTapGuard.ensure(context),
                () -> ServiceNativeTapGuard.rotate(context), tap -> ServiceNativeTapGuard.matches(context, tap));
    }

    /**
     * Polls every 10 ms, for up to ten seconds, until queued_work differs from other, then returns
     * the current value; on timeout that value may still equal other.
     */
    static String marker(WaitNativeState state, String other) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (state.read().optString("queued_work").equals(other) && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return state.read().optString("queued_work");
    }

    @Test
    public void schedulersKeepOneJobPerRequestBurst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManager manager = WorkManager.getInstance(context);
        WaitNativeState state = new WaitNativeState(context);
        state.write(state.read());
        // Two requests in a row, the second with true, must leave exactly one unique work entry,
        // and its id must be the recorded marker.
        WaitNativeScheduler.request(context, false);
        WaitNativeScheduler.request(context, true);
        String queued = marker(state, "");
        // The pause gives a second enqueue time to show up, so the count of one below means
        // something.
        Thread.sleep(300);
        List<WorkInfo> jobs = manager.getWorkInfosForUniqueWork("evsalio-wait-native-sync").get();
        assertEquals(1, jobs.size());
        assertEquals(queued, jobs.get(0).getId().toString());
        // Only the queued job's own start clears the marker; then a request queues the next job.
        WaitNativeScheduler.started(context, UUID.randomUUID());
        assertEquals(queued, state.read().getString("queued_work"));
        WaitNativeScheduler.started(context, jobs.get(0).getId());
        assertEquals("", state.read().optString("queued_work"));
        // With the marker cleared, a new request sets a new marker, and the unique name then lists
        // two jobs.
        WaitNativeScheduler.request(context, false);
        assertNotEquals("", marker(state, ""));
        assertEquals(2, manager.getWorkInfosForUniqueWork("evsalio-wait-native-sync").get().size());

        // Calling periodic(true) twice keeps the same lease job id; periodic(false) then cancels
        // that job.
        BusinessNativeScheduler.periodic(context, true);
        UUID lease = manager.getWorkInfosForUniqueWork("evsalio-business-native-lease").get().get(0).getId();
        BusinessNativeScheduler.periodic(context, true);
        assertEquals(lease, manager.getWorkInfosForUniqueWork("evsalio-business-native-lease").get().get(0).getId());
        BusinessNativeScheduler.periodic(context, false);
        assertEquals(WorkInfo.State.CANCELLED, manager.getWorkInfoById(lease).get().getState());
    }
}
