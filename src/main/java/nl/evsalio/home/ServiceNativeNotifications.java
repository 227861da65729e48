/*
 * Posts, tracks and opens native service update notifications. post records an event and its local
 * expiry in the service state under ServiceNativeState.LOCK, then shows a notification tagged with
 * PREFIX plus the native id. Its tap intent carries id, generation and event extras, and post then
 * marks the event as shown. When the activity gets that intent, stage checks it against the stored
 * record and saves a pending_open entry with an order from NoticeTapOrder. pendingOrder,
 * clearOlder and dispatch later read, discard or act on that entry. Where both locks are held,
 * NoticeTapOrder.LOCK is taken before ServiceNativeState.LOCK.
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

import org.json.JSONObject;

final class ServiceNativeNotifications {
    static final String CHANNEL = "evsalio-service-updates-v1";
    static final String PREFIX = "service:job:";
    static final String EXTRA_ID = "evsalio_service_id";
    static final String EXTRA_GENERATION = "evsalio_service_generation";
    static final String EXTRA_EVENT = "evsalio_service_event";

    private ServiceNativeNotifications() { }

    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                NativeLocale.text(context, R.string.service_native_channel),
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * A channel that has not been created yet counts as enabled, and a missing manager counts as
     * disabled.
     */
    static boolean channelEnabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() !=
                NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * The tag PREFIX plus id with notification id 0 matches what post uses in notify.
     */
    static void cancel(Context context, String id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(PREFIX + id, 0);
    }

    /**
     * Only notifications whose tag starts with PREFIX are cancelled. Others from the app are left
     * alone.
     */
    static void cancelAll(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification value : manager.getActiveNotifications())
            if (value.getTag() != null && value.getTag().startsWith(PREFIX))
                manager.cancel(value.getTag(), value.getId());
    }

    static boolean post(Context context, JSONObject expected, JSONObject reply) throws Exception {
        // Nothing is shown unless the reply passes the policy, carries an event and the expected
        // entry is still current.
        if (!ServiceNativePolicy.response(reply) || reply.optJSONObject("event") == null ||
                !ServiceNativeEngine.current(context, expected, true)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        JSONObject event = reply.getJSONObject("event");
        String id = expected.getString("native_id");
        String eventId = event.getString("id");
        String generation = reply.getString("generation");
        synchronized (ServiceNativeState.LOCK) {
            // The same check is repeated under the lock because the state may have changed since
            // the first one.
            if (!ServiceNativeEngine.current(context, expected, true)) return false;
            ServiceNativeState store = new ServiceNativeState(context);
            JSONObject state = store.read();
            JSONObject item = state.getJSONObject("entries").getJSONObject(
                    ServiceNativePolicy.key(expected.getString("capability")));
            // An event already marked as shown returns true without notifying again, so repeated
            // replies are idempotent.
            if (eventId.equals(item.optString("shown_event"))) return true;
            long nowSeconds = System.currentTimeMillis() / 1000;
            // The expiry is moved onto the local clock through the server's remaining time. For
            // example, expires 1000 and server_now 940 leave 60 seconds, so a local now of 5000
            // gives until 5060. A negative remainder is clamped to 0.
            long remaining = event.getLong("expires") - reply.getLong("server_now");
            long localUntil = nowSeconds + Math.max(0, remaining);
            // The record is saved before notifying, so a tap can be matched by tapped as soon as
            // the notification appears.
            item.put("notification", new JSONObject().put("event", eventId)
                    .put("generation", generation).put("until", localUntil));
            store.write(state);
            boolean already = false;
            // A visible notification with the same tag and the same event extra is not posted
            // again.
            for (StatusBarNotification value : manager.getActiveNotifications())
                if ((PREFIX + id).equals(value.getTag()) && value.getNotification().extras != null &&
                        eventId.equals(value.getNotification().extras.getString("evsalio.service.event")))
                    already = true;
            if (!already) {
                // The data URI differs for each id, generation and event, so PendingIntents with
                // request code 0 are not treated as equal. FLAG_UPDATE_CURRENT refreshes the
                // extras of an equal one.
                Intent intent = new Intent(context, MainActivity.class)
                        .setAction("nl.evsalio.home.SERVICE_UPDATE")
                        .setData(Uri.parse("evsalio-service-update://" + id + "/" + generation +
                                "/" + eventId))
                        .putExtra(EXTRA_ID, id).putExtra(EXTRA_GENERATION, generation)
                        .putExtra(EXTRA_EVENT, eventId)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent open = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                JSONObject testNotice = reply.optJSONObject("test");
                // The test text is used only for protocol 2 when the test notice id equals this
                // event.
                boolean testEvent = reply.optInt("protocol") == 2 && testNotice != null &&
                        eventId.equals(testNotice.optString("id"));
                // The timeout is the seconds left, in milliseconds, with a floor of 1. For
                // example, 60 seconds left gives 60000, and a passed expiry gives 1.
                Notification notification = new Notification.Builder(NativeLocale.context(
                        context), CHANNEL).setSmallIcon(R.drawable.ic_evsalio)
                        .setContentTitle("Home Service").setContentText(NativeLocale.text(context,
                                testEvent ? R.string.service_native_test_update
                                : R.string.service_native_update))
                        .setCategory(Notification.CATEGORY_STATUS)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentIntent(open)
                        .setAutoCancel(true).setOnlyAlertOnce(true)
                        .setTimeoutAfter(Math.max(1, (localUntil -
                                System.currentTimeMillis() / 1000) * 1000)).build();
                // This extra lets the active-notification scan above recognise the same event
                // later.
                notification.extras.putString("evsalio.service.event", eventId);
                try {
                    manager.notify(PREFIX + id, 0, notification);
                } catch (SecurityException denied) {
                    // A denied notify returns false before shown_event is set, so a later reply
                    // can try again.
                    return false;
                }
            }
            // If the entry stopped being current meanwhile, the notification just posted is
            // withdrawn.
            if (!ServiceNativeEngine.current(context, expected, true)) {
                cancel(context, id);
                return false;
            }
            // shown_event is written onto a freshly read copy, not the copy written earlier.
            JSONObject updated = store.read();
            updated.getJSONObject("entries").getJSONObject(ServiceNativePolicy.key(
                    expected.getString("capability"))).put("shown_event", eventId);
            store.write(updated);
        }
        return true;
    }

    /**
     * Returns the entry only when id, event and generation are each 32-character hex, the state is
     * not fail-closed, and a valid, unstopped entry has this native id and a notification record
     * with the same event and generation whose until is still in the future.
     */
    private static JSONObject tapped(JSONObject state, String id, String event, String generation) {
        if (!ServiceNativePolicy.hex(id, 32) || !ServiceNativePolicy.hex(event, 32) ||
                !ServiceNativePolicy.hex(generation, 32) || ServiceNativeState.failClosed)
            return null;
        JSONObject entries = state.optJSONObject("entries");
        if (entries == null) return null;
        java.util.Iterator<String> names = entries.keys();
        while (names.hasNext()) {
            JSONObject item = entries.optJSONObject(names.next());
            JSONObject notice = item == null ? null : item.optJSONObject("notification");
            if (ServiceNativePolicy.record(item) != null && !item.optBoolean("stopped") &&
                    id.equals(item.optString("native_id")) && notice != null &&
                    event.equals(notice.optString("event")) &&
                    generation.equals(notice.optString("generation")) &&
                    notice.optLong("until") > System.currentTimeMillis() / 1000) return item;
        }
        return null;
    }

    static boolean stage(Context context, Intent intent) throws Exception {
        // An intent without the event extra is not a notification tap and returns false.
        if (intent == null || !intent.hasExtra(EXTRA_EVENT)) return false;
        String id = intent.getStringExtra(EXTRA_ID);
        String event = intent.getStringExtra(EXTRA_EVENT);
        String generation = intent.getStringExtra(EXTRA_GENERATION);
        synchronized (NoticeTapOrder.LOCK) {
            // The order is taken under the tap-order lock before the state lock, which keeps the
            // same lock order as clearOlder and dispatch.
            long order = NoticeTapOrder.next(context);
            boolean found;
            synchronized (ServiceNativeState.LOCK) {
                ServiceNativeState store = new ServiceNativeState(context);
                JSONObject state = store.read();
                JSONObject item = tapped(state, id, event, generation);
                if (item != null) {
                    state.put("pending_open", new JSONObject().put("native_id", id)
                            .put("event", event).put("generation", generation)
                            .put("order", order)
                            .put("tap_epoch", ServiceNativeTapGuard.ensure(context)));
                    store.write(state);
                }
                // The extras are removed whether or not the tap matched, so the same Intent object
                // cannot be staged twice.
                intent.removeExtra(EXTRA_ID);
                intent.removeExtra(EXTRA_EVENT);
                intent.removeExtra(EXTRA_GENERATION);
                found = item != null;
            }
            return found;
        }
    }

    /**
     * Returns 0 when nothing valid is pending, including on any exception. Otherwise it returns
     * the stored order, and only while the guard still matches and the tap is still valid.
     */
    static long pendingOrder(Context context) throws Exception {
        if (!ServiceNativeEngine.used(context) || ServiceNativeState.failClosed) return 0;
        try {
            synchronized (ServiceNativeState.LOCK) {
                JSONObject state = new ServiceNativeState(context).read();
                JSONObject pending = state.optJSONObject("pending_open");
                return ServiceNativeTapGuard.matches(context, pending) && tapped(state,
                        pending.optString("native_id"), pending.optString("event"),
                        pending.optString("generation")) != null ? pending.optLong("order") : 0;
            }
        } catch (Exception ignored) { return 0; }
    }

    // Discards a pending tap that is not newer than the given order. The tap
    // guard is rotated even when the state file cannot be read or rewritten.
    static boolean clearOlder(Context context, long order) throws Exception {
        synchronized (NoticeTapOrder.LOCK) {
            if (!ServiceNativeEngine.used(context)) return true;
            // A pending tap newer than the given order is kept, and false is returned.
            if (pendingOrder(context) > order) return false;
            boolean invalidated = false;
            // invalidated records whether rotation succeeded, and it is the result when the state
            // file cannot be read or written.
            try { ServiceNativeTapGuard.rotate(context); invalidated = true; }
            catch (Exception ignored) { }
            if (ServiceNativeState.failClosed) return invalidated;
            try {
                synchronized (ServiceNativeState.LOCK) {
                    ServiceNativeState store = new ServiceNativeState(context);
                    JSONObject state = store.read();
                    JSONObject saved = state.optJSONObject("pending_open");
                    if (saved == null) return true;
                    state.remove("pending_open"); store.write(state); return true;
                }
            } catch (Exception ignored) { return invalidated; }
        }
    }

    /**
     * Returns false when not ready, unused, nothing is pending, or the claim is refused. Returns
     * true once the claimed tap was handled or kept for a retry.
     */
    static boolean dispatch(Context context, java.util.function.BooleanSupplier ready,
                            java.util.function.Predicate<String> navigate) throws Exception {
        if (!ready.getAsBoolean() || !ServiceNativeEngine.used(context)) return false;
        synchronized (NoticeTapOrder.LOCK) {
            long order = pendingOrder(context);
            if (order == 0) return false;
            // If NoticeTapOrder.claim refuses this order, the pending entry is left as it is.
            if (!NoticeTapOrder.claim(context, "service", order)) return false;
            synchronized (ServiceNativeState.LOCK) {
                ServiceNativeState store = new ServiceNativeState(context);
                JSONObject state = store.read();
                JSONObject pending = state.optJSONObject("pending_open");
                if (pending == null) return false;
                JSONObject item = ServiceNativeTapGuard.matches(context, pending) ? tapped(state,
                        pending.optString("native_id"), pending.optString("event"),
                        pending.optString("generation")) : null;
                // A pending entry that no longer matches a live notification record is deleted.
                if (item == null) { state.remove("pending_open"); store.write(state); return false; }
                // Readiness may have changed while waiting for the locks; check again before navigating.
                if (!ready.getAsBoolean()) return true;
                // The pending entry is removed only when navigate accepts the page for the entry's
                // capability. Otherwise it stays for a later dispatch, and true is still returned.
                if (navigate.test("https://app.example/service/ticket.php#" +
                        item.getString("capability"))) { state.remove("pending_open"); store.write(state); }
                return true;
            }
        }
    }
}
