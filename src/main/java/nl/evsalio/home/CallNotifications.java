/*
 * Keeps incoming-call notifications for two state domains, home and private, in step with what the
 * server reports and what the on-screen UI shows. reconcile is the main path: it turns a server
 * result into per-call records with record, merges them with the persisted call state under the
 * domain lock, and cancels notifications for calls that are gone. It then posts pending ones
 * through show and incoming and, for home calls, sends a receipt. Static registries hold
 * listeners, presenters that mark a call as owned by a visible UI (which suppresses its
 * notification), and host-visibility suppliers. returnToForeground combines those registries with
 * a short grace window opened by leavingForeground.
 */
package nl.evsalio.home;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallNotifications {
    /**
     * Run synchronously by changed() after notifications are cancelled or refreshed; copy-on-write
     * sets allow registering or removing during iteration, and adding the same instance twice has
     * no effect.
     */
    private static final CopyOnWriteArraySet<Runnable> LISTENERS =
            new CopyOnWriteArraySet<>();
    /**
     * Each predicate reports whether a UI is already presenting the given ticket; a single true
     * result makes the call foreground-owned, and reconcile then removes its notification instead
     * of posting one.
     */
    private static final CopyOnWriteArraySet<Predicate<CallTicket>> PRESENTERS =
            new CopyOnWriteArraySet<>();
    /**
     * Suppliers for whether a host UI is visible right now; returnToForeground needs at least one
     * to answer true.
     */
    private static final CopyOnWriteArraySet<BooleanSupplier> VISIBLE_HOSTS =
            new CopyOnWriteArraySet<>();
    /**
     * Elapsed-realtime deadline in milliseconds for the grace window; it starts at 0, so no window
     * is open until leavingForeground is first called.
     */
    private static volatile long foregroundTransitionUntil;

    /**
     * Removal relies on set equality, so the caller must pass the same supplier instance it
     * registered.
     */
    static void visibleHost(BooleanSupplier visible, boolean active) {
        if (active) {
            VISIBLE_HOSTS.add(visible);
        } else {
            VISIBLE_HOSTS.remove(visible);
        }
    }

    static void presenter(Predicate<CallTicket> presenting,
            boolean active) {
        if (active) {
            PRESENTERS.add(presenting);
        } else {
            PRESENTERS.remove(presenting);
        }
    }

    /**
     * Opens a 1500 ms window: at elapsedRealtime 10000 the deadline becomes 11500, and until then
     * returnToForeground accepts a call even when no presenter claims it.
     */
    static void leavingForeground() {
        foregroundTransitionUntil = SystemClock.elapsedRealtime() + 1500;
    }

    /**
     * Returns true only when the ticket is valid, some host is visible, a presenter owns the
     * ticket or the window is still open, the keyguard is not locked, and the persisted record is
     * foreground_owned and not declined.
     */
    static boolean returnToForeground(Context context, CallTicket ticket) {
        if (ticket == null || !ticket.valid()) {
            return false;
        }
        boolean visible = false;
        // A host that throws counts as not visible, and the loop moves on to the next one.
        for (BooleanSupplier host : VISIBLE_HOSTS) {
            try {
                if (host.getAsBoolean()) {
                    visible = true;
                    break;
                }
            } catch (RuntimeException ignore) {
            }
        }
        // Because && binds tighter than ||, this rejects when no host is visible, or when no
        // presenter owns the ticket and the window has passed; with a host visible, no owner and a
        // clock of 11000 against a deadline of 11500, the method continues.
        if (!visible || !foregroundOwned(ticket)
                && SystemClock.elapsedRealtime()
                > foregroundTransitionUntil) {
            return false;
        }
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // A locked screen blocks bringing the call UI back.
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            return false;
        }
        try {
            // Persisted state has the final say; any failure while reading it yields false.
            JSONObject current = CallCoordinator.local(context, ticket);
            return current != null && current.optBoolean("foreground_owned")
                    && !current.optBoolean("declined");
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * The first presenter that answers true wins; presenters that throw are treated as false.
     */
    private static boolean foregroundOwned(CallTicket ticket) {
        for (Predicate<CallTicket> presenter : PRESENTERS) {
            try {
                if (presenter.test(ticket)) {
                    return true;
                }
            } catch (RuntimeException ignore) {
            }
        }
        return false;
    }

    /**
     * Scans the persisted calls of both domains and hands CallCoordinator the first valid,
     * undeclined call of each that is not already being answered; a failure in one domain skips
     * only that domain.
     */
    static void background(Context context) {
        for (String domain : new String[] {"home", "private"}) {
            try {
                JSONObject state = "home".equals(domain)
                        ? new NativeState(context).read()
                        : new PrivateNativeState(context).read();
                JSONObject calls = state.optJSONObject("calls");
                if (calls == null) {
                    continue;
                }
                Iterator<String> keys = calls.keys();
                while (keys.hasNext()) {
                    JSONObject current = calls.optJSONObject(keys.next());
                    CallTicket ticket = CallTicket.from(current);
                    if (ticket != null && ticket.valid()
                            && !current.optBoolean("declined")
                            && !CallCoordinator.answering(state, ticket)) {
                        // Only the first pending call of each domain is scheduled.
                        CallCoordinator.schedule(context, ticket);
                        break;
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Called when a UI shows the ticket: it marks the persisted record foreground_owned, writing
     * only when the flag changes, and removes the notification. The ticket lock keeps this from
     * interleaving with other writers of the same state, and all exceptions are swallowed.
     */
    static void presented(Context context, CallTicket ticket) {
        if (ticket == null) {
            return;
        }
        try {
            synchronized (ticket.lock()) {
                JSONObject state = ticket.state(context);
                JSONObject calls = state.optJSONObject("calls");
                JSONObject saved = calls == null
                        ? null : calls.optJSONObject(ticket.event);
                // A declined call is left untouched, so showing it cannot revive the record.
                if (!ticket.matches(saved) || saved.optBoolean("declined")) {
                    return;
                }
                if (!saved.optBoolean("foreground_owned")) {
                    saved.put("foreground_owned", true);
                    ticket.write(context, state);
                }
                NotificationManager manager = context.getSystemService(
                        NotificationManager.class);
                if (manager != null) {
                    // Call notifications are always keyed by the ticket tag with id 0.
                    manager.cancel(ticket.tag(), 0);
                }
            }
        } catch (Exception ignore) {
        }
    }

    private CallNotifications() {
    }

    static void listen(Runnable listener) {
        LISTENERS.add(listener);
    }

    static void unlisten(Runnable listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Listeners run on the calling thread in set order; if one throws, the rest are skipped and
     * the exception reaches the caller.
     */
    static void changed() {
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    /**
     * Cancels every active notification whose tag begins with the call prefix for this domain,
     * then notifies listeners even when no manager is available.
     */
    static void cancelDomain(Context context, String domain) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            for (StatusBarNotification entry : manager.getActiveNotifications()) {
                if (entry.getTag() != null && entry.getTag().startsWith("call:"
                        + domain + ":")) {
                    manager.cancel(entry.getTag(), entry.getId());
                }
            }
        }
        changed();
    }

    /**
     * Listeners are notified whether or not the manager exists.
     */
    static void cancel(Context context, CallTicket ticket) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(ticket.tag(), 0);
        }
        changed();
    }

    /**
     * Declines a call only while the ticket is current, valid, bound to the same generation and
     * native id as the active binding, and matching the saved record. Setting notified together
     * with declined keeps reconcile from posting it again; the write comes before the cancel, all
     * under the ticket lock.
     */
    static void dismiss(Context context, CallTicket ticket) {
        if (!ticket.current(context)) {
            return;
        }
        synchronized (ticket.lock()) {
            try {
                JSONObject state = ticket.state(context);
                JSONObject active = state.optJSONObject("active");
                JSONObject calls = state.optJSONObject("calls");
                JSONObject saved = calls == null
                        ? null : calls.optJSONObject(ticket.event);
                if (!ticket.valid() || active == null || !NativePolicy.current(
                        ticket.generation, state.optLong("generation", -1),
                        ticket.link, active.optString("native_id")) || !ticket.matches(saved)) {
                    return;
                }
                saved.put("declined", true).put("notified", true);
                ticket.write(context, state);
                cancel(context, ticket);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Below API 34 no extra permission is checked; from 34 the manager's canUseFullScreenIntent
     * decides, and a missing manager gives false.
     */
    static boolean fullscreenAllowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && (Build.VERSION.SDK_INT < 34
                || manager.canUseFullScreenIntent());
    }

    /**
     * Any domain other than "private" is checked by the home engine.
     */
    private static boolean current(Context context, String domain,
            JSONObject result) {
        return "private".equals(domain)
                ? PrivateNativeEngine.currentResult(context, result)
                : NativeEngine.currentResult(context, result);
    }

    /**
     * Turns one raw server event into a call record, which is the ticket JSON plus base, kind,
     * ring_key and processed, or null when the event is not a valid answerable call. The result
     * must carry _active and _generation; if either is missing, the getter throws and the
     * exception leaves reconcile.
     */
    static JSONObject record(String domain, JSONObject result, JSONObject raw)
            throws Exception {
        if (raw == null) {
            return null;
        }
        JSONObject active = result.getJSONObject("_active");
        long generation = result.getLong("_generation");
        String event;
        String call;
        long expires;
        String kind;
        String base;
        String ringKey;
        // Whole seconds since the epoch, passed to the home expiry check.
        long now = System.currentTimeMillis() / 1000;
        if ("private".equals(domain)) {
            event = raw.optString("id");
            call = raw.optString("call_id");
            expires = raw.optLong("expires_at");
            kind = raw.optString("kind");
            String url = CallPolicy.privatePath(raw.optString("url"));
            // A private event must be ringing, have can_answer equal to Boolean.TRUE (a string
            // "true" fails), integer expires_at, a non-negative integer revision, a media kind and
            // a usable path.
            if (!NativePolicy.id(raw.optString("relation_id"))
                    || !"ringing".equals(raw.optString("state"))
                    || !Boolean.TRUE.equals(raw.opt("can_answer"))
                    || !NativeSession.integer(raw.opt("expires_at"))
                    || !NativeSession.integer(raw.opt("revision"))
                    || raw.optLong("revision") < 0 || !PrivateDataPolicy.media(kind)
                    || url == null) {
                return null;
            }
            base = url;
            // The ring key names the ring for the doorbell player, so the same call rung twice can
            // be recognised.
            ringKey = "call:" + raw.getString("relation_id") + ":" + call;
        } else if (!Boolean.TRUE.equals(result.opt("call_actions"))
                || !"call".equals(raw.optString("kind"))) {
            // Home events need result-level call_actions to be exactly Boolean.TRUE and kind
            // "call".
            return null;
        } else {
            event = raw.optString("event");
            call = raw.optString("basis");
            expires = raw.optLong("expires");
            // Home calls are always audio, so show never marks them as video.
            kind = "audio";
            if (!NativePolicy.notification(event, raw.optString("hid"),
                    active.optString("hid"), raw.optString("sid"), "call", expires, now)) {
                return null;
            }
            // getString throws on a missing hid or sid, which ends the whole reconcile.
            base = "https://app.example/home/mijn/proef/?woning=" + raw.getString("hid")
                    + "&gesprek=" + raw.getString("sid");
            ringKey = "call:" + raw.getString("hid") + ":" + call;
        }
        // The ticket is bound to the active native id and the result generation, so later checks
        // can reject it after the binding changes.
        CallTicket ticket = new CallTicket(domain, active.optString("native_id"),
                event, call, generation, expires);
        if (!ticket.valid()) {
            return null;
        }
        return ticket.json().put("base", base).put("kind", kind)
                .put("ring_key", ringKey)
                .put("processed", raw.optBoolean("already_processed"));
    }

    /**
     * Validates a server result, rewrites the domain's stored calls, then posts, keeps or cancels
     * notifications. The result and the alive supplier are checked again after each slow step,
     * because the result can become stale while work is under way.
     */
    static void reconcile(Context context, String domain, JSONObject result,
            BooleanSupplier alive) throws Exception {
        if (result == null || !current(context, domain, result)
                || !alive.getAsBoolean()) {
            return;
        }
        JSONArray source = result.optJSONArray("events");
        // A missing list, or more than 96 events, counts as a server failure; 96 events pass and
        // 97 throw 503 before anything is written.
        if (source == null || source.length() > 96) {
            throw new NativeApi.Failure(503);
        }
        JSONObject calls = new JSONObject();
        for (int index = 0; index < source.length(); index++) {
            JSONObject call = record(domain, result, source.optJSONObject(index));
            if (call != null) {
                String event = call.getString("event");
                // A duplicate event id also throws 503 before any state changes.
                if (calls.has(event)) {
                    throw new NativeApi.Failure(503);
                }
                calls.put(event, call);
            }
        }
        JSONObject active = result.getJSONObject("_active");
        long generation = result.getLong("_generation");
        CallCoordinator.recheck(context, domain, active.optString("native_id"),
                result.opt("next_sync_at"));
        // These are the lock objects used by the domain state readers and writers.
        Object lock = "private".equals(domain) ? PrivateNativeState.LOCK : NativeState.LOCK;
        if (!current(context, domain, result) || !alive.getAsBoolean()) {
            return;
        }
        synchronized (lock) {
            JSONObject state = "private".equals(domain)
                    ? new PrivateNativeState(context).read()
                    : new NativeState(context).read();
            JSONObject currentActive = state.optJSONObject("active");
            // The merge is dropped when the stored generation or native id no longer matches the
            // binding the result was fetched for.
            if (currentActive == null || !NativePolicy.current(generation,
                    state.optLong("generation", -1), active.optString("native_id"),
                    currentActive.optString("native_id"))) {
                return;
            }
            // The new records replace the stored calls wholesale, so calls missing from the result
            // disappear. For each event whose stored record matches, the local flags are carried
            // over: notified with its channel and expiry (falling back to the stored expires),
            // declined, foreground_owned, and a claim request with an integer deadline.
            JSONObject previousCalls = state.optJSONObject("calls");
            Iterator<String> keys = calls.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject current = previousCalls == null ? null
                        : previousCalls.optJSONObject(key);
                JSONObject call = calls.getJSONObject(key);
                CallTicket ticket = CallTicket.from(call);
                if (ticket == null) {
                    continue;
                }
                if (!ticket.matches(current)) {
                    continue;
                }
                if (current.optBoolean("notified")) {
                    call.put("notified", true).put("notification_channel",
                            current.optString("notification_channel"));
                    call.put("notification_expires", current.optLong(
                            "notification_expires", current.optLong("expires")));
                }
                if (current.optBoolean("declined")) {
                    call.put("declined", true);
                }
                if (current.optBoolean("foreground_owned")) {
                    call.put("foreground_owned", true);
                }
                if (NativePolicy.secret(current.optString("claim_request"))
                        && NativeSession.integer(current.opt("claim_request_until"))) {
                    call.put("claim_request", current.getString("claim_request"))
                            .put("claim_request_until",
                                    current.getLong("claim_request_until"));
                }
            }
            state.put("calls", calls);
            if ("private".equals(domain)) {
                new PrivateNativeState(context).write(state);
            } else {
                new NativeState(context).write(state);
            }
        }
        if (!current(context, domain, result) || !alive.getAsBoolean()) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Tags in this domain are the prefix plus an event id; notifications for events no longer
        // listed are cancelled, and the rest are remembered as visible.
        String prefix = "call:" + domain + ":";
        Set<String> visible = new HashSet<>();
        for (StatusBarNotification status : manager.getActiveNotifications()) {
            String tag = status.getTag();
            if (tag == null || !tag.startsWith(prefix)) {
                continue;
            }
            String event = tag.substring(prefix.length());
            if (!calls.has(event)) {
                manager.cancel(tag, status.getId());
            } else {
                visible.add(tag);
            }
        }
        // Listeners hear about the stale cancellations before any new posts are made.
        changed();
        Iterator<String> keys = calls.keys();
        while (keys.hasNext() && alive.getAsBoolean()
                && current(context, domain, result)) {
            JSONObject call = calls.getJSONObject(keys.next());
            CallTicket ticket = CallTicket.from(call);
            // Skips a call that was already notified, is not foreground-owned and whose
            // notification is no longer showing, so a notification the user dismissed is not
            // posted again.
            if (ticket == null || call.optBoolean("notified")
                    && !call.optBoolean("foreground_owned")
                    && !visible.contains(ticket.tag())) {
                continue;
            }
            // Without notification permission no call is posted or updated in this pass.
            if (!NativeEngine.permission(context)) {
                continue;
            }
            // State is read again for each call under the lock, because earlier iterations or
            // other threads may have written it.
            synchronized (lock) {
                JSONObject state = ticket.state(context);
                JSONObject activeBinding = state.optJSONObject("active");
                JSONObject savedCalls = state.optJSONObject("calls");
                if (activeBinding == null || !NativePolicy.current(generation,
                        state.optLong("generation", -1), ticket.link,
                        activeBinding.optString("native_id"))) {
                    continue;
                }
                JSONObject saved = savedCalls == null
                        ? null : savedCalls.optJSONObject(ticket.event);
                if (!ticket.matches(saved) || saved.optBoolean("declined")) {
                    continue;
                }
                // A call that is being answered loses its notification.
                if (CallCoordinator.answering(state, ticket)) {
                    manager.cancel(ticket.tag(), 0);
                    continue;
                }
                // When a UI presents the call, the notification is removed and ownership is stored
                // once.
                if (foregroundOwned(ticket)) {
                    manager.cancel(ticket.tag(), 0);
                    if (!saved.optBoolean("foreground_owned")) {
                        saved.put("foreground_owned", true);
                        ticket.write(context, state);
                    }
                    continue;
                }
                // Post when never notified or when taken back from the foreground.
                boolean pending = !saved.optBoolean("notified")
                        || saved.optBoolean("foreground_owned");
                Notification notice = null;
                // Finds the notification currently shown for this tag with id 0, if any.
                for (StatusBarNotification status : manager.getActiveNotifications()) {
                    if (ticket.tag().equals(status.getTag()) && status.getId() == 0) {
                        notice = status.getNotification();
                        break;
                    }
                }
                // If the shown notification already carries this ticket's identity stamp, it is
                // adopted: the record is marked notified and ownership is cleared without posting
                // again, so the ring is not replayed.
                if (pending && notice != null && notice.extras != null
                        && notificationIdentity(ticket).equals(
                                notice.extras.getString("evsalio.incoming_stamp"))) {
                    saved.put("notified", true).put("notification_channel",
                            "evsalio-doorbell-v1").put("notification_expires",
                            ticket.expires);
                    saved.remove("foreground_owned");
                    ticket.write(context, state);
                    pending = false;
                }
                if (pending) {
                    // Removes an earlier notification whose identity differs before the new one is
                    // posted.
                    if (visible.contains(ticket.tag())) {
                        manager.cancel(ticket.tag(), 0);
                    }
                    // When show fails, the record stays unnotified, so a later pass tries again.
                    if (!show(context, ticket, call, true)) {
                        continue;
                    }
                    ReceptionDiagnostics.posted(state, "call");
                    saved.put("notified", true).put("notification_channel",
                            call.optString("notification_channel"))
                            .put("notification_expires", ticket.expires);
                    saved.remove("foreground_owned");
                    ticket.write(context, state);
                } else if (ticket.expires < saved.optLong(
                        "notification_expires", ticket.expires)) {
                    // For a call that was already notified, a shorter expiry than the one recorded
                    // cancels the notification: recorded 1000 and new 900 leads to a cancel, while
                    // the record keeps 1000.
                    manager.cancel(ticket.tag(), 0);
                }
            }
            // If the result went stale during posting, this ticket's notification is withdrawn and
            // the pass stops.
            if (!current(context, domain, result) || !alive.getAsBoolean()) {
                cancel(context, ticket);
                return;
            }
            if ("home".equals(domain)) {
                // Also cancels any home notification tagged with the bare event id.
                manager.cancel(ticket.event, 0);
                try {
                    // A receipt is sent only for events the server has not yet processed, and the
                    // request is aborted once the result is stale; status 410 is ignored, and any
                    // other failure ends the loop.
                    if (!call.optBoolean("processed")) {
                        new NativeApi(() -> alive.getAsBoolean()
                                && current(context, domain, result)).nativeCall(
                                "receipt", active,
                                new JSONObject().put("event", ticket.event));
                    }
                } catch (NativeApi.Failure failure) {
                    if (failure.status != 410) {
                        throw failure;
                    }
                }
            }
        }
    }

    /**
     * Builds the PendingIntent that opens IncomingCallActivity. Request code 0 with
     * FLAG_UPDATE_CURRENT updates the extras of an existing matching PendingIntent instead of
     * creating a new one. On API 35 and above, a background request opts in to starting the
     * activity from the background; only the full-screen intent asks for this.
     */
    private static PendingIntent activity(Context context, CallTicket ticket,
            String action, boolean background) {
        Intent intent = ticket.intent(context, IncomingCallActivity.class, action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle options = background && Build.VERSION.SDK_INT >= 35
                ? ActivityOptions.makeBasic()
                        .setPendingIntentCreatorBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                        .toBundle()
                : null;
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE, options);
    }

    /**
     * Posts the call notification and returns whether it was posted.
     */
    private static boolean show(Context context, CallTicket ticket, JSONObject call,
            boolean play) throws Exception {
        // A private call without a media kind is cancelled instead of shown.
        if ("private".equals(ticket.domain)
                && !PrivateDataPolicy.media(call.optString("kind"))) {
            cancel(context, ticket);
            return false;
        }
        NativeEngine.channel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return false;
        }
        String ringKey = call.optString("ring_key");
        // alreadyRung is true when this ring_key was recently claimed. A claim is made only after a
        // successful post, and only when not already held.
        boolean alreadyRung = play && DoorbellPlayer.RECENT.contains(ringKey,
                SystemClock.elapsedRealtime());
        String channelId = "evsalio-doorbell-v1";
        call.put("notification_channel", channelId);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // A missing or blocked channel returns false before anything is built.
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        PendingIntent open = activity(context, ticket, "show", false);
        PendingIntent answer = activity(context, ticket, "answer", false);
        PendingIntent decline = PendingIntent.getBroadcast(
                context, 0, ticket.intent(context, CallActionReceiver.class, "decline"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String label = "private".equals(ticket.domain)
                ? "Example Private"
                : NativeLocale.text(context, R.string.call_home_label);
        // The timeout comes from the seconds left: expires 1000 at now 970 gives 30000 ms, and a
        // past expiry gives a negative value that is clamped to 1.
        Notification notification = incoming(
                context, label, NativeLocale.text(context, R.string.call_incoming),
                "video".equals(call.optString("kind")),
                Math.max(1, (ticket.expires - System.currentTimeMillis() / 1000) * 1000),
                open, answer, decline, activity(context, ticket, "fullscreen", true));
        Bundle identity = new Bundle();
        // reconcile compares this stamp to recognise a notification it already posted for the same
        // ticket.
        identity.putString("evsalio.incoming_stamp", notificationIdentity(ticket));
        notification.extras.putAll(identity);
        try {
            manager.notify(ticket.tag(), 0, notification);
            if (play && !alreadyRung) {
                DoorbellPlayer.RECENT.claim(ringKey,
                        SystemClock.elapsedRealtime());
            }
            return true;
        } catch (SecurityException denied) {
            return false;
        }
    }

    // Hex SHA-256 of the ticket's identifying fields, stored in the notification extras.
    private static String notificationIdentity(CallTicket ticket) throws Exception {
        // Fields are joined with "/" and hashed; each byte becomes two lowercase hex digits, 64
        // characters in all, and & 255 removes sign extension so the byte -1 prints as "ff".
        String material = ticket.domain + "/" + ticket.link + "/"
                + ticket.generation + "/" + ticket.event + "/" + ticket.call;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                material.getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        for (byte item : digest) {
            value.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return value.toString();
    }

    /**
     * Builds an ongoing, non-auto-cancelling call notification that alerts on every post. Its
     * timeout is clamped to between 1 and 300000 ms, and the full-screen intent is marked high
     * priority.
     */
    static Notification incoming(Context context, String title,
            String content, boolean video, long remaining, PendingIntent open,
            PendingIntent answer, PendingIntent decline, PendingIntent incoming) {
        Notification.Builder builder = new Notification.Builder(
                NativeLocale.context(context), "evsalio-doorbell-v1")
                .setSmallIcon(R.drawable.ic_evsalio).setContentTitle(title)
                .setContentText(content).setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC).setContentIntent(open)
                .setAutoCancel(false).setOngoing(true).setOnlyAlertOnce(false)
                .setTimeoutAfter(Math.max(1, Math.min(300000, remaining)))
                .setFullScreenIntent(incoming, true);
        // CallStyle needs API 31; older versions get plain decline and answer actions, in that
        // order.
        if (Build.VERSION.SDK_INT >= 31) {
            Person person = new Person.Builder().setName(title).setImportant(true).build();
            builder.setStyle(Notification.CallStyle.forIncomingCall(person, decline,
                            answer).setIsVideo(video));
        } else {
            builder.addAction(new Notification.Action.Builder(null,
                    NativeLocale.text(context, R.string.call_decline),
                    decline).build())
                    .addAction(new Notification.Action.Builder(null,
                    NativeLocale.text(context, R.string.call_answer),
                    answer).build());
        }
        return builder.build();
    }
}
