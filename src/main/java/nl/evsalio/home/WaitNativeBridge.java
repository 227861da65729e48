/*
 * Connects a WebView page to WaitNativeEngine through two web message listeners, one for each
 * protocol version. A request must pass frame, origin, size and policy checks. stop and preference
 * then run at once, while enable, test and status go to a one-thread executor, and their results
 * are posted back to the main thread. The document counter, actionRevision and the
 * resumed/destroyed flags are checked again at every hop, so replies for an old page, a superseded
 * mutation or a paused activity are dropped. A manual enable may first ask for the notification
 * permission and park a continuation until the result arrives and the activity is resumed.
 */
package nl.evsalio.home;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class WaitNativeBridge {
    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker plus a queue of three allows at most four background tasks. A fifth is rejected
     * and answered "BUSY".
     */
    private final ThreadPoolExecutor network = new ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(3));
    private final BooleanSupplier interactive;
    private final ActivityResultLauncher<String> permission;
    private final ComponentActivity activity;
    private WebView web;
    /**
     * Each request captures this value when it arrives. A page start or destroy increments it, so
     * every reply still pending for the old value is dropped.
     */
    private volatile long document;
    private volatile long actionRevision;
    private volatile boolean resumed;
    private volatile boolean destroyed;
    private Runnable permissionReturn;
    private boolean permissionResolved;

    WaitNativeBridge(ComponentActivity activity, BooleanSupplier interactive) {
        this.activity = activity;
        context = activity.getApplicationContext();
        this.interactive = interactive;
        // The callback ignores the granted flag. The parked continuation checks
        // notificationsAllowed again itself, and delivery waits for the activity to be resumed.
        permission = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> { permissionResolved = true; deliverPermission(); });
    }

    void foreground(boolean value) {
        resumed = value;
        // On resume, engine state is restored and any permission result that arrived while paused
        // is delivered.
        if (value) { WaitNativeEngine.restore(context); deliverPermission(); }
    }

    // Runs the pending continuation only once the permission result is in and the activity is resumed.
    private void deliverPermission() {
        if (!resumed || destroyed || !permissionResolved) return;
        Runnable continuation = permissionReturn;
        permissionReturn = null;
        permissionResolved = false;
        if (continuation != null) ui.post(continuation);
    }

    void pageStarted() {
        document++;
        // A new page discards any parked permission continuation and advances actionRevision, so
        // no mutation started on the old page can finish.
        permissionReturn = null; permissionResolved = false; actionRevision++;
    }

    void attach(WebView value) {
        web = value;
        // Without WEB_MESSAGE_LISTENER support no listener is registered, and the page gets no
        // bridge.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        listen("EvsalioWaitNotify", 2);
        listen("EvsalioWait", 1);
    }

    private void listen(String name, int protocol) {
        WebViewCompat.addWebMessageListener(web, name, Collections.singleton("https://app.example"), (view, message, origin, mainFrame, reply) -> {
            // The sender must be the main frame with an origin accepted by DoorbellPolicy, on top
            // of the listener's allowed-origin rule. The activity must also be resumed and
            // interactive.
            if (!mainFrame || !DoorbellPolicy.origin(origin.toString()) || !resumed || destroyed || !interactive.getAsBoolean()) return;
            try {
                String raw = message.getData();
                // Messages longer than 1024 characters are dropped before JSON parsing.
                if (raw == null || raw.length() > 1024) return;
                JSONObject request = new JSONObject(raw);
                if (protocol == 2 ? !WaitNativePolicy.request2(request) : !WaitNativePolicy.request(request)) return;
                if (WaitNativePolicy.page(view.getUrl(), request.getString("capability")))
                    handle(request, reply, document, protocol);
            } catch (Exception ignored) {}
        });
    }

    private boolean current(JSONObject request, long expected) {
        return !destroyed && resumed && document == expected && interactive.getAsBoolean() && web != null
                && WaitNativePolicy.page(web.getUrl(), request.optString("capability"));
    }

    private void handle(JSONObject request, JavaScriptReplyProxy reply, long expected, int protocol) {
        final JSONObject consent;
        // For enable, the consent entry is read before any other work. If that read fails, the
        // request is answered with the mapped error straight away.
        try { consent = "enable".equals(request.optString("action"))
                ? WaitNativeEngine.entry(context, request.getString("capability")) : null; }
        catch (Exception error) { respond(request, reply, expected, protocol, null, error(error)); return; }
        handle(request, reply, expected, protocol, consent);
    }

    private void handle(
            JSONObject request, JavaScriptReplyProxy reply, long expected, int protocol, JSONObject consent) {
        String action = request.optString("action");
        String capability = request.optString("capability");
        boolean mutation = !"status".equals(action);
        // Every mutating action supersedes any earlier one still in flight.
        long intentVersion = mutation ? ++actionRevision : actionRevision;
        if ("stop".equals(action)) {
            // stop and preference run synchronously on the listener callback, and they clear any
            // parked permission continuation.
            permissionReturn = null; permissionResolved = false;
            try { WaitNativeEngine.stop(context, capability); respond(request, reply, expected, protocol, null, null); }
            catch (Exception error) { respond(request, reply, expected, protocol, null, error(error)); }
            return;
        }
        if ("preference".equals(action)) {
            permissionReturn = null; permissionResolved = false;
            try {
                WaitNativeEngine.preference(context, capability, request.getString("preference"));
                respond(request, reply, expected, protocol, null, null);
            } catch (Exception error) { respond(request, reply, expected, protocol, null, error(error)); }
            return;
        }
        try {
            network.execute(() -> {
                JSONObject result = null; String error = null;
                try {
                    // alive lets long engine calls stop early. Status requests skip the revision
                    // test, so only page, lifecycle or destroy changes end them.
                    BooleanSupplier alive = () -> !destroyed && resumed && document == expected && (!mutation || intentVersion == actionRevision);
                    result = "enable".equals(action)
                            ? WaitNativeEngine.inspect(capability, alive, protocol)
                            : "test".equals(action) ? WaitNativeEngine.test(context, capability, request.getString("request"), alive)
                            : protocol == 2 ? WaitNativeEngine.status2(context, capability, alive) : WaitNativeEngine.status(context, capability, alive);
                } catch (Exception failure) { error = error(failure); }
                JSONObject remote = result; String code = error;
                ui.post(() -> {
                    // State is checked again after the background work, since the page, the
                    // lifecycle or a newer mutation may have changed in the meantime.
                    if (!current(request, expected) || (mutation && intentVersion != actionRevision)) return;
                    if (code == null && "enable".equals(action)) {
                        // Checks run in order: ineligible gives TICKET_UNAVAILABLE, then a server
                        // that is not ready or an unconfigured NativeEngine gives UNAVAILABLE.
                        if (!remote.optBoolean("eligible")) { respond(request, reply, expected, protocol, remote, "TICKET_UNAVAILABLE"); return; }
                        if (!remote.optBoolean("server_ready") || !NativeEngine.configured()) {
                            respond(request, reply, expected, protocol, remote, "UNAVAILABLE"); return;
                        }
                        Runnable start = () -> {
                            if (!current(request, expected) || intentVersion != actionRevision) return;
                            try {
                                WaitNativeEngine.enableChecked(context, capability, remote,
                                        request.optBoolean("manual"), protocol,
                                        request.optString("preference", null), consent);
                                respond(request, reply, expected, protocol, remote, null);
                            } catch (Exception failure) { respond(request, reply, expected, protocol, remote, error(failure)); }
                        };
                        // Enabling starts at once if notifications are allowed. Only a manual
                        // request on API 33 or later, without POST_NOTIFICATIONS granted, triggers
                        // a prompt. Every other case is answered PERMISSION_REQUIRED.
                        if (NativeEngine.notificationsAllowed(context)) start.run();
                        else if (request.optBoolean("manual") && Build.VERSION.SDK_INT >= 33
                                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Only one prompt may be parked at a time, so a second request while
                            // one waits gets BUSY.
                            if (permissionReturn != null) { respond(request, reply, expected, protocol, remote, "BUSY"); return; }
                            permissionResolved = false;
                            permissionReturn = () -> {
                                if (!current(request, expected) || intentVersion != actionRevision) return;
                                if (!NativeEngine.notificationsAllowed(context)) respond(request, reply, expected, protocol, remote, "PERMISSION_REQUIRED");
                                else handle(request, reply, expected, protocol, consent);
                            };
                            permission.launch(Manifest.permission.POST_NOTIFICATIONS);
                        } else respond(request, reply, expected, protocol, remote, "PERMISSION_REQUIRED");
                        return;
                    }
                    respond(request, reply, expected, protocol, remote, code);
                });
            });
        } catch (RejectedExecutionException rejected) { respond(request, reply, expected, protocol, null, "BUSY"); }
    }

    /**
     * Problem codes pass through unchanged. HTTP 410 maps to TICKET_UNAVAILABLE, the listed
     * statuses to UNAVAILABLE, and 429 to LIMIT. Anything else, such as a 500 or a failure that is
     * not an HTTP error, becomes RETRY.
     */
    private static String error(Exception value) {
        if (value instanceof WaitNativeEngine.Problem) return ((WaitNativeEngine.Problem) value).code;
        if (value instanceof NativeApi.Failure) {
            int status = ((NativeApi.Failure) value).status;
            if (status == 410) return "TICKET_UNAVAILABLE";
            if (status == 400 || status == 401 || status == 403 || status == 404 || status == 422 || status == 503)
                return "UNAVAILABLE";
            if (status == 429) return "LIMIT";
        }
        return "RETRY";
    }
    private void respond(JSONObject request, JavaScriptReplyProxy reply, long expected, int protocol, JSONObject remote, String error) {
        // Every reply path ends here, so a stale request never receives a message.
        if (!current(request, expected)) return;
        try {
            JSONObject state = protocol == 2 ? WaitNativeEngine.state2(context, request.getString("capability"), remote)
                    : WaitNativeEngine.state(context, request.getString("capability"), remote);
            // A reply echoes the protocol version, the request id and the action, along with ok
            // and fresh state. The error field is added only when ok is false.
            JSONObject out = new JSONObject().put("v", protocol).put("request", request.getString("request"))
                    .put("action", request.getString("action")).put("ok", error == null).put("state", state);
            if (error != null) out.put("error", error);
            reply.postMessage(out.toString());
        } catch (Exception ignored) {}
    }
    void destroy() {
        // Incrementing document invalidates every captured expected value. Removing callbacks
        // drops posted results, and shutdownNow discards queued tasks and interrupts the running
        // one.
        destroyed = true; document++; permissionReturn = null;
        ui.removeCallbacksAndMessages(null); network.shutdownNow();
    }
}
