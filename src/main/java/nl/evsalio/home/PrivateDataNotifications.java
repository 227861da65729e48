/*
 * Manages Android notifications for private "data" events, tagged PREFIX plus call id. reconcile
 * filters a fetched result through PrivateDataPolicy. Under PrivateNativeState.LOCK it replaces
 * the stored data_updates, carrying "notified" flags forward. It then cancels stale tagged
 * notifications and posts the records not yet notified. open revalidates a stored record, performs
 * the "open" action and returns its URL; currentOpen rechecks such a result later. legacy turns an
 * older call ticket of kind "data" into a stored update and a staged launch. Repeated current and
 * currentResult checks stop the work whenever the result has been superseded.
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

final class PrivateDataNotifications {
    static final String CHANNEL = "evsalio-private-messages-v1";
    static final String EXTRA_LINK = "evsalio_private_data_link";
    static final String EXTRA_EVENT = "evsalio_private_data_event";
    static final String EXTRA_CALL = "evsalio_private_data_notice";
    static final String EXTRA_GENERATION = "evsalio_private_data_generation";
    /**
     * Every tag this class posts is PREFIX plus a call id with notification id 0, so the prefix is
     * how cancelAll and reconcile find their own notifications.
     */
    private static final String PREFIX = "data:private:";

    private PrivateDataNotifications() {
    }

    /**
     * Removes only notifications tagged with PREFIX and leaves the app's other notifications in
     * place.
     */
    static void cancelAll(Context context) {
        NotificationManager manager = context.getSystemService(
                NotificationManager.class);
        if (manager == null) {
            return;
        }
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (active.getTag() != null && active.getTag().startsWith(PREFIX)) {
                manager.cancel(active.getTag(), active.getId());
            }
        }
    }

    /**
     * A channel the user switched to importance NONE, or a channel that was never created, counts
     * as disabled.
     */
    static boolean channelEnabled(Context context) {
        NotificationManager manager = context.getSystemService(
                NotificationManager.class);
        NotificationChannel channel = manager == null ? null :
                manager.getNotificationChannel(CHANNEL);
        return NativeEngine.notificationsAllowed(context) && channel != null &&
                channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void reconcile(Context context, JSONObject result,
            BooleanSupplier current) throws Exception {
        if (result == null || !current.getAsBoolean() ||
                !PrivateNativeEngine.currentResult(context, result)) {
            return;
        }
        // Seconds, the same unit as expires_at.
        long now = System.currentTimeMillis() / 1000L;
        long generation = result.getLong("_generation");
        String link = result.getJSONObject("_active").getString("native_id");
        // events throws on a malformed snapshot (over 96 rows or duplicate ids), which aborts
        // reconcile before any state is written.
        JSONArray candidates = PrivateDataPolicy.events(result, now);
        JSONObject next = new JSONObject();
        Set<String> active = new HashSet<>();
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject event = candidates.getJSONObject(i);
            // Stamping link and generation lets exact later tie the stored record to this link and
            // generation.
            event.put("link", link).put("generation", generation);
            next.put(event.getString("id"), event);
            // Call ids kept here decide which already-posted notifications survive the cancel pass
            // below.
            active.add(event.getString("call_id"));
        }
        PrivateNativeState state = new PrivateNativeState(context);
        // Checked again before taking the lock, so a result superseded during filtering writes
        // nothing.
        if (!current.getAsBoolean() ||
                !PrivateNativeEngine.currentResult(context, result)) {
            return;
        }
        synchronized (PrivateNativeState.LOCK) {
            if (!state.current(generation, link)) {
                return;
            }
            JSONObject store = state.read();
            JSONObject old = store.optJSONObject("data_updates");
            JSONObject seen = store.optJSONObject("seen");
            Iterator<String> keys = next.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject record = next.getJSONObject(id);
                JSONObject prior = old == null ? null : old.optJSONObject(id);
                // A still-valid "seen" mark, or an identical earlier notified record, keeps it notified.
                if (seen == null || seen.optLong("data:" +
                        record.getString("call_id")) <= now) {
                    // The prior record must pass exact for the same link, id, call and generation,
                    // keep the same relation_id, and already be notified; a changed relation_id
                    // makes the event notify again.
                    if (PrivateDataPolicy.exact(prior, link, id,
                            record.getString("call_id"), generation, now) &&
                            record.optString("relation_id").equals(
                            prior.optString("relation_id")) &&
                            prior.optBoolean("notified")) {
                        record.put("notified", true);
                    }
                } else {
                    record.put("notified", true);
                }
            }
            // data_updates is replaced as a whole, so records missing from this snapshot are
            // dropped.
            store.put("data_updates", next);
            state.write(store);
        }
        if (!current.getAsBoolean() ||
                !PrivateNativeEngine.currentResult(context, result)) {
            return;
        }
        NotificationManager manager = context.getSystemService(
                NotificationManager.class);
        if (manager == null) {
            return;
        }
        Set<String> posted = new HashSet<>();
        // Tagged notifications whose call is no longer listed are cancelled; the rest are
        // collected so notified records can be re-posted only while still shown.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            String tag = notification.getTag();
            if (tag != null && tag.startsWith(PREFIX)) {
                String id = tag.substring(PREFIX.length());
                if (active.contains(id)) {
                    posted.add(tag);
                } else {
                    manager.cancel(tag, notification.getId());
                }
            }
        }
        Iterator<String> keys = next.keys();
        while (keys.hasNext() && current.getAsBoolean() &&
                PrivateNativeEngine.currentResult(context, result)) {
            String id = keys.next();
            JSONObject record = next.getJSONObject(id);
            // Already-notified records are only re-posted while still shown.
            if (record.optBoolean("notified") &&
                    !posted.contains(PREFIX + record.getString("call_id")) ||
                    !channelEnabled(context)) {
                // && binds tighter than ||, so a disabled channel skips every record whatever its
                // notified flag.
                continue;
            }
            // The record is re-read from storage under the lock, and show is given the stored
            // copy, not the in-memory one.
            synchronized (PrivateNativeState.LOCK) {
                if (!state.current(generation, link)) {
                    return;
                }
                JSONObject store = state.read();
                JSONObject prior = store.optJSONObject("data_updates");
                prior = prior == null ? null : prior.optJSONObject(id);
                // When show fails, the record stays unmarked and a later reconcile can try again.
                if (!PrivateDataPolicy.exact(prior, link, id,
                        record.getString("call_id"), generation,
                        System.currentTimeMillis() / 1000L) ||
                        !show(context, prior)) {
                    continue;
                }
                // If the stored generation or link changed while posting, the new notification is
                // withdrawn at once.
                if (!state.current(generation, link)) {
                    manager.cancel(PREFIX + record.getString("call_id"), 0);
                    return;
                }
                store = state.read();
                prior = store.optJSONObject("data_updates");
                prior = prior == null ? null : prior.optJSONObject(id);
                // The record is validated again before it is marked; if it no longer passes, for
                // example because it has just expired, the posted notification is cancelled.
                if (!PrivateDataPolicy.exact(prior, link, id,
                        record.getString("call_id"), generation,
                        System.currentTimeMillis() / 1000L)) {
                    manager.cancel(PREFIX + record.getString("call_id"), 0);
                    continue;
                }
                // prior is part of store, so writing store persists the flag; the seen mark then
                // survives even if data_updates is later rewritten.
                prior.put("notified", true);
                state.write(store);
                state.seen(generation, link, "data:" + prior.getString("call_id"),
                        prior.getLong("expires_at"));
            }
            // Each post is followed by a staleness check, which withdraws that notification if the
            // result was superseded.
            if (!current.getAsBoolean() ||
                    !PrivateNativeEngine.currentResult(context, result)) {
                manager.cancel(PREFIX + record.getString("call_id"), 0);
                return;
            }
        }
    }

    /**
     * Returns false if there is no manager or posting throws SecurityException, leaving the record
     * unmarked.
     */
    private static boolean show(Context context, JSONObject event)
            throws Exception {
        NotificationManager manager = context.getSystemService(
                NotificationManager.class);
        if (manager == null) {
            return false;
        }
        String link = event.getString("link");
        String id = event.getString("id");
        String call = event.getString("call_id");
        long generation = event.getLong("generation");
        // The data URI is unique per link, event, call and generation; PendingIntent matching
        // compares the data, so notifications with request code 0 do not overwrite each other's
        // extras.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("nl.evsalio.home.PRIVATE_DATA")
                .setData(Uri.parse("evsalio-private-data://" + link + "/" +
                        id + "/" + call + "/" + generation))
                .putExtra(EXTRA_LINK, link).putExtra(EXTRA_EVENT, id)
                .putExtra(EXTRA_CALL, call)
                .putExtra(EXTRA_GENERATION, generation)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        // The timeout converts the remaining seconds to milliseconds: expires_at 1300 with now
        // 1000 gives 300000 ms, and an expired record gets at least 1 ms.
        Notification notification = new Notification.Builder(
                NativeLocale.context(context), CHANNEL)
                .setSmallIcon(R.drawable.ic_evsalio)
                .setContentTitle("Evsalio Private")
                .setContentText(NativeLocale.text(context,
                        R.string.private_data_waiting))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(pending).setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(Math.max(1L,
                        (event.getLong("expires_at") -
                                System.currentTimeMillis() / 1000L) * 1000L))
                .build();
        try {
            // The same tag and id replace an earlier notification for this call, and
            // setOnlyAlertOnce keeps that replacement silent.
            manager.notify(PREFIX + call, 0, notification);
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Throws NativeApi.Failure with 410 when the stored record is missing, stale or refused, and
     * with 409 when the caller's result is no longer current.
     */
    static JSONObject open(Context context, String link, String id,
            String call, long generation, BooleanSupplier current)
            throws Exception {
        PrivateNativeState state = new PrivateNativeState(context);
        JSONObject result;
        synchronized (PrivateNativeState.LOCK) {
            JSONObject store = state.read();
            JSONObject active = store.optJSONObject("active");
            JSONObject update = store.optJSONObject("data_updates");
            update = update == null ? null : update.optJSONObject(id);
            if (active == null || !state.current(generation, link) ||
                    !PrivateDataPolicy.exact(update, link, id, call,
                    generation, System.currentTimeMillis() / 1000L)) {
                throw new NativeApi.Failure(410);
            }
            // The record is copied through its string form, so later changes to the store do not
            // alter the snapshot kept in result.
            result = new JSONObject().put("_active", active)
                    .put("_generation", generation)
                    .put("_record", new JSONObject(update.toString()));
        }
        if (!current.getAsBoolean() ||
                !PrivateNativeEngine.currentResult(context, result)) {
            throw new NativeApi.Failure(409);
        }
        JSONObject response = PrivateNativeEngine.action(context, result,
                id, call, "open", current);
        // opened accepts the response only if it reports the same call, a path equal to the stored
        // one, and an expiry no later than the stored one.
        String url = PrivateDataPolicy.opened(response, result.getJSONObject(
                "_record"), System.currentTimeMillis() / 1000L);
        if (url == null) {
            throw new NativeApi.Failure(410);
        }
        result.put("url", url).put("expires_at",
                response.getLong("expires_at"));
        // This final check fails if the stored record changed or expired while the action ran.
        if (!current.getAsBoolean() || !currentOpen(context, result)) {
            throw new NativeApi.Failure(409);
        }
        return result;
    }

    /**
     * Also false when expires_at is missing, since it then reads as 0, and when any lookup throws.
     */
    static boolean currentOpen(Context context, JSONObject result) {
        if (result == null || result.optLong("expires_at") <=
                System.currentTimeMillis() / 1000L ||
                !PrivateNativeEngine.currentResult(context, result)) {
            return false;
        }
        try {
            JSONObject candidate = result.getJSONObject("_record");
            JSONObject store = new PrivateNativeState(context).read();
            JSONObject update = store.optJSONObject("data_updates");
            update = update == null ? null : update.optJSONObject(
                    candidate.optString("id"));
            // relation_id must also match, so a record re-created for another relation does not
            // validate an old open.
            return PrivateDataPolicy.exact(update, result.getJSONObject(
                    "_active").getString("native_id"),
                    candidate.getString("id"), candidate.getString("call_id"),
                    result.getLong("_generation"),
                    System.currentTimeMillis() / 1000L) &&
                    candidate.optString("relation_id").equals(
                    update.optString("relation_id"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns false only for non-private tickets and media kinds, which are left to other
     * handling; true means this method dealt with the ticket.
     */
    static boolean legacy(Context context, CallTicket ticket, String state)
            throws Exception {
        if (!"private".equals(ticket.domain)) {
            return false;
        }
        JSONObject record = CallCoordinator.local(context, ticket);
        if (record == null || (!PrivateDataPolicy.media(record.optString("kind")) &&
                !"data".equals(record.optString("kind")))) {
            CallNotifications.cancel(context, ticket);
            return true;
        }
        if (PrivateDataPolicy.media(record.optString("kind"))) {
            return false;
        }
        CallNotifications.cancel(context, ticket);
        PrivateNativeEngine.schedule(context, ticket.link, ticket.event,
                false);
        // Only a "show" or "answer" state goes on to store the event and launch the activity.
        if (!PrivateDataPolicy.explicitLegacyOpen(state)) {
            return true;
        }
        String key = record.optString("ring_key");
        String base = record.optString("base");
        // A valid key is "call:", 32 lowercase hex characters, ":" and this ticket's call id.
        if (!key.matches("call:[a-f0-9]{32}:" + ticket.call) ||
                !CallPolicy.base(base, "private")) {
            return true;
        }
        // "call:" is 5 characters, so characters 5 to 37 are exactly the 32 hex digits.
        String relation = key.substring(5, 37);
        synchronized (PrivateNativeState.LOCK) {
            PrivateNativeState nativeState = new PrivateNativeState(context);
            JSONObject store = nativeState.read();
            if (!nativeState.current(ticket.generation, ticket.link)) {
                return true;
            }
            JSONObject calls = store.optJSONObject("calls");
            JSONObject current = calls == null ? null : calls.optJSONObject(
                    ticket.event);
            if (!ticket.matches(current) || !"data".equals(current.optString(
                    "kind"))) {
                return true;
            }
            // The url drops the first 19 characters of base, the length of the origin literal. The
            // record is stored as already notified, so reconcile will not post it again.
            JSONObject event = new JSONObject().put("id", ticket.event)
                    .put("call_id", ticket.call).put("relation_id", relation)
                    .put("kind", "data").put("state", "ringing")
                    .put("url", base.substring("https://app.example".length()))
                    .put("expires_at", ticket.expires)
                    .put("link", ticket.link)
                    .put("generation", ticket.generation)
                    .put("notified", true);
            // A ticket whose expiry falls outside the allowed window writes nothing.
            if (!PrivateDataPolicy.exact(event, ticket.link, ticket.event,
                    ticket.call, ticket.generation,
                    System.currentTimeMillis() / 1000L)) {
                return true;
            }
            JSONObject updates = store.optJSONObject("data_updates");
            if (updates == null) {
                updates = new JSONObject();
            }
            updates.put(ticket.event, event);
            store.put("data_updates", updates);
            nativeState.write(store);
        }
        // The activity is started only when the launch was staged.
        if (!PrivateNoticeLaunch.stage(context, "data", ticket.link,
                ticket.event, ticket.call, ticket.generation)) {
            return true;
        }
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
