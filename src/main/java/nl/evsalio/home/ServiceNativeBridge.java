/*
 * Connects a WebView page to native service notifications through a web message listener.
 * Main-frame messages that pass the origin, size and policy checks go to handle, which runs stop
 * and preference on the main thread and sends enable, test and status to a one-thread executor.
 * Results return to the main thread and are checked again against the page counter and the action
 * revision before a JSON reply is posted. The document counter rises on each page start and on
 * destroy, so replies meant for an earlier page are dropped. Every non-status action raises
 * actionRevision, so a newer action supersedes an older one. Enabling may need the notification
 * permission, and its continuation waits in permissionReturn until the result has arrived and the
 * activity is resumed.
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

final class ServiceNativeBridge {
    private final ComponentActivity activity;
    private final Context context;
    private final BooleanSupplier interactive;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker with at most three queued tasks, so a further network action while four are
     * outstanding is rejected and answered with BUSY.
     */
    private final ThreadPoolExecutor network = new ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(3));
    private final ActivityResultLauncher<String> permission;
    /**
     * These flags and counters are volatile because the allowed supplier reads them from the
     * worker thread.
     */
    private volatile boolean destroyed;
    private volatile boolean resumed;
    private volatile long document;
    private volatile long actionRevision;
    private WebView web;
    /**
     * Continuation of the single enable waiting on the permission prompt, touched only on the main
     * thread.
     */
    private Runnable permissionReturn;
    /**
     * Set by the result callback, so a result that arrives while paused is held until
     * foreground(true) delivers it.
     */
    private boolean permissionResolved;

    ServiceNativeBridge(ComponentActivity activity, BooleanSupplier interactive) {
        this.activity = activity;
        context = activity.getApplicationContext();
        this.interactive = interactive;
        // The launcher is registered in the constructor because the activity result API requires
        // registration before the activity is started.
        permission = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), result -> {
                    permissionResolved = true;
                    deliverPermission();
                });
    }

    void foreground(boolean value) {
        resumed = value;
        // On resume the engine state is restored first, then any permission result that came in
        // while paused is run.
        if (value) { ServiceNativeEngine.restore(context); deliverPermission(); }
    }

    private void deliverPermission() {
        // A continuation runs only when all three hold. Otherwise it stays stored for a later call
        // from the callback or from foreground.
        if (!resumed || destroyed || !permissionResolved) return;
        Runnable action = permissionReturn;
        permissionReturn = null;
        // Both are cleared before posting, so a second call cannot run the same continuation
        // twice.
        permissionResolved = false;
        if (action != null) ui.post(action);
    }

    /**
     * A new page makes in-flight results and any waiting permission continuation stale, because
     * they still carry the old document value.
     */
    void pageStarted() { document++; permissionReturn = null; permissionResolved = false; actionRevision++; }

    void attach(WebView value) {
        web = value;
        // Without listener support no messages ever arrive, and the bridge stays inert.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        listen("EvsalioServiceNotify", 2);
    }

    private void listen(String name, int protocol) {
        WebViewCompat.addWebMessageListener(web, name, Collections.singleton("https://app.example"),
                (view, message, origin, mainFrame, reply) -> {
                    // Only main-frame messages from an allowed origin are handled, and only while
                    // the activity is resumed, alive and interactive.
                    if (!mainFrame || !DoorbellPolicy.origin(origin.toString())
                            || !resumed || destroyed || !interactive.getAsBoolean()) return;
                    try {
                        String raw = message.getData();
                        // The message size is capped at 1024 characters before it is parsed as
                        // JSON.
                        if (raw == null || raw.length() > 1024) return;
                        JSONObject request = new JSONObject(raw);
                        if (!ServiceNativePolicy.request2(request)
                                || !ServiceNativePolicy.page(view.getUrl(), request.getString("capability"))) return;
                        // The document value at receipt becomes expected, and every later
                        // current() check compares against it.
                        handle(request, reply, document, protocol);
                    } catch (Exception ignored) { }
                });
    }

    private boolean current(JSONObject request, long expected) {
        return !destroyed && resumed && document == expected && interactive.getAsBoolean()
                && web != null && ServiceNativePolicy.page(web.getUrl(), request.optString("capability"));
    }

    private void handle(JSONObject request, JavaScriptReplyProxy reply, long expected, int protocol) {
        JSONObject consent = null;
        try {
            // Consent is read on the main thread for enable only. If reading it fails, an error
            // reply goes out at once and no network work is queued.
            if ("enable".equals(request.optString("action")))
                consent = ServiceNativeEngine.entry(context, request.getString("capability"));
        } catch (Exception exception) {
            respond(request, reply, expected, protocol, null, error(exception)); return;
        }
        handle(request, reply, expected, protocol, consent);
    }

    private void handle(JSONObject request, JavaScriptReplyProxy reply, long expected, int protocol,
                        JSONObject consent) {
        String action = request.optString("action");
        String cap = request.optString("capability");
        boolean mutation = !"status".equals(action);
        // For example, with actionRevision at 4, an enable takes 5. A stop arriving before its
        // result raises the revision to 6, so the enable result is dropped. A status takes the
        // current value but is never compared.
        long intentVersion = mutation ? ++actionRevision : actionRevision;
        if ("stop".equals(action)) {
            // Stop and preference cancel any waiting permission continuation, so a prompt answered
            // afterwards does nothing.
            permissionReturn = null; permissionResolved = false;
            try {
                ServiceNativeEngine.stop(context, cap);
                respond(request, reply, expected, protocol, null, null);
            } catch (Exception exception) {
                respond(request, reply, expected, protocol, null, error(exception));
            }
            return;
        }
        if ("preference".equals(action)) {
            permissionReturn = null; permissionResolved = false;
            try {
                ServiceNativeEngine.preference(context, cap, request.getString("preference"));
                respond(request, reply, expected, protocol, null, null);
            } catch (Exception exception) {
                respond(request, reply, expected, protocol, null, error(exception));
            }
            return;
        }
        try {
            network.execute(() -> {
                JSONObject result = null; String failure = null;
                try {
                    // The engine uses this supplier to abandon work early. For status it ignores
                    // the revision and checks only the page and lifecycle.
                    BooleanSupplier allowed = () -> !destroyed && resumed
                            && document == expected && (!mutation || intentVersion == actionRevision);
                    if ("enable".equals(action))
                        result = ServiceNativeEngine.inspect(cap, allowed, protocol);
                    else if ("test".equals(action))
                        result = ServiceNativeEngine.test(context, cap, request.getString("request"),
                                allowed);
                    else result = ServiceNativeEngine.status2(context, cap, allowed);
                } catch (Exception exception) { failure = error(exception); }
                // These are effectively final copies, so the main-thread lambda can capture them.
                JSONObject value = result; String problem = failure;
                ui.post(() -> {
                    // The result is dropped if the page changed or a newer mutation was issued
                    // while the network call ran.
                    if (!current(request, expected) || (mutation && intentVersion != actionRevision))
                        return;
                    if (problem != null || !"enable".equals(action)) {
                        respond(request, reply, expected, protocol, value, problem); return;
                    }
                    // An enable with an ineligible result is reported as TICKET_UNAVAILABLE, and
                    // an unready server or unconfigured engine as UNAVAILABLE.
                    if (!value.optBoolean("eligible")) { respond(request, reply, expected, protocol,
                            value, "TICKET_UNAVAILABLE"); return; }
                    if (!value.optBoolean("server_ready") || !NativeEngine.configured()) {
                        respond(request, reply, expected, protocol, value, "UNAVAILABLE"); return;
                    }
                    // The check is repeated inside because this may run later, after a permission
                    // prompt.
                    Runnable enable = () -> {
                        if (!current(request, expected) || intentVersion != actionRevision) return;
                        try {
                            ServiceNativeEngine.enableChecked(context, cap, value,
                                    request.optBoolean("manual"), protocol,
                                    request.optString("preference", null),
                                    consent);
                            respond(request, reply, expected, protocol, value, null);
                        } catch (Exception exception) {
                            respond(request, reply, expected, protocol, value, error(exception));
                        }
                    };
                    if (NativeEngine.notificationsAllowed(context)) { enable.run(); return; }
                    // A prompt is shown only for a manual enable on API 33 or later when the
                    // permission is not yet granted. If it is granted but notifications are still
                    // not allowed, no prompt can help.
                    if (!request.optBoolean("manual") || Build.VERSION.SDK_INT < 33 ||
                            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                    == PackageManager.PERMISSION_GRANTED) {
                        respond(request, reply, expected, protocol, value, "PERMISSION_REQUIRED");
                        return;
                    }
                    // Only one prompt may be pending; a second enable gets BUSY and gives its
                    // revision back, so the pending prompt's continuation stays current.
                    if (permissionReturn != null) {
                        actionRevision--;
                        respond(request, reply, expected, protocol, value, "BUSY"); return;
                    }
                    permissionResolved = false;
                    // After the prompt, this re-enters handle with the same consent. That takes a
                    // new revision and repeats the inspect call instead of reusing the old value.
                    permissionReturn = () -> {
                        if (!current(request, expected) || intentVersion != actionRevision)
                            return;
                        if (!NativeEngine.notificationsAllowed(context)) {
                            respond(request, reply, expected, protocol, value,
                                    "PERMISSION_REQUIRED");
                            return;
                        }
                        handle(request, reply, expected, protocol, consent);
                    };
                    // The result callback sets permissionResolved, and deliverPermission then
                    // posts this continuation.
                    permission.launch(Manifest.permission.POST_NOTIFICATIONS);
                });
            });
        } catch (RejectedExecutionException exception) {
            // The executor's queue is full or it has been shut down.
            respond(request, reply, expected, protocol, null, "BUSY");
        }
    }

    /**
     * Maps failures to reply codes. For example, an API status of 410 gives TICKET_UNAVAILABLE,
     * 429 gives LIMIT, 500 gives RETRY, and any other exception type gives RETRY.
     */
    private static String error(Exception value) {
        if (value instanceof ServiceNativeEngine.Problem) return ((ServiceNativeEngine.Problem) value).code;
        if (value instanceof NativeApi.Failure) {
            int code = ((NativeApi.Failure) value).status;
            if (code == 410) return "TICKET_UNAVAILABLE";
            if (code == 400 || code == 401 || code == 403 || code == 404 || code == 422 || code == 503)
                return "UNAVAILABLE";
            if (code == 429) return "LIMIT";
        }
        return "RETRY";
    }

    private void respond(JSONObject request, JavaScriptReplyProxy reply, long expected, int protocol,
                         JSONObject remote, String error) {
        // Stale replies are discarded silently. The reply carries the protocol, the request id,
        // the action, ok, the state from state2 and, on failure, the error code.
        if (!current(request, expected)) return;
        try {
            JSONObject state = ServiceNativeEngine.state2(context, request.getString("capability"), remote);
            JSONObject out = new JSONObject().put("v", protocol)
                    .put("request", request.getString("request"))
                    .put("action", request.getString("action")).put("ok", error == null)
                    .put("state", state);
            if (error != null) out.put("error", error);
            reply.postMessage(out.toString());
        } catch (Exception ignored) { }
    }

    void destroy() {
        // Raising document makes every closure still queued fail current(). The handler's pending
        // posts are removed, and the worker is interrupted.
        destroyed = true;
        document++;
        permissionReturn = null;
        ui.removeCallbacksAndMessages(null);
        network.shutdownNow();
    }
}
