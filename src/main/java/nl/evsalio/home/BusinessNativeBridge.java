/*
 * Carries business-notification requests between the web page and the native engine. A message
 * listener on the WebView checks and parses each JSON request, and handle runs the engine work on
 * a single worker thread. The result is posted back to the main thread, and respond answers the
 * page. The document counter, the selected actor and business, and actionRevision are shared
 * state. Every asynchronous step checks them again, so stale work is dropped without a reply.
 * Construct this during activity creation, because registerForActivityResult must run before the
 * activity starts; then call attach, and call pageStarted, foreground and destroy as the lifecycle
 * moves.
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

final class BusinessNativeBridge {
  private final ComponentActivity activity;
  private final Context context;
  private final BooleanSupplier interactive;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ActivityResultLauncher<String> permission;
  /**
   * One worker thread and a queue of three: one task runs while at most three wait, and the next
   * submission is rejected and answered with BUSY.
   */
  private final ThreadPoolExecutor network = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(3));
  private WebView web;
  private Runnable permissionReturn;
  private volatile boolean resumed;
  private volatile boolean destroyed;
  /**
   * Raised on each page start and on destroy; a request captures it as expected, so any work from
   * an earlier page fails alive and current.
   */
  private volatile long document;
  /**
   * Set when the permission dialog returns; cleared whenever the pending continuation is
   * cancelled, so that a result delivered later starts nothing.
   */
  private boolean permissionResolved;
  /**
   * Raised when the selection changes and on each mutation; a mutation continues only while its
   * snapshot still equals this.
   */
  private volatile long actionRevision;
  private volatile String selectedActor = "";
  private volatile String selectedBusiness = "";

  BusinessNativeBridge(ComponentActivity activity, BooleanSupplier interactive) {
    this.activity = activity;
    this.context = activity.getApplicationContext();
    this.interactive = interactive;
    // The granted flag is ignored because the continuation re-reads notificationsAllowed itself;
    // delivery waits until the activity is resumed.
    permission = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
      permissionResolved = true;
      deliverPermission();
    });
  }

  /**
   * When resumed, engine state is restored and a permission result that arrived while paused is
   * delivered now.
   */
  void foreground(boolean value) {
    resumed = value;
    if (value) {
      BusinessNativeEngine.restore(context);
      deliverPermission();
    }
  }

  /**
   * Needs a resumed activity and a resolved result; the continuation is consumed once and posted,
   * not run inline.
   */
  private void deliverPermission() {
    if (!resumed || destroyed || !permissionResolved) return;
    Runnable action = permissionReturn;
    permissionReturn = null;
    permissionResolved = false;
    if (action != null) ui.post(action);
  }

  /**
   * A new page drops all outstanding work, and the cleared selection makes the page's first
   * request count as a switch.
   */
  void pageStarted() {
    document++;
    permissionReturn = null;
    permissionResolved = false;
    actionRevision++;
    selectedActor = "";
    selectedBusiness = "";
  }

  void attach(WebView value) {
    web = value;
    // Without listener support nothing is registered, so the page can never reach the native side.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    WebViewCompat.addWebMessageListener(web, "EvsalioBusinessNotify",
        Collections.singleton("https://app.example"),
        (view, message, origin, mainFrame, reply) -> {
          // Messages from subframes or other origins, or those arriving while paused, destroyed or
          // not interactive, are dropped without a reply.
          if (!mainFrame || !DoorbellPolicy.origin(origin.toString())
              || !resumed || destroyed || !interactive.getAsBoolean()) return;
          try {
            String raw = message.getData();
            // The size cap applies before parsing; a parse error or a missing field throws, and
            // the catch below drops the message silently.
            if (raw == null || raw.length() > 1024) return;
            JSONObject request = new JSONObject(raw);
            if (!BusinessNativePolicy.request(request) || !BusinessNativePolicy.page(view.getUrl())) return;
            String actor = request.getString("actor");
            String business = request.getString("business");
            // Switching actor or business cancels any pending action for the previous selection.
            if (!actor.equals(selectedActor) || !business.equals(selectedBusiness)) {
              selectedActor = actor;
              selectedBusiness = business;
              actionRevision++;
              permissionReturn = null;
              permissionResolved = false;
            }
            // Consent is fetched only for enable; it is later passed to enableChecked, or to
            // invalidate if access changed.
            JSONObject consent = null;
            if ("enable".equals(request.getString("action"))) {
              consent = BusinessNativeEngine.entry(context, actor, business);
            }
            // The document value read here becomes expected for every later check of this request.
            handle(request, reply, document, consent, null);
          } catch (Exception ignored) {
          }
        });
  }

  /**
   * Uses only volatile fields, so the worker thread can call it through allowed.
   */
  private boolean alive(JSONObject request, long expected) {
    return !destroyed && resumed && document == expected
        && selectedActor.equals(request.optString("actor"))
        && selectedBusiness.equals(request.optString("business"));
  }

  /**
   * Also reads web.getUrl, which WebView expects on the UI thread, so this is called only from
   * posted main-thread code.
   */
  private boolean current(JSONObject request, long expected) {
    return alive(request, expected) && interactive.getAsBoolean() && web != null
        && BusinessNativePolicy.page(web.getUrl());
  }

  private void handle(JSONObject request, JavaScriptReplyProxy reply, long expected,
      JSONObject consent, BusinessNativeEngine.Approval previous) {
    String action = request.optString("action");
    String actor = request.optString("actor");
    String business = request.optString("business");
    // Any action other than status is a mutation. Example: if two enables arrive, the first takes
    // snapshot 5 and the second raises it to 6, so the first one's allowed returns false and its
    // posted result is discarded.
    boolean mutation = !"status".equals(action);
    // Mutations bump the revision so that older in-flight mutations are discarded.
    final long snapshot;
    if (mutation) {
      actionRevision++;
      snapshot = actionRevision;
    } else {
      snapshot = actionRevision;
    }
    // Stop runs inline without the executor, and it cancels any pending permission continuation
    // before the engine call.
    if ("stop".equals(action)) {
      permissionReturn = null;
      permissionResolved = false;
      try {
        BusinessNativeEngine.stop(context, actor, business);
        respond(request, reply, expected, null, null);
      } catch (Exception unavailable) {
        respond(request, reply, expected, null, error(unavailable));
      }
      return;
    }
    // A preference change cancels a pending permission prompt but still goes through the worker.
    if ("preference".equals(action)) {
      permissionReturn = null;
      permissionResolved = false;
    }
    try {
      network.execute(() -> {
        JSONObject result = null;
        BusinessNativeEngine.Approval prepared = null;
        String failure = null;
        try {
          // Passed into the engine so that long work can stop once the page, selection or revision
          // has moved on.
          BooleanSupplier allowed = () -> alive(request, expected) && (!mutation || snapshot == actionRevision);
          if ("enable".equals(action)) {
            prepared = BusinessNativeEngine.prepare(context, actor, business, allowed, previous);
            result = prepared.context;
            // On the pass after the permission dialog, previous holds the earlier approval; a
            // changed login or scope invalidates the consent and fails with ACCESS_REVOKED.
            if (previous != null && (!previous.login.equals(prepared.login)
                || !BusinessNativePolicy.scope(previous.context, prepared.context))) {
              BusinessNativeEngine.invalidate(context, consent, "revoked", false);
              throw new BusinessNativeEngine.Problem("ACCESS_REVOKED");
            }
          } else if ("preference".equals(action)) {
            BusinessNativeEngine.preference(context, actor, business,
                request.getString("preference"), allowed);
          } else if ("test".equals(action)) {
            result = BusinessNativeEngine.test(context, actor, business,
                request.getString("request"), allowed);
          } else {
            result = BusinessNativeEngine.status(context, actor, business, allowed);
          }
        } catch (Exception unavailable) {
          failure = error(unavailable);
        }
        // Effectively final copies for the main-thread lambda.
        JSONObject value = result;
        BusinessNativeEngine.Approval approval = prepared;
        String problem = failure;
        ui.post(() -> {
          // Back on the main thread, every condition is checked again, because the page may have
          // changed while the worker ran.
          if (!current(request, expected) || (mutation && snapshot != actionRevision)) return;
          // Failures and any action other than enable reply straight away; only a successful
          // enable goes on to the server and channel checks.
          if (problem != null || !"enable".equals(action)) {
            respond(request, reply, expected, value, problem);
            return;
          }
          if (!value.optBoolean("server_ready") || !NativeEngine.configured()) {
            respond(request, reply, expected, value, "UNAVAILABLE");
            return;
          }
          if (!BusinessNativeNotifications.channelEnabled(context)) {
            respond(request, reply, expected, value, "CHANNEL_DISABLED");
            return;
          }
          // Checks the snapshot again, because it may run later than the moment it was built.
          Runnable enable = () -> {
            if (!current(request, expected) || snapshot != actionRevision) return;
            try {
              BusinessNativeEngine.enableChecked(context, approval,
                  request.optString("preference"), request.optBoolean("manual"), consent);
              respond(request, reply, expected, value, null);
            } catch (Exception unavailable) {
              respond(request, reply, expected, value, error(unavailable));
            }
          };
          // If notifications are already allowed, enable runs now; only a manual request on API 33
          // or later with POST_NOTIFICATIONS not granted opens the dialog; every other case
          // answers PERMISSION_REQUIRED.
          if (NativeEngine.notificationsAllowed(context)) {
            enable.run();
          } else if (request.optBoolean("manual") && Build.VERSION.SDK_INT >= 33
              && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                  != PackageManager.PERMISSION_GRANTED) {
            // Only one permission prompt may be pending, so a second request during a prompt gets
            // BUSY.
            if (permissionReturn != null) {
              respond(request, reply, expected, value, "BUSY");
              return;
            }
            permissionResolved = false;
            // Resumed once the permission dialog returns and the activity is in the foreground.
            permissionReturn = () -> {
              if (!current(request, expected) || snapshot != actionRevision) return;
              if (!NativeEngine.notificationsAllowed(context)) {
                respond(request, reply, expected, value, "PERMISSION_REQUIRED");
                return;
              }
              // Re-enters handle with the approval as previous: this raises the revision again and
              // prepares again on the worker, so the login and scope comparison runs after the
              // dialog.
              handle(request, reply, expected, consent, approval);
            };
            permission.launch(Manifest.permission.POST_NOTIFICATIONS);
          } else {
            respond(request, reply, expected, value, "PERMISSION_REQUIRED");
          }
        });
      });
    } catch (RejectedExecutionException busy) {
      // The queue is full, so the page is told BUSY at once without any engine call.
      respond(request, reply, expected, null, "BUSY");
    }
  }

  /**
   * Maps exceptions to page codes, checked in order. A 401 gives ACCOUNT_CHANGED only when the
   * reason is exactly that, else LOGIN_REQUIRED. A 404 whose reason contains SCOPE becomes
   * ACCESS_REVOKED, because that test comes before the 404 check. A 500 whose reason contains BUSY
   * becomes BUSY. Everything else, including exceptions that are neither type, becomes RETRY.
   */
  static String error(Exception value) {
    if (value instanceof BusinessNativeEngine.Problem) return ((BusinessNativeEngine.Problem) value).code;
    if (value instanceof BusinessNativeApi.Failure) {
      BusinessNativeApi.Failure failure = (BusinessNativeApi.Failure) value;
      if (failure.status == 401) {
        return "ACCOUNT_CHANGED".equals(failure.reason)
            ? "ACCOUNT_CHANGED" : "LOGIN_REQUIRED";
      }
      if (failure.status == 403 || failure.status == 410
          || failure.reason.matches(".*(SCOPE|REVOKED|RETIRED).*")) return "ACCESS_REVOKED";
      if (failure.status == 429 || failure.reason.contains("CAPACITY")) return "LIMIT";
      if (failure.status == 503 || failure.status == 404) return "UNAVAILABLE";
      if (failure.reason.contains("BUSY")) return "BUSY";
    }
    return "RETRY";
  }

  /**
   * Echoes the request, action, actor and business fields with protocol version 1; ok is true
   * exactly when error is null, and error is added only when present.
   */
  static JSONObject reply(JSONObject request, JSONObject state, String error) throws Exception {
    JSONObject out = new JSONObject()
        .put("v", 1)
        .put("request", request.getString("request"))
        .put("action", request.getString("action"))
        .put("actor", request.getString("actor"))
        .put("business", request.getString("business"))
        .put("ok", error == null)
        .put("state", state);
    if (error != null) out.put("error", error);
    return out;
  }

  /**
   * Checks current again, asks the engine for the pair's state given the remote value, and sends
   * it; any exception while building or posting drops the reply.
   */
  private void respond(JSONObject request, JavaScriptReplyProxy reply, long expected,
      JSONObject remote, String error) {
    if (!current(request, expected)) return;
    try {
      JSONObject state = BusinessNativeEngine.state(context, request.getString("actor"),
          request.getString("business"), remote);
      reply.postMessage(reply(request, state, error).toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * Raising document makes every pending check fail; main-thread callbacks are removed, and
   * shutdownNow interrupts the running task and discards the queued ones.
   */
  void destroy() {
    destroyed = true;
    document++;
    permissionReturn = null;
    ui.removeCallbacksAndMessages(null);
    network.shutdownNow();
  }
}
