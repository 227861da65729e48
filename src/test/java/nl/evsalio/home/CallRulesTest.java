package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Push;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that calls and replies rest on: call wakes, tickets and claims, the call page, reply grants and the reply store. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    private static final String A = "a".repeat(32), B = "b".repeat(32), C = "c".repeat(32), D = "d".repeat(32);
    private static final String SECRET = "e".repeat(64), ROUTE = "R_-9".repeat(8);
    private static final String HOME = "https://app.example/home/mijn/proef/?woning=" + A + "&gesprek=" + B;
    private static final String PRIVATE = "https://app.example/r/" + ROUTE + "/";
    private static final String CLAIM = "#native_call=" + C + "&native_claim=" + SECRET;

    /** Runs network work off the main looper, as the app's workers and screens do. */
    private static <T> T off(Callable<T> work) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(work).get();
        } catch (ExecutionException failure) {
            throw (Exception) failure.getCause();
        }
    }

    private static int status(Callable<?> work) throws Exception {
        try {
            off(work);
            return 200;
        } catch (NativeApi.Failure failure) {
            return failure.status;
        }
    }

    @Test
    public void callWakesTicketsAndClaimsMustMatchExactly() {
        Map<String, String> wake = new HashMap<>(Map.of("domain", "private", "v", "1", "type", "wake", "native_id", A, "event", B));
        assertTrue(CallPolicy.wake(wake, A));
        assertFalse(CallPolicy.wake(wake, D));
        wake.put("extra", "1");
        assertFalse(CallPolicy.wake(wake, A));
        wake.remove("extra");
        wake.remove("domain");
        assertFalse(CallPolicy.wake(wake, A));

        assertTrue(CallPolicy.ticket("home", A, B, C, 0, 1300, 1000));
        assertFalse(CallPolicy.ticket("home", A, B, C, 0, 1301, 1000));
        assertFalse(CallPolicy.ticket("home", A, B, C, 0, 1000, 1000));
        assertFalse(CallPolicy.ticket("home", A, B, C, -1, 1300, 1000));
        assertFalse(CallPolicy.ticket("work", A, B, C, 0, 1300, 1000));
        assertFalse(CallPolicy.sameCall("home", A, B, C, 1, "home", A, B, C, 2));
        assertFalse(CallPolicy.sameCall("home", A, B, C, 1, "home", D, B, C, 1));

        // The server's expiry moves onto the local clock, less the round trip rounded up.
        assertEquals(5012, CallPolicy.localClaimExpiry(1015, 1000, 5000, 2500));
        assertEquals(0, CallPolicy.localClaimExpiry(1021, 1000, 5000, 0));
        assertEquals(0, CallPolicy.localClaimExpiry(1015, 1000, 5000, 20_000));
        assertEquals(0, CallPolicy.localClaimExpiry(1002, 1000, 5000, 2500));

        assertTrue(CallPolicy.claim(HOME + CLAIM, "home", C, HOME, 1020, 1000));
        assertTrue(CallPolicy.claim(PRIVATE + CLAIM, "private", C, PRIVATE, 1020, 1000));
        assertFalse(CallPolicy.claim(HOME + CLAIM, "home", C, HOME, 1021, 1000));
        assertFalse(CallPolicy.claim(HOME + CLAIM, "home", C, HOME, 1000, 1000));
        assertFalse(CallPolicy.claim(HOME + CLAIM, "home", D, HOME, 1020, 1000));
        assertFalse(CallPolicy.claim(HOME + CLAIM.substring(1), "home", C, HOME, 1020, 1000));
        assertFalse(CallPolicy.claim(HOME + CLAIM, "private", C, HOME, 1020, 1000));
        assertFalse(CallPolicy.claim(HOME + CLAIM + "0", "home", C, HOME, 1020, 1000));
        assertEquals(PRIVATE, CallPolicy.privatePath("/r/" + ROUTE + "/"));
        assertNull(CallPolicy.privatePath("/r/" + ROUTE));
    }

    @Test
    public void theCallPageTheBannerAndTheCallScreenFollowTheirRules() {
        assertEquals(HOME + "&evsalio_native_open=" + D + CLAIM, CallNavigation.documentUrl(HOME + CLAIM, D));
        assertEquals(PRIVATE + "?evsalio_native_open=" + D + CLAIM, CallNavigation.documentUrl(PRIVATE + CLAIM, D));
        assertNull(CallNavigation.documentUrl(HOME, D));
        assertNull(CallNavigation.documentUrl(HOME + CLAIM, D.toUpperCase()));
        assertNull(CallNavigation.documentUrl(HOME.replace("app.example", "example.org") + CLAIM, D));

        // Pages with their own call controls keep the banner away.
        assertTrue(CallPresentation.webControls("https://app.example/me/"));
        assertTrue(CallPresentation.webControls(HOME));
        assertTrue(CallPresentation.webControls(PRIVATE));
        assertFalse(CallPresentation.webControls("https://app.example/wait/ticket/"));
        assertFalse(CallPresentation.webControls("https://app.example/%6De/"));
        assertFalse(CallPresentation.webControls("https://example.org/me/"));

        assertEquals("HTTP 503 / HOME_ACTION / 0123456789ab / server 1.2.3", IncomingCallActivity.failureCode(
                new NativeApi.Failure(503, "", "HOME_ACTION", "0123456789ab", "1.2.3")));
        assertEquals("HTTP 410", IncomingCallActivity.failureCode(new NativeApi.Failure(410)));
        assertEquals("RETRY", IncomingCallActivity.failureCode(new NativeApi.Failure(409, "NATIVE_IN_PROGRESS")));
        assertEquals("RESPONSE", IncomingCallActivity.failureCode(new NativeApi.Failure(503, "claim_response")));
        assertEquals("TIMEOUT", IncomingCallActivity.failureCode(new SocketTimeoutException()));
        assertEquals("TLS", IncomingCallActivity.failureCode(new SSLException("")));
        assertEquals("NETWORK", IncomingCallActivity.failureCode(new IOException()));
        assertEquals("LOCAL", IncomingCallActivity.failureCode(new IllegalStateException()));
    }

    @Test
    public void aCallTicketTravelsOnlyWhileValid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        CallTicket ticket = new CallTicket("home", A, B, C, 3, now + 60);
        assertTrue(ticket.matches(CallTicket.from(ticket.intent(context, IncomingCallActivity.class, "answer")).json()));
        assertTrue(ticket.matches(CallTicket.from(ticket.data()).json()));
        assertFalse(ticket.matches(new CallTicket("home", A, B, C, 4, now + 60).json()));
        assertNull(CallTicket.from(new CallTicket("home", A, B, C, 3, now - 1).intent(context, IncomingCallActivity.class, "answer")));
        assertNull(CallTicket.from(new CallTicket("home", A, B, C, 3, now + 301).json()));
    }

    @Test
    public void aClaimIsMadeOnceOpenedOnceAndRefusedForDeclinedOrEndedCalls() throws Exception {
        App app = App.start().login().allowNotifications();
        String hid = app.server.home.home(app.account.id, "Home");
        app.linkHome();
        Host.runWork(app.activity);
        app.controller.pause().stop();
        String answered = app.server.home.call(hid), declined = app.server.home.call(hid), ended = app.server.home.call(hid);
        Push.deliver(app.server);
        Host.runWork(app.activity);
        Context context = app.activity;
        JSONObject calls = new NativeState(context).read().getJSONObject("calls");

        CallTicket ticket = CallTicket.from(calls.getJSONObject(answered));
        String nonce = off(() -> CallCoordinator.answerLaunch(context, ticket, () -> true));
        JSONObject claim = app.server.home.event(answered).getJSONObject("claim");
        assertEquals(nonce, off(() -> CallCoordinator.answerLaunch(context, ticket, () -> true)));
        assertEquals(claim.toString(), app.server.home.event(answered).getJSONObject("claim").toString());
        List<String> opened = new ArrayList<>();
        assertEquals(CallCoordinator.Launch.EXPIRED, CallCoordinator.dispatchLaunch(context, "private", nonce, () -> true, opened::add));
        assertEquals(CallCoordinator.Launch.OPENED, CallCoordinator.dispatchLaunch(context, "home", nonce, () -> true, opened::add));
        assertEquals(CallCoordinator.Launch.EXPIRED, CallCoordinator.dispatchLaunch(context, "home", nonce, () -> true, opened::add));
        assertEquals(1, opened.size());
        assertTrue(opened.get(0).endsWith("&native_claim=" + claim.getString("secret")));
        // While the opened claim hands off, another answer starts nothing.
        assertNull(off(() -> CallCoordinator.answerLaunch(context, ticket, () -> true)));
        assertEquals(claim.toString(), app.server.home.event(answered).getJSONObject("claim").toString());

        CallTicket refused = CallTicket.from(calls.getJSONObject(declined));
        CallNotifications.dismiss(context, refused);
        assertEquals(410, status(() -> CallCoordinator.answerLaunch(context, refused, () -> true)));
        app.server.home.end(ended);
        assertEquals(410, status(() -> CallCoordinator.answerLaunch(context, CallTicket.from(calls.getJSONObject(ended)), () -> true)));
        assertFalse(app.server.home.event(declined).has("claim") || app.server.home.event(ended).has("claim"));
    }

    /** A reply grant as the server gives it, for an attention event of home A at link N. */
    private static JSONObject event(long now) throws Exception {
        JSONObject quick = new JSONObject().put("id", "coming").put("label", "Coming").put("text", "I am coming.");
        JSONObject reply = new JSONObject().put("v", 1).put("token", SECRET).put("expires", now + 1800).put("max_length", 1200)
                .put("generation", D).put("account_id", B).put("device_id", C).put("quick_replies", new JSONArray().put(quick));
        return new JSONObject().put("event", D).put("hid", A).put("kind", "attention").put("sid", B).put("expires", now + 3600)
                .put("reply", reply);
    }

    @Test
    public void replyTextGrantsRequestsAndReceiptsMustMatch() throws Exception {
        assertFalse(ReplyPolicy.text("  "));
        assertTrue(ReplyPolicy.text("a\nb\tc"));
        assertTrue(ReplyPolicy.text("\uD83D\uDD14".repeat(1200)));
        assertFalse(ReplyPolicy.text("a".repeat(1201)));
        assertFalse(ReplyPolicy.text("bell\u0007"));
        assertFalse(ReplyPolicy.text("half \uD83D"));

        long now = System.currentTimeMillis() / 1000;
        JSONObject active = new JSONObject().put("enabled", true).put("hid", A).put("native_id", A).put("account_id", B).put("device_id", C);
        assertTrue(ReplyPolicy.grant(event(now), active, now));
        JSONObject late = event(now);
        late.put("expires", now + 600);
        assertFalse(ReplyPolicy.grant(late, active, now));
        JSONObject extra = event(now);
        extra.getJSONObject("reply").put("extra", 1);
        assertFalse(ReplyPolicy.grant(extra, active, now));
        JSONObject twice = event(now);
        JSONArray quick = twice.getJSONObject("reply").getJSONArray("quick_replies");
        quick.put(new JSONObject(quick.getJSONObject(0).toString()));
        assertFalse(ReplyPolicy.grant(twice, active, now));
        assertFalse(ReplyPolicy.grant(event(now), new JSONObject(active.toString()).put("device_id", D), now));

        JSONObject request = ReplyPolicy.request(event(now), active, A, "On my way");
        assertTrue(ReplyPolicy.wire(request));
        JSONObject receipt = new JSONObject(request.toString()).put("ok", true).put("active", true).put("state", "sent")
                .put("id", B).put("duplicate", false).put("sent_at", now).put("receipt_until", now + 86400);
        assertTrue(ReplyPolicy.receipt(request, receipt));
        assertFalse(ReplyPolicy.receipt(request, new JSONObject(receipt.toString()).put("sid", C)));
        assertFalse(ReplyPolicy.receipt(request, new JSONObject(receipt.toString()).put("receipt_until", now)));

        JSONObject record = new JSONObject().put("state", "queued").put("expires", now + 10).put("recover_until", now + 86400);
        assertTrue(ReplyPolicy.recoverable(record, now));
        assertFalse(ReplyPolicy.recoverable(record, now + 10));
        assertTrue(ReplyPolicy.recoverable(record.put("attempted", true), now + 10));
        assertFalse(ReplyPolicy.recoverable(record.put("state", "sent"), now));
    }

    @Test
    public void theReplyStoreKeepsOneReplyPerEventAtMostFourAndOnlyMatchingReceipts() throws Exception {
        App app = App.start().login().allowNotifications();
        String hid = app.server.home.home(app.account.id, "Home");
        app.linkHome();
        List<String> events = new ArrayList<>();
        for (int i = 0; i < 5; i++) events.add(app.server.home.attention(hid, true));
        Context context = app.activity;
        JSONObject active = new NativeState(context).read();
        String link = active.getJSONObject("active").getString("native_id");
        long generation = active.getLong("generation");
        ReplyStore store = new ReplyStore(context);
        List<JSONObject> rows = new ArrayList<>();
        for (String event : events.subList(0, 4)) {
            JSONObject result = off(() -> ReplyCoordinator.snapshot(context, link, generation, event, () -> true));
            rows.add(store.queue(result, result.getJSONObject("_reply_event"), "Reply " + rows.size()));
        }
        JSONObject first = off(() -> ReplyCoordinator.snapshot(context, link, generation, events.get(0), () -> true));
        JSONObject again = store.queue(first, first.getJSONObject("_reply_event"), "Other text");
        assertEquals(rows.get(0).getString("request"), again.getString("request"));
        assertTrue(again.getString("wire").contains("Reply 0"));
        JSONObject fifth = off(() -> ReplyCoordinator.snapshot(context, link, generation, events.get(4), () -> true));
        assertEquals(429, status(() -> store.queue(fifth, fifth.getJSONObject("_reply_event"), "Too many")));

        JSONObject wire = new JSONObject(rows.get(1).getString("wire"));
        JSONObject receipt = new JSONObject(wire.toString()).put("ok", true).put("active", true).put("state", "sent")
                .put("id", A).put("duplicate", false).put("sent_at", 1).put("receipt_until", 2);
        assertEquals(503, status(() -> store.update(rows.get(1), "sent", true, null)));
        assertEquals(503, status(() -> store.update(rows.get(1), "sent", true,
                new JSONObject(receipt.toString()).put("request", B))));
        assertEquals("sent", store.update(rows.get(1), "sent", true, receipt).getString("state"));
        assertEquals("sent", store.update(rows.get(1), "stopped", false, null).getString("state"));
        // A stopped reply is no longer current: nothing updates it again.
        assertNull(store.update(store.update(rows.get(2), "stopped", false, null), "queued", true, null));
    }
}
