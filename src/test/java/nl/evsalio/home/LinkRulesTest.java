/*
 * Unit tests for the pure decision rules behind setup, enrollment, renewal, session cookies, trust
 * proofs, health checks, logout and handover URLs, and the permission continuation, each fed
 * hand-built JSON and a fixed clock. `json` builds the inputs from key and value pairs, and
 * `status` turns a call's outcome into the HTTP-like status of its NativeApi.Failure. The last
 * test starts a local HTTPS server and shows which server facts NativeApi keeps on a failure.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.evsalio.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the settings, link, setup and logout jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
    /**
     * A fixed "now" handed to every rule, so expiry limits can be checked exactly at, just before
     * and just after the limit.
     */
    private static final long NOW = 2_000_000_000L;
    /**
     * Distinct 32-character ids, so each field can be told apart in equality checks and swapped
     * for another id to make a mismatch.
     */
    private static final String ACCOUNT = "a".repeat(32), HID = "b".repeat(32), LINK = "c".repeat(32), DEVICE = "d".repeat(32);

    /**
     * Lets a lambda throw checked exceptions; calls with no result return null.
     */
    private interface Call { Object run() throws Exception; }

    /** The status of the NativeApi.Failure the call ends in, or 0 when it ends well. */
    private static int status(Call call) throws Exception {
        // Only NativeApi.Failure is caught; any other exception still fails the test.
        try {
            call.run();
            return 0;
        } catch (NativeApi.Failure failure) {
            return failure.status;
        }
    }

    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject value = new JSONObject();
        // Takes pairs in order, key then value, so an odd count fails on the last key. For example
        // `json("generation", 0)` gives `{"generation":0}`.
        for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        return value;
    }

    @Test
    public void automaticSetupCreatesOnlyWhereNoLinkEverStoodAndWaitsWhileBusy() throws Exception {
        JSONObject fresh = json("generation", 0);
        // Setup may create a link only at generation 0 with no `active` entry; a missing
        // generation counts as a refusal, and the check leaves its input unchanged.
        assertTrue(AutoReceivingPolicy.mayCreate(fresh));
        assertEquals("{\"generation\":0}", fresh.toString());
        assertFalse(AutoReceivingPolicy.mayCreate(json("generation", 0, "active", new JSONObject())));
        // Every unlink or logout raises the generation.
        assertFalse(AutoReceivingPolicy.mayCreate(json("generation", 1)));
        assertFalse(AutoReceivingPolicy.mayCreate(new JSONObject()));

        // Counts as idle when the launch window ends at now and the only call has already expired.
        // An answer handoff expiring at NOW + 1 in the first object, or a live call in the second,
        // keeps it busy.
        JSONObject past = json("launch", json("until", NOW), "calls", json(LINK, json("expires", NOW - 1)));
        assertTrue(AutoReceivingPolicy.idle(past, new JSONObject(), NOW));
        assertFalse(AutoReceivingPolicy.idle(json("answer_handoff", json("expires", NOW + 1)), new JSONObject(), NOW));
        assertFalse(AutoReceivingPolicy.idle(new JSONObject(), json("calls", json(LINK, json("expires", NOW + 1))), NOW));
    }

    @Test
    public void enrollmentNeedsNotificationsAndLeavesRemovedLinksToTheUser() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Without the notification permission, prepare fails with status 409 before doing anything
        // else.
        assertEquals(409, status(() -> ReceivingEnrollment.prepare(context, () -> true, true)));
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With both states disconnected, prepare reports the private link as needing manual setup
        // and the home link as unavailable, and creates no private link.
        new NativeState(context).disconnect();
        new PrivateNativeState(context).disconnect();
        ReceivingEnrollment.Plan plan = ReceivingEnrollment.prepare(context, () -> true, true);
        assertEquals("manual", plan.privateProblem);
        assertEquals("unavailable", plan.homeProblem);
        assertNull(new PrivateNativeState(context).read().optJSONObject("active"));
        assertFalse(ReceivingEnrollment.current(context, new ReceivingEnrollment.Plan(), () -> true));
    }

    @Test
    public void renewalIsDueInsideItsWindowAndAnswersMustExtendWithinLimits() throws Exception {
        // Renewal is due from `expires` equal to NOW + WINDOW down to just after now: one second
        // later is not yet due, an `expires` of NOW itself has already lapsed, a disabled link is
        // never due, and a double `expires` is refused even at the edge.
        long edge = NOW + ReceivingRenewal.WINDOW;
        assertTrue(ReceivingRenewal.due(json("enabled", true, "expires", edge), NOW));
        assertFalse(ReceivingRenewal.due(json("enabled", true, "expires", edge + 1), NOW));
        assertFalse(ReceivingRenewal.due(json("enabled", true, "expires", NOW), NOW));
        assertFalse(ReceivingRenewal.due(json("enabled", false, "expires", edge), NOW));
        assertFalse(ReceivingRenewal.due(json("enabled", true, "expires", (double) edge), NOW));

        String installation = "e".repeat(32);
        // The current link expires at NOW + 100; the renewal answer must echo its ids and epoch
        // and extend it up to NOW + LIFE.
        JSONObject active = json("native_id", LINK, "account_id", ACCOUNT, "hid", HID, "device_id", DEVICE,
                "account_epoch", 0, "expires", NOW + 100);
        JSONObject answer = json("active", true, "enabled", true, "renewal_supported", true, "expires", NOW + ReceivingRenewal.LIFE,
                "installation_id", installation, "account_epoch", 0, "native_id", LINK, "account_id", ACCOUNT);
        // A private answer without `hid`, `device_id` and `trusted_expires` passes, but the same
        // answer fails with 503 when a home answer is expected.
        assertEquals(0, status(() -> { ReceivingRenewal.validate(answer, active, installation, false, NOW); return null; }));
        // A home answer also echoes hid and device and carries the trust expiry.
        assertEquals(503, status(() -> { ReceivingRenewal.validate(answer, active, installation, true, NOW); return null; }));
        JSONObject home = new JSONObject(answer.toString()).put("hid", HID).put("device_id", DEVICE)
                .put("trusted_expires", NOW + ReceivingRenewal.TRUST_LIFE);
        assertEquals(0, status(() -> { ReceivingRenewal.validate(home, active, installation, true, NOW); return null; }));
        // Each row breaks one fact: expiry moved before the current NOW + 100, expiry more than 60
        // past NOW + LIFE, another epoch, a trust expiry under NOW + LIFE, or another installation
        // id.
        for (Object[] change : new Object[][] {{"expires", NOW + 99}, {"expires", NOW + ReceivingRenewal.LIFE + 61},
                {"account_epoch", 1}, {"trusted_expires", NOW + ReceivingRenewal.LIFE - 1}, {"installation_id", LINK}}) {
            JSONObject wrong = new JSONObject(home.toString()).put((String) change[0], change[1]);
            assertEquals(503, status(() -> { ReceivingRenewal.validate(wrong, active, installation, true, NOW); return null; }));
        }
    }

    @Test
    public void sessionCookiesAndLocalMatchFollowTheLinkMode() throws Exception {
        // A 16-character login cookie is valid and gives a login hash the policy calls secret,
        // with no trusted hash; a missing header also parses as valid.
        NativeSession.Cookies login = NativeSession.cookies("other=1; WUPPAGOOGLE=abcdefghijklmnop");
        assertTrue(login.valid && NativePolicy.secret(login.login) && login.trusted.isEmpty());
        assertTrue(NativeSession.cookies(null).valid);
        // Rejected headers: a repeated login cookie, a short value, a space before '=', and a
        // device cookie name with no value.
        for (String header : new String[] {"WUPPAGOOGLE=abcdefghijklmnop; WUPPAGOOGLE=abcdefghijklmnoq",
                "WUPPAGOOGLE=short", "WUPPAGOOGLE =abcdefghijklmnop", "WUPPAHOMEDEVICE"}) {
            assertFalse(header, NativeSession.cookies(header).valid);
        }
        NativeSession.Cookies broken = NativeSession.cookies("WUPPAGOOGLE=short");
        // An invalid parse never matches, not even itself.
        assertFalse(broken.same(broken));

        // A legacy link is local only while now is before `expires` and the login cookie's hash
        // equals `login_hash`.
        JSONObject legacy = json("expires", NOW + 100, "account_id", ACCOUNT, "hid", HID, "native_id", LINK,
                "device_id", DEVICE, "credential", "f".repeat(64), "login_hash", login.login);
        assertTrue(NativeSession.local(legacy, login, NOW));
        assertFalse(NativeSession.local(legacy, NativeSession.cookies("WUPPAGOOGLE=abcdefghijklmnoq"), NOW));
        assertFalse(NativeSession.local(legacy, login, NOW + 100));

        // The 43-character device cookie gives the trusted hash that trusted mode stores alongside
        // the login hash.
        NativeSession.Cookies both = NativeSession.cookies("WUPPAGOOGLE=abcdefghijklmnop; WUPPAHOMEDEVICE=" + "x".repeat(43));
        JSONObject trusted = new JSONObject(legacy.toString()).put("auth_mode", NativeSession.MODE)
                .put("trusted_cookie_hash", both.trusted).put("account_epoch", 0).put("trusted_expires", NOW + 50);
        // A trusted link needs both cookies and ends at `trusted_expires` (NOW + 50), before the
        // link's own expiry.
        assertTrue(NativeSession.local(trusted, both, NOW));
        assertFalse(NativeSession.local(trusted, login, NOW));
        assertFalse(NativeSession.local(trusted, both, NOW + 50));

        // A strict login needs `login_id` and `actor_id` both equal to the account, and a login
        // cookie present.
        assertTrue(NativeSession.strictLogin(json("login_id", ACCOUNT, "actor_id", ACCOUNT), ACCOUNT, login));
        assertFalse(NativeSession.strictLogin(json("login_id", ACCOUNT, "actor_id", HID), ACCOUNT, login));
        assertFalse(NativeSession.strictLogin(json("login_id", ACCOUNT, "actor_id", ACCOUNT), ACCOUNT, NativeSession.cookies(null)));
    }

    @Test
    public void trustProofDecidesTrustedLinksAndTheUpgrade() throws Exception {
        NativeSession.Cookies both = NativeSession.cookies("WUPPAGOOGLE=abcdefghijklmnop; WUPPAHOMEDEVICE=" + "x".repeat(43));
        JSONObject legacy = json("expires", NOW + 100, "account_id", ACCOUNT, "hid", HID, "native_id", LINK,
                "device_id", DEVICE, "credential", "f".repeat(64), "login_hash", both.login);
        JSONObject proof = json("account_id", ACCOUNT, "account_epoch", 3, "hid", HID, "device_id", DEVICE, "expires", NOW + 500);
        JSONObject status = json("features", new JSONArray().put(NativeSession.FEATURE), "login_id", ACCOUNT,
                "actor_id", ACCOUNT, "trusted_device", proof);
        // Enrolling builds a trusted link from the legacy one, taking the epoch and trust expiry
        // from the server's `trusted_device` proof; the legacy input still reads as legacy.
        JSONObject trusted = NativeSession.enroll(legacy, status, both, NOW);
        assertTrue(NativeSession.trusted(trusted) && NativeSession.legacy(legacy));
        assertEquals(3, trusted.getInt("account_epoch"));
        assertEquals(NOW + 500, trusted.getLong("trusted_expires"));
        assertEquals(0, NativeSession.proofStatus(status, trusted, true, NOW));
        assertEquals(0, NativeSession.status(status, trusted, both, NOW));

        // Each row is key, value, expected status: a missing trust feature or a malformed proof
        // gives 503, while a missing or mismatched identity or proof, or a proof expiring at now,
        // gives 401.
        Object[][] cases = {
            {"features", new JSONArray(), 503}, {"trusted_device", JSONObject.NULL, 401}, {"login_id", HID, 401},
            {"actor_id", JSONObject.NULL, 401}, {"trusted_device", json("account_id", ACCOUNT), 503},
            {"trusted_device", new JSONObject(proof.toString()).put("device_id", LINK), 401},
            {"trusted_device", new JSONObject(proof.toString()).put("account_epoch", 4), 401},
            {"trusted_device", new JSONObject(proof.toString()).put("expires", NOW), 401},
        };
        for (Object[] change : cases) {
            // Each case copies the good status, so only one key differs from the one that passed.
            JSONObject changed = new JSONObject(status.toString()).put((String) change[0], change[1]);
            assertEquals(change[0] + " " + change[1], change[2], NativeSession.proofStatus(changed, trusted, true, NOW));
        }
        // The upgrade has no epoch to hold against yet.
        JSONObject epoch = new JSONObject(status.toString()).put("trusted_device", new JSONObject(proof.toString()).put("account_epoch", 4));
        assertEquals(0, NativeSession.proofStatus(epoch, trusted, false, NOW));
        try {
            // Enrollment needs the device cookie; with only the login cookie it throws
            // IllegalArgumentException.
            NativeSession.enroll(legacy, status, NativeSession.cookies("WUPPAGOOGLE=abcdefghijklmnop"), NOW);
            throw new AssertionError("Enrolled without the device cookie");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void healthShapeCheckStagesAndSpacing() throws Exception {
        // Every readiness flag is set; clearing `token_registered`, or passing false as the second
        // argument, blocks the check.
        JSONObject health = json("active", true, "enabled", true, "token_registered", true, "server_ready", true,
                "expires", NOW + 100, "check", JSONObject.NULL, "_supported", true, "_check_supported", true);
        assertTrue(NativeHealth.canCheck(true, true, health, NOW));
        assertFalse(NativeHealth.canCheck(true, false, health, NOW));
        assertFalse(NativeHealth.canCheck(true, true, new JSONObject(health.toString()).put("token_registered", false), NOW));
        // The check spans 300 seconds, from NOW - 60 to NOW + 240, and nothing has happened yet.
        JSONObject check = json("event", LINK, "created", NOW - 60, "expires", NOW + 240, "state", "queued",
                "provider_accepted_at", JSONObject.NULL, "app_processed_at", JSONObject.NULL, "opened_at", JSONObject.NULL);
        // `health.put` changes `health` itself, so from here on every call sees the latest check
        // that was put in.
        assertTrue(NativeHealth.canCheck(true, true, health.put("check", check), NOW));
        assertFalse(NativeHealth.canCheck(true, true, health, NOW - 1));
        // A 301-second span, an `opened` state without `opened_at`, and an unknown state are all
        // rejected; `app_processed` with its timestamp is accepted.
        assertFalse(NativeHealth.valid(health.put("check", new JSONObject(check.toString()).put("expires", NOW + 241))));
        assertFalse(NativeHealth.valid(health.put("check", new JSONObject(check.toString()).put("state", "opened"))));
        assertFalse(NativeHealth.valid(health.put("check", new JSONObject(check.toString()).put("state", "lost"))));
        assertTrue(NativeHealth.valid(health.put("check", new JSONObject(check.toString()).put("state", "app_processed")
                .put("app_processed_at", NOW))));
        assertEquals("none", NativeHealth.stage(null));
        JSONArray many = new JSONArray();
        // 17 entries in `features` make the whole list count as absent, even though the wanted
        // name is in it.
        for (int i = 0; i < 17; i++) many.put("native_check_v1");
        assertFalse(NativeHealth.feature(json("features", many), "native_check_v1"));
    }

    @Test
    public void logoutUrlsHandoverCodesAndCurrentLinks() {
        // Logout is a path ending in `/logout` or `/uitloggen/`, or a query parameter
        // `action=logout`, on app.example only.
        for (String url : new String[] {"https://app.example/logout", "https://app.example/account/uitloggen/",
                "https://app.example/me/?a=1&action=logout"}) {
            assertTrue(url, NativePolicy.logoutNavigation(url));
        }
        // Rejected: another host, a longer path segment, a longer action value, and
        // `action=logout` in the fragment instead of the query.
        for (String url : new String[] {"https://other.example/logout", "https://app.example/logouts",
                "https://app.example/me/?action=logoutnow", "https://app.example/me/#action=logout"}) {
            assertFalse(url, NativePolicy.logoutNavigation(url));
        }
        // A 32-character code drawn from letters, digits, '_' and '-'.
        String code = "Ab_-".repeat(8);
        // A bare code is trimmed and a full URL gets its trailing slash; a query or another host
        // gives null.
        assertEquals("https://app.example/handover/" + code + "/", NavigationPolicy.handover(" " + code + " "));
        assertEquals("https://app.example/handover/" + code + "/", NavigationPolicy.handover("https://app.example/handover/" + code));
        assertNull(NavigationPolicy.handover("https://app.example/handover/" + code + "/?x=1"));
        assertNull(NavigationPolicy.handover("https://other.example/handover/" + code + "/"));
        // Matching numbers and matching 32-character ids make a link current; another number, or
        // equal ids that are only 4 characters long, do not.
        assertTrue(NativePolicy.current(4, 4, LINK, LINK));
        assertFalse(NativePolicy.current(4, 5, LINK, LINK));
        assertFalse(NativePolicy.current(4, 4, "LINK", "LINK"));
    }

    @Test
    public void permissionContinuationRunsOnceAfterGrantAndDropsOnRefusalOrStaleness() {
        NotificationPermissionContinuation continuation = new NotificationPermissionContinuation();
        // The arrays let the lambdas count runs and switch liveness from outside.
        int[] runs = new int[1];
        boolean[] live = {true};
        assertTrue(continuation.arm(() -> runs[0]++, () -> live[0]));
        // A second arm while one is pending is refused.
        assertFalse(continuation.arm(() -> runs[0]++, () -> live[0]));
        // Resuming before a result runs nothing, and after a grant a resume with false still runs
        // nothing.
        continuation.resume(true);
        continuation.result(true);
        continuation.resume(false);
        assertEquals(0, runs[0]);
        // The first true resume after the grant runs the action once; the next one finds nothing
        // pending.
        continuation.resume(true);
        continuation.resume(true);
        assertEquals(1, runs[0]);
        assertFalse(continuation.pending());

        continuation.arm(() -> runs[0]++, () -> live[0]);
        // A refusal drops the action, so the following resume runs nothing.
        continuation.result(false);
        continuation.resume(true);
        continuation.arm(() -> runs[0]++, () -> live[0]);
        continuation.result(true);
        // The action is dropped if it is stale when resumed after a grant; turning liveness back
        // on does not bring it back.
        live[0] = false;
        continuation.resume(true);
        live[0] = true;
        continuation.resume(true);
        assertEquals(1, runs[0]);
        assertFalse(continuation.pending());
        continuation.arm(() -> runs[0]++, () -> live[0]);
        // A failed permission prompt clears the pending action as well.
        continuation.launchFailed();
        assertFalse(continuation.pending());
    }

    @Test
    public void readinessReportsWhatBlocksCalls() {
        Application context = RuntimeEnvironment.getApplication();
        // Robolectric starts without the notification permission, so the report names it and the
        // blocked settings.
        String blocked = NativeReadiness.describe(context);
        assertTrue(blocked.contains("Notification permission: not allowed."));
        assertTrue(blocked.contains("Call notifications are blocked by these settings."));
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String ready = NativeReadiness.describe(context);
        assertTrue(ready.contains("Notification permission: allowed.") && ready.contains("Doorbell channel: high priority."));
        assertFalse(ready.contains("blocked"));
    }

    @Test
    public void apiFailuresKeepOnlyTheServerFactsTheAppShows() throws Exception {
        // Each path maps to status, content type and body; the odd entry has a short reference and
        // a four-part release.
        String base = serve(Map.of(
                "/claim", new String[] {"409", "application/json", "{\"code\":\"NATIVE_CLAIM_EXPIRED\"}"},
                "/scope", new String[] {"409", "application/json", "{\"code\":\"SCOPE_REVOKED\"}"},
                "/down", new String[] {"503", "application/json",
                    "{\"diagnostic\":\"HOME_ACTION\",\"reference\":\"0123456789ab\",\"release\":\"1.22.3\"}"},
                "/odd", new String[] {"503", "application/json",
                    "{\"diagnostic\":\"HOME_ACTION\",\"reference\":\"XYZ\",\"release\":\"1.2.3.4\"}"},
                "/gone", new String[] {"410", "application/json", "{}"},
                "/page", new String[] {"200", "text/html", "{\"ok\":true}"},
                "/refused", new String[] {"200", "application/json", "{\"ok\":false}"},
                "/fine", new String[] {"200", "Application/JSON; charset=utf-8", "{\"ok\":true,\"v\":1}"}));
        NativeApi api = new NativeApi(() -> true);
        // Requests run on this executor because NativeApi refuses network work on the main thread,
        // as the last check shows.
        ExecutorService network = Executors.newSingleThreadExecutor();
        try {
            // The content type is matched regardless of case and with a charset parameter.
            assertEquals(1, ((JSONObject) network.submit(() -> api.request(base + "fine", null, null, false, false, false)).get()).getInt("v"));
            NativeApi.Failure claim = failure(network, api, base + "claim");
            // The 409 claim code becomes the failure's reason, while SCOPE_REVOKED stays in `code`
            // and leaves `reason` empty.
            assertEquals("NATIVE_CLAIM_EXPIRED", claim.reason);
            NativeApi.Failure scope = failure(network, api, base + "scope");
            assertEquals(409, scope.status);
            assertEquals("", scope.reason);
            assertEquals("SCOPE_REVOKED", scope.code);
            NativeApi.Failure down = failure(network, api, base + "down");
            assertEquals("HOME_ACTION 0123456789ab 1.22.3", down.diagnostic + " " + down.reference + " " + down.serverRelease);
            NativeApi.Failure odd = failure(network, api, base + "odd");
            // A reference or release outside the expected shape is kept as an empty string, while
            // the diagnostic is kept.
            assertEquals("HOME_ACTION  ", odd.diagnostic + " " + odd.reference + " " + odd.serverRelease);
            assertTrue(failure(network, api, base + "gone").authorization());
            // HTML is refused as `response_type`, even with a JSON body; a JSON body with `ok`
            // false is refused as `response_format`.
            assertEquals("response_type", failure(network, api, base + "page").reason);
            assertEquals("response_format", failure(network, api, base + "refused").reason);
            // When the supplier given to NativeApi returns false, even a good endpoint fails with
            // 409, and that failure is not an authorization failure.
            NativeApi.Failure withdrawn = failure(network, new NativeApi(() -> false), base + "fine");
            assertEquals(409, withdrawn.status);
            assertFalse(withdrawn.authorization());
        } finally {
            network.shutdownNow();
        }
        try {
            api.request(base + "fine", null, null, false, false, false);
            throw new AssertionError("Network on the main thread");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Runs the request on the executor and unwraps ExecutionException to return the
     * NativeApi.Failure inside; throws AssertionError if the request succeeds.
     */
    private static NativeApi.Failure failure(ExecutorService network, NativeApi api, String url) throws Exception {
        try {
            network.submit(() -> api.request(url, null, null, false, false, false)).get();
        } catch (ExecutionException error) {
            return (NativeApi.Failure) error.getCause();
        }
        throw new AssertionError("No failure from " + url);
    }

    /** A server for app.example on a spare port; each path answers {status, type, body}. */
    private static String serve(Map<String, String[]> answers) throws Exception {
        // Port 0 lets the system pick a free port, which the returned base URL carries.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubServer.tls()));
        server.createContext("/", exchange -> {
            // The answer is chosen by path only, with the query ignored.
            String[] answer = answers.get(exchange.getRequestURI().getPath());
            byte[] data = answer[2].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer[1]);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        return "https://app.example:" + server.getAddress().getPort() + "/";
    }
}
