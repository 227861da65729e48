/*
 * Posts, tracks and opens tap-through notifications for wait-ticket updates, keeping what was
 * shown and tapped in the JSON state guarded by WaitNativeState.LOCK. post shows one notification
 * per registration tag and records the event's expiry under "notification" and the event as
 * "shown_event". A tap reaches stage, which matches the intent's ids against that record through
 * tapped and saves a "pending_open" entry stamped with an order from NoticeTapOrder. pendingOrder,
 * clearOlder and dispatch let callers weigh that order against other taps, and dispatch navigates
 * only once the web side is ready. Where both locks are held, NoticeTapOrder.LOCK is always taken
 * before WaitNativeState.LOCK.
 */
package nl.evsalio.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

final class WaitNativeNotifications {

    private WaitNativeNotifications() {
    }

    static final String CHANNEL = "evsalio-wait-updates-v1";
    static final String EXTRA_ID = "evsalio_wait_id";
    static final String EXTRA_EVENT = "evsalio_wait_event";
    static final String EXTRA_GENERATION = "evsalio_wait_generation";
    /**
     * Every wait notification is tagged PREFIX plus its native id, so cancelAll can find them all
     * by tag alone.
     */
    static final String PREFIX = "wait:ticket:";

    /**
     * Creating a channel that already exists does not reset an importance the user has changed, so
     * this can run on every start.
     */
    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL,
                    NativeLocale.text(context, R.string.wait_native_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    static boolean channelEnabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return false;
        }
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // A channel not yet created counts as enabled; only importance NONE, as set when the user
        // turns the channel off, reports false.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void cancel(Context context, String nativeId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Id 0 matches the id post uses with the same tag.
            manager.cancel(PREFIX + nativeId, 0);
        }
    }

    static void cancelAll(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                if (notification.getTag() != null && notification.getTag().startsWith(PREFIX)) {
                    // Uses each notification's own id, so prefixed tags with any id are removed.
                    manager.cancel(notification.getTag(), notification.getId());
                }
            }
        }
    }

    /**
     * Returns true when the event is on screen or was already shown, and false for a rejected
     * reply, a registration that fails WaitNativeEngine.current, no manager, or a refused notify;
     * missing JSON fields throw.
     */
    static boolean post(Context context, JSONObject registration, JSONObject reply) throws Exception {
        if (!WaitNativePolicy.response(reply) || reply.optJSONObject("event") == null
                || !WaitNativeEngine.current(context, registration, true)) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return false;
        }
        JSONObject event = reply.getJSONObject("event");
        String nativeId = registration.getString("native_id");
        String eventId = event.getString("id");
        String generation = reply.getString("generation");
        synchronized (WaitNativeState.LOCK) {
            // Checked again under the lock, because the registration may have changed while
            // waiting for it.
            if (!WaitNativeEngine.current(context, registration, true)) {
                return false;
            }
            WaitNativeState state = new WaitNativeState(context);
            JSONObject stored = state.read();
            // getJSONObject throws if no entry exists for this capability key.
            JSONObject entry = stored.getJSONObject("entries")
                    .getJSONObject(WaitNativePolicy.key(registration.getString("capability")));
            // This event was already shown once; do not post it again.
            if (eventId.equals(entry.optString("shown_event"))) {
                return true;
            }
            // Convert the server-side expiry into local device time.
            long now = System.currentTimeMillis() / 1000L;
            // Uses the server's remaining lifetime, not its clock: expires 1000, server_now 940
            // and device time 5000 give until 5060; a past expiry is clamped to now.
            long localUntil = now + Math.max(0L, event.getLong("expires") - reply.getLong("server_now"));
            entry.put("notification", new JSONObject().put("event", eventId)
                    .put("generation", generation).put("until", localUntil));
            // The notification record is saved before notify, so a tap that arrives right after
            // posting can already be matched by tapped.
            state.write(stored);
            boolean shown = false;
            // An active notification with the same tag and the same event in its extras counts as
            // shown, so it is not posted and alerted again.
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                if ((PREFIX + nativeId).equals(notification.getTag()) && notification.getNotification().extras != null
                        && eventId.equals(notification.getNotification().extras.getString("evsalio.wait.event"))) {
                    shown = true;
                    break;
                }
            }
            if (!shown) {
                // The data URI differs for each native id, generation and event, so PendingIntents
                // with request code 0 stay distinct and FLAG_UPDATE_CURRENT only refreshes extras
                // of the same triple.
                Intent intent = new Intent(context, MainActivity.class)
                        .setAction("nl.evsalio.home.WAIT_UPDATE")
                        .setData(Uri.parse("evsalio-wait-update://" + nativeId + "/" + generation + "/" + eventId))
                        .putExtra(EXTRA_ID, nativeId)
                        .putExtra(EXTRA_GENERATION, generation)
                        .putExtra(EXTRA_EVENT, eventId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                JSONObject test = reply.optJSONObject("test");
                // The test text is chosen only for protocol 2 replies whose test id equals this
                // event id.
                boolean protocolTest = reply.optInt("protocol") == 2
                        && test != null
                        && eventId.equals(test.optString("id"));
                Notification notification = new Notification.Builder(NativeLocale.context(context), CHANNEL)
                        .setSmallIcon(R.drawable.ic_evsalio)
                        .setContentTitle("Evsalio Wait")
                        .setContentText(NativeLocale.text(context, protocolTest
                                ? R.string.wait_native_test_update
                                : R.string.wait_native_update))
                        .setCategory(Notification.CATEGORY_STATUS)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentIntent(pending)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setTimeoutAfter(Math.max(1L, (localUntil - System.currentTimeMillis() / 1000L) * 1000L))
                        .build();
                // Added after build; the loop above reads this extra back to spot duplicates.
                notification.extras.putString("evsalio.wait.event", eventId);
                try {
                    manager.notify(PREFIX + nativeId, 0, notification);
                } catch (SecurityException ignored) {
                    return false;
                }
            }
            // If the registration stopped being current while posting, the new notification is
            // withdrawn.
            if (!WaitNativeEngine.current(context, registration, true)) {
                cancel(context, nativeId);
                return false;
            }
            // Reads the state again so the final write starts from what is stored now, not from
            // the copy read before notifying.
            stored = state.read();
            entry = stored.getJSONObject("entries")
                    .getJSONObject(WaitNativePolicy.key(registration.getString("capability")));
            entry.put("shown_event", eventId);
            state.write(stored);
            return true;
        }
    }

    /**
     * Returns the first entry that has a record, is not stopped, has this native id, and whose
     * notification event and generation match and are unexpired; it returns null when any id fails
     * the 32-length hex check or failClosed is set.
     */
    private static JSONObject tapped(JSONObject stored, String nativeId, String eventId, String generation) {
        if (!WaitNativePolicy.hex(nativeId, 32) || !WaitNativePolicy.hex(eventId, 32)
                || !WaitNativePolicy.hex(generation, 32) || WaitNativeState.failClosed) {
            return null;
        }
        JSONObject entries = stored.optJSONObject("entries");
        if (entries == null) {
            return null;
        }
        Iterator<String> keys = entries.keys();
        while (keys.hasNext()) {
            JSONObject entry = entries.optJSONObject(keys.next());
            JSONObject notification = entry == null ? null : entry.optJSONObject("notification");
            // The expiry check is strict: until 5060 at device time 5060 no longer matches.
            if (WaitNativePolicy.record(entry) != null && !entry.optBoolean("stopped")
                    && nativeId.equals(entry.optString("native_id"))
                    && notification != null
                    && eventId.equals(notification.optString("event"))
                    && generation.equals(notification.optString("generation"))
                    && notification.optLong("until") > System.currentTimeMillis() / 1000L) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns true only when the tap matched a live notification and pending_open was saved.
     */
    static boolean stage(Context context, Intent intent) throws Exception {
        if (intent == null || !intent.hasExtra(EXTRA_EVENT)) {
            return false;
        }
        String nativeId = intent.getStringExtra(EXTRA_ID);
        String eventId = intent.getStringExtra(EXTRA_EVENT);
        String generation = intent.getStringExtra(EXTRA_GENERATION);
        synchronized (NoticeTapOrder.LOCK) {
            // The order is taken before the state lock, keeping the same lock order as dispatch.
            long order = NoticeTapOrder.next(context);
            synchronized (WaitNativeState.LOCK) {
                WaitNativeState state = new WaitNativeState(context);
                JSONObject stored = state.read();
                JSONObject entry = tapped(stored, nativeId, eventId, generation);
                if (entry != null) {
                    stored.put("pending_open", new JSONObject().put("native_id", nativeId)
                            .put("event", eventId).put("generation", generation).put("order", order));
                    state.write(stored);
                }
                // Extras are removed even when nothing matched, so handling the same Intent again
                // stops at the hasExtra check.
                intent.removeExtra(EXTRA_ID);
                intent.removeExtra(EXTRA_EVENT);
                intent.removeExtra(EXTRA_GENERATION);
                return entry != null;
            }
        }
    }

    /**
     * 0 means nothing to open, either no pending_open or one that no longer matches; dispatch
     * stops on 0.
     */
    static long pendingOrder(Context context) throws Exception {
        if (!WaitNativeEngine.used(context)) {
            return 0L;
        }
        synchronized (WaitNativeState.LOCK) {
            JSONObject stored = new WaitNativeState(context).read();
            JSONObject pending = stored.optJSONObject("pending_open");
            return pending == null || tapped(stored, pending.optString("native_id"),
                    pending.optString("event"), pending.optString("generation")) == null ? 0L
                    : pending.optLong("order");
        }
    }

    /**
     * Clears pending_open when its order is not newer than the given one: pending 7 with order 5
     * is kept and returns false, with order 7 it is removed.
     */
    static boolean clearOlder(Context context, long order) throws Exception {
        if (!WaitNativeEngine.used(context)) {
            return true;
        }
        synchronized (WaitNativeState.LOCK) {
            WaitNativeState state = new WaitNativeState(context);
            JSONObject stored = state.read();
            JSONObject pending = stored.optJSONObject("pending_open");
            if (pending == null) {
                return true;
            }
            if (pending.optLong("order") > order) {
                return false;
            }
            stored.remove("pending_open");
            state.write(stored);
            return true;
        }
    }

    static boolean dispatch(Context context, BooleanSupplier webReady, Predicate<String> navigate) throws Exception {
        // Readiness is checked before any locking and again just before navigating, since it can
        // change in between.
        if (!webReady.getAsBoolean() || !WaitNativeEngine.used(context)) {
            return false;
        }
        synchronized (NoticeTapOrder.LOCK) {
            long order = pendingOrder(context);
            if (order == 0L) {
                return false;
            }
            if (!NoticeTapOrder.claim(context, "wait", order)) {
                return false;
            }
            synchronized (WaitNativeState.LOCK) {
                WaitNativeState state = new WaitNativeState(context);
                JSONObject stored = state.read();
                JSONObject pending = stored.optJSONObject("pending_open");
                // Read again under the state lock, because clearOlder can remove pending_open
                // without holding NoticeTapOrder.LOCK.
                if (pending == null) {
                    return false;
                }
                JSONObject entry = tapped(stored, pending.optString("native_id"),
                        pending.optString("event"), pending.optString("generation"));
                if (entry == null) {
                    // A pending tap whose notification has expired or stopped matching is dropped.
                    stored.remove("pending_open");
                    state.write(stored);
                    return false;
                }
                if (!webReady.getAsBoolean()) {
                    // Not ready yet: pending_open stays for a later dispatch, and true reports
                    // that a tap is waiting.
                    return true;
                }
                // pending_open is removed only when navigate accepts the address; a refusal leaves
                // it for another try.
                if (navigate.test("https://app.example/wait/ticket/#" + entry.getString("capability"))) {
                    stored.remove("pending_open");
                    state.write(stored);
                }
                return true;
            }
        }
    }
}
