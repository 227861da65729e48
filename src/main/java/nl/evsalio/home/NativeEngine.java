/*
 * Links this Android app to a home account for native push alerts, keeps that link alive, and
 * turns server events into system notifications. link and upgrade build or refresh the stored
 * "active" record. sync and health check the web session, upload the push token and call the
 * native API. showEvents posts the returned events. Every step re-checks the stored generation and
 * link under NativeState.LOCK and drops its work once they change. Background work goes through
 * WorkManager, and any authorization failure disconnects the record only if it is still current.
 */
package nl.evsalio.home;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and has a private constructor, so it is never instantiated; all shared
 * state lives in NativeState plus the three static fields below.
 */
final class NativeEngine {
    /**
     * Channel for ordinary home alerts and check notifications; permission treats this channel as
     * the main switch for home notifications.
     */
    static final String CHANNEL = "evsalio-home-v1";
    /**
     * Low-importance channel used for non-check events while the app is in the foreground.
     */
    static final String QUIET_CHANNEL = "evsalio-home-foreground-v1";
    /**
     * High-importance channel with a custom ringtone sound, used for call events.
     */
    static final String DOORBELL_CHANNEL = "evsalio-doorbell-v1";
    /**
     * Intent extras carried by the notification tap intent, holding the link id and event id that
     * MainActivity receives.
     */
    static final String EXTRA_LINK = "evsalio_native_link";
    static final String EXTRA_EVENT = "evsalio_native_event";
    /**
     * Set outside this class and read in showEvents to pick the quiet channel; volatile so a write
     * from another thread is seen by later reads.
     */
    static volatile boolean foreground;
    /**
     * Serializes registered so that only one status check plus token upload runs at a time across
     * sync and health.
     */
    private static final Object TOKEN_LOCK = new Object();
    /**
     * Counts stored token changes. It is read and written only under NativeState.LOCK, and
     * requestToken uses it to drop a getToken result that arrives after a newer token was saved.
     */
    private static long tokenRevision;

    private NativeEngine() {
    }

    /**
     * True only when none of the four Firebase option strings is empty; firebase returns null
     * without touching Firebase whenever this is false.
     */
    static boolean configured() {
        return !"YOUR_FIREBASE_APP_ID".isEmpty() && !"YOUR_FIREBASE_API_KEY".isEmpty()
                && !"YOUR_GCM_SENDER_ID".isEmpty() && !"YOUR_FIREBASE_PROJECT_ID".isEmpty();
    }

    /**
     * Creates all five channels on every call. Recreating an existing channel keeps the user's
     * settings while refreshing the name, so the localized labels stay in step with NativeLocale.
     */
    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, NativeLocale.text(context, R.string.native_channel), NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(new NotificationChannel(QUIET_CHANNEL, NativeLocale.text(context, R.string.native_foreground_channel), NotificationManager.IMPORTANCE_LOW));
            // The private message and request channels are created here alongside the home
            // channels, even though other engines post to them.
            manager.createNotificationChannel(new NotificationChannel(
                    "evsalio-private-messages-v1", NativeLocale.text(context, R.string.private_message_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            NotificationChannel requests = new NotificationChannel(
                    "evsalio-private-requests-v1", NativeLocale.text(context, R.string.private_request_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            requests.setShowBadge(true);
            manager.createNotificationChannel(requests);
            // The doorbell channel plays a packaged raw sound as a ringtone-usage stream, so it
            // follows the ringer volume rather than the notification volume.
            NotificationChannel doorbell = new NotificationChannel(
                    DOORBELL_CHANNEL, NativeLocale.text(context, R.string.call_channel), NotificationManager.IMPORTANCE_HIGH);
            doorbell.setDescription(NativeLocale.text(context, R.string.call_channel_description));
            doorbell.setSound(
                    Uri.parse("android.resource://" + context.getPackageName() + "/raw/evsalio_doorbell_5x2"),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            doorbell.enableVibration(true);
            // Android reads the array as alternating off and on durations in milliseconds: no
            // initial delay, then five 250 ms buzzes separated by 2250 ms pauses, about 10 seconds
            // in all.
            doorbell.setVibrationPattern(new long[]{0, 250, 2250, 250, 2250, 250, 2250, 250, 2250, 250});
            manager.createNotificationChannel(doorbell);
        }
    }

    /**
     * On API 33 and above the runtime POST_NOTIFICATIONS grant is checked first; on older releases
     * only the app-level notification switch counts.
     */
    static boolean notificationsAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    /**
     * The manager is not null-checked here because notificationsAllowed has already returned false
     * when it is null.
     */
    static boolean permission(Context context) {
        if (!notificationsAllowed(context)) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel chat = manager.getNotificationChannel(CHANNEL);
        NotificationChannel calls = manager.getNotificationChannel(DOORBELL_CHANNEL);
        // Passes when the main channel does not exist yet (channel has not run), when the main
        // channel is not blocked, or when the doorbell channel exists and is not blocked. Blocking
        // only the main channel therefore still allows calls through.
        return chat == null || chat.getImportance() != NotificationManager.IMPORTANCE_NONE
                || calls != null && calls.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns null when unconfigured or when Firebase throws, so callers must treat null as push
     * being unavailable. Otherwise it returns the messaging instance with auto-init set to
     * enabled.
     */
    static FirebaseMessaging firebase(Context context, boolean enabled) {
        if (!configured()) {
            return null;
        }
        // Initialization happens under the state lock so that two threads cannot both see an empty
        // app list and both call initializeApp.
        synchronized (NativeState.LOCK) {
            try {
                if (FirebaseApp.getApps(context).isEmpty()) {
                    FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                            .setApplicationId("YOUR_FIREBASE_APP_ID")
                            .setApiKey("YOUR_FIREBASE_API_KEY")
                            .setGcmSenderId("YOUR_GCM_SENDER_ID")
                            .setProjectId("YOUR_FIREBASE_PROJECT_ID").build());
                }
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                // Auto-init is toggled on every call, so the last caller decides whether Firebase
                // may create or refresh a token on its own.
                messaging.setAutoInitEnabled(enabled);
                return messaging;
            } catch (RuntimeException unavailable) {
                return null;
            }
        }
    }

    /**
     * Called to rebuild runtime state from storage: channels, the Firebase auto-init flag, pending
     * replies, the home link, and then each of the other engines in a fixed order.
     */
    static void restore(Context context) {
        channel(context);
        refreshFirebase(context);
        ReplyCoordinator.restore(context);
        try {
            // An unreadable state or a missing generation or native_id field ends in the catch,
            // which clears home notifications and leaves the other engines to restore normally.
            JSONObject state = new NativeState(context).read();
            JSONObject active = state.optJSONObject("active");
            if (active == null) {
                // With no active link, work is still queued with an empty link so that the worker
                // can handle leftovers such as pending revocations.
                schedule(context, "", "");
            } else if (localCurrent(context, active, state.optLong("generation"), NativeApi.cookies())) {
                requestToken(context, state.getLong("generation"), active.getString("native_id"));
                schedule(context, active.getString("native_id"), "");
            }
        } catch (Exception ignored) {
            cancelNotifications(context);
        }
        PrivateNativeEngine.refresh(context);
        WaitNativeEngine.restore(context);
        ServiceNativeEngine.restore(context);
        BusinessNativeEngine.restore(context);
    }

    /**
     * Decides whether Firebase auto-init should be on. It is on when any feature currently needs
     * push and is allowed to show it.
     */
    static void refreshFirebase(Context context) {
        boolean homeActive = false;
        synchronized (NativeState.LOCK) {
            try {
                JSONObject active = new NativeState(context).read().optJSONObject("active");
                // The home link counts only when the state is not fail-closed, the link is enabled
                // and its expiry, in seconds, is still in the future. Any read failure leaves
                // homeActive false.
                homeActive = !NativeState.failClosed && active != null && active.optBoolean("enabled")
                        && active.optLong("expires") > System.currentTimeMillis() / 1000L;
            } catch (Exception ignored) {
            }
        }
        // The permission checks run outside the state lock. Each of the other engines counts only
        // when it is receiving, notifications are allowed and its own channel is enabled.
        firebase(context, homeActive && permission(context) || PrivateNativeEngine.enabled(context)
                && PrivateNativeEngine.permission(context) || WaitNativeEngine.receiving(context)
                && notificationsAllowed(context) && WaitNativeNotifications.channelEnabled(context)
                || ServiceNativeEngine.receiving(context) && notificationsAllowed(context)
                && ServiceNativeNotifications.channelEnabled(context)
                || BusinessNativeEngine.receiving(context) && notificationsAllowed(context)
                && BusinessNativeNotifications.channelEnabled(context));
    }

    /**
     * Regular, non-expedited sync for a link and optional event.
     */
    static void schedule(Context context, String link, String event) {
        schedule(context, link, event, false);
    }

    /**
     * The unique name includes link and event, so repeat requests for the same pair chain after
     * each other, while different events queue independently.
     */
    static void schedule(Context context, String link, String event, boolean expedited) {
        enqueue(
                context, link, event, expedited, "evsalio-native-" + link + "-" + event,
                ExistingWorkPolicy.APPEND_OR_REPLACE);
    }

    /**
     * Token uploads use their own unique name per link, so they never chain behind sync work for
     * that link.
     */
    private static void scheduleToken(Context context, String link) {
        enqueue(context, link, "", false, "evsalio-native-token-" + link, ExistingWorkPolicy.APPEND_OR_REPLACE);
    }

    /**
     * Every request carries the link and event as input data for NativeWorker and the shared tag
     * "evsalio-native".
     */
    private static void enqueue(
            Context context, String link, String event, boolean expedited, String name, ExistingWorkPolicy policy) {
        // Non-empty ids that fail NativePolicy.id are dropped without queuing anything; empty
        // strings mean "no link" or "no event" and are allowed.
        if (!link.isEmpty() && !NativePolicy.id(link) || !event.isEmpty() && !NativePolicy.id(event)) {
            return;
        }
        Data data = new Data.Builder().putString("link", link).putString("event", event).build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NativeWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("evsalio-native");
        // Expedited work needs API 31 or higher here. When the expedited quota runs out, the
        // request falls back to ordinary work instead of failing.
        if (expedited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        OneTimeWorkRequest work = builder.build();
        // APPEND_OR_REPLACE runs the new request after any pending work with the same name, or
        // replaces that chain if it had failed or been cancelled, so a failed earlier run does not
        // block later ones.
        WorkManager.getInstance(context).enqueueUniqueWork(name, policy, work);
    }

    /**
     * Removes every notification that belongs to the home feature. Other features' notifications
     * are left in place because their tags neither pass NativePolicy.id nor carry the home
     * prefixes.
     */
    static void cancelNotifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                String tag = notification.getTag();
                // Home event notifications are tagged with the bare event id (see showEvents),
                // while call and reply notifications use "call:home:" and "reply:home:" prefixes.
                if (NativePolicy.id(tag) || tag != null
                        && (tag.startsWith("call:home:") || tag.startsWith("reply:home:"))) {
                    manager.cancel(tag, notification.getId());
                }
            }
        }
        // Runs even when the manager is unavailable, so CallNotifications still learns that the
        // set may have changed.
        CallNotifications.changed();
    }

    /**
     * Returns whether the stored link was removed. When the normal disconnect write fails, the
     * result of forgetAfterWriteFailure is returned instead.
     */
    static boolean disconnect(Context context) {
        boolean deleted;
        synchronized (NativeState.LOCK) {
            NativeState store = new NativeState(context);
            try {
                store.disconnect();
                deleted = true;
            } catch (Exception ignored) {
                // Notifications are cancelled even when the state write fails, so alerts for a
                // link being dropped do not linger.
                deleted = store.forgetAfterWriteFailure();
            }
            cancelNotifications(context);
        }
        // These steps run outside the lock: push auto-init is re-evaluated now that the link is
        // gone, and a linkless job is queued to process any pending revocations.
        refreshFirebase(context);
        schedule(context, "", "");
        return deleted;
    }

    /**
     * Disconnects only when the stored generation and link still match the caller's, so failures
     * from an old request cannot tear down a newer link.
     */
    static void disconnectIfCurrent(Context context, long generation, String link) {
        synchronized (NativeState.LOCK) {
            if (new NativeState(context).current(generation, link)) {
                disconnect(context);
            }
        }
    }

    /**
     * Stores a new push token on the enabled link and queues its upload. It does nothing for
     * malformed tokens, a fail-closed state, a missing or disabled link, or an unchanged token.
     */
    static void updateToken(Context context, String token) {
        if (NativeState.failClosed) {
            return;
        }
        // Accepts 20 to 4096 characters drawn from letters, digits, colon, underscore and hyphen;
        // null is rejected before the match.
        if (token == null || !token.matches("[A-Za-z0-9:_-]{20,4096}")) {
            return;
        }
        String link;
        synchronized (NativeState.LOCK) {
            // failClosed is checked again under the lock because it may have been set between the
            // first check and acquiring the lock.
            if (NativeState.failClosed) {
                return;
            }
            try {
                NativeState store = new NativeState(context);
                JSONObject state = store.read();
                JSONObject active = state.optJSONObject("active");
                if (active == null || !active.optBoolean("enabled")) {
                    return;
                }
                // An identical token causes no write and no upload, which keeps repeated getToken
                // results from queuing work.
                if (token.equals(active.optString("fcm_token"))) {
                    return;
                }
                active.put("fcm_token", token);
                store.write(state);
                link = active.getString("native_id");
                // Bumping the revision makes any getToken listener that captured the old value
                // ignore its result.
                tokenRevision++;
            } catch (Exception ignored) {
                return;
            }
        }
        // Queued outside the lock; a failed read or write returns early, so a token is only
        // uploaded after it has been saved.
        scheduleToken(context, link);
    }

    /**
     * Asks Firebase for the current token and saves it through updateToken, but only if the same
     * generation and link are still current when the answer arrives.
     */
    static void requestToken(Context context, long generation, String link) {
        synchronized (NativeState.LOCK) {
            // Nothing is requested for a stale link or when home notifications are not permitted.
            if (!new NativeState(context).current(generation, link) || !permission(context)) {
                return;
            }
            FirebaseMessaging messaging = firebase(context, true);
            if (messaging == null) {
                return;
            }
            // Example: the revision is 4 when getToken starts, and onNewToken then saves a fresh
            // token, making it 5. The older getToken answer then fails the equality check and is
            // dropped.
            long expectedTokenRevision = tokenRevision;
            messaging.getToken().addOnSuccessListener(token -> {
                synchronized (NativeState.LOCK) {
                    // The listener re-takes the state lock, so its check and the updateToken write
                    // cannot interleave with another token change.
                    if (tokenRevision == expectedTokenRevision
                            && new NativeState(context).current(generation, link)) {
                        updateToken(context, token);
                    }
                }
            });
        }
    }

    /**
     * Decides whether the stored link may be used with the given cookie session. Its side effects
     * depend on the case: none when the link is stale, notifications cleared when the cookies are
     * invalid, and a disconnect when the session no longer matches the link.
     */
    static boolean localCurrent(
            Context context, JSONObject active, long generation, NativeSession.Cookies requested) {
        NativeState store = new NativeState(context);
        String link = active.optString("native_id");
        // A stale generation or link returns false without touching notifications, since the newer
        // state owns them.
        if (!store.current(generation, link)) {
            return false;
        }
        // Missing or invalid cookies only hide notifications; the link stays stored so that a
        // later valid session can resume it.
        if (requested == null || !requested.valid) {
            cancelNotifications(context);
            return false;
        }
        // Times are in epoch seconds. A session that does not satisfy NativeSession.local for this
        // link disconnects it, guarded by the generation check.
        if (!NativeSession.local(active, requested, System.currentTimeMillis() / 1000L)) {
            disconnectIfCurrent(context, generation, link);
            return false;
        }
        return true;
    }

    /**
     * Validates the envelope that link, upgrade and Session.result attach to a server result:
     * _active, an integer _generation, and a future integer _session_until.
     */
    static boolean currentResult(Context context, JSONObject result) {
        if (result == null) {
            return false;
        }
        JSONObject active = result.optJSONObject("_active");
        // Example: a _session_until of 1000 with the clock at 1000 seconds fails, because the
        // value must be strictly greater than now.
        if (active == null || !NativeSession.integer(result.opt("_generation"))
                || !NativeSession.integer(result.opt("_session_until"))
                || result.optLong("_session_until") <= System.currentTimeMillis() / 1000L) {
            return false;
        }
        NativeSession.Cookies current = NativeApi.cookies();
        // Besides the link being current, the cookie session saved in _session must equal the live
        // cookies, so a log-out or an account switch invalidates old results.
        return localCurrent(context, active, result.optLong("_generation"), current)
                && NativeSession.storedCookies(result.optJSONObject("_session")).same(current);
    }

    /**
     * Throws 503 unless the health reply is valid, reports active, and carries exactly the same
     * expiry as the stored link.
     */
    private static void verifiedHealth(JSONObject health, JSONObject active) throws Exception {
        if (!NativeHealth.valid(health) || !health.optBoolean("active")
                || health.optLong("expires") != active.optLong("expires")) {
            throw new NativeApi.Failure(503);
        }
    }

    /**
     * Links this installation to home hid for accountId. The steps run in order: revoke leftovers,
     * check the login, get a one-time grant, redeem it for a credential, verify the session again,
     * optionally enroll trust, then commit under the lock. On success it returns a result envelope
     * in the shape checked by currentResult.
     */
    static JSONObject link(
            Context context, String hid, String accountId, long generation, BooleanSupplier shouldRun)
            throws Exception {
        NativeState store = new NativeState(context);
        // A one-element array lets the lambdas below see the cookie snapshot after it is replaced
        // with the post-grant cookies.
        NativeSession.Cookies[] exchange = {NativeApi.cookies()};
        String login = exchange[0].login;
        // stable holds while the caller still wants the work, the state is not fail-closed and no
        // other link or disconnect has changed the generation.
        BooleanSupplier stable = () -> shouldRun.getAsBoolean() && !NativeState.failClosed
                && store.generation() == generation;
        // fresh additionally requires that the live cookies have not changed since the latest
        // snapshot.
        BooleanSupplier fresh = () -> stable.getAsBoolean() && exchange[0].same(NativeApi.cookies());
        NativeApi api = new NativeApi(fresh, () -> exchange[0]);
        // Pending revocations are attempted first, and a non-settling failure from them aborts the
        // link before any new grant is requested.
        revokePending(context, stable);
        JSONObject status = api.web("native_status", new JSONObject());
        // The status must strictly match the expected account and the snapshot cookies; otherwise
        // the call fails with 401.
        if (!fresh.getAsBoolean() || !NativeSession.strictLogin(status, accountId, exchange[0])) {
            throw new NativeApi.Failure(401);
        }
        // Whether the server offered trust is noted before redeeming, so a server that stops
        // offering it after redemption is caught below.
        boolean trustedOffered = NativeHealth.feature(status, "native_trust_v1");
        // A random 32-unit nonce is sent with both the grant and redeem calls, binding the
        // redemption to this grant request.
        String nonce = NativeState.random(32);
        JSONObject local = store.read();
        JSONObject grant = api.web("native_grant", new JSONObject()
                .put("hid", hid).put("nonce", nonce)
                .put("installation_id", local.getString("installation_id"))
                .put("label", "Evsalio Android")
                .put("package", "nl.evsalio.home.dev"));
        // The grant call may change cookies, so they are read again and must stay valid and for
        // the same login before they replace the snapshot.
        NativeSession.Cookies nativeCookies = NativeApi.cookies();
        if (!stable.getAsBoolean() || !nativeCookies.valid || !login.equals(nativeCookies.login)) {
            throw new NativeApi.Failure(409);
        }
        exchange[0] = nativeCookies;
        // The grant must pass NativePolicy.secret and must not have expired, in epoch seconds, or
        // the call fails with 410.
        if (!NativePolicy.secret(grant.optString("grant"))
                || grant.optLong("expires") <= System.currentTimeMillis() / 1000L) {
            throw new NativeApi.Failure(410);
        }
        JSONObject active = api.nativeCall("redeem", null, new JSONObject()
                .put("hid", hid).put("grant", grant.getString("grant"))
                .put("nonce", nonce)
                .put("installation_id", local.getString("installation_id")));
        // Every identity field of the redeemed link is checked against the request before the
        // credential is trusted; any mismatch fails with 503, and this check comes before the try,
        // so no revocation is queued for it.
        if (!NativePolicy.id(active.optString("native_id"))
                || !NativePolicy.secret(active.optString("credential"))
                || !hid.equals(active.optString("hid"))
                || !accountId.equals(active.optString("account_id"))
                || !NativePolicy.id(active.optString("device_id"))
                || active.optLong("expires") <= System.currentTimeMillis() / 1000L) {
            throw new NativeApi.Failure(503);
        }
        // The login hash from before the grant is stored with the link, along with the enabled
        // flag and the link time in epoch seconds.
        active.put("login_hash", login).put("enabled", true)
                .put("linked_at", System.currentTimeMillis() / 1000L);
        // From here on the server has issued a credential, so any failure before the commit must
        // queue it for revocation in the finally block.
        boolean committed = false;
        try {
            JSONObject afterRedeem = api.web("native_status", new JSONObject());
            if (!fresh.getAsBoolean() || !NativeSession.strictLogin(afterRedeem, accountId, nativeCookies)) {
                throw new NativeApi.Failure(409);
            }
            boolean trustedSupported = NativeHealth.feature(afterRedeem, "native_trust_v1");
            // Trust offered before redemption but missing after it is treated as a server
            // inconsistency (503), not a silent downgrade.
            if (trustedOffered && !trustedSupported) {
                throw new NativeApi.Failure(503);
            }
            // In the trusted path, health support is required, the device proof must be clean
            // (status 0), the health reply must match, and status is fetched again before enroll
            // adds trust fields to the record.
            if (trustedSupported) {
                if (!NativeHealth.feature(afterRedeem, "native_health_v1")) {
                    throw new NativeApi.Failure(503);
                }
                if (NativeSession.proofStatus(
                                afterRedeem, active, false, System.currentTimeMillis() / 1000L) != 0) {
                    throw new NativeApi.Failure(409);
                }
                JSONObject health = api.nativeCall("health", active, new JSONObject());
                verifiedHealth(health, active);
                afterRedeem = api.web("native_status", new JSONObject());
                if (!fresh.getAsBoolean()) {
                    throw new NativeApi.Failure(409);
                }
                // enroll returns the record that is committed, so its trusted fields are what
                // later Session checks use.
                active = NativeSession.enroll(active, afterRedeem, nativeCookies, System.currentTimeMillis() / 1000L);
            }
            // The final freshness and session checks share the lock with the write, so no
            // disconnect or generation change can slip between them; the seen map is reset for the
            // new link.
            synchronized (NativeState.LOCK) {
                if (!fresh.getAsBoolean()
                        || !NativeSession.local(active, nativeCookies, System.currentTimeMillis() / 1000L)) {
                    throw new NativeApi.Failure(409);
                }
                JSONObject state = store.read();
                state.put("active", active).put("seen", new JSONObject());
                store.write(state);
                committed = true;
            }
        } finally {
            // Any exception after redemption, including 409 from the commit checks, queues the
            // issued credential for revocation; queueRevocation may itself throw and hide the
            // original error.
            if (!committed) {
                queueRevocation(context, active);
            }
        }
        requestToken(context, generation, active.getString("native_id"));
        schedule(context, active.getString("native_id"), "");
        // For a trusted link the session lasts until the earlier of the link expiry and the trust
        // expiry; otherwise the link expiry alone.
        long session = NativeSession.trusted(active)
                ? Math.min(active.getLong("expires"), active.getLong("trusted_expires"))
                : active.getLong("expires");
        return new JSONObject().put("_active", active).put("_generation", generation)
                .put("_session", nativeCookies.json()).put("_session_until", session);
    }

    /**
     * Moves a stored legacy link to the trusted form without relinking, and raises the generation
     * by one so that work tied to the old generation stops.
     */
    static JSONObject upgrade(Context context, BooleanSupplier shouldRun) throws Exception {
        NativeState store = new NativeState(context);
        JSONObject state = store.read();
        JSONObject active = state.optJSONObject("active");
        // Only a stored link that NativeSession.legacy accepts can be upgraded; anything else
        // fails with 409.
        if (active == null || !NativeSession.legacy(active)) {
            throw new NativeApi.Failure(409);
        }
        long generation = state.getLong("generation");
        String link = active.getString("native_id");
        // The Session snapshots the current cookies, so every call below must keep using that same
        // cookie session.
        Session session = new Session(context, active, generation, shouldRun);
        try {
            JSONObject before = session.check();
            if (!NativeHealth.feature(before, "native_trust_v1")
                    || !NativeHealth.feature(before, "native_health_v1")) {
                throw new NativeApi.Failure(503);
            }
            // The device proof must be clean and the cookie session must carry a trusted secret
            // before any native call is made.
            if (NativeSession.proofStatus(before, active, false, System.currentTimeMillis() / 1000L) != 0
                    || !NativePolicy.secret(session.cookies.trusted)) {
                throw new NativeApi.Failure(409);
            }
            JSONObject health = session.api.nativeCall("health", active, new JSONObject());
            verifiedHealth(health, active);
            JSONObject after = session.check();
            // addExact throws ArithmeticException on overflow instead of wrapping, and that
            // exception is not a NativeApi.Failure, so the catch below does not handle it.
            long updatedGeneration = Math.addExact(generation, 1);
            JSONObject enrolled;
            // require runs under the lock just before the write, and the record is read again and
            // must still be legacy, so a parallel upgrade or relink makes this call fail with 409.
            synchronized (NativeState.LOCK) {
                session.require();
                state = store.read();
                JSONObject current = state.getJSONObject("active");
                if (!NativeSession.legacy(current)) {
                    throw new NativeApi.Failure(409);
                }
                enrolled = NativeSession.enroll(
                        current, after, session.cookies, System.currentTimeMillis() / 1000L);
                // Writing the new generation makes every Session built on the old value fail
                // require from this point.
                state.put("active", enrolled).put("generation", updatedGeneration);
                store.write(state);
            }
            // Token and sync work are queued with the new generation, so they match the committed
            // state.
            requestToken(context, updatedGeneration, link);
            schedule(context, link, "");
            long until = Math.min(enrolled.getLong("expires"), enrolled.getLong("trusted_expires"));
            return new JSONObject().put("_active", enrolled).put("_generation", updatedGeneration)
                    .put("_session", session.cookies.json()).put("_session_until", until);
        } catch (NativeApi.Failure failure) {
            // Only authorization failures disconnect; other failures leave the legacy link stored
            // and are rethrown.
            if (failure.authorization()) {
                disconnectIfCurrent(context, generation, link);
            }
            throw failure;
        }
    }

    /**
     * Appends a credential to the bounded pending list so that a later worker run can revoke it,
     * then queues a linkless job to do so.
     */
    private static void queueRevocation(Context context, JSONObject active) throws Exception {
        synchronized (NativeState.LOCK) {
            NativeState store = new NativeState(context);
            JSONObject state = store.read();
            JSONArray pending = state.optJSONArray("pending");
            if (pending == null) {
                pending = new JSONArray();
            }
            // Keeps at most the last 7 existing entries plus the new one. Example: with 10
            // pending, copying starts at index 3, keeps indexes 3 to 9, and then adds the new
            // entry, for 8 in all.
            JSONArray bounded = new JSONArray();
            for (int index = Math.max(0, pending.length() - 7); index < pending.length(); index++) {
                bounded.put(pending.get(index));
            }
            bounded.put(new JSONObject()
                    .put("native_id", active.getString("native_id"))
                    .put("hid", active.getString("hid"))
                    .put("credential", active.getString("credential"))
                    .put("until", active.getLong("expires")));
            state.put("pending", bounded);
            store.write(state);
        }
        // Queued after the write and outside the lock, so the worker sees the new entry.
        schedule(context, "", "");
    }

    /**
     * Tries to revoke each queued credential and removes an entry once it is settled. It stops
     * early when shouldRun turns false and rethrows any failure that does not settle.
     */
    static void revokePending(Context context, BooleanSupplier shouldRun) throws Exception {
        NativeState store = new NativeState(context);
        JSONArray pending = store.read().optJSONArray("pending");
        if (pending == null) {
            return;
        }
        // Iterates the list read at the start; entries added meanwhile are left for a later run.
        for (int index = 0; index < pending.length() && shouldRun.getAsBoolean(); index++) {
            JSONObject candidate = pending.getJSONObject(index);
            // An entry whose expiry has passed is dropped without any server call, since the
            // credential has lapsed.
            boolean settled = candidate.optLong("until") <= System.currentTimeMillis() / 1000L;
            if (!settled) {
                try {
                    new NativeApi(shouldRun).nativeCall("revoke", candidate, new JSONObject());
                    settled = true;
                } catch (NativeApi.Failure failure) {
                    // Authorization failures and 404 also settle an entry, because the credential
                    // is already unusable or unknown; any other status stops the loop and is
                    // rethrown, keeping the remaining entries.
                    if (failure.authorization() || failure.status == 404) {
                        settled = true;
                    } else {
                        throw failure;
                    }
                }
            }
            // Removal reads the list again under the lock and filters by credential, so entries
            // queued by another thread in the meantime survive.
            if (settled) {
                synchronized (NativeState.LOCK) {
                    JSONObject state = store.read();
                    JSONArray current = state.optJSONArray("pending");
                    JSONArray remaining = new JSONArray();
                    if (current != null) {
                        for (int location = 0; location < current.length(); location++) {
                            // Every entry with the same credential is removed, so duplicate
                            // entries for one credential clear together.
                            if (!candidate.optString("credential").equals(
                                    current.getJSONObject(location).optString("credential"))) {
                                remaining.put(current.get(location));
                            }
                        }
                    }
                    state.put("pending", remaining);
                    store.write(state);
                }
            }
        }
    }

    /**
     * Sends one stored home reply through the native API and returns the server receipt. It fails
     * with 410 when the reply is no longer sendable, 409 when the session goes stale, and 503 when
     * the receipt does not match.
     */
    static JSONObject sendReply(Context context, JSONObject item, BooleanSupplier shouldRun) throws Exception {
        ReplyStore store = new ReplyStore(context);
        JSONObject reply = new JSONObject(item.getString("wire"));
        NativeState identity = new NativeState(context);
        JSONObject active = identity.read().optJSONObject("active");
        // -1 is used when the item has no local generation.
        long generation = item.optLong("local_generation", -1);
        // The item must still be current in the reply store, its reply must fit the stored active
        // link, and it must still be recoverable at the current epoch second.
        if (!store.current(item) || !ReplyPolicy.active(reply, active)
                || !ReplyPolicy.recoverable(item, System.currentTimeMillis() / 1000L)) {
            throw new NativeApi.Failure(410);
        }
        // Exceptions from the reply store are treated as "stop" rather than propagated, so the
        // session simply becomes disallowed.
        BooleanSupplier check = () -> {
            try {
                return shouldRun.getAsBoolean() && store.current(item);
            } catch (Exception failure) {
                return false;
            }
        };
        // The Session is built even when the stored link is null; it reads the link with
        // optString, so a null record would throw here.
        Session session = new Session(context, active, generation, check);
        session.check();
        // require runs before and after the send, so a log-out or relink during the call turns the
        // result into a 409 instead of a receipt.
        session.require();
        JSONObject result = session.api.homeReply(active, item.getString("wire"));
        session.require();
        // The item is checked again after sending; if it was removed meanwhile, or the receipt
        // does not match the wire reply, the call fails with 503.
        if (!store.current(item) || !ReplyPolicy.receipt(reply, result)) {
            throw new NativeApi.Failure(503);
        }
        return result;
    }

    /**
     * One sync for the stored link, optionally naming an event. It returns null when there is
     * nothing to do (fail-closed, no enabled link, another link expected, stale or mismatched
     * session, or server says inactive) and otherwise returns the server result wrapped by
     * Session.result.
     */
    static JSONObject sync(Context context, String expectedLink, String event, BooleanSupplier shouldRun) throws Exception {
        if (NativeState.failClosed) {
            return null;
        }
        NativeState store = new NativeState(context);
        JSONObject state = store.read();
        JSONObject active = state.optJSONObject("active");
        if (active == null || !active.optBoolean("enabled")) {
            return null;
        }
        String link = active.getString("native_id");
        long generation = state.getLong("generation");
        // An empty expectedLink accepts whatever link is stored; a different link means the queued
        // work is for a link that no longer exists.
        if (!expectedLink.isEmpty() && !expectedLink.equals(link)) {
            return null;
        }
        // Invalid cookies throw 503, unlike the stale cases that return null, presumably so the
        // caller can retry later.
        NativeSession.Cookies currentCookies = NativeApi.cookies();
        if (!currentCookies.valid) {
            throw new NativeApi.Failure(503);
        }
        // localCurrent is called with the same cookies snapshot that was just validated.
        if (!localCurrent(context, active, generation, currentCookies)) {
            return null;
        }
        Session session = new Session(context, active, generation, shouldRun);
        try {
            // registered refreshes session.active from storage and uploads the token; a null here
            // means the link was disabled or removed meanwhile.
            if (registered(context, session) == null) {
                return null;
            }
            JSONObject body = new JSONObject();
            if (!event.isEmpty()) {
                body.put("event", event);
            }
            // Uses session.active rather than the local active, so the call carries the record
            // re-read inside registered.
            JSONObject result = session.api.nativeCall("sync", session.active, body);
            // A reply that does not say active is treated as the server ending the link, and it is
            // disconnected if still current.
            if (!result.optBoolean("active")) {
                disconnectIfCurrent(context, generation, link);
                return null;
            }
            return session.result(result);
        } catch (NativeApi.Failure failure) {
            if (failure.authorization()) {
                disconnectIfCurrent(context, generation, link);
            }
            throw failure;
        }
    }

    /**
     * Runs the status check, re-reads the enabled link into the session under the state lock, and
     * uploads its push token with the current permission flag. It returns the status, or null when
     * the link is gone or disabled.
     */
    private static JSONObject registered(Context context, Session session) throws Exception {
        // Holding TOKEN_LOCK across the check and the upload keeps concurrent sync and health
        // calls from sending token updates out of order.
        synchronized (TOKEN_LOCK) {
            session.require();
            JSONObject status = session.check();
            // The re-read picks up a token that updateToken saved after the caller first read the
            // state.
            synchronized (NativeState.LOCK) {
                session.require();
                session.active = session.store.read().optJSONObject("active");
                if (session.active == null || !session.active.optBoolean("enabled")) {
                    return null;
                }
            }
            // With no stored token, no upload happens, but the status is still returned.
            String token = session.active.optString("fcm_token");
            if (!token.isEmpty()) {
                // The enabled flag reports whether home notifications are currently permitted, so
                // the server can stop sending to a device whose user blocked them.
                session.api.nativeCall("token", session.active, new JSONObject()
                        .put("fcm_token", token).put("enabled", permission(context)));
            }
            session.require();
            return status;
        }
    }

    /**
     * Runs a health probe, or a server-side check round when check is true, for the stored link.
     * The reply also reports which optional features the server supports and whether a legacy link
     * can be upgraded.
     */
    static JSONObject health(Context context, boolean check, BooleanSupplier shouldRun) throws Exception {
        if (NativeState.failClosed) {
            return null;
        }
        NativeState store = new NativeState(context);
        JSONObject state = store.read();
        JSONObject active = state.optJSONObject("active");
        if (active == null || !active.optBoolean("enabled")) {
            return null;
        }
        String link = active.getString("native_id");
        long generation = state.getLong("generation");
        NativeSession.Cookies currentCookies = NativeApi.cookies();
        if (!currentCookies.valid) {
            throw new NativeApi.Failure(503);
        }
        if (!localCurrent(context, active, generation, currentCookies)) {
            return null;
        }
        Session session = new Session(context, active, generation, shouldRun);
        try {
            JSONObject status = registered(context, session);
            if (status == null) {
                return null;
            }
            // check support counts only when health is also supported.
            boolean healthSupported = NativeHealth.feature(status, "native_health_v1");
            boolean checkSupported = healthSupported && NativeHealth.feature(status, "native_check_v1");
            boolean trustSupported = NativeHealth.feature(status, "native_trust_v1");
            // An upgrade is offered only for a legacy link, on a server with trust, with a trusted
            // cookie secret and a clean device proof.
            boolean migrationAvailable = NativeSession.legacy(session.active) && trustSupported
                    && NativePolicy.secret(session.cookies.trusted)
                    && NativeSession.proofStatus(status, session.active, false, System.currentTimeMillis() / 1000L) == 0;
            // Servers without health support get a synthetic reply with every support flag false
            // except the trust flag, which is reported as found.
            if (!healthSupported) {
                return session.result(new JSONObject()
                        .put("_supported", false).put("_check_supported", false)
                        .put("_trust_supported", trustSupported).put("_upgrade_available", false));
            }
            // A check round needs server support, Firebase options and notification permission;
            // otherwise its notification could never arrive, so the call fails with 409 before
            // calling the server.
            if (check && (!checkSupported || !configured() || !permission(context))) {
                throw new NativeApi.Failure(409);
            }
            // The reply must be valid per NativeHealth and report active; an inactive reply
            // disconnects the link like in sync.
            JSONObject result = session.api.nativeCall(check ? "check" : "health", session.active, new JSONObject());
            if (!NativeHealth.valid(result)) {
                throw new NativeApi.Failure(503);
            }
            if (!result.optBoolean("active")) {
                disconnectIfCurrent(context, generation, link);
                return null;
            }
            return session.result(result.put("_supported", true)
                    .put("_check_supported", checkSupported)
                    .put("_trust_supported", trustSupported)
                    .put("_upgrade_available", migrationAvailable));
        } catch (NativeApi.Failure failure) {
            if (failure.authorization()) {
                disconnectIfCurrent(context, generation, link);
            }
            throw failure;
        }
    }

    /**
     * Confirms to the server that a check notification was opened: first a delivery receipt, then
     * a check_opened call whose reply must say opened and explicitly report no human confirmation.
     */
    static void openedCheck(Context context, JSONObject result, JSONObject event, BooleanSupplier shouldRun)
            throws Exception {
        // Only events of kind "check" are accepted; a null result or event also fails with 410.
        if (result == null || event == null || !"check".equals(event.optString("kind"))) {
            throw new NativeApi.Failure(410);
        }
        JSONObject active = result.getJSONObject("_active");
        long generation = result.getLong("_generation");
        String link = active.getString("native_id");
        String eventId = event.optString("event");
        // The event must pass the same NativePolicy.notification test used when posting, against
        // the stored hid and the current epoch second.
        if (!NativePolicy.notification(eventId, event.optString("hid"), active.getString("hid"),
                event.optString("sid"), event.optString("kind"), event.optLong("expires"),
                System.currentTimeMillis() / 1000L)) {
            throw new NativeApi.Failure(410);
        }
        if (!currentResult(context, result)) {
            throw new NativeApi.Failure(409);
        }
        // This session also requires the result envelope to stay current, so a relink during the
        // calls stops them.
        Session session = new Session(
                context, active, generation,
                () -> shouldRun.getAsBoolean() && currentResult(context, result));
        try {
            session.check();
            JSONObject receipt = session.api.nativeCall(
                    "receipt", active, new JSONObject().put("event", eventId));
            // Boolean.TRUE.equals rejects missing, string or numeric values, so only a real JSON
            // true passes.
            if (!Boolean.TRUE.equals(receipt.opt("recorded"))) {
                throw new NativeApi.Failure(503);
            }
            JSONObject opened = session.api.nativeCall(
                    "check_opened", active, new JSONObject().put("event", eventId));
            // human_confirmation must be a JSON false, not just absent; any other shape fails with
            // 503.
            if (!Boolean.TRUE.equals(opened.opt("opened"))
                    || !Boolean.FALSE.equals(opened.opt("human_confirmation"))) {
                throw new NativeApi.Failure(503);
            }
            session.require();
        } catch (NativeApi.Failure failure) {
            // Only 401 and 403 disconnect here; every failure is rethrown to the caller.
            if (failure.status == 401 || failure.status == 403) {
                disconnectIfCurrent(context, generation, link);
            }
            throw failure;
        }
    }

    /**
     * Posts notifications for the events in a sync or health result and sends a delivery receipt
     * for each one posted or already handled. The whole run stops when the result or shouldRun
     * stops being current.
     */
    static void showEvents(Context context, JSONObject result, BooleanSupplier shouldRun) throws Exception {
        if (result == null) {
            return;
        }
        // Call notifications for home are reconciled first, before the event list is even checked.
        CallNotifications.reconcile(context, "home", result, shouldRun);
        NativeState store = new NativeState(context);
        JSONObject active = result.getJSONObject("_active");
        String link = active.getString("native_id");
        long generation = result.getLong("_generation");
        JSONArray events = result.optJSONArray("events");
        // A missing list or one with more than 96 events is ignored entirely, so nothing is posted
        // or withdrawn.
        if (events == null || events.length() > 96) {
            return;
        }
        // The withdraw pass runs under the state lock against a fresh currentResult check.
        synchronized (NativeState.LOCK) {
            if (!currentResult(context, result) || !shouldRun.getAsBoolean()) {
                return;
            }
            // Collects ids of events that still pass the notification policy now; invalid or
            // expired events are left out, so their notifications get withdrawn.
            Set<String> activeIds = new HashSet<>();
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                if (event != null && NativePolicy.notification(event.optString("event"), event.optString("hid"),
                        active.getString("hid"), event.optString("sid"), event.optString("kind"),
                        event.optLong("expires"), System.currentTimeMillis() / 1000L)) {
                    activeIds.add(event.optString("event"));
                }
            }
            // Withdraw notifications whose events are no longer reported as valid.
            JSONObject seen = store.read().optJSONObject("seen");
            // Seen keys are event ids, matching the tag and the id 0 used by notify below, so
            // cancel(stale, 0) removes exactly that notification.
            NotificationManager managerCleanup = context.getSystemService(NotificationManager.class);
            if (seen != null && managerCleanup != null) {
                Iterator<String> staleNotifications = seen.keys();
                while (staleNotifications.hasNext()) {
                    String stale = staleNotifications.next();
                    if (!activeIds.contains(stale)) {
                        managerCleanup.cancel(stale, 0);
                    }
                }
            }
        }
        // The posting loop re-checks shouldRun and currentResult before each event.
        for (int index = 0; index < events.length() && shouldRun.getAsBoolean()
                && currentResult(context, result); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event == null) {
                continue;
            }
            // When the server reports call_actions as true, call events are not posted here at
            // all.
            if (Boolean.TRUE.equals(result.opt("call_actions")) && "call".equals(event.optString("kind"))) {
                continue;
            }
            String eventId = event.optString("event");
            long expires = event.optLong("expires");
            if (!NativePolicy.notification(eventId, event.optString("hid"), active.getString("hid"),
                    event.optString("sid"), event.optString("kind"), expires,
                    System.currentTimeMillis() / 1000L)) {
                continue;
            }
            // posted decides whether a receipt is sent after the lock is released; it stays false
            // when permission or the channel blocks posting.
            boolean posted = false;
            synchronized (NativeState.LOCK) {
                if (!currentResult(context, result) || !shouldRun.getAsBoolean()) {
                    return;
                }
                JSONObject seen = store.read().optJSONObject("seen");
                // An event is posted when the server did not mark it processed and it is not in
                // seen with an expiry still in the future; seen stores expiry seconds by event id.
                if (!event.optBoolean("already_processed")
                        && (seen == null || seen.optLong(eventId) <= System.currentTimeMillis() / 1000L)) {
                    // Without permission nothing is posted and no receipt is sent, so the event
                    // can be delivered again later.
                    if (permission(context)) {
                        channel(context);
                        boolean check = "check".equals(event.optString("kind"));
                        boolean call = "call".equals(event.optString("kind"));
                        String call_basis = event.optString("basis");
                        String call_ring_key_candidate = (call ? "call:" : "chat:") + event.optString("hid") + ":"
                                + call_basis;
                        // The ring key combines the kind, hid and basis; it counts as already
                        // claimed only for call events whose basis passes NativePolicy.id and is
                        // found in DoorbellPlayer.RECENT at the current uptime.
                        boolean call_ring_claimed = call && NativePolicy.id(call_basis)
                                && DoorbellPlayer.RECENT.contains(
                                        call_ring_key_candidate, SystemClock.elapsedRealtime());
                        // Calls always use the doorbell channel. Other events use the quiet
                        // channel while the app is in the foreground, except check events, which
                        // keep the main channel so that they still alert.
                        String channel = call ? DOORBELL_CHANNEL
                                : foreground && !check ? QUIET_CHANNEL : CHANNEL;
                        NotificationManager manager = context.getSystemService(NotificationManager.class);
                        NotificationChannel selectedChannel = manager == null ? null
                                : manager.getNotificationChannel(channel);
                        // A missing or blocked channel skips the event without a receipt.
                        if (manager == null || selectedChannel == null
                                || selectedChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            continue;
                        }
                        // The action includes the event id, so each event gets its own
                        // PendingIntent; with request code 0 and the same action they would
                        // otherwise overwrite each other.
                        Intent open = new Intent(context, MainActivity.class)
                                .setAction("nl.evsalio.home.NATIVE." + eventId).addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .putExtra(EXTRA_LINK, link).putExtra(EXTRA_EVENT, eventId);
                        // FLAG_IMMUTABLE stops the receiver from altering the extras, and
                        // FLAG_UPDATE_CURRENT refreshes them if an intent with the same action
                        // already exists.
                        PendingIntent action = PendingIntent.getActivity(
                                context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        // The timeout turns the remaining lifetime from seconds into milliseconds
                        // with a floor of 1. Example: expires 90 seconds from now gives 90000 ms,
                        // while an expiry already past gives 1 ms, so the notification goes away
                        // at once.
                        Notification.Builder builder = new Notification.Builder(
                                NativeLocale.context(context), channel).setSmallIcon(R.drawable.ic_evsalio)
                                .setContentTitle(call ? NativeLocale.text(context, R.string.call_doorbell_title)
                                        : NativeLocale.text(context, check ? R.string.native_check_title
                                                : R.string.native_title))
                                .setContentText(call
                                        ? NativeLocale.text(context, R.string.call_doorbell_open)
                                        : NativeLocale.text(context, check ? R.string.native_check_notification
                                                : R.string.native_notification))
                                .setVisibility(Notification.VISIBILITY_PRIVATE)
                                .setCategory(call ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE)
                                .setContentIntent(action).setAutoCancel(true).setOnlyAlertOnce(true)
                                .setTimeoutAfter(Math.max(1L, (expires - System.currentTimeMillis() / 1000) * 1000L));
                        // ReplyCoordinator may add a reply action; null means this event gets
                        // none.
                        Notification.Action reply = ReplyCoordinator.action(context, result, event);
                        if (reply != null) {
                            builder.addAction(reply);
                        }
                        Notification notification = builder.build();
                        // Checks run again right before notify, because building the notification
                        // took time during which the link could change.
                        try {
                            if (!currentResult(context, result)) {
                                return;
                            }
                            if (!shouldRun.getAsBoolean()) {
                                return;
                            }
                            // Event id as tag with id 0 makes a repeat post replace the earlier
                            // one instead of stacking.
                            manager.notify(eventId, 0, notification);
                            posted = true;
                            if (call || check) {
                                ReceptionDiagnostics.posted(
                                        context, "home", generation, link, call ? "call" : "check");
                            }
                            // The ring key is claimed only after a successful post, so a failed
                            // post does not suppress a later ring for the same basis.
                            if (call && !call_ring_claimed && NativePolicy.id(call_basis)) {
                                DoorbellPlayer.RECENT.claim(
                                        call_ring_key_candidate, SystemClock.elapsedRealtime());
                            }
                            // If the link changed while posting, the notification just shown is
                            // cancelled and the run stops without recording it as seen.
                            if (!currentResult(context, result) || !shouldRun.getAsBoolean()) {
                                manager.cancel(eventId, 0);
                                return;
                            }
                            // Recording the expiry in seen is what keeps later syncs from
                            // reposting this event until it expires.
                            store.seen(generation, link, eventId, expires);
                        } catch (SecurityException ignored) {
                            continue;
                        }
                    }
                } else {
                    // Already handled earlier; only the receipt is still sent.
                    posted = true;
                }
            }
            // Receipts are sent outside the state lock, since the network call may be slow.
            if (!posted || !currentResult(context, result)) {
                continue;
            }
            try {
                // The receipt is aborted when the result stops being current during the call.
                NativeApi receiptApi = new NativeApi(() -> shouldRun.getAsBoolean() && currentResult(context, result));
                receiptApi.nativeCall("receipt", active, new JSONObject().put("event", eventId));
            } catch (NativeApi.Failure failure) {
                // 401 and 403 disconnect the still-current link; 410, an event the server no
                // longer knows, is tolerated and the loop goes on, while other failures are
                // rethrown.
                if (failure.status == 401 || failure.status == 403) {
                    disconnectIfCurrent(context, generation, link);
                }
                if (failure.status != 410) {
                    throw failure;
                }
            }
        }
    }

    /**
     * One request context tied to a stored link, a generation and the cookies present when it was
     * built. Every API call through it is gated by allowed, so a log-out, relink, cookie change or
     * session expiry stops further calls.
     */
    private static final class Session {
        final Context context;
        final NativeState store;
        /**
         * Not final: registered replaces it with the record re-read from storage.
         */
        JSONObject active;
        final long generation;
        final String link;
        final BooleanSupplier shouldRun;
        final NativeSession.Cookies cookies;
        final NativeApi api;
        /**
         * Session end in epoch seconds; it starts at the link expiry and check may lower it to the
         * trusted device expiry.
         */
        long until;

        /**
         * The link id and cookies are captured once, so later changes to storage or cookies show
         * up as mismatches instead of being followed.
         */
        Session(Context context, JSONObject active, long generation, BooleanSupplier shouldRun) {
            this.context = context;
            this.store = new NativeState(context);
            this.active = active;
            this.generation = generation;
            this.link = active.optString("native_id");
            this.shouldRun = shouldRun;
            this.cookies = NativeApi.cookies();
            this.until = active.optLong("expires");
            // The API checks allowed before it acts and always sends the captured cookies, never
            // newer ones.
            this.api = new NativeApi(this::allowed, () -> cookies);
        }

        /**
         * Allowed only while shouldRun holds, the generation and link are still current,
         * localCurrent accepts the live cookies, the live cookies match the captured ones, and
         * until is still in the future.
         */
        boolean allowed() {
            if (!shouldRun.getAsBoolean() || !store.current(generation, link)) {
                return false;
            }
            NativeSession.Cookies current = NativeApi.cookies();
            return localCurrent(context, active, generation, current)
                    && cookies.same(current)
                    && until > System.currentTimeMillis() / 1000L;
        }

        /**
         * Turns any failed allowed check into a 409, which callers treat as stale rather than as
         * an authorization error.
         */
        void require() throws NativeApi.Failure {
            if (!allowed()) {
                throw new NativeApi.Failure(409);
            }
        }

        /**
         * Fetches native_status and lets NativeSession.status judge it against the link and
         * cookies, with require before and after the network call and once more at the end.
         */
        JSONObject check() throws Exception {
            require();
            JSONObject status = api.web("native_status", new JSONObject());
            require();
            // A decision of 0 means the status is acceptable; any other value is used as the
            // failure status.
            int decision = NativeSession.status(status, active, cookies, System.currentTimeMillis() / 1000L);
            if (decision != 0) {
                // 401 disconnects the link if still current; other rejections only hide
                // notifications and keep the link.
                if (decision == 401) {
                    disconnectIfCurrent(context, generation, link);
                } else {
                    cancelNotifications(context);
                }
                // A 503 from a server without the trust feature carries the reason
                // "native_trust_required" so callers can tell it apart from an ordinary outage.
                throw new NativeApi.Failure(
                        decision, decision == 503 && !NativeHealth.feature(status, "native_trust_v1")
                                ? "native_trust_required" : "");
            }
            // Trusted links cannot outlive their trusted device. Example: a link expiring at 5000
            // with trusted_device expires 3000 gives until = 3000.
            if (NativeSession.trusted(active)) {
                until = Math.min(until, status.getJSONObject("trusted_device").getLong("expires"));
            }
            require();
            return status;
        }

        /**
         * Adds the envelope fields that currentResult later checks, after a final require, so a
         * stale session never produces a result that looks current.
         */
        JSONObject result(JSONObject result) throws Exception {
            require();
            return result.put("_active", active)
                    .put("_generation", generation)
                    .put("_session", cookies.json())
                    .put("_session_until", until);
        }
    }
}
