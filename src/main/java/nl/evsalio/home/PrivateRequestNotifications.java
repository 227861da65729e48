/*
 * Keeps Android notifications for pending private contact requests in step with a snapshot of
 * request events and with the stored native state. reconcile filters the snapshot's events and
 * merges them into the stored "requests" document, keeping earlier notified flags. It then cancels
 * notifications whose relation has left the snapshot and posts one for each request not yet
 * notified. Every notification is tagged with PREFIX plus the relation id and uses id 0, which is
 * how cancelAll, reconcile and show find the same notification. open and currentOpen turn a tapped
 * notification back into a checked snapshot with a URL. Stored state is read and written under
 * PrivateNativeState.LOCK, and the active supplier and currentResult are rechecked between steps
 * so a stale snapshot stops early.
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

final class PrivateRequestNotifications {
    /**
     * Channel every notification is posted on; systemEnabled treats the channel as disabled when
     * the manager has no channel with this id.
     */
    static final String CHANNEL = "evsalio-private-requests-v1";
    /**
     * Extras set by show, carrying the same four values that are also encoded in the intent's data
     * URI.
     */
    static final String EXTRA_LINK = "evsalio_private_request_link";
    static final String EXTRA_EVENT = "evsalio_private_request_event";
    static final String EXTRA_RELATION = "evsalio_private_request_relation";
    static final String EXTRA_GENERATION = "evsalio_private_request_generation";
    /**
     * Tag prefix of every notification posted here; because the relation id follows it, posting
     * again for a relation replaces that relation's notification.
     */
    private static final String PREFIX = "request:private:";

    private PrivateRequestNotifications() {}

    /**
     * Cancels only notifications whose tag starts with PREFIX and leaves the app's other
     * notifications alone; does nothing when no manager is available.
     */
    static void cancelAll(Context context) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification status : manager.getActiveNotifications()) {
            if (status.getTag() != null && status.getTag().startsWith(PREFIX)) {
                manager.cancel(status.getTag(), status.getId());
            }
        }
    }

    /**
     * Posting needs both the user's in-app preference and the system-level permission and channel
     * state.
     */
    static boolean channelEnabled(Context context) {
        return PrivateRequestPreference.enabled(context) && systemEnabled(context);
    }

    /**
     * False when no manager is available, the channel does not exist, the user set its importance
     * to none, or NativeEngine.notificationsAllowed refuses.
     */
    static boolean systemEnabled(Context context) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        final NotificationChannel channel = manager == null
                ? null : manager.getNotificationChannel(CHANNEL);
        return NativeEngine.notificationsAllowed(context)
                && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * The preference write and the cancellation share the lock, and reconcile rechecks
     * channelEnabled under that lock before posting, so no post can fall between them. Returns
     * true only if the preference committed, the cancellation did not throw and the refresh did
     * not throw; a failed commit returns false without refreshing.
     */
    static boolean setEnabled(Context context, boolean enabled) {
        boolean updated;
        boolean cancellation = true;
        synchronized (PrivateNativeState.LOCK) {
            if (!PrivateRequestPreference.set(context, enabled)) return false;
            if (!enabled) {
                try {
                    cancelAll(context);
                } catch (RuntimeException e) {
                    cancellation = false;
                }
            }
        }
        // The refresh runs outside the lock and runs even when the cancellation failed.
        try {
            PrivateNativeEngine.refresh(context);
            updated = true;
        } catch (RuntimeException e) {
            updated = false;
        }
        return updated && cancellation;
    }

    /**
     * Expects the snapshot to hold _generation and _active.native_id; a missing key or an event
     * rejected by PrivateRequestPolicy.events throws to the caller.
     */
    static void reconcile(Context context, JSONObject snapshot, BooleanSupplier active) throws Exception {
        if (snapshot == null || !active.getAsBoolean() || !PrivateNativeEngine.currentResult(context, snapshot)) return;
        // Seconds since the epoch, the same unit as expires_at.
        final long now = System.currentTimeMillis() / 1000;
        final long generation = snapshot.getLong("_generation");
        final String link = snapshot.getJSONObject("_active").getString("native_id");
        final JSONArray source = PrivateRequestPolicy.events(snapshot, now);
        final JSONObject records = new JSONObject();
        final Set<String> currentRelations = new HashSet<>();
        for (int index = 0; index < source.length(); ++index) {
            JSONObject event = source.getJSONObject(index);
            // Stamps each event with the binding and generation so exact can later tie a stored
            // record to this snapshot.
            event.put("link", link).put("generation", generation);
            // Keys are unique because events rejects duplicate ids and duplicate relation ids.
            records.put(event.getString("id"), event);
            currentRelations.add(event.getString("relation_id"));
        }
        final PrivateNativeState state = new PrivateNativeState(context);
        if (!active.getAsBoolean() || !PrivateNativeEngine.currentResult(context, snapshot)) return;
        synchronized (PrivateNativeState.LOCK) {
            // If the stored state has moved to another generation or link, nothing is written.
            if (!state.current(generation, link)) return;
            final JSONObject document = state.read();
            final JSONObject existing = document.optJSONObject("requests");
            final JSONObject seen = document.optJSONObject("seen");
            final Iterator<String> keys = records.keys();
            while (keys.hasNext()) {
                final String identity = keys.next();
                final JSONObject event = records.getJSONObject(identity);
                final JSONObject current = existing == null ? null : existing.optJSONObject(identity);
                // Carry over the notified flag for requests already seen or already notified.
                if (seen != null && seen.optLong("request:" + event.getString("relation_id")) > now) event.put("notified", true);
                else if (PrivateRequestPolicy.exact(current, link, identity,
                        event.getString("relation_id"), generation, now)
                        && event.optString("relation_id").equals(current.optString("relation_id"))
                        && current.optBoolean("notified")) event.put("notified", true);
            }
            // Replaces the whole requests object, so stored records missing from the snapshot are
            // dropped: stored {a, b} and snapshot {b} leave only b.
            document.put("requests", records);
            state.write(document);
        }
        if (!active.getAsBoolean() || !PrivateNativeEngine.currentResult(context, snapshot)) return;
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Only the in-app preference is checked here; a system-level block is handled per request
        // by channelEnabled below.
        if (!PrivateRequestPreference.enabled(context)) { cancelAll(context); return; }
        final Set<String> activeTags = new HashSet<>();
        // A notification tagged PREFIX+"r1" while the snapshot holds only relation r2 is
        // cancelled; one tagged PREFIX+"r2" is kept and recorded in activeTags so it is not posted
        // twice.
        for (StatusBarNotification status : manager.getActiveNotifications()) {
            final String tag = status.getTag();
            if (tag == null || !tag.startsWith(PREFIX)) continue;
            if (!currentRelations.contains(tag.substring(PREFIX.length()))) {
                manager.cancel(tag, status.getId());
            } else activeTags.add(tag);
        }
        final Iterator<String> iterator = records.keys();
        // Stops posting as soon as the caller goes inactive or the snapshot stops being the
        // current result.
        while (iterator.hasNext() && active.getAsBoolean() && PrivateNativeEngine.currentResult(context, snapshot)) {
            final String identity = iterator.next();
            final JSONObject record = records.getJSONObject(identity);
            // Cheap unlocked check; it is repeated under the lock because setEnabled may turn
            // posting off in between.
            if (record.optBoolean("notified") || !channelEnabled(context)) continue;
            synchronized (PrivateNativeState.LOCK) {
                if (!channelEnabled(context)) continue;
                if (!state.current(generation, link)) return;
                final JSONObject document = state.read();
                final JSONObject requests = document.optJSONObject("requests");
                final JSONObject stored = requests == null ? null : requests.optJSONObject(identity);
                // Rereads the stored record, which another reconcile may have replaced or which
                // may have expired since the merge.
                if (!PrivateRequestPolicy.exact(stored, link, identity,
                        record.getString("relation_id"), generation, System.currentTimeMillis() / 1000)) continue;
                // A relation whose notification is still visible is not posted again but is still
                // marked notified below.
                final boolean alreadyShown = activeTags.contains(PREFIX + stored.getString("relation_id"));
                // If posting fails the record stays unnotified and is tried again on the next
                // reconcile.
                if (!alreadyShown && !show(context, stored)) {
                    continue;
                }
                // The generation changed while posting, so the notification for this relation is
                // withdrawn before leaving.
                if (!state.current(generation, link)) { manager.cancel(PREFIX + record.getString("relation_id"), 0); return; }
                final JSONObject refreshed = state.read();
                final JSONObject requested = refreshed.optJSONObject("requests");
                final JSONObject checked = requested == null ? null : requested.optJSONObject(identity);
                // Checks once more after posting, since the record may have expired or been
                // replaced meanwhile; the posted notification is then withdrawn.
                if (!PrivateRequestPolicy.exact(checked, link, identity,
                        record.getString("relation_id"), generation, System.currentTimeMillis() / 1000)) {
                    manager.cancel(PREFIX + record.getString("relation_id"), 0);
                    continue;
                }
                checked.put("notified", true);
                state.write(refreshed);
                // The seen entry, keyed by relation and valid until expires_at, lets the merge
                // step mark this relation notified on later runs even after the requests object is
                // replaced.
                state.seen(generation, link, "request:" + checked.getString("relation_id"), checked.getLong("expires_at"));
            }
            // Withdraws this relation's notification if the caller became inactive or the snapshot
            // went stale while it was handled.
            if (!active.getAsBoolean() || !PrivateNativeEngine.currentResult(context, snapshot)) {
                manager.cancel(PREFIX + record.getString("relation_id"), 0);
                return;
            }
        }
    }

    /**
     * Returns false when no manager is available or posting throws SecurityException; any other
     * exception reaches reconcile's caller.
     */
    private static boolean show(Context context, JSONObject event) throws Exception {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        final String link = event.getString("link");
        final String identity = event.getString("id");
        final String relation = event.getString("relation_id");
        final long generation = event.getLong("generation");
        // Intent equality compares the data URI but not extras, so putting all four values in the
        // URI keeps PendingIntents for different requests from replacing one another under request
        // code 0 with FLAG_UPDATE_CURRENT.
        final Intent intent = new Intent(context, MainActivity.class)
                .setAction("nl.evsalio.home.PRIVATE_REQUEST")
                .setData(Uri.parse("evsalio-private-request://" + link + "/" + identity + "/"
                        + relation + "/" + generation))
                .putExtra(EXTRA_LINK, link)
                .putExtra(EXTRA_EVENT, identity)
                .putExtra(EXTRA_RELATION, relation)
                .putExtra(EXTRA_GENERATION, generation)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent action = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The timeout is the remaining lifetime in milliseconds: expires_at = now + 90 gives
        // 90000; an already expired request is clamped to 1 ms.
        final Notification.Builder builder = new Notification.Builder(NativeLocale.context(context), CHANNEL)
                .setSmallIcon(R.drawable.ic_evsalio)
                .setContentTitle("Evsalio Private")
                .setContentText(NativeLocale.text(context, R.string.private_request_waiting))
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(NativeLocale.text(context, R.string.private_request_waiting)))
                .addAction(new Notification.Action.Builder(null,
                        NativeLocale.word(context, "Aanvraag bekijken", "Review request"), action).build())
                .setContentIntent(action)
                .setAutoCancel(true).setOnlyAlertOnce(false).setNumber(1)
                .setTimeoutAfter(Math.max(1L, (event.getLong("expires_at") - System.currentTimeMillis() / 1000) * 1000L));
        try {
            // Same tag and id as the cancel calls in reconcile and cancelAll.
            manager.notify(PREFIX + relation, 0, builder.build());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Checks a tapped notification's values against stored state and asks PrivateNativeEngine for
     * an open ticket. Throws NativeApi.Failure 410 when the binding, generation or record no
     * longer match or the ticket is rejected, and 409 when the caller is inactive or the snapshot
     * is stale. Returns the snapshot with url and expires_at added.
     */
    static JSONObject open(Context context, String link, String event,
            String relation, long generation, BooleanSupplier active) throws Exception {
        JSONObject binding = null;
        JSONObject record = null;
        final PrivateNativeState state = new PrivateNativeState(context);
        synchronized (PrivateNativeState.LOCK) {
            final JSONObject document = state.read();
            binding = document.optJSONObject("active");
            final JSONObject requests = document.optJSONObject("requests");
            record = requests == null ? null : requests.optJSONObject(event);
            if (binding == null || !state.current(generation, link)
                    || !PrivateRequestPolicy.exact(record, link, event, relation,
                    generation, System.currentTimeMillis() / 1000)) {
                throw new NativeApi.Failure(410);
            }
        }
        // The string round trip gives a deep copy of the stored record for later comparison.
        final JSONObject snapshot = new JSONObject()
                .put("_active", binding)
                .put("_generation", generation)
                .put("_record", new JSONObject(record.toString()));
        if (!active.getAsBoolean() || !PrivateNativeEngine.currentResult(context, snapshot)) {
            throw new NativeApi.Failure(409);
        }
        final JSONObject ticket = PrivateNativeEngine.requestOpen(context, snapshot,
                event, relation, active);
        // Returns null unless the ticket matches the copied record and has not expired.
        final String url = PrivateRequestPolicy.opened(ticket, snapshot.getJSONObject("_record"),
                System.currentTimeMillis() / 1000);
        if (url == null) throw new NativeApi.Failure(410);
        snapshot.put("url", url).put("expires_at", ticket.getLong("expires_at"));
        // Final recheck, which also fails if the ticket expired while being requested.
        if (!active.getAsBoolean() || !currentOpen(context, snapshot)) {
            throw new NativeApi.Failure(409);
        }
        return snapshot;
    }

    /**
     * False for a null result, an expired ticket, a stale snapshot, a stored record that no longer
     * matches, or any exception while reading. The state is read without taking the lock.
     */
    static boolean currentOpen(Context context, JSONObject result) {
        if (result == null || result.optLong("expires_at") <= System.currentTimeMillis() / 1000
                || !PrivateNativeEngine.currentResult(context, result)) return false;
        try {
            final JSONObject expected = result.getJSONObject("_record");
            final JSONObject document = new PrivateNativeState(context).read();
            final JSONObject requests = document.optJSONObject("requests");
            final JSONObject current = requests == null ? null : requests.optJSONObject(expected.optString("id"));
            return PrivateRequestPolicy.exact(current, result.getJSONObject("_active").getString("native_id"),
                    expected.getString("id"), expected.getString("relation_id"),
                    result.getLong("_generation"), System.currentTimeMillis() / 1000)
                    && expected.optString("relation_id").equals(current.optString("relation_id"));
        } catch (Exception ignored) {
            return false;
        }
    }
}
