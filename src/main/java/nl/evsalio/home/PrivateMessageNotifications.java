/*
 * Posts, refreshes and cancels Android notifications for pending private messages, and resolves a
 * tapped notification into an open URL. reconcile takes a result snapshot and turns it into
 * normalized events. It merges them into the stored state under PrivateNativeState.LOCK, keeping
 * "notified" flags, then cancels notifications whose notice has gone and posts the rest. Each post
 * re-reads and re-checks the stored record before and after the call. open re-validates the stored
 * record for a tapped notice, fetches a URL and checks it against a snapshot of that record;
 * currentOpen repeats those checks later on the returned object.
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivateMessageNotifications {
    /**
     * The EXTRA_* keys name the four extras that show puts on the tap intent: link, event id,
     * notice id and generation.
     */
    static final String CHANNEL = "evsalio-private-messages-v1", EXTRA_LINK = "evsalio_private_message_link";
    static final String EXTRA_EVENT = "evsalio_private_message_event", EXTRA_NOTICE = "evsalio_private_message_notice";
    static final String EXTRA_GENERATION = "evsalio_private_message_generation";
    /**
     * Every notification is posted with tag PREFIX + notice id and id 0, so cancelAll and
     * reconcile act only on tags with this prefix and leave other notifications alone.
     */
    private static final String PREFIX = "message:private:";

    private PrivateMessageNotifications() {}

    static void cancelAll(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification item : manager.getActiveNotifications())
            if (item.getTag() != null && item.getTag().startsWith(PREFIX)) manager.cancel(item.getTag(), item.getId());
    }

    /**
     * A missing manager or channel counts as disabled, as does a channel whose importance the user
     * set to none.
     */
    static boolean channelEnabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL);
        return NativeEngine.notificationsAllowed(context) && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns quietly, without throwing, whenever running turns false or the currentResult check
     * on the snapshot fails; these checks are repeated between phases because the result can go
     * stale while work is in progress.
     */
    static void reconcile(Context context, JSONObject result, BooleanSupplier running) throws Exception {
        if (result == null || !running.getAsBoolean()
                || !PrivateNativeEngine.currentResult(context, result)) return;
        // Seconds, the same unit as each event's expires_at, so the two compare directly.
        long now = System.currentTimeMillis() / 1000L, generation = result.getLong("_generation");
        String link = result.getJSONObject("_active").getString("native_id");
        JSONArray events = PrivateMessagePolicy.events(result, now);
        JSONObject fresh = new JSONObject();
        Set<String> notices = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            // Stamping link and generation into each event lets exact compare the stored record
            // against the snapshot it came from.
            JSONObject event = events.getJSONObject(i).put("link", link).put("generation", generation);
            fresh.put(event.getString("id"), event);
            notices.add(event.getString("notice_id"));
        }
        PrivateNativeState store = new PrivateNativeState(context);
        if (!running.getAsBoolean() || !PrivateNativeEngine.currentResult(context, result)) return;
        synchronized (PrivateNativeState.LOCK) {
            // If the store no longer holds this generation and link, nothing is written, so an
            // older snapshot cannot overwrite newer state.
            if (!store.current(generation, link)) return;
            JSONObject state = store.read();
            JSONObject previous = state.optJSONObject("messages"), seen = state.optJSONObject("seen");
            Iterator<String> keys = fresh.keys();
            while (keys.hasNext()) {
                String event = keys.next();
                JSONObject value = fresh.getJSONObject(event), saved = previous == null ? null : previous.optJSONObject(event);
                // Carry the notified flag over for notices already seen or notified for the same relation
                boolean suppressed = seen != null && seen.optLong(value.getString("notice_id")) > now;
                // Example: the seen entry for a notice is 2000 and now is 1500, so the event is
                // marked notified even with no matching saved record. Without a seen entry, the
                // flag carries over only if the saved record still matches exactly, has the same
                // relation and was notified.
                if (suppressed || (PrivateMessagePolicy.exact(saved, link, event,
                        value.getString("notice_id"), generation, now)
                        && value.optString("relation_id").equals(saved.optString("relation_id"))
                        && saved.optBoolean("notified"))) value.put("notified", true);
            }
            // The whole map is replaced, so events missing from this snapshot drop out of the
            // store.
            state.put("messages", fresh);
            store.write(state);
        }
        if (!running.getAsBoolean() || !PrivateNativeEngine.currentResult(context, result)) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        Set<String> shown = new HashSet<>();
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            String tag = item.getTag();
            if (tag == null || !tag.startsWith(PREFIX)) continue;
            // A tag whose notice id is absent from the snapshot is cancelled. Tags that are still
            // wanted go into shown for the posting loop.
            if (!notices.contains(tag.substring(PREFIX.length()))) manager.cancel(tag, item.getId());
            else shown.add(tag);
        }
        Iterator<String> keys = fresh.keys();
        // running and currentResult are checked again before each event, so a stop ends posting
        // partway through.
        while (keys.hasNext() && running.getAsBoolean() && PrivateNativeEngine.currentResult(context, result)) {
            String event = keys.next();
            JSONObject value = fresh.getJSONObject(event);
            // A notified event whose notification is gone (dismissed or timed out) is not posted
            // again. One still showing is re-posted, and setOnlyAlertOnce keeps that repost from
            // alerting again.
            if (value.optBoolean("notified") && !shown.contains(PREFIX + value.getString("notice_id"))) continue;
            // Skipping leaves notified unset, so a later reconcile can post once the channel is
            // enabled.
            if (!channelEnabled(context)) continue;
            synchronized (PrivateNativeState.LOCK) {
                if (!store.current(generation, link)) return;
                // The record is re-read under the lock because it may have changed since the merge
                // above.
                JSONObject state = store.read(), saved = state.optJSONObject("messages") == null
                        ? null : state.optJSONObject("messages").optJSONObject(event);
                if (!PrivateMessagePolicy.exact(saved, link, event, value.getString("notice_id"),
                        generation, System.currentTimeMillis() / 1000L)) continue;
                // A failed post leaves the event unnotified, so the next reconcile tries again.
                if (!show(context, saved)) continue;
                // The post happened inside the lock, but the generation is checked again. A
                // notification posted for state that has since moved on is cancelled at once.
                if (!store.current(generation, link)) {
                    manager.cancel(PREFIX + value.getString("notice_id"), 0);
                    return;
                }
                state = store.read();
                saved = state.optJSONObject("messages") == null
                        ? null : state.optJSONObject("messages").optJSONObject(event);
                if (!PrivateMessagePolicy.exact(saved, link, event, value.getString("notice_id"),
                        generation, System.currentTimeMillis() / 1000L)) {
                    manager.cancel(PREFIX + value.getString("notice_id"), 0);
                    continue;
                }
                // Marking it notified and recording the notice in seen until expires_at stops a
                // later snapshot with the same notice from posting it again.
                saved.put("notified", true);
                store.write(state);
                store.seen(generation, link, saved.getString("notice_id"), saved.getLong("expires_at"));
            }
            // On stop, the notification just posted is withdrawn before returning.
            if (!running.getAsBoolean() || !PrivateNativeEngine.currentResult(context, result)) {
                manager.cancel(PREFIX + value.getString("notice_id"), 0);
                return;
            }
        }
    }

    private static boolean show(Context context, JSONObject value) throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        String link = value.getString("link"), event = value.getString("id");
        String notice = value.getString("notice_id");
        long generation = value.getLong("generation");
        // The data URI carries all four values. PendingIntent matching compares data, so each
        // notice keeps its own PendingIntent even with request code 0 and FLAG_UPDATE_CURRENT.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("nl.evsalio.home.PRIVATE_MESSAGE")
                .setData(Uri.parse("evsalio-private-message://" + link + "/" + event + "/" + notice + "/" + generation))
                .putExtra(EXTRA_LINK, link).putExtra(EXTRA_EVENT, event)
                .putExtra(EXTRA_NOTICE, notice).putExtra(EXTRA_GENERATION, generation)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(NativeLocale.context(context), CHANNEL)
                .setSmallIcon(R.drawable.ic_evsalio).setContentTitle("Evsalio Private")
                .setContentText(NativeLocale.text(context, R.string.private_message_waiting))
                .setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(pending).setAutoCancel(true).setOnlyAlertOnce(true)
                .setTimeoutAfter(Math.max(1L,
                        (value.getLong("expires_at") - System.currentTimeMillis() / 1000L) * 1000L))
                .build();
        try {
            manager.notify(PREFIX + notice, 0, notification);
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Failure 410 means the stored record or the open response does not match. Failure 409 means
     * running stopped or the currentResult check failed.
     */
    static JSONObject open(Context context, String link, String event, String notice, long generation,
                           BooleanSupplier running) throws Exception {
        PrivateNativeState store = new PrivateNativeState(context);
        JSONObject active, record, state;
        synchronized (PrivateNativeState.LOCK) {
            state = store.read();
            active = state.optJSONObject("active");
            JSONObject messages = state.optJSONObject("messages");
            record = messages == null ? null : messages.optJSONObject(event);
            if (active == null || !store.current(generation, link) || !PrivateMessagePolicy.exact(record, link,
                    event, notice, generation, System.currentTimeMillis() / 1000L)) throw new NativeApi.Failure(410);
            // Re-parsing gives a deep copy, so later changes to the stored state cannot alter the
            // snapshot that open compares against.
            record = new JSONObject(record.toString());
        }
        JSONObject result = new JSONObject().put("_active", active).put("_generation", generation)
                .put("_record", record);
        if (!running.getAsBoolean() || !PrivateNativeEngine.currentResult(context, result))
            throw new NativeApi.Failure(409);
        JSONObject response = PrivateNativeEngine.messageOpen(context, result, event, notice, running);
        // A null here means the response failed one of opened's checks against the record
        // snapshot.
        String url = PrivateMessagePolicy.opened(response, record, System.currentTimeMillis() / 1000L);
        if (url == null) throw new NativeApi.Failure(410);
        result.put("url", url).put("expires_at", response.getLong("expires_at"));
        // The final check uses currentOpen, so the URL's own expiry and the stored record are both
        // checked once more.
        if (!running.getAsBoolean() || !currentOpen(context, result)) throw new NativeApi.Failure(409);
        return result;
    }

    /**
     * Reads the state without taking the lock. It is true only while the URL's expires_at is still
     * ahead, the record still matches exactly and its relation id is unchanged.
     */
    static boolean currentOpen(Context context, JSONObject result) {
        if (result == null || result.optLong("expires_at") <= System.currentTimeMillis() / 1000L
                || !PrivateNativeEngine.currentResult(context, result)) return false;
        try {
            JSONObject old = result.getJSONObject("_record");
            JSONObject state = new PrivateNativeState(context).read();
            JSONObject messages = state.optJSONObject("messages");
            JSONObject current = messages == null ? null : messages.optJSONObject(old.optString("id"));
            String link = result.getJSONObject("_active").getString("native_id");
            return PrivateMessagePolicy.exact(current, link, old.getString("id"), old.getString("notice_id"),
                    result.getLong("_generation"), System.currentTimeMillis() / 1000L)
                    && old.optString("relation_id").equals(current.optString("relation_id"));
        } catch (Exception ignored) {
            return false;
        }
    }
}
