/*
 * Coordinates answering and declining incoming calls for two state domains, "private" and the home
 * domain, and hands an answered call to a navigation callback. answerLaunch asks the server for a
 * claim through action, stores it with prepareLaunch as a "launch" entry keyed by a random nonce,
 * and returns that nonce. dispatchLaunch then moves the entry through reserveLaunch, the navigate
 * callback, and either completeLaunch or releaseLaunch. Server calls run under the per-domain
 * monitor from lock, and stored state is read and rewritten under ticket.lock(). Because Java
 * monitors are re-entrant, answerLaunch can call action while it already holds the same domain
 * lock.
 */
package nl.evsalio.home;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.SSLException;

import nl.evsalio.home.NativeApi.Failure;

import org.json.JSONObject;

final class CallCoordinator {
    /**
     * Result of dispatchLaunch: DEFERRED means try again later, EXPIRED means the stored launch
     * can no longer be used, and OPENED means navigate accepted the URL.
     */
    enum Launch {
        DEFERRED,
        EXPIRED,
        OPENED
    }

    private CallCoordinator() {
    }
    /**
     * Key names for the domain and nonce of a pending launch; nothing in this class reads them.
     */
    static final String EXTRA_DOMAIN = "evsalio_call_launch_domain";
    static final String EXTRA_NONCE = "evsalio_call_launch_nonce";
    /**
     * Each monitor serialises server work for one domain, so a sync and a claim for the same
     * domain cannot overlap.
     */
    static final Object HOME_SYNC = new Object();
    static final Object PRIVATE_SYNC = new Object();

    /**
     * Any value other than "private", including null, maps to the home monitor.
     */
    static Object lock(String domain) {
        return "private".equals(domain) ? PRIVATE_SYNC : HOME_SYNC;
    }

    /**
     * Returns the stored call entry for the ticket's event, or null when the ticket is stale,
     * there is no "calls" map, or the entry does not match the ticket.
     */
    static JSONObject local(Context context, CallTicket ticket) throws Exception {
        if (ticket == null || !ticket.current(context)) return null;
        JSONObject calls = ticket.state(context).optJSONObject("calls");
        JSONObject incoming = calls == null ? null : calls.optJSONObject(ticket.event);
        return ticket.matches(incoming) ? incoming : null;
    }

    /**
     * Syncs with the server and returns the new snapshot. It fails with 410 before the sync if the
     * ticket or the running flag is no longer valid, and again afterwards if the sync returned
     * nothing or the call has left local state.
     */
    static JSONObject snapshot(Context context, CallTicket ticket, BooleanSupplier running) throws Exception {
        synchronized (lock(ticket.domain)) {
            if (!ticket.current(context) || !running.getAsBoolean()) throw new Failure(410);
            JSONObject snapshot;
            if ("private".equals(ticket.domain)) {
                snapshot = PrivateNativeEngine.sync(context, ticket.link, running);
                CallNotifications.reconcile(context, ticket.domain, snapshot, running);
            } else {
                snapshot = NativeEngine.sync(context, ticket.link, "", running);
                NativeEngine.showEvents(context, snapshot, running);
            }
            // The call is checked again after the sync because the sync can remove or replace the
            // local entry.
            if (snapshot == null || local(context, ticket) == null) throw new Failure(410);
            return snapshot;
        }
    }

    /**
     * Sends an answer or decline decision to the server. For a decline it returns the raw response
     * body. For an answer it returns a validated claim holding url, expires and base.
     */
    static JSONObject action(Context context, CallTicket ticket, boolean accept, BooleanSupplier running) throws Exception {
        if (ticket == null) throw new Failure(410);
        synchronized (lock(ticket.domain)) {
            JSONObject before = local(context, ticket);
            if (!running.getAsBoolean() || before == null || (accept && before.optBoolean("declined"))) throw new Failure(410);
            JSONObject active = ticket.state(context).getJSONObject("active");
            // The API keeps going only while running holds and the call is still local. An accept
            // also stops once the call is marked declined.
            NativeApi api = new NativeApi(() -> running.getAsBoolean() && actionCurrent(context, ticket, accept));
            JSONObject request = new JSONObject().put("event", ticket.event).put("call", ticket.call);
            // Only an answer carries a claim request; see claimRequest for how one is reused
            // within its window.
            if (accept) request.put("claim_request", claimRequest(context, ticket));
            long start = System.nanoTime();
            // The two domains use different endpoints and decision words: "accept" for private and
            // "answer" for home.
            JSONObject body = "private".equals(ticket.domain)
                ? api.privateCall("call_action", active, request.put("decision", accept ? "accept" : "decline"))
                : api.homeCall(active, request.put("decision", accept ? "answer" : "decline"));
            // The ticket may have been superseded while the request was in flight, so its result
            // is rejected with 409.
            if (!ticket.current(context) || !running.getAsBoolean()) throw new Failure(409);
            // A decline needs no claim checks; removing the notification is the only local
            // follow-up.
            if (!accept) {
                CallNotifications.cancel(context, ticket);
                return body;
            }
            // Reread after the request, because the call can be declined or removed while the
            // response is pending.
            JSONObject after = local(context, ticket);
            if (after == null || after.optBoolean("declined")) throw new Failure(410);
            String url = body.optString("url");
            // Turns a path-only URL into an absolute one on the app host, so that CallPolicy.claim
            // sees a full URL.
            if (url.startsWith("/")) url = "https://app.example" + url;
            // Private responses name the expiry "expires_at" and home responses name it "expires";
            // optLong gives 0 when the field is missing.
            long expiry = body.optLong("private".equals(ticket.domain) ? "expires_at" : "expires");
            // When the server sends its own clock, both values must be JSON integers before the
            // expiry is moved onto the local clock.
            if (body.has("server_time")) {
                if (!NativeSession.integer(body.opt("server_time")) || !NativeSession.integer(body.opt("private".equals(ticket.domain) ? "expires_at" : "expires"))) {
                    throw new Failure(503, "claim_response");
                }
                // Passes the server expiry, the server time, the local time in seconds and the
                // round-trip time in milliseconds, clamped at zero.
                expiry = CallPolicy.localClaimExpiry(
                    expiry,
                    body.optLong("server_time"),
                    System.currentTimeMillis() / 1000,
                    Math.max(0, (System.nanoTime() - start) / 1_000_000));
                // A result of 0 means the claim is already over locally; answerLaunch treats this
                // reason as retryable.
                if (expiry == 0) throw new Failure(409, "claim_response_expired");
            }
            // The response must report the state "claimed" and pass CallPolicy.claim for this
            // call, its stored base and the current second.
            if (!"claimed".equals(body.optString("state"))
                || !CallPolicy.claim(url, ticket.domain, ticket.call, after.optString("base"), expiry, System.currentTimeMillis() / 1000)) {
                throw new Failure(503, "claim_response");
            }
            // Queues a worker run just after the claim expires; recheck ignores expiries more than
            // 30 seconds away.
            recheck(context, ticket.domain, ticket.link, expiry);
            return new JSONObject().put("url", url).put("expires", expiry).put("base", after.getString("base"));
        }
    }

    /**
     * Returns the nonce of a launch that is ready to dispatch, or null when an answer handoff for
     * this ticket is already under way.
     */
    static String answerLaunch(
        Context context,
        CallTicket ticket,
        BooleanSupplier running
    ) throws Exception {
        if (ticket == null) throw new Failure(410);
        synchronized (lock(ticket.domain)) {
            if (!running.getAsBoolean() || !ticket.current(context)) throw new Failure(410);
            JSONObject initial = ticket.state(context);
            JSONObject reusable = initial.optJSONObject("launch");
            // An unreserved launch whose claim is still valid is returned as it is, so a repeated
            // answer does not make a second server claim.
            if (reusable != null
                && ticket.matches(reusable.optJSONObject("ticket"))
                && NativePolicy.secret(reusable.optString("nonce"))
                && !reusable.optBoolean("reserved")
                && CallPolicy.claim(
                    reusable.optString("url"),
                    ticket.domain,
                    ticket.call,
                    reusable.optString("base"),
                    reusable.optLong("expires"),
                    System.currentTimeMillis() / 1000)) {
                return reusable.getString("nonce");
            }
            // A live answer_handoff means a launch for this ticket was already prepared.
            if (answering(initial, ticket)) return null;
            // One retry after an expired claim or a transient network/server failure.
            for (int attempt = 0; ; attempt += 1) {
                try {
                    return prepareLaunch(context, ticket, action(context, ticket, true, running));
                } catch (Exception failure) {
                    // Only the first attempt may be retried, and only while running holds, the
                    // thread is not interrupted and the ticket is current; so there are at most
                    // two attempts.
                    if (attempt != 0 || !running.getAsBoolean() || Thread.currentThread().isInterrupted() || !ticket.current(context)) {
                        throw failure;
                    }
                    // A server failure is retried when the claim expired, which first clears the
                    // stored claim request, when the claim response expired, or when there is no
                    // reason and the status is 502, 503 or 504. An I/O failure is retried only if
                    // it is neither SSL nor an interruption; a socket timeout still counts as
                    // retryable.
                    if (failure instanceof Failure) {
                        Failure apiFailure = (Failure) failure;
                        if ("NATIVE_CLAIM_EXPIRED".equals(apiFailure.reason)) {
                            resetExpiredChoice(context, ticket);
                        } else if (!"claim_response_expired".equals(apiFailure.reason)
                            && (!apiFailure.reason.isEmpty() || (apiFailure.status != 502 && apiFailure.status != 503 && apiFailure.status != 504))) {
                            throw failure;
                        }
                    } else if (!(failure instanceof IOException)
                        || failure instanceof SSLException
                        || (failure instanceof InterruptedIOException
                            && !(failure instanceof SocketTimeoutException))) {
                        throw failure;
                    }
                }
            }
        }
    }

    /**
     * Returns the claim request for this call, making a new 32-unit random value when the stored
     * one fails NativePolicy.secret or its window has run out.
     */
    private static String claimRequest(Context context, CallTicket ticket) throws Exception {
        synchronized (ticket.lock()) {
            JSONObject state = ticket.state(context);
            JSONObject calls = state.optJSONObject("calls");
            JSONObject call = calls == null ? null : calls.optJSONObject(ticket.event);
            if (!ticket.matches(call) || call.optBoolean("declined")) throw new Failure(410);
            long seconds = System.currentTimeMillis() / 1000;
            String request = call.optString("claim_request");
            // A valid stored request is reused within its window, so repeated answers for one call
            // send the same claim request.
            if (!NativePolicy.secret(request) || call.optLong("claim_request_until") <= seconds) {
                // The window ends at the earlier of the ticket expiry and 20 seconds from now: at
                // now 1000 with ticket expiry 1010 it is 1010, with expiry 2000 it is 1020.
                request = NativeState.random(32);
                call.put("claim_request", request)
                    .put("claim_request_until", Math.min(ticket.expires, seconds + 20));
                ticket.write(context, state);
            }
            return request;
        }
    }

    /**
     * Removes the stored claim request so that the next claimRequest makes a new one; it does
     * nothing when the call no longer matches.
     */
    static void resetExpiredChoice(Context context, CallTicket ticket) {
        try {
            synchronized (ticket.lock()) {
                JSONObject state = ticket.state(context);
                JSONObject calls = state.optJSONObject("calls");
                JSONObject call = calls == null ? null : calls.optJSONObject(ticket.event);
                if (!ticket.matches(call)) return;
                call.remove("claim_request");
                call.remove("claim_request_until");
                ticket.write(context, state);
            }
        } catch (Exception ignored) {
            // Best-effort cleanup.
        }
    }

    /**
     * Continuation check for an in-flight action. A decline stays current even for a declined
     * call, and any read error stops the action.
     */
    private static boolean actionCurrent(Context context, CallTicket ticket, boolean accept) {
        try {
            JSONObject call = local(context, ticket);
            return call != null && (!accept || !call.optBoolean("declined"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks the claim from action, stores it as the launch entry together with an answer handoff,
     * clears the notification, and returns the new nonce.
     */
    static String prepareLaunch(Context context, CallTicket ticket, JSONObject action) throws Exception {
        if (ticket == null || !ticket.current(context)) throw new Failure(410);
        long expires = action.optLong("expires");
        long now = System.currentTimeMillis() / 1000;
        // If the claim would have passed one second before its integral expiry, only time made it
        // fail. For example, expires 1000 and now 1005 passes at 999, so the result is a retryable
        // 409. Any other failure is 410.
        if (!CallPolicy.claim(action.optString("url"), ticket.domain, ticket.call, action.optString("base"), expires, now)) {
            if (NativeSession.integer(action.opt("expires"))
                && expires > 0
                && expires <= now
                && CallPolicy.claim(action.optString("url"), ticket.domain, ticket.call, action.optString("base"), expires, expires - 1)) {
                throw new Failure(409, "claim_response_expired");
            }
            throw new Failure(410);
        }
        String nonce = NativeState.random(32);
        synchronized (ticket.lock()) {
            JSONObject state = ticket.state(context);
            JSONObject active = state.optJSONObject("active");
            // The ticket's generation and link must still match the stored state and active native
            // id, otherwise a newer session owns this state.
            if (active == null || !NativePolicy.current(ticket.generation, state.optLong("generation", -1), ticket.link, active.optString("native_id"))) {
                throw new Failure(409);
            }
            JSONObject calls = state.optJSONObject("calls");
            JSONObject call = calls == null ? null : calls.optJSONObject(ticket.event);
            if (!ticket.matches(call) || call.optBoolean("declined")) throw new Failure(410);
            // Replaces any earlier launch; the nonce is what dispatchLaunch and reserveLaunch
            // later have to present.
            state.put("launch", new JSONObject()
                .put("nonce", nonce)
                .put("ticket", ticket.json())
                .put("url", action.getString("url"))
                .put("expires", action.getLong("expires"))
                .put("base", action.getString("base")));
            // The handoff lasts until the claim expiry; answering reads it to suppress a second
            // claim.
            state.put("answer_handoff", new JSONObject().put("ticket", ticket.json()).put("until", action.getLong("expires")));
            ticket.write(context, state);
        }
        // Runs only after the state write has succeeded.
        CallNotifications.cancel(context, ticket);
        return nonce;
    }

    /**
     * True while a handoff for this ticket is live in the current generation. Its until must be an
     * integer greater than now and at most min(ticket.expires, now + 20). For example, with now
     * 100 and ticket expiry 150, only 101 to 120 qualify.
     */
    static boolean answering(JSONObject state, CallTicket ticket) {
        if (state == null || ticket == null || !ticket.valid()) return false;
        JSONObject active = state.optJSONObject("active");
        JSONObject handoff = state.optJSONObject("answer_handoff");
        long now = System.currentTimeMillis() / 1000;
        return active != null
            && handoff != null
            && ticket.matches(handoff.optJSONObject("ticket"))
            && NativePolicy.current(ticket.generation, state.optLong("generation", -1), ticket.link, active.optString("native_id"))
            && NativeSession.integer(handoff.opt("until"))
            && handoff.optLong("until") > now
            && handoff.optLong("until") <= Math.min(ticket.expires, now + 20);
    }

    /**
     * Public entry point: finds the ticket of the stored unreserved launch for this nonce, then
     * reserves it.
     */
    static String reserveLaunch(Context context, String domain, String nonce, BooleanSupplier ready) throws Exception {
        if (!ready.getAsBoolean()) return null;
        return reserveLaunch(context, launchTicket(context, domain, nonce), nonce, ready);
    }

    /**
     * Returns null for an unknown domain, an invalid nonce, a missing or reserved launch, a nonce
     * mismatch, or a stored ticket from another domain.
     */
    private static CallTicket launchTicket(Context context, String domain, String nonce) throws Exception {
        if (!CallPolicy.domain(domain) || !NativePolicy.secret(nonce)) return null;
        JSONObject state = "private".equals(domain)
            ? new PrivateNativeState(context).read()
            : new NativeState(context).read();
        JSONObject launch = state.optJSONObject("launch");
        if (launch == null || launch.optBoolean("reserved") || !nonce.equals(launch.optString("nonce"))) return null;
        CallTicket ticket = CallTicket.from(launch.optJSONObject("ticket"));
        return ticket != null && domain.equals(ticket.domain) ? ticket : null;
    }

    /**
     * Marks the launch as reserved and returns its URL, or returns null. Every condition is
     * checked again under the ticket lock, because the stored state may have changed since
     * launchTicket read it.
     */
    private static String reserveLaunch(
        Context context,
        CallTicket ticket,
        String nonce,
        BooleanSupplier ready
    ) throws Exception {
        if (ticket == null || !ready.getAsBoolean() || !ticket.current(context)) return null;
        synchronized (ticket.lock()) {
            JSONObject state = ticket.state(context);
            JSONObject launch = state.optJSONObject("launch");
            JSONObject active = state.optJSONObject("active");
            if (!ready.getAsBoolean()
                || launch == null
                || launch.optBoolean("reserved")
                || !nonce.equals(launch.optString("nonce"))
                || active == null
                || !ticket.matches(launch.optJSONObject("ticket"))
                || !NativePolicy.current(ticket.generation, state.optLong("generation", -1), ticket.link, active.optString("native_id"))) {
                return null;
            }
            JSONObject calls = state.optJSONObject("calls");
            JSONObject call = calls == null ? null : calls.optJSONObject(ticket.event);
            // A null url means the call is gone or declined, or the claim is no longer valid.
            String url = !ticket.matches(call)
                || call.optBoolean("declined")
                || !CallPolicy.claim(
                    launch.optString("url"),
                    ticket.domain,
                    ticket.call,
                    launch.optString("base"),
                    launch.optLong("expires"),
                    System.currentTimeMillis() / 1000)
                ? null
                : launch.getString("url");
            // If ready fails at this point, null is returned without writing, so the launch stays
            // as it was.
            if (!ready.getAsBoolean()) return null;
            // An unusable launch is deleted, while a usable one is reserved so that only one
            // dispatch can navigate with it.
            if (url == null) state.remove("launch");
            else launch.put("reserved", true);
            ticket.write(context, state);
            return url;
        }
    }

    /**
     * Clears the reservation so that the launch can be dispatched again. It returns true only when
     * the launch, call and claim are all still valid.
     */
    static boolean releaseLaunch(Context context, CallTicket ticket, String nonce) throws Exception {
        if (ticket == null || !NativePolicy.secret(nonce) || !ticket.current(context)) return false;
        synchronized (ticket.lock()) {
            JSONObject state = ticket.state(context);
            JSONObject launch = state.optJSONObject("launch");
            JSONObject active = state.optJSONObject("active");
            JSONObject calls = state.optJSONObject("calls");
            JSONObject call = calls == null ? null : calls.optJSONObject(ticket.event);
            if (launch == null
                || !nonce.equals(launch.optString("nonce"))
                || !launch.optBoolean("reserved")
                || active == null
                || !ticket.matches(launch.optJSONObject("ticket"))
                || !NativePolicy.current(ticket.generation, state.optLong("generation", -1), ticket.link, active.optString("native_id"))
                || !ticket.matches(call)
                || call.optBoolean("declined")
                || !CallPolicy.claim(
                    launch.optString("url"),
                    ticket.domain,
                    ticket.call,
                    launch.optString("base"),
                    launch.optLong("expires"),
                    System.currentTimeMillis() / 1000)) {
                return false;
            }
            // Removing the flag returns the launch to its unreserved state, which launchTicket
            // accepts again.
            launch.remove("reserved");
            ticket.write(context, state);
            return true;
        }
    }

    /**
     * Deletes a reserved launch after a navigation has succeeded, provided the nonce, ticket and
     * generation still match.
     */
    static void completeLaunch(Context context, CallTicket ticket, String nonce) throws Exception {
        if (ticket == null || !NativePolicy.secret(nonce)) return;
        synchronized (ticket.lock()) {
            JSONObject state = ticket.state(context);
            JSONObject launch = state.optJSONObject("launch");
            JSONObject active = state.optJSONObject("active");
            if (launch == null
                || !nonce.equals(launch.optString("nonce"))
                || !launch.optBoolean("reserved")
                || active == null
                || !ticket.matches(launch.optJSONObject("ticket"))
                || !NativePolicy.current(ticket.generation, state.optLong("generation", -1), ticket.link, active.optString("native_id"))) {
                return;
            }
            // The handoff entry stays in place; answering keeps treating it as live until its
            // until time passes.
            state.remove("launch");
            ticket.write(context, state);
        }
    }

    /**
     * Resolves the launch for the nonce, reserves it, checks it once more under the ticket lock,
     * and passes its URL to navigate.
     */
    static Launch dispatchLaunch(
        Context context,
        String domain,
        String nonce,
        BooleanSupplier ready,
        Predicate<String> navigate
    ) throws Exception {
        if (!ready.getAsBoolean()) return Launch.DEFERRED;
        CallTicket ticket = launchTicket(context, domain, nonce);
        if (ticket == null) return Launch.EXPIRED;
        boolean attempted = false;
        try {
            String url = reserveLaunch(context, ticket, nonce, ready);
            // A null URL while still ready means the launch was invalid; a null URL after ready
            // turned false means try again later.
            if (url == null) return ready.getAsBoolean() ? Launch.EXPIRED : Launch.DEFERRED;
            if (!ticket.current(context)) return Launch.EXPIRED;
            boolean accepted = false;
            synchronized (ticket.lock()) {
                JSONObject state = ticket.state(context);
                JSONObject active = state.optJSONObject("active");
                JSONObject launch = state.optJSONObject("launch");
                JSONObject calls = state.optJSONObject("calls");
                JSONObject call = calls == null ? null : calls.optJSONObject(ticket.event);
                // Every reservation condition is checked again, and the URL must still equal the
                // one that was reserved.
                if (active == null
                    || launch == null
                    || !nonce.equals(launch.optString("nonce"))
                    || !launch.optBoolean("reserved")
                    || !ticket.matches(launch.optJSONObject("ticket"))
                    || !NativePolicy.current(ticket.generation, state.optLong("generation", -1), ticket.link, active.optString("native_id"))
                    || !ticket.matches(call)
                    || call.optBoolean("declined")
                    || !url.equals(launch.optString("url"))
                    || !CallPolicy.claim(
                        url,
                        domain,
                        ticket.call,
                        launch.optString("base"),
                        launch.optLong("expires"),
                        System.currentTimeMillis() / 1000)) {
                    return Launch.EXPIRED;
                }
                if (ready.getAsBoolean()) {
                    // Set before navigate runs, so that if navigate throws, the catch does not
                    // release a launch that may already have been opened.
                    attempted = true;
                    accepted = navigate.test(url);
                    // A rejected navigation counts as not attempted, and the reservation is
                    // released below.
                    attempted = accepted;
                }
            }
            // Reached when navigate returned false or ready was false under the lock; the launch
            // is released so a later dispatch can use it.
            if (!accepted) {
                releaseLaunch(context, ticket, nonce);
                return Launch.DEFERRED;
            }
            // Navigation already took place, so OPENED is returned even when the cleanup fails.
            try {
                completeLaunch(context, ticket, nonce);
            } catch (Exception ignored) {
                // The navigation already happened; cleanup is best effort.
            }
            return Launch.OPENED;
        } catch (Exception error) {
            // Releases the reservation only when navigate was never called, and rethrows the
            // original error.
            if (!attempted) {
                try {
                    releaseLaunch(context, ticket, nonce);
                } catch (Exception ignored) {
                    // Preserve the original failure.
                }
            }
            throw error;
        }
    }

    /**
     * Passes the ticket's link and event to the scheduler of the matching engine.
     */
    static void schedule(Context context, CallTicket ticket) {
        if ("private".equals(ticket.domain)) PrivateNativeEngine.schedule(context, ticket.link, ticket.event, false);
        else NativeEngine.schedule(context, ticket.link, ticket.event);
    }

    /**
     * Queues a worker run one second after a claim expiry that lies within the next 30 seconds.
     * Any other input is ignored.
     */
    static void recheck(Context context, String domain, String link, Object expires) {
        long now = System.currentTimeMillis() / 1000;
        // The expiry must be an integer in (now, now + 30]: at now 1000, 1031 is skipped and 1012
        // is accepted.
        if (!CallPolicy.domain(domain)
            || !NativePolicy.id(link)
            || !NativeSession.integer(expires)
            || ((Number) expires).longValue() <= now
            || ((Number) expires).longValue() > now + 30) {
            return;
        }
        OneTimeWorkRequest.Builder request = "private".equals(domain)
            ? new OneTimeWorkRequest.Builder(PrivateNativeWorker.class)
            : new OneTimeWorkRequest.Builder(NativeWorker.class);
        // The delay is expires − now + 1, so for expiry 1012 at now 1000 the run starts 13 seconds
        // later, and only with a network connection.
        request.setInputData(new Data.Builder().putString("link", link).build())
            .setInitialDelay(((Number) expires).longValue() - now + 1, TimeUnit.SECONDS)
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build());
        // The unique name contains the domain, link and expiry, and KEEP means that repeated calls
        // for the same expiry queue only one run.
        WorkManager.getInstance(context).enqueueUniqueWork("evsalio-claim-expiry-" + domain + "-" + link + "-" + ((Number) expires).longValue(), ExistingWorkPolicy.KEEP, request.build());
    }
}
