/*
 * Runs the native layer of a web-view host activity. It draws a top bar with a settings button,
 * passes lifecycle and page events to three feature bridges and a chrome policy, and opens pending
 * call launches and notification taps in a fixed priority order. UI state is touched only on the
 * main thread. Network work runs on a one-thread executor, and its results come back through a
 * main-looper Handler. A result is accepted only while counters such as document, viewRevision,
 * noticeRevision or receivingRequest still hold the values captured before the work was submitted.
 * The host calls attachReceiving, then foreground(true/false) around resume and pause, page
 * callbacks as pages load, and destroy last. Settings screens are dialogs built in code, and at
 * most one of them is tracked in dialog at a time.
 */
package nl.evsalio.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeController {
  /**
   * Height of the top bar in dp, converted by dp() when the bar is added. On a density-2 screen
   * the bar is 112 px tall.
   */
  static final int APP_BAR_HEIGHT_DP = 56;
  private final ComponentActivity activity;
  private final Context context;
  /**
   * Host-supplied gates. interactive must be true for nearly every user-facing action. callReady
   * feeds callLaunchReady, and foregroundReady feeds appForeground. Both of those also require
   * resumed, not destroyed, and an unlocked keyguard.
   */
  private final BooleanSupplier interactive, callReady, foregroundReady;
  /**
   * Kept in a field so every call to CallNotifications.visibleHost receives this same supplier
   * object, rather than a new method-reference instance on each call.
   */
  private final BooleanSupplier visibleHost = this::hostVisible;
  private final Predicate<String> navigate;
  private final DoorbellPlayer doorbell;
  /**
   * Receives true while the bar is visible and false while it is hidden, so the host can move its
   * content in step with renderChrome.
   */
  private final Consumer<Boolean> chromeMargin;
  /**
   * Main-thread handler. Background tasks post their results here before reading or writing any
   * controller field.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One worker thread with a four-slot queue. With one task running and four queued, the next
   * execute throws RejectedExecutionException. submit and the direct callers catch it and clear
   * their busy flags.
   */
  private final ThreadPoolExecutor network = new ThreadPoolExecutor(
      1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4));
  /**
   * Registered during construction because ActivityResult launchers must be registered before the
   * activity reaches the started state.
   */
  private final ActivityResultLauncher<String> permission;
  private final NativeChromePolicy chrome = new NativeChromePolicy();
  /**
   * Holds the action to run once a notification-permission request returns, together with the
   * condition under which that action is still valid.
   */
  private final NotificationPermissionContinuation notificationPermission =
      new NotificationPermissionContinuation();
  private final FrameLayout appBar;
  private final ImageButton menu;
  private final ForegroundCalls incoming;
  private final WaitNativeBridge waitBridge;
  private final ServiceNativeBridge serviceBridge;
  private final BusinessNativeBridge businessBridge;
  /**
   * The one dialog currently tracked. Dialog builders replace it, and dismiss() closes it and sets
   * it to null.
   */
  private AlertDialog dialog;
  /**
   * Non-null only while the diagnostics dialog is open. renderHealth and refreshHealth use a null
   * value to mean there is nothing to render.
   */
  private TextView statusText;
  private Button refreshButton, checkButton, upgradeButton;

  NativeController(
      ComponentActivity activity,
      FrameLayout root,
      BooleanSupplier interactive,
      BooleanSupplier callReady,
      BooleanSupplier referenceForegroundReady,
      Predicate<String> navigate,
      DoorbellPlayer doorbell,
      Consumer<Boolean> chromeMargin
  ) {
    this.activity = activity;
    context = activity.getApplicationContext();
    this.interactive = interactive;
    this.callReady = callReady;
    foregroundReady = referenceForegroundReady;
    this.navigate = navigate;
    this.doorbell = doorbell;
    this.chromeMargin = chromeMargin;
    waitBridge = new WaitNativeBridge(activity, interactive);
    serviceBridge = new ServiceNativeBridge(activity, interactive);
    businessBridge = new BusinessNativeBridge(activity, interactive);
    // The result is recorded before the destroyed check, so the continuation always learns the
    // outcome. If the controller was destroyed meanwhile, the stored action is cancelled instead
    // of run. A denial shows a toast, and a grant resumes the action only under the conditions in
    // resumeNotificationPermission.
    permission = activity.registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), granted -> {
      notificationPermission.result(granted);
      if (destroyed) {
        notificationPermission.cancel();
        return;
      }
      if (!granted) message(R.string.native_permission);
      else resumeNotificationPermission();
    });

    appBar = new FrameLayout(activity);
    appBar.setBackgroundColor(activity.getColor(R.color.evsalio_navy));
    // A width of -1 is MATCH_PARENT, so the bar spans the full width of root.
    root.addView(appBar, new FrameLayout.LayoutParams(-1, dp(APP_BAR_HEIGHT_DP), Gravity.TOP));

    TextView label = new TextView(activity);
    label.setText("Belvio");
    label.setTextSize(18);
    label.setTypeface(null, Typeface.BOLD);
    label.setTextColor(activity.getColor(R.color.evsalio_on_navy));
    label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    // The 72 dp end padding keeps the title clear of the settings button, which takes 48 dp plus
    // an 8 dp margin at the end edge.
    label.setPaddingRelative(dp(16), 0, dp(72), 0);
    appBar.addView(label, new FrameLayout.LayoutParams(-1, -1));

    menu = new ImageButton(activity);
    menu.setImageResource(R.drawable.ic_app_settings);
    menu.setContentDescription(NativeLocale.text(activity, R.string.native_settings));
    // Same arithmetic as dp(48): the button is a 48 dp square with 12 dp padding around its icon.
    final int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        size, size, Gravity.TOP | Gravity.END);
    params.topMargin = dp(4);
    params.setMarginEnd(dp(8));
    menu.setPadding(dp(12), dp(12), dp(12), dp(12));
    menu.setBackgroundResource(R.drawable.evsalio_nav_button);
    menu.setImageTintList(
        ColorStateList.valueOf(activity.getColor(R.color.evsalio_on_navy)));
    root.addView(menu, params);
    // When the page is not interactive, a narrower settings screen opens for the first engine in
    // use, checked in the order business, service, wait. Otherwise settings() is called.
    // settings() returns early when the page is not interactive, so a tap then shows nothing if no
    // engine is in use.
    menu.setOnClickListener(value -> {
      if (!interactive.getAsBoolean() && BusinessNativeEngine.used(context))
        optionalSettings();
      else if (!interactive.getAsBoolean() && ServiceNativeEngine.used(context))
        ticketSettings();
      else if (!interactive.getAsBoolean() && WaitNativeEngine.used(context))
        waitSettings();
      else settings();
    });
    // Incoming-call handling gets its own banner on root and reports ownership changes back
    // through incomingOwnership. It asks appForeground and webCallControls to decide how a call is
    // shown, and uses navigate to open pages.
    incoming = new ForegroundCalls(
        context,
        new ForegroundCallBanner(activity, root, this::incomingOwnership),
        this::appForeground,
        this::webCallControls,
        navigate
    );
  }

  /**
   * True only when an interactive page is attached and CallPresentation.webControls accepts its
   * current URL.
   */
  private boolean webCallControls() {
    return interactive.getAsBoolean() && incomingWeb != null
        && CallPresentation.webControls(incomingWeb.getUrl());
  }

  /**
   * Cookie snapshot from the last checkCurrent pass. A difference from the current cookies means
   * the session changed, so cached health is dropped and notifications are cancelled.
   */
  private NativeSession.Cookies observedCookies = NativeApi.cookies();
  /**
   * Runs checkCurrent and openPending, then reposts itself after 30 s. It stops reposting once
   * paused or destroyed. foreground removes any queued copy before posting again, so at most one
   * loop runs.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (!destroyed && resumed) {
        checkCurrent();
        openPending();
        ui.postDelayed(this, 30_000);
      }
    }
  };
  private WebView incomingWeb;
  private String incomingHome, incomingPrivate;
  /**
   * Volatile because the staleness suppliers read these flags on the network thread.
   */
  private volatile boolean started, resumed, destroyed;
  /**
   * Main-thread flags. busy blocks the start of any other link, setup or settings action. The
   * others each guard one kind of in-flight request.
   */
  private boolean busy, pageComplete, statusBusy, noticeBusy, receivingStatusBusy,
      autoSetupBusy, renewalBusy;
  /**
   * Generation counters. document rises on every page start and on logout. viewRevision rises on
   * each dismiss, each pause and each diagnostics close. noticeRevision rises on page start, pause
   * and each newly staged notice. Work captures these values when it starts, and a mismatch later
   * marks its result stale.
   */
  private volatile long document, viewRevision, noticeRevision;
  /**
   * Rises for each receiving-status fetch and on page start and logout, so only the reply to the
   * newest fetch is applied.
   */
  private volatile long receivingRequest;
  /**
   * nextRenewalAttempt is wall-clock milliseconds. nextAutoSetup, noticeRetryAt and
   * receivingCheckedAt are elapsedRealtime milliseconds, where 0 means no wait or no cache.
   */
  private long nextRenewalAttempt, nextAutoSetup, noticeRetryAt, receivingCheckedAt;
  /**
   * Wall-clock seconds of the last accepted home health result, shown in diagnostics.
   */
  private long healthCheckedAt;
  /**
   * health is the home result shown in diagnostics. receivingHome and receivingPrivate are cached
   * status replies, treated as fresh for 30 s after receivingCheckedAt.
   */
  private JSONObject health, receivingHome, receivingPrivate;
  private TextView privateStatusText;
  private Button privateLinkButton, privateClearButton;
  /**
   * The empty string means nothing is pending, and the code tests for that with isEmpty. Values
   * are assigned only after validation, or reset to empty.
   */
  private String pendingLink = "", pendingEvent = "", launchDomain = "", launchNonce = "";

  /**
   * Reports host visibility to CallNotifications. After destroy the reported value is false even
   * if the host later passes true.
   */
  void started(boolean value) {
    started = value;
    CallNotifications.visibleHost(visibleHost, value && !destroyed);
  }
  private boolean hostVisible() { return started && !destroyed; }

  /**
   * False whenever paused, destroyed, the host is not ready, or the keyguard is locked. A missing
   * KeyguardManager is treated as unlocked.
   */
  private boolean appForeground() {
    if (destroyed || !resumed || !foregroundReady.getAsBoolean()) return false;
    final KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
    return keyguard == null || !keyguard.isKeyguardLocked();
  }

  /**
   * Any queued poll is removed first so resuming never starts a second loop. Chrome is redrawn on
   * every change but published to the page only on resume. On resume, the notice retry window is
   * cleared, notices still on the activity intent are re-staged, and polling and pending launches
   * start. On pause, viewRevision and noticeRevision rise so in-flight results are discarded, and
   * statusBusy is cleared so a later refresh can start.
   */
  void foreground(boolean value) {
    resumed = value;
    NativeEngine.foreground = value;
    ui.removeCallbacks(poll);
    chrome.foreground(value);
    renderChrome();
    if (value) publishChrome();
    incoming.foreground(value);
    waitBridge.foreground(value);
    serviceBridge.foreground(value);
    businessBridge.foreground(value);
    if (value) {
      noticeRetryAt = 0;
      // stageNotice removes the extras it consumes, so restaging the same intent does not stage
      // those private notices a second time.
      stageNotices(activity.getIntent());
      // Posted rather than run, so the first checkCurrent happens after this method returns. Each
      // run then schedules the next one 30 s later.
      ui.post(poll);
      openPending();
      if (statusText != null) {
        renderHealth(0);
        // Refreshes the diagnostics dialog only if it survived the pause. A pause bumps
        // viewRevision, so the earlier refresh result was discarded.
        refreshHealth(false);
      }
    } else {
      viewRevision++;
      noticeRevision++;
      statusBusy = false;
    }
  }

  void fullscreen(boolean value) {
    chrome.fullscreen(value);
    renderChrome();
  }

  /**
   * A new page invalidates all work tied to the old one. document and noticeRevision rise, and the
   * receiving cache and its request counter are reset. The dialog and any pending permission
   * continuation are cancelled. A logout navigation also disconnects every engine.
   */
  void pageStarted(String url) {
    chrome.navigate(url);
    renderChrome();
    waitBridge.pageStarted();
    serviceBridge.pageStarted();
    businessBridge.pageStarted();
    pageComplete = false;
    document++;
    noticeRevision++;
    incoming.pageChanged();
    notificationPermission.cancel();
    receivingRequest++;
    receivingStatusBusy = false;
    receivingCheckedAt = 0;
    receivingHome = null;
    receivingPrivate = null;
    dismiss();
    if (NativePolicy.logoutNavigation(url)) disconnectAll();
  }

  /**
   * pageComplete is what allows permission requests and automatic setup. The menu is brought to
   * the front so it stays above views added to root after it.
   */
  void pageFinished() {
    pageComplete = true;
    chrome.complete();
    publishChrome();
    menu.bringToFront();
    openPending();
    checkCurrent();
    incoming.pageReady();
    publishIncomingOwnership();
  }

  /**
   * A failed page clears pageComplete, so permission prompts and auto setup stay blocked until a
   * later page finishes.
   */
  void pageUnavailable() {
    pageComplete = false;
    notificationPermission.cancel();
    chrome.unavailable();
    renderChrome();
    incoming.pageReady();
  }

  /**
   * Keeps the button, the bar and the host margin in agreement about visibility.
   */
  private void renderChrome() {
    final boolean visible = chrome.barVisible();
    menu.setVisibility(visible ? View.VISIBLE : View.GONE);
    appBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    chromeMargin.accept(visible);
  }

  /**
   * Injects the chrome policy's document as a page global and fires a page event. This happens
   * only for an interactive page whose URL chrome.available accepts.
   */
  private void publishChrome() {
    if (destroyed || incomingWeb == null || !interactive.getAsBoolean()
        || !chrome.available(incomingWeb.getUrl())) return;
    incomingWeb.evaluateJavascript(
        "window.EvsalioChromeDocument=" + chrome.document()
            + ";window.dispatchEvent(new CustomEvent('evsalio:chrome-ready'));", null);
  }

  /**
   * Handler for page requests from NativeChromeBridge. It returns null when the policy rejects the
   * action, the document no longer matches, or the page is not eligible. The "settings" action
   * also opens the dialog. If building the reply throws, the chrome state is invalidated and
   * redrawn so the bar does not keep a half-applied state.
   */
  private JSONObject chromeAction(String value, Long expectedDocument) {
    if (destroyed || incomingWeb == null || !interactive.getAsBoolean()
        || !chrome.action(value, expectedDocument, incomingWeb.getUrl())) return null;
    renderChrome();
    if ("settings".equals(value)) settings();
    try {
      return new JSONObject()
          .put("v", 1)
          .put("compact", chrome.compact())
          .put("document", chrome.document());
    } catch (Exception ignored) {
      chrome.invalidate();
      renderChrome();
      return null;
    }
  }
  /**
   * Subresource and redirect requests also count as logout when the policy says so.
   */
  void observedRequest(String url) {
    if (NativePolicy.logoutNavigation(url)) disconnectAll();
  }

  /**
   * A call launch stays pending until openCallLaunch clears the nonce or logout resets it.
   */
  boolean hasPendingCall() { return !launchNonce.isEmpty(); }

  /**
   * Saved only as a valid pair, so restoreLaunch finds either both values or neither.
   */
  void saveLaunch(Bundle out) {
    if (CallPolicy.domain(launchDomain) && NativePolicy.secret(launchNonce)) {
      out.putString("pending_call_domain", launchDomain);
      out.putString("pending_call_nonce", launchNonce);
    }
  }

  /**
   * Values from a restored bundle are validated again before use. On failure, any launch already
   * held is kept.
   */
  void restoreLaunch(Bundle input) {
    if (input == null) return;
    final String domain = input.getString("pending_call_domain");
    final String nonce = input.getString("pending_call_nonce");
    if (CallPolicy.domain(domain) && NativePolicy.secret(nonce)) {
      launchDomain = domain;
      launchNonce = nonce;
    }
  }

  /**
   * Extras are removed right after they are read so the same intent cannot replay a launch or tap.
   * A launch replaces the held one only if domain and nonce both pass validation, and a home
   * notice link replaces the held one only if link and event both pass. openPending then runs once
   * with the new state.
   */
  void receive(Intent intent) {
    if (intent == null) return;
    final String domain = intent.getStringExtra("evsalio_call_launch_domain");
    final String nonce = intent.getStringExtra("evsalio_call_launch_nonce");
    intent.removeExtra("evsalio_call_launch_domain");
    intent.removeExtra("evsalio_call_launch_nonce");
    if (CallPolicy.domain(domain) && NativePolicy.secret(nonce)) {
      launchDomain = domain;
      launchNonce = nonce;
    }
    final String link = intent.getStringExtra("evsalio_native_link");
    final String event = intent.getStringExtra("evsalio_native_event");
    intent.removeExtra("evsalio_native_link");
    intent.removeExtra("evsalio_native_event");
    stageNotices(intent);
    if (NativePolicy.id(link) && NativePolicy.id(event)) {
      pendingLink = link;
      pendingEvent = event;
    }
    openPending();
  }

  /**
   * Each source is staged in its own try, so a failure in one does not stop the others. Toasts
   * appear only while resumed. A new business notice bumps noticeRevision, which marks an
   * in-flight notice open as stale, and clears the retry window so the next openPending can start
   * at once.
   */
  private void stageNotices(Intent intent) {
    if (intent == null) return;
    try {
      WaitNativeNotifications.stage(context, intent);
    } catch (Exception ignored) {
      if (resumed) message(R.string.native_unavailable);
    }
    try {
      ServiceNativeNotifications.stage(context, intent);
    } catch (Exception ignored) {
      if (resumed) message(R.string.native_unavailable);
    }
    try {
      if (BusinessNativeNotifications.stage(context, intent)) {
        noticeRevision++;
        noticeRetryAt = 0;
      }
    } catch (Exception ignored) {
      if (resumed) message(R.string.native_unavailable);
    }
    stageNotice(intent, "message",
        "evsalio_private_message_link",
        "evsalio_private_message_event",
        "evsalio_private_message_notice",
        "evsalio_private_message_generation");
    stageNotice(intent, "request",
        "evsalio_private_request_link",
        "evsalio_private_request_event",
        "evsalio_private_request_relation",
        "evsalio_private_request_generation");
    stageNotice(intent, "data",
        "evsalio_private_data_link",
        "evsalio_private_data_event",
        "evsalio_private_data_notice",
        "evsalio_private_data_generation");
  }

  /**
   * Nothing happens unless the event extra is present. A missing generation is passed as -1. If
   * staging throws, the extras stay on the intent and a later stageNotices call tries again.
   * Otherwise they are removed whether or not the notice was accepted.
   */
  private void stageNotice(
      Intent intent,
      String kind,
      String linkKey,
      String eventKey,
      String noticeKey,
      String generationKey
  ) {
    if (!intent.hasExtra(eventKey)) return;
    try {
      final boolean staged = PrivateNoticeLaunch.stage(
          context,
          kind,
          intent.getStringExtra(linkKey),
          intent.getStringExtra(eventKey),
          intent.getStringExtra(noticeKey),
          intent.getLongExtra(generationKey, -1));
      intent.removeExtra(linkKey);
      intent.removeExtra(eventKey);
      intent.removeExtra(noticeKey);
      intent.removeExtra(generationKey);
      if (staged) {
        noticeRevision++;
        noticeRetryAt = 0;
      } else if (resumed) {
        message(R.string.native_notification_expired);
      }
    } catch (Exception ignored) {
      if (resumed) message(R.string.native_unavailable);
    }
  }

  /**
   * Sources are tried in priority order: a pending call launch alone, then any source that
   * NoticeTapOrder puts first, then private notices, business, service, wait, and finally the held
   * home link and event. A helper returning true stops the chain, either because it handled the
   * tap or because it is still working or backing off. An exception from any step also ends this
   * pass without falling through to lower-priority sources.
   */
  private void openPending() {
    if (!launchNonce.isEmpty()) {
      openCallLaunch();
      return;
    }
    try {
      if (NoticeTapOrder.businessFirst(context) && openBusinessNotice()) return;
    } catch (Exception ignored) {
      return;
    }
    try {
      if (NoticeTapOrder.serviceFirst(context)
          && ServiceNativeNotifications.dispatch(context, this::callLaunchReady, navigate)) return;
    } catch (Exception ignored) {
      return;
    }
    try {
      if (NoticeTapOrder.waitFirst(context)
          && WaitNativeNotifications.dispatch(context, this::callLaunchReady, navigate)) return;
    } catch (Exception ignored) {
      return;
    }
    if (openNoticeLaunch()) return;
    if (openBusinessNotice()) return;
    try {
      if (ServiceNativeNotifications.dispatch(context, this::callLaunchReady, navigate)) return;
    } catch (Exception ignored) {
      return;
    }
    try {
      if (WaitNativeNotifications.dispatch(context, this::callLaunchReady, navigate)) return;
    } catch (Exception ignored) {
      return;
    }
    // The held pair is cleared before the fetch is submitted so a second openPending cannot submit
    // it twice. If the fetch fails, the pair is gone and the expired toast appears.
    if (destroyed || !resumed || pendingEvent.isEmpty() || !interactive.getAsBoolean()) return;
    final String link = pendingLink, event = pendingEvent;
    pendingLink = "";
    pendingEvent = "";
    final long expectedDocument = document;
    submit(() -> {
      try {
        // The supplier cancels the sync once the page changes or the app pauses. A null state
        // means there is nothing to open and returns quietly.
        final JSONObject state = NativeEngine.sync(
            context, link, event, () -> !destroyed && resumed && document == expectedDocument);
        if (state == null) return;
        final JSONObject active = state.getJSONObject("_active");
        final long generation = state.getLong("_generation");
        final JSONArray entries = state.optJSONArray("events");
        if (entries == null) return;
        // Takes the first entry whose event matches and which NativePolicy.notification accepts,
        // using the current time in seconds. A check-kind entry is recorded as opened and then
        // opens settings. Any other kind navigates to the focus URL built from its hid and sid.
        for (int index = 0; index < entries.length(); index++) {
          final JSONObject item = entries.getJSONObject(index);
          if (!event.equals(item.optString("event"))) continue;
          if (!NativePolicy.notification(event, item.optString("hid"),
              active.getString("hid"), item.optString("sid"),
              item.optString("kind"),
              item.optLong("expires"), System.currentTimeMillis() / 1000
          )) continue;
          if ("check".equals(item.optString("kind"))) {
            NativeEngine.openedCheck(
                context, state, item,
                () -> !destroyed && resumed && document == expectedDocument);
            ui.post(() -> {
              // Checked again on the main thread because the link, its generation or the page can
              // change between the network result and this post.
              if (destroyed || !resumed || document != expectedDocument
                  || !new NativeState(context).current(generation, link)
                  || !NativeEngine.currentResult(context, state) || !interactive.getAsBoolean()) return;
              settings();
            });
            return;
          }
          final String url = NativePolicy.focus(item.getString("hid"), item.getString("sid"));
          ui.post(() -> {
            if (destroyed || !resumed || document != expectedDocument
                || !new NativeState(context).current(generation, link)
                || !NativeEngine.currentResult(context, state) || !interactive.getAsBoolean()) return;
            navigate.test(url);
          });
          return;
        }
        // Reached when no entry matched, so the tapped notice is reported as expired.
        ui.post(() -> {
          if (!destroyed && resumed && document == expectedDocument)
            message(R.string.native_notification_expired);
        });
      } catch (Exception ignored) {
        ui.post(() -> {
          if (!destroyed && resumed && document == expectedDocument)
            message(R.string.native_notification_expired);
        });
      }
    });
  }

  /**
   * Returns false only when calls are not ready or nothing is pending, which lets openPending move
   * on to lower sources. It returns true if reading the pending notice throws, while another
   * notice open is busy, during the retry window, or after starting authorization. In each of
   * those cases the lower sources wait.
   */
  private boolean openBusinessNotice() {
    if (!callLaunchReady()) return false;
    final BusinessNativeNotifications.Open pending;
    try {
      pending = BusinessNativeNotifications.begin(context, this::callLaunchReady);
    } catch (Exception ignored) {
      return true;
    }
    if (pending == null) return false;
    // noticeBusy is shared with openNoticeLaunch, so at most one notice authorization is in flight
    // across both.
    if (noticeBusy || SystemClock.elapsedRealtime() < noticeRetryAt) return true;
    final long expectedDocument = document, expectedRevision = noticeRevision;
    // Becomes false after a page change, a pause, a newly staged notice, an arriving call launch,
    // or once the pending notice is no longer current.
    final BooleanSupplier current = () -> !destroyed && resumed
        && document == expectedDocument && noticeRevision == expectedRevision
        && launchNonce.isEmpty()
        && BusinessNativeNotifications.current(context, pending);
    noticeBusy = true;
    try {
      // Uses execute directly rather than submit so that a rejection resets only the notice state,
      // not the busy flags of unrelated work.
      network.execute(() -> {
        String url = null;
        Exception failure = null;
        try {
          url = BusinessNativeNotifications.authorize(context, pending, current);
        } catch (Exception unavailable) {
          failure = unavailable;
        }
        final String authorizedUrl = url;
        final Exception authorizationFailure = failure;
        ui.post(() -> {
          // Cleared before the destroyed check, so a late result never leaves notice opening
          // blocked.
          noticeBusy = false;
          if (destroyed) return;
          try {
            if (authorizationFailure == null) {
              if (BusinessNativeNotifications.dispatch(
                  context, pending, authorizedUrl,
                  () -> current.getAsBoolean() && callLaunchReady(), navigate)) {
                noticeRetryAt = 0;
              }
            } else if (current.getAsBoolean()) {
              // Example: a failure at elapsed 100000 ms sets the retry to 130000 ms. Until then
              // openPending returns here with true and starts nothing.
              noticeRetryAt = SystemClock.elapsedRealtime() + 30_000;
              message(R.string.native_unavailable);
            } else if (resumed) {
              message(R.string.native_notification_expired);
            }
          } catch (Exception ignored) {
            noticeRetryAt = SystemClock.elapsedRealtime() + 30_000;
          }
          // If a newer notice or page arrived while this ran, openPending runs again at once
          // instead of waiting for the next poll.
          if (resumed && (noticeRevision != expectedRevision || document != expectedDocument))
            openPending();
        });
      });
    } catch (RejectedExecutionException ignored) {
      noticeBusy = false;
      noticeRetryAt = SystemClock.elapsedRealtime() + 30_000;
    }
    return true;
  }

  /**
   * Same flow as openBusinessNotice, for private notices. The open call runs while holding
   * CallCoordinator.PRIVATE_SYNC, so it is serialized with other code that locks the same object.
   */
  private boolean openNoticeLaunch() {
    if (!callLaunchReady()) return false;
    final JSONObject pending;
    try {
      pending = PrivateNoticeLaunch.pending(context);
    } catch (Exception ignored) {
      return true;
    }
    if (pending == null) return false;
    if (noticeBusy || SystemClock.elapsedRealtime() < noticeRetryAt) return true;
    final long expectedDocument = document, expectedRevision = noticeRevision;
    final BooleanSupplier current = () -> !destroyed && resumed
        && document == expectedDocument && noticeRevision == expectedRevision
        && PrivateNoticeLaunch.current(context, pending);
    noticeBusy = true;
    try {
      network.execute(() -> {
        JSONObject opened = null;
        Exception failure = null;
        try {
          synchronized (CallCoordinator.PRIVATE_SYNC) {
            opened = PrivateNoticeLaunch.open(context, pending, current);
          }
        } catch (Exception unavailable) {
          failure = unavailable;
        }
        final JSONObject result = opened;
        final Exception error = failure;
        ui.post(() -> {
          noticeBusy = false;
          if (destroyed) return;
          try {
            if (error == null) {
              if (PrivateNoticeLaunch.dispatch(
                  context, pending, result,
                  () -> current.getAsBoolean() && callLaunchReady(), navigate)) {
                noticeRetryAt = 0;
              }
            } else if (error instanceof NativeApi.Failure
                && NoticeLaunchPolicy.definitive(((NativeApi.Failure) error).status)) {
              final boolean live = PrivateNoticeLaunch.current(context, pending);
              PrivateNoticeLaunch.clear(context, pending);
              if (live && resumed) message(R.string.native_notification_expired);
            } else if (current.getAsBoolean()) {
              noticeRetryAt = SystemClock.elapsedRealtime() + 30_000;
              message(R.string.native_unavailable);
            }
          } catch (Exception ignored) {
            noticeRetryAt = SystemClock.elapsedRealtime() + 30_000;
          }
          if ((resumed && noticeRevision != expectedRevision)
              || (resumed && document != expectedDocument)) openPending();
        });
      });
    } catch (RejectedExecutionException ignored) {
      noticeBusy = false;
      noticeRetryAt = SystemClock.elapsedRealtime() + 30_000;
    }
    return true;
  }

  /**
   * Works on copies of the launch values. The supplier aborts the dispatch if receive replaces
   * them midway. DEFERRED keeps them for the next poll, and values that changed during the
   * dispatch are left for the newer launch. Otherwise the launch is cleared. EXPIRED shows a toast
   * and opens the account page if the web view has no page yet. An exception keeps the launch so
   * it is retried.
   */
  private void openCallLaunch() {
    if (launchNonce.isEmpty() || !callLaunchReady()) return;
    final String domain = launchDomain, nonce = launchNonce;
    try {
      final CallCoordinator.Launch result = CallCoordinator.dispatchLaunch(
          context, domain, nonce,
          () -> callLaunchReady() && domain.equals(launchDomain)
              && nonce.equals(launchNonce),
          navigate);
      if (result == CallCoordinator.Launch.DEFERRED || !domain.equals(launchDomain)
          || !nonce.equals(launchNonce)) return;
      launchDomain = "";
      launchNonce = "";
      if (result == CallCoordinator.Launch.EXPIRED) {
        message(R.string.native_notification_expired);
        if (incomingWeb == null || incomingWeb.getUrl() == null)
          navigate.test("https://app.example/me/");
      }
    } catch (Exception ignored) {
      if (callLaunchReady()) message(R.string.native_unavailable);
    }
  }

  /**
   * Same shape as appForeground, but gated on callReady instead of foregroundReady.
   */
  private boolean callLaunchReady() {
    if (destroyed || !resumed || !callReady.getAsBoolean()) return false;
    final KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
    return keyguard == null || !keyguard.isKeyguardLocked();
  }

  /**
   * The web view is kept for URL checks and script injection. The chrome and receiving bridges
   * share one gate: not destroyed, resumed, and interactive.
   */
  void attachReceiving(WebView webView) {
    incomingWeb = webView;
    waitBridge.attach(webView);
    serviceBridge.attach(webView);
    businessBridge.attach(webView);
    NativeChromeBridge.attach(
        webView,
        () -> !destroyed && resumed && interactive.getAsBoolean(),
        this::chromeAction);
    ReceivingBridge.attach(
      webView, () -> !destroyed && resumed && interactive.getAsBoolean(),
      this::setupReceivingAction, this::receivingStatus);
  }

  /**
   * Stores the ownership reported by the incoming-call banner and republishes it to the page.
   */
  private void incomingOwnership(String home, String privateState) {
    incomingHome = home;
    incomingPrivate = privateState;
    publishIncomingOwnership();
  }

  /**
   * Publishes a frozen state object as a page global and fires a page event. This happens only
   * when NavigationPolicy.trusted accepts the current URL.
   */
  private void publishIncomingOwnership() {
    if (destroyed || incomingWeb == null
        || !NavigationPolicy.trusted(incomingWeb.getUrl())) return;
    final String state = "{v:1,home:false,private:false,home_id:null,private_account:null,"
        + "presenting_domain:null,presenting_call:null,presenting_expires:0}";
    incomingWeb.evaluateJavascript(
        "window.EvsalioNativeIncomingCalls=Object.freeze("
            + state + ");window.dispatchEvent(new CustomEvent('evsalio:native-incoming-state'));",
        null);
  }

  /**
   * The cached private reply is returned only within 30 s of the fetch and while still current.
   * Example: fetched at 50000 ms, a read at 79999 returns it and a read at 80000 returns null.
   */
  private JSONObject privateReceivingHealth() {
    return receivingCheckedAt > 0
        && SystemClock.elapsedRealtime() - receivingCheckedAt < 30_000
        && PrivateNativeEngine.currentResult(context, receivingPrivate) ? receivingPrivate : null;
  }

  /**
   * Combines local link state with cached health into the status object the page and dialogs read.
   * Each storage read has its own try, so a failure just reports that side as unlinked. If
   * building the full object throws, a reduced object with no links or health is tried. If that
   * also throws, an empty object is returned and callers' optBoolean calls read false.
   */
  private JSONObject receivingSnapshot() {
    boolean homeLinked = false, privateLinked = false;
    JSONObject homeState = null, privateState = null;
    try {
      final JSONObject state = new NativeState(context).read();
      homeState = state.optJSONObject("active");
      homeLinked = homeState != null && NativeEngine.localCurrent(
          context, homeState, state.optLong("generation"),
          NativeApi.cookies());
    } catch (Exception ignored) {
    }
    try {
      privateState = new PrivateNativeState(context).read();
      final JSONObject active = privateState.optJSONObject("active");
      privateLinked = active != null && PrivateNativeEngine.current(
          context, active, privateState.optLong("generation"));
    } catch (Exception ignored) {
    }
    try {
      final boolean homeHealth = receivingCheckedAt > 0
          && SystemClock.elapsedRealtime() - receivingCheckedAt < 30_000;
      return ReceivingStatus.value(
          NativeEngine.configured(), NativeEngine.notificationsAllowed(context),
          homeLinked, privateLinked,
          channelEnabled("evsalio-doorbell-v1"),
          PrivateMessageNotifications.channelEnabled(context),
          busy || privateState != null
              && privateState.optJSONObject("enrollment") != null,
          homeHealth && NativeEngine.currentResult(context, receivingHome)
              ? receivingHome : null,
          privateReceivingHealth(),
          System.currentTimeMillis() / 1000,
          homeLinked ? Boolean.valueOf(NativeSession.trusted(homeState)) : null)
          .put("private_requests_supported", true)
          .put("private_request_channel_enabled",
              PrivateRequestNotifications.channelEnabled(context));
    } catch (Exception ex) {
      try {
        return ReceivingStatus.value(
            NativeEngine.configured(), NativeEngine.notificationsAllowed(context),
            false, false, channelEnabled("evsalio-doorbell-v1"),
            PrivateMessageNotifications.channelEnabled(context), busy, null, null,
            System.currentTimeMillis() / 1000, null)
            .put("private_requests_supported", true)
            .put("private_request_channel_enabled",
                PrivateRequestNotifications.channelEnabled(context));
      } catch (Exception fatal) {
        return new JSONObject();
      }
    }
  }

  /**
   * Answers at once from the snapshot while a busy operation runs, while a fetch is already in
   * flight, or while the cache is younger than 30 s. Otherwise it fetches home and private health
   * on the network thread, each failing to null on its own, then caches both and replies. No reply
   * is sent if the request goes stale.
   */
  private void receivingStatus(Consumer<JSONObject> reply) {
    if (destroyed || !resumed || !interactive.getAsBoolean()) return;
    if (busy || receivingStatusBusy || receivingCheckedAt > 0
        && SystemClock.elapsedRealtime() - receivingCheckedAt < 30_000) {
      reply.accept(receivingSnapshot());
      return;
    }
    final long expectedDocument = document, expectedRequest = ++receivingRequest;
    receivingStatusBusy = true;
    final BooleanSupplier current = () -> !destroyed && resumed && document == expectedDocument
        && receivingRequest == expectedRequest;
    submit(() -> {
      JSONObject home = null, privateState = null;
      try {
        home = NativeEngine.health(context, false, current);
      } catch (Exception ignored) { }
      try {
        privateState = PrivateNativeEngine.health(context, current);
      } catch (Exception ignored) { }
      final JSONObject homeState = home, privateHealthState = privateState;
      ui.post(() -> {
        // A reply beaten by a newer request leaves receivingStatusBusy set, because the newer
        // request owns the flag.
        if (receivingRequest != expectedRequest) return;
        receivingStatusBusy = false;
        if (!current.getAsBoolean() || !interactive.getAsBoolean()) return;
        receivingHome = homeState;
        receivingPrivate = privateHealthState;
        receivingCheckedAt = SystemClock.elapsedRealtime();
        reply.accept(receivingSnapshot());
      });
    });
  }

  /**
   * Every key is read with optBoolean, so a missing key or an empty snapshot shows the negative
   * line for each item.
   */
  private String receivingSummary(JSONObject value) {
    final StringBuilder out = new StringBuilder();
    line(out, value.optBoolean("configured")
        ? R.string.native_client_configured : R.string.receiving_client_missing);
    line(out, value.optBoolean("permission")
        ? R.string.native_permission_ready : R.string.native_permission_blocked);
    line(out, value.optBoolean("home_linked")
        ? R.string.receiving_home_linked : R.string.receiving_home_unlinked);
    line(out, value.optBoolean("private_linked")
        ? R.string.receiving_private_linked : R.string.receiving_private_unlinked);
    line(out, R.string.receiving_configuration_only);
    return out.toString();
  }

  /**
   * Entry point from the page. Without a configured client it opens the explanation dialog. With
   * notifications allowed it starts enrollment. On API 33 and above without the runtime permission
   * it asks first. Otherwise, for example when notifications are blocked in system settings, it
   * opens the app's notification settings.
   */
  private void setupReceivingAction() {
    if (destroyed || busy || !resumed || !interactive.getAsBoolean()) return;
    if (!NativeEngine.configured()) {
      receiving();
      return;
    }
    if (NativeEngine.notificationsAllowed(context)) {
      beginReceiving();
    } else if (Build.VERSION.SDK_INT >= 33 && !NativeEngine.permission(context)) {
      requestNotificationPermission(this::beginReceiving);
    } else {
      notificationSettings(null);
    }
  }

  /**
   * The notification channel is created before the dialog. The status first shows the local
   * snapshot and is updated by the receivingStatus reply only if this same dialog is still shown.
   */
  private void receiving() {
    if (destroyed || busy || !resumed || !interactive.getAsBoolean()) return;
    dismiss();
    NativeEngine.channel(context);
    final LinearLayout body = dialogBody();
    final TextView intro = new TextView(activity);
    intro.setText(NativeLocale.text(activity, R.string.receiving_help));
    intro.setTextSize(16);
    body.addView(intro);
    final TextView status = new TextView(activity);
    status.setTextSize(16);
    status.setPadding(0, dp(12), 0, dp(12));
    status.setText(receivingSummary(receivingSnapshot()));
    body.addView(status);
    if (NativeEngine.configured()) {
      button(body, R.string.receiving_start, () -> {
        dismiss();
        if (NativeEngine.notificationsAllowed(context)) beginReceiving();
        else if (Build.VERSION.SDK_INT >= 33)
          requestNotificationPermission(this::beginReceiving);
        else { message(R.string.native_permission); notificationSettings(null); }
      });
    }
    button(body, R.string.native_android_settings, () -> notificationSettings(null));
    button(body, R.string.private_message_settings,
        () -> notificationSettings("evsalio-private-messages-v1"));
    button(body, R.string.private_request_settings,
        () -> notificationSettings("evsalio-private-requests-v1"));
    button(body, R.string.native_close, this::dismiss);
    dialog = scrollDialog(R.string.receiving_setup, body);
    final AlertDialog shown = dialog;
    dialog.show();
    receivingStatus(value -> {
      if (dialog == shown) status.setText(receivingSummary(value));
    });
  }

  /**
   * busy stays set until the plan comes back, and the receiving cache is cleared so the next
   * status read fetches fresh data.
   */
  private void beginReceiving() {
    if (busy || destroyed || !resumed || !interactive.getAsBoolean()) return;
    if (!NativeEngine.configured()) {
      receiving();
      return;
    }
    if (!NativeEngine.notificationsAllowed(context)) {
      message(R.string.native_permission);
      notificationSettings(null);
      return;
    }
    busy = true;
    receivingCheckedAt = 0;
    final long expectedDocument = document;
    message(R.string.native_working);
    submit(() -> {
      try {
        final ReceivingEnrollment.Plan plan = ReceivingEnrollment.prepare(
            context, () -> !destroyed && resumed && document == expectedDocument);
        ui.post(() -> {
          busy = false;
          if (destroyed || !resumed || document != expectedDocument
              || !interactive.getAsBoolean()) return;
          receivingCheckedAt = 0;
          // A private problem only shows a toast. A home problem reopens settings, shows its toast
          // and stops. Both toasts can appear in one pass.
          if (!plan.privateProblem.isEmpty()) {
            message("login".equals(plan.privateProblem)
                ? R.string.native_need_login
                : "retry".equals(plan.privateProblem)
                ? R.string.private_grant_retry
                : R.string.receiving_private_incomplete);
          }
          if (!plan.homeProblem.isEmpty()) {
            settings();
            message("login".equals(plan.homeProblem)
                ? R.string.native_need_login
                : "legacy".equals(plan.homeProblem)
                ? R.string.native_upgrade_unavailable
                : R.string.receiving_home_incomplete);
            return;
          }
          // No home linked yet but some are offered: the home chooser handles it. Otherwise
          // settings reopen, saying private-only when no homes exist and none is linked.
          if (!plan.homeExisting && plan.homes.length() != 0) {
            showReceivingHomes(plan, expectedDocument);
            return;
          }
          settings();
          message(plan.homes.length() == 0 && !plan.homeExisting
              ? R.string.receiving_private_only
              : R.string.receiving_saved);
        });
      } catch (Exception failure) {
        ui.post(() -> {
          busy = false;
          if (destroyed || !resumed || document != expectedDocument) return;
          settings();
          message(R.string.native_unavailable);
        });
      }
    });
  }

  /**
   * Returns quietly if the plan went stale. A single home is linked directly without a dialog.
   * Each chooser button checks the plan again before linking. Any JSON error falls back to
   * settings with the incomplete message.
   */
  private void showReceivingHomes(
      final ReceivingEnrollment.Plan plan, final long expectedDocument) {
    final BooleanSupplier current = () -> !destroyed && resumed
        && document == expectedDocument && interactive.getAsBoolean();
    if (!ReceivingEnrollment.current(context, plan, current)) return;
    try {
      if (plan.homes.length() == 1) {
        beginLink(plan.homes.getJSONObject(0).getString("id"), plan.account);
        return;
      }
      dismiss();
      final LinearLayout body = dialogBody();
      final TextView intro = new TextView(activity);
      intro.setText(NativeLocale.text(activity, R.string.receiving_choose_home));
      intro.setTextSize(16);
      body.addView(intro);
      for (int index = 0; index < plan.homes.length(); index++) {
        final JSONObject home = plan.homes.getJSONObject(index);
        final String id = home.getString("id");
        button(body, home.optString("label", NativeLocale.text(activity, R.string.receiving_home)),
            () -> {
              dismiss();
              if (ReceivingEnrollment.current(context, plan, current)) beginLink(id, plan.account);
              else message(R.string.native_need_login);
            });
      }
      button(body, R.string.receiving_keep_private, () -> { dismiss(); settings(); });
      dialog = scrollDialog(R.string.native_choose_home, body);
      dialog.show();
    } catch (Exception ignored) {
      settings();
      message(R.string.receiving_home_incomplete);
    }
  }

  /**
   * The first snapshot comes from local state and sets the initial labels. The receivingStatus
   * reply at the end relabels them, but only while this dialog is still the one shown.
   */
  private void settings() {
    if (destroyed || busy || !resumed || !interactive.getAsBoolean()) return;
    dismiss();
    NativeEngine.channel(context);
    final LinearLayout body = dialogBody();
    final LinearLayout compactHeader = new LinearLayout(activity);
    compactHeader.setGravity(Gravity.CENTER_VERTICAL);
    body.addView(compactHeader);
    final TextView compactVersion = new TextView(activity);
    compactVersion.setText(
        NativeLocale.text(activity, R.string.compact_version, "0.70.6"));
    compactVersion.setTextColor(activity.getColor(R.color.evsalio_text));
    compactVersion.setTextSize(14);
    compactHeader.addView(compactVersion, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Created with an empty action because its real listener needs compactDetails, which is built
    // on the next lines.
    final Button compactHelp = button(compactHeader, "?", () -> {});
    compactHelp.setContentDescription(
        NativeLocale.text(activity, R.string.compact_settings_help));
    compactHelp.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
    final LinearLayout compactDetails = new LinearLayout(activity);
    compactDetails.setOrientation(LinearLayout.VERTICAL);
    compactDetails.setVisibility(View.GONE);
    body.addView(compactDetails);
    compactHelp.setOnClickListener(ignored -> {
      final boolean show = compactDetails.getVisibility() != View.VISIBLE;
      compactDetails.setVisibility(show ? View.VISIBLE : View.GONE);
      compactHelp.setSelected(show);
    });
    final TextView compactNote = new TextView(activity);
    compactNote.setText(NativeLocale.text(activity, R.string.compact_version_note));
    compactNote.setTextSize(14);
    compactNote.setTextColor(activity.getColor(R.color.evsalio_text_secondary));
    compactDetails.addView(compactNote);
    final TextView compactStatus = new TextView(activity);
    compactStatus.setTextSize(15);
    compactStatus.setTextColor(activity.getColor(R.color.evsalio_text_secondary));
    compactStatus.setPadding(0, dp(8), 0, dp(8));
    compactDetails.addView(compactStatus);
    final JSONObject first = receivingSnapshot();
    compactReceiving(compactStatus, first);
    final Button compactHome = button(body,
        NativeLocale.text(activity, first.optBoolean("home_linked")
            ? R.string.compact_home_manage : R.string.compact_home_link), () -> {
      // The link state is read again on tap because it may have changed since the dialog was
      // built.
      final boolean linked = receivingSnapshot().optBoolean("home_linked");
      dismiss();
      if (linked) navigate.test("https://app.example/home/mijn/proef/");
      else askPermission();
    });
    final Button compactPrivate = button(body,
        NativeLocale.text(activity, first.optBoolean("private_linked")
            ? R.string.compact_private_manage : R.string.compact_private_link), () -> {
          final boolean linked = receivingSnapshot().optBoolean("private_linked");
          dismiss();
          if (linked) navigate.test("https://app.example/me/?tab=account");
          else askPrivatePermission();
        });
    button(body, R.string.compact_share, () -> {
      dismiss();
      navigate.test("https://app.example/me/?tab=share");
    });
    button(body, R.string.compact_emergency, () -> {
      dismiss();
      navigate.test("https://app.example/me/?tab=emergency");
    });
    button(body, R.string.compact_account, () -> {
      dismiss();
      navigate.test("https://app.example/me/?tab=account");
    });
    button(body, R.string.compact_language, () -> {
      dismiss();
      navigate.test("https://app.example/me/?tab=account#interface-language");
    });
    button(body, R.string.compact_cards, () -> {
      dismiss();
      navigate.test("https://app.example/me/?tab=cards");
    });
    button(body, NativeLocale.text(activity, R.string.compact_ringing), () -> {
      dismiss();
      activity.startActivity(new Intent(
          activity, CallAlertSettingsActivity.class));
    });
    final Switch privateRequests = new Switch(activity);
    privateRequests.setTextSize(15);
    privateRequests.setMinHeight(dp(48));
    privateRequests.setPadding(dp(4), dp(6), dp(4), dp(6));
    privateRequests.setTextColor(activity.getColor(R.color.evsalio_text));
    privateRequests.setTextOn(NativeLocale.text(activity, R.string.compact_request_on));
    privateRequests.setTextOff(NativeLocale.text(activity, R.string.compact_request_off));
    privateRequests.setShowText(true);
    privateRequests.setText(NativeLocale.text(activity, R.string.compact_request_toggle));
    privateRequests.setChecked(PrivateRequestPreference.enabled(context));
    body.addView(privateRequests, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    final Button requestPermission = button(body, R.string.compact_request_permission, () -> {
      dismiss();
      if (Build.VERSION.SDK_INT >= 33 && !NativeEngine.permission(context)) {
        requestNotificationPermission(this::settings);
      } else {
        notificationSettings("evsalio-private-requests-v1");
      }
    });
    // Shown only while the toggle is on and system notifications for requests are off.
    requestPermission.setVisibility(privateRequests.isChecked()
        && !PrivateRequestNotifications.systemEnabled(context) ? View.VISIBLE : View.GONE);
    // One-element array so the lambda can change the flag. It is set around the programmatic
    // setChecked, which fires this listener again, so that inner call is ignored.
    final boolean[] reverting = new boolean[1];
    privateRequests.setOnCheckedChangeListener((ignored, checked) -> {
      if (reverting[0]) return;
      // A blocked or failed change puts the switch back to the stored preference and shows a
      // toast.
      if (destroyed || !resumed || !interactive.getAsBoolean()
          || !PrivateRequestNotifications.setEnabled(context, checked)) {
        reverting[0] = true;
        privateRequests.setChecked(PrivateRequestPreference.enabled(context));
        reverting[0] = false;
        message(R.string.native_disable_failed);
      }
      requestPermission.setVisibility(privateRequests.isChecked()
          && !PrivateRequestNotifications.systemEnabled(context) ? View.VISIBLE : View.GONE);
    });
    final TextView requestHelp = new TextView(activity);
    requestHelp.setText(NativeLocale.text(activity, R.string.compact_request_help));
    requestHelp.setTextSize(15);
    requestHelp.setTextColor(activity.getColor(R.color.evsalio_text_secondary));
    compactDetails.addView(requestHelp);
    button(compactDetails, R.string.compact_request_settings,
        () -> { dismiss(); notificationSettings("evsalio-private-requests-v1"); });
    button(compactDetails, R.string.receiving_setup, this::receiving);
    if (WaitNativeEngine.used(context))
      button(body, R.string.wait_native_settings, this::waitSettings);
    if (ServiceNativeEngine.used(context))
      button(body, R.string.service_native_settings, this::serviceSettings);
    if (BusinessNativeEngine.used(context))
      button(body, R.string.business_native_settings, this::businessSettings);
    button(compactDetails, R.string.compact_advanced, this::diagnostics);
    button(body, R.string.native_logout, this::confirmLogout);
    button(body, R.string.native_close, this::dismiss);
    dialog = scrollDialog(R.string.native_settings, body);
    final AlertDialog shown = dialog;
    dialog.show();
    receivingStatus(value -> {
      if (dialog == shown) {
        compactReceiving(compactStatus, value);
        compactHome.setText(NativeLocale.text(activity, value.optBoolean("home_linked")
            ? R.string.compact_home_manage : R.string.compact_home_link));
        compactPrivate.setText(NativeLocale.text(activity, value.optBoolean("private_linked")
            ? R.string.compact_private_manage : R.string.compact_private_link));
      }
    });
  }

  /**
   * Counts live entries at the current second and entries pending removal. If the read fails, an
   * unavailable line is added and the counts stay at 0. Stop-all reopens this dialog whether it
   * succeeds or fails, so the counts are refreshed.
   */
  private void waitSettings() {
    if (!appForeground()) return;
    dismiss();
    final LinearLayout body = dialogBody();
    waitLine(body, R.string.wait_native_explanation);
    int active = 0;
    int removing = 0;
    try {
      for (JSONObject item : WaitNativeEngine.entries(context)) {
        if (WaitNativePolicy.live(item, System.currentTimeMillis() / 1000)) active++;
        if ("remove".equals(item.optString("pending"))) removing++;
      }
    } catch (Exception ignored) {
      waitLine(body, R.string.native_unavailable);
    }
    final TextView count = new TextView(activity);
    count.setText(NativeLocale.text(activity, R.string.wait_native_counts, active, removing));
    count.setTextColor(activity.getColor(R.color.evsalio_text));
    body.addView(count);
    button(body, R.string.wait_native_stop_all, () -> {
      try {
        WaitNativeEngine.stopAll(context);
        message(R.string.wait_native_stopped);
      } catch (Exception ignored) {
        message(R.string.native_disable_failed);
      }
      waitSettings();
    });
    button(body, R.string.wait_native_channel,
        () -> notificationSettings("evsalio-wait-updates-v1"));
    button(body, R.string.native_close, this::dismiss);
    dialog = scrollDialog(R.string.wait_native_settings, body);
    dialog.show();
  }

  /**
   * Shared by the wait, business and service dialogs for secondary explanatory text.
   */
  private void waitLine(LinearLayout body, int resource) {
    final TextView line = new TextView(activity);
    line.setText(NativeLocale.text(activity, resource));
    line.setTextColor(activity.getColor(R.color.evsalio_text_secondary));
    line.setTextSize(15);
    line.setPadding(0, dp(8), 0, dp(8));
    body.addView(line);
  }

  /**
   * When the wait engine is unused, it goes straight to service settings. The chooser is shown
   * only when both ticket kinds may apply.
   */
  private void ticketSettings() {
    if (!WaitNativeEngine.used(context)) {
      serviceSettings();
      return;
    }
    if (!appForeground()) return;
    dismiss();
    final LinearLayout body = dialogBody();
    button(body, R.string.wait_native_settings, this::waitSettings);
    button(body, R.string.service_native_settings, this::serviceSettings);
    button(body, R.string.native_close, this::dismiss);
    dialog = scrollDialog(R.string.native_settings, body);
    dialog.show();
  }

  /**
   * Reached from the menu when business is in use, so the business entry is always listed.
   */
  private void optionalSettings() {
    if (!appForeground()) return;
    dismiss();
    final LinearLayout body = dialogBody();
    if (WaitNativeEngine.used(context)) button(body, R.string.wait_native_settings, this::waitSettings);
    if (ServiceNativeEngine.used(context)) button(body, R.string.service_native_settings, this::serviceSettings);
    button(body, R.string.business_native_settings, this::businessSettings);
    button(body, R.string.native_close, this::dismiss);
    dialog = scrollDialog(R.string.native_settings, body);
    dialog.show();
  }

  /**
   * guardLocal runs before listing. An exception from it or from the read shows the unavailable
   * line with zero counts.
   */
  private void businessSettings() {
    if (!appForeground()) return;
    dismiss();
    final LinearLayout body = dialogBody();
    waitLine(body, R.string.business_native_explanation);
    int active = 0, removing = 0;
    try {
      BusinessNativeEngine.guardLocal(context);
      for (JSONObject item : BusinessNativeEngine.entries(context)) {
        if (BusinessNativePolicy.live(item, System.currentTimeMillis() / 1000))
          active++;
        if ("remove".equals(item.optString("pending"))) removing++;
      }
    } catch (Exception ignored) {
      waitLine(body, R.string.native_unavailable);
    }
    final TextView count = new TextView(activity);
    count.setText(NativeLocale.text(activity, R.string.business_native_counts, active, removing));
    count.setTextColor(activity.getColor(R.color.evsalio_text));
    body.addView(count);
    button(body, R.string.business_native_stop_all, () -> {
      try {
        BusinessNativeEngine.stopAll(context);
        message(R.string.business_native_stopped);
      } catch (Exception ignored) {
        message(R.string.native_disable_failed);
      }
      businessSettings();
    });
    button(body, R.string.business_native_channel,
        () -> notificationSettings("evsalio-business-updates-v1"));
    button(body, R.string.native_close, this::dismiss);
    dialog = scrollDialog(R.string.business_native_settings, body);
    dialog.show();
  }

  /**
   * Same shape as waitSettings, using the service engine, its policy and its channel.
   */
  private void serviceSettings() {
    if (!appForeground()) return;
    dismiss();
    final LinearLayout body = dialogBody();
    waitLine(body, R.string.service_native_explanation);
    int active = 0, removing = 0;
    try {
      for (JSONObject item : ServiceNativeEngine.entries(context)) {
        if (ServiceNativePolicy.live(item, System.currentTimeMillis() / 1000))
          active++;
        if ("remove".equals(item.optString("pending"))) removing++;
      }
    } catch (Exception ignored) {
      waitLine(body, R.string.native_unavailable);
    }
    final TextView count = new TextView(activity);
    count.setText(NativeLocale.text(activity, R.string.service_native_counts, active, removing));
    count.setTextColor(activity.getColor(R.color.evsalio_text));
    body.addView(count);
    button(body, R.string.service_native_stop_all, () -> {
      try {
        ServiceNativeEngine.stopAll(context);
        message(R.string.service_native_stopped);
      } catch (Exception ignored) {
        message(R.string.native_disable_failed);
      }
      serviceSettings();
    });
    button(body, R.string.service_native_channel,
        () -> notificationSettings("evsalio-service-updates-v1"));
    button(body, R.string.native_close, this::dismiss);
    dialog = scrollDialog(R.string.service_native_settings, body);
    dialog.show();
  }

  /**
   * Link states are always listed. The permission and configuration lines appear only when
   * something is missing.
   */
  private void compactReceiving(TextView view, JSONObject value) {
    final StringBuilder out = new StringBuilder();
    line(out, value.optBoolean("home_linked")
        ? R.string.receiving_home_linked : R.string.receiving_home_unlinked);
    line(out, value.optBoolean("private_linked")
        ? R.string.receiving_private_linked : R.string.receiving_private_unlinked);
    if (!value.optBoolean("permission")) line(out, R.string.native_permission_blocked);
    if (!value.optBoolean("configured")) line(out, R.string.receiving_client_missing);
    view.setText(out.toString());
  }

  /**
   * The link state comes from local storage. If reading it fails, a toast appears and the dialog
   * treats home as unlinked.
   */
  private void diagnostics() {
    if (destroyed || busy || !interactive.getAsBoolean()) return;
    JSONObject active = null;
    boolean linked = false;
    try {
      active = new NativeState(context).read().optJSONObject("active");
      linked = active != null;
    } catch (Exception ignored) {
      message(R.string.native_unavailable);
    }
    final boolean currentLinked = linked;
    dismiss();
    NativeEngine.channel(context);
    final LinearLayout body = dialogBody();
    button(body, R.string.receiving_setup, this::receiving);
    statusText = new TextView(activity);
    statusText.setTextSize(16);
    body.addView(statusText, new LinearLayout.LayoutParams(-1, -2));
    button(body, R.string.private_handover, this::handover);
    privateSettings(body);
    button(body, NativeLocale.text(activity, R.string.call_test), () -> {
      doorbell.test();
      renderHealth(0);
    });
    button(body, NativeLocale.text(activity, R.string.call_stop_sound), () -> {
      doorbell.stop();
      renderHealth(0);
    });
    button(body, NativeLocale.text(activity, R.string.call_sound_settings), () -> {
      doorbell.stop();
      try {
        activity.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
      } catch (ActivityNotFoundException ignored) {
        message(R.string.native_settings_unavailable);
      }
    });
    button(body, NativeLocale.text(activity, R.string.call_channel_settings),
        () -> notificationSettings("evsalio-doorbell-v1"));
    if (Build.VERSION.SDK_INT >= 34) {
      button(body, NativeLocale.text(activity, R.string.call_lock_settings), () -> {
        try {
          activity.startActivity(new Intent(
              Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
              Uri.parse("package:" + context.getPackageName())
          ));
        } catch (ActivityNotFoundException ignored) {
          message(R.string.native_settings_unavailable);
        }
      });
    }
    refreshButton = button(body, R.string.native_refresh, () -> refreshHealth(false));
    checkButton = button(body, R.string.native_send_check, () -> refreshHealth(true));
    // Disabled until renderHealth decides from health whether a check may be sent.
    checkButton.setEnabled(false);
    // Shown only for a legacy session, and enabled once health reports that an upgrade is
    // available.
    if (NativeSession.legacy(active)) {
      upgradeButton = button(body, R.string.native_upgrade, this::confirmUpgrade);
      upgradeButton.setEnabled(false);
    }
    button(body, R.string.native_android_settings, () -> notificationSettings(null));
    button(body, R.string.native_channel_settings,
        () -> notificationSettings("evsalio-home-v1"));
    button(body, R.string.native_quiet_settings, () -> notificationSettings(
        "evsalio-home-foreground-v1"));
    button(body, R.string.private_message_settings,
        () -> notificationSettings("evsalio-private-messages-v1"));
    button(body, R.string.private_request_settings,
        () -> notificationSettings("evsalio-private-requests-v1"));
    // The label and the action are fixed by the link state read when the dialog was built.
    button(body, currentLinked ? R.string.native_unlink : R.string.native_link, () -> {
      dismiss();
      if (currentLinked) {
        doorbell.stop();
        message(NativeEngine.disconnect(context)
            ? R.string.native_disabled : R.string.native_disable_failed);
      } else {
        askPermission();
      }
    });
    button(body, R.string.native_logout, this::confirmLogout);
    button(body, R.string.native_close, this::dismiss);
    dialog = scrollDialog(R.string.native_settings, body);
    final AlertDialog shown = dialog;
    // dismiss() sets dialog to null or replaces it before this listener runs, so it acts only when
    // this dialog was closed another way, such as back or an outside tap. It then releases the
    // views and invalidates in-flight health results.
    dialog.setOnDismissListener(value -> {
      if (dialog != shown) return;
      dialog = null;
      viewRevision++;
      statusBusy = false;
      statusText = null;
      refreshButton = null;
      checkButton = null;
      upgradeButton = null;
      privateLinkButton = null;
      privateClearButton = null;
      privateStatusText = null;
      health = null;
    });
    dialog.show();
    // Renders at once with no health, showing unknown, then starts a refresh and a
    // receiving-status fetch that update the private section.
    renderHealth(0);
    refreshHealth(false);
    receivingStatus(ignored -> renderPrivateHealth());
  }

  private void privateSettings(LinearLayout body) {
    privateStatusText = new TextView(activity);
    privateStatusText.setTextSize(16);
    privateStatusText.setTextColor(activity.getColor(R.color.evsalio_text));
    privateStatusText.setPadding(0, dp(12), 0, dp(8));
    body.addView(privateStatusText);
    // Re-reads private state on tap. If linked, it disconnects and returns to settings. Otherwise
    // it starts the permission and link flow. A storage error redraws the section and shows a
    // toast.
    privateLinkButton = button(body, R.string.private_calls_enable, () -> {
      try {
        final boolean currentLinked = new PrivateNativeState(context)
            .read().optJSONObject("active") != null;
        dismiss();
        if (currentLinked) {
          message(PrivateNativeEngine.disconnect(context)
              ? R.string.native_disabled : R.string.native_disable_failed);
          settings();
        } else {
          askPrivatePermission();
        }
      } catch (Exception ignored) {
        renderPrivateHealth();
        message(R.string.native_storage_unavailable);
      }
    });
    privateClearButton = button(
        body, R.string.private_calls_clear, () -> {
          dismiss();
          message(PrivateNativeEngine.disconnect(context)
              ? R.string.native_disabled : R.string.native_disable_failed);
          settings();
        });
    // Sets the texts and visibility of the views just created, so they never show empty defaults.
    renderPrivateHealth();
  }

  /**
   * Chooses one status in this order: unavailable when storage failed closed, active when enabled
   * and unexpired, expired when an active record remains, pending while enrolling, otherwise
   * unlinked. Example: with expires 1000, now 999 is active and now 1000 is expired because the
   * test is strictly greater.
   */
  private void renderPrivateHealth() {
    if (privateStatusText == null || privateLinkButton == null
        || privateClearButton == null) return;
    try {
      final JSONObject state = new PrivateNativeState(context).read();
      final JSONObject active = state.optJSONObject("active");
      final boolean enrolling = state.optJSONObject("enrollment") != null;
      final boolean available = !PrivateNativeState.failClosed;
      final long now = System.currentTimeMillis() / 1000;
      final boolean current = available && active != null && active.optBoolean("enabled")
          && active.optLong("expires") > now;
      final String status = !available
          ? NativeLocale.text(activity, R.string.private_calls_unavailable)
          : current ? NativeLocale.text(
              activity, R.string.private_calls_active, date(active.optLong("expires")))
          : NativeLocale.text(activity, active != null
              ? R.string.private_calls_expired : enrolling
              ? R.string.private_calls_pending : R.string.private_calls_unlinked);
      final StringBuilder details = new StringBuilder(status);
      line(details, PrivateMessageNotifications.channelEnabled(context)
          ? R.string.private_message_on : R.string.private_message_off);
      line(details, PrivateRequestNotifications.channelEnabled(context)
          ? R.string.private_request_on : R.string.private_request_off);
      // Server details are shown only for an active link, from a cache younger than 30 s,
      // otherwise as unknown.
      if (current) {
        final JSONObject remote = privateReceivingHealth();
        if (remote == null) {
          line(details, R.string.native_status_unknown);
        } else {
          line(details, remote.optBoolean("server_ready")
              ? R.string.native_server_configured : R.string.native_server_missing);
          line(details, Boolean.TRUE.equals(remote.opt("token_registered"))
              ? R.string.native_token_registered : R.string.native_token_pending);
        }
        line(details, R.string.private_message_transfer_limit);
      }
      details.append("\n\n")
          .append(ReceptionDiagnostics.describe(context, "private"));
      privateStatusText.setText(details.toString());
      privateLinkButton.setText(NativeLocale.text(activity,
          active != null ? current ? R.string.private_calls_disable
          : R.string.private_calls_clear_old
          : enrolling ? R.string.private_calls_complete : R.string.private_calls_enable));
      privateLinkButton.setEnabled(available);
      // The clear button is offered only when enrollment is pending or storage is unavailable.
      privateClearButton.setVisibility(enrolling || !available
          ? View.VISIBLE : View.GONE);
    } catch (Exception ignored) {
      privateStatusText.setText(NativeLocale.text(activity, R.string.private_calls_unreadable));
      privateLinkButton.setEnabled(false);
      privateClearButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Gated on notificationsAllowed, unlike askPermission, which gates on the runtime permission
   * alone.
   */
  private void askPrivatePermission() {
    if (!NativeEngine.configured()) {
      receiving();
      return;
    }
    NativeEngine.channel(context);
    if (NativeEngine.notificationsAllowed(context)) beginPrivateLink();
    else if (Build.VERSION.SDK_INT >= 33)
      requestNotificationPermission(this::beginPrivateLink);
    else message(R.string.native_permission);
  }

  private void beginPrivateLink() {
    if (busy || destroyed || !resumed || !interactive.getAsBoolean()) return;
    busy = true;
    final long expectedDocument = document;
    message(R.string.native_working);
    submit(() -> {
      try {
        final JSONObject state = PrivateNativeEngine.link(
            context, () -> !destroyed && resumed && document == expectedDocument);
        ui.post(() -> {
          busy = false;
          if (destroyed || !resumed || document != expectedDocument
              || !PrivateNativeEngine.currentResult(context, state)) return;
          Toast.makeText(activity, NativeLocale.text(activity, R.string.private_calls_linked),
              Toast.LENGTH_SHORT).show();
          settings();
        });
      } catch (Exception failure) {
        ui.post(() -> {
          busy = false;
          if (destroyed || !resumed || document != expectedDocument) return;
          settings();
          // A Failure with the grant-retry reason gets its own toast, another authorization
          // Failure asks for login, and anything else shows the unavailable toast.
          message(failure instanceof NativeApi.Failure
              && "private_grant_retry".equals(((NativeApi.Failure) failure).reason)
              ? R.string.private_grant_retry
              : failure instanceof NativeApi.Failure
              && ((NativeApi.Failure) failure).authorization()
              ? R.string.native_need_login : R.string.native_unavailable);
        });
      }
    });
  }

  /**
   * NavigationPolicy.handover turns the entered code into a destination, or null. For null the
   * field shows an error and the dialog stays open.
   */
  private void handover() {
    if (destroyed || !resumed || !interactive.getAsBoolean()) return;
    dismiss();
    final LinearLayout body = dialogBody();
    final TextView note = new TextView(activity);
    note.setText(NativeLocale.text(activity, R.string.private_handover_help));
    note.setTextSize(16);
    body.addView(note, new LinearLayout.LayoutParams(-1, -2));
    final EditText code = new EditText(activity);
    code.setHint(NativeLocale.text(activity, R.string.private_handover_code));
    code.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_URI);
    code.setSingleLine(false);
    code.setTextSize(16);
    body.addView(code, new LinearLayout.LayoutParams(-1, -2));
    button(body, R.string.private_handover_open, () -> {
      final String destination = NavigationPolicy.handover(code.getText().toString());
      if (destination == null) {
        code.setError(NativeLocale.text(activity, R.string.private_handover_invalid));
        return;
      }
      if (!destroyed && resumed && interactive.getAsBoolean()) {
        dismiss();
        navigate.test(destination);
      }
    });
    button(body, R.string.native_cancel, this::dismiss);
    dialog = scrollDialog(R.string.private_handover, body);
    dialog.show();
  }

  private Button button(LinearLayout body, int text, Runnable action) {
    return button(body, NativeLocale.text(activity, text), action);
  }

  /**
   * Builds a full-width button with at least 48 dp height and wrapping text, adds it to body and
   * returns it for later changes.
   */
  private Button button(LinearLayout body, CharSequence text, Runnable action) {
    final Button value = new Button(activity);
    value.setText(text);
    value.setTextSize(15);
    value.setAllCaps(false);
    value.setSingleLine(false);
    value.setEllipsize(null);
    value.setMinHeight(dp(48));
    value.setPadding(dp(12), dp(10), dp(12), dp(10));
    value.setOnClickListener(ignored -> action.run());
    body.addView(value, new LinearLayout.LayoutParams(-1, -2));
    return value;
  }

  /**
   * Truncates toward zero. At density 2.75, dp(16) is 44 px.
   */
  private int dp(int value) {
    return (int) (value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Right-to-left only when NativeLocale reports the language "ar". All other languages are laid
   * out left to right.
   */
  private LinearLayout dialogBody() {
    final LinearLayout body = new LinearLayout(activity);
    body.setLayoutDirection("ar".equals(NativeLocale.language(activity))
        ? android.util.LayoutDirection.RTL : android.util.LayoutDirection.LTR);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(8), dp(16), dp(16));
    return body;
  }

  /**
   * Wraps body in a ScrollView under a custom title. The dialog is only created, so callers store
   * it in dialog and show it.
   */
  private AlertDialog scrollDialog(int title, LinearLayout body) {
    final TextView heading = new TextView(activity);
    heading.setText(NativeLocale.text(activity, title));
    heading.setTextSize(18);
    heading.setPadding(dp(16), dp(16), dp(16), dp(8));
    heading.setTextColor(activity.getColor(R.color.evsalio_text));
    final ScrollView scroll = new ScrollView(activity);
    scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
    return new AlertDialog.Builder(activity).setCustomTitle(heading).setView(scroll).create();
  }

  /**
   * The confirm button dismisses before running the action, so the action can open its own dialog.
   */
  private void confirmation(int title, int explanation, int confirm, Runnable action) {
    dismiss();
    final LinearLayout body = dialogBody();
    final TextView text = new TextView(activity);
    text.setText(NativeLocale.text(activity, explanation));
    text.setTextSize(16);
    body.addView(text, new LinearLayout.LayoutParams(-1, -2));
    button(body, confirm, () -> { dismiss(); action.run(); });
    button(body, R.string.native_cancel, this::dismiss);
    dialog = scrollDialog(title, body);
    dialog.show();
  }

  /**
   * Opens the channel-specific screen when a channel id is given, otherwise the app-level screen.
   * It does nothing while paused.
   */
  private void notificationSettings(@Nullable String channel) {
    if (destroyed || !resumed) return;
    try {
      final Intent value = new Intent(channel == null
          ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
          : Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
      if (channel != null) value.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
      activity.startActivity(value);
    } catch (ActivityNotFoundException ignored) {
      message(R.string.native_settings_unavailable);
    }
  }

  /**
   * False when there is no manager, app notifications are off, the channel does not exist, or its
   * importance is NONE.
   */
  private boolean channelEnabled(String id) {
    final NotificationManager manager = context.getSystemService(
        NotificationManager.class);
    final NotificationChannel channel = manager == null ? null
        : manager.getNotificationChannel(id);
    return manager != null && manager.areNotificationsEnabled()
        && channel != null && channel.getImportance()
        != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * Converts seconds to milliseconds and formats short date and time in the app's language.
   */
  private String date(long seconds) {
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
        Locale.forLanguageTag(NativeLocale.language(context)))
        .format(new Date(seconds * 1000));
  }

  /**
   * Puts a newline only between entries, so the text never starts with a blank line.
   */
  private void line(StringBuilder out, int resource) {
    if (out.length() > 0) out.append('\n');
    out.append(NativeLocale.text(context, resource));
  }

  /**
   * Does nothing unless diagnostics is open. A health result that is no longer current is dropped
   * first. The check stage names map to status strings. A check created in the last 60 s adds a
   * wait line; for example, with now 1000 a check created at 950 shows it, since 950 is greater
   * than 940. The buttons stay disabled while statusBusy is set.
   */
  private void renderHealth(int extraMessage) {
    if (statusText == null) return;
    renderPrivateHealth();
    final StringBuilder out = new StringBuilder("Belvio Hub ")
        .append("0.70.6").append("\n\n").append(doorbell.status())
        .append("\n\n");
    JSONObject active = null;
    if (health != null && !NativeEngine.currentResult(context, health)) health = null;
    try { active = new NativeState(context).read().optJSONObject("active"); }
    catch (Exception ignored) { line(out, R.string.native_storage_unavailable); }
    final long now = System.currentTimeMillis() / 1000;
    if (active == null) {
      line(out, R.string.native_not_linked);
    } else {
      line(out, active.optLong("expires") > now
          && active.optBoolean("enabled") ? R.string.native_device_linked
          : R.string.native_relink);
      out.append('\n').append(NativeLocale.text(context,
          R.string.native_valid_until, date(active.optLong("expires"))));
      line(out, NativeSession.trusted(active)
          ? R.string.native_trust_active : R.string.native_trust_legacy);
      if (NativeSession.trusted(active))
        line(out, R.string.native_trust_limits);
    }
    line(out, NativeEngine.permission(context)
        ? R.string.native_permission_ready : R.string.native_permission_blocked);
    line(out, channelEnabled("evsalio-home-v1")
        ? R.string.native_channel_on : R.string.native_channel_off);
    line(out, channelEnabled("evsalio-home-foreground-v1")
        ? R.string.native_quiet_on : R.string.native_quiet_off);
    line(out, NativeEngine.configured()
        ? R.string.native_client_configured : R.string.native_client_missing);
    out.append("\n\n").append(NativeReadiness.describe(context)).append('\n');
    out.append("\n").append(ReceptionDiagnostics.describe(context, "home")).append('\n');
    if (active != null) {
      if (health == null) {
        line(out, statusBusy ? R.string.native_working
            : R.string.native_status_unknown);
      } else if (!health.optBoolean("_supported")) {
        line(out, R.string.native_server_update);
      } else {
        line(out, health.optBoolean("server_ready")
            ? R.string.native_server_configured : R.string.native_server_missing);
        if (!health.optBoolean("enabled")) line(out, R.string.native_server_disabled);
        line(out, health.optBoolean("token_registered") ? R.string.native_token_registered : R.string.native_token_pending);
        if (!health.optBoolean("_check_supported")) line(out, R.string.native_server_update);
        if (NativeSession.legacy(active) && !health.optBoolean("_trust_supported"))
          line(out, R.string.native_trust_server_update);
        final JSONObject check = health.optJSONObject("check");
        final int state;
        switch (NativeHealth.stage(check)) {
          case "queued": state = R.string.native_check_queued; break;
          case "provider_accepted": state = R.string.native_check_accepted; break;
          case "app_processed": state = R.string.native_check_processed; break;
          case "opened": state = R.string.native_check_opened; break;
          case "expired": state = R.string.native_check_expired; break;
          case "failed": state = R.string.native_check_failed; break;
          case "suppressed": case "disabled": case "revoked":
            state = R.string.native_check_stopped; break;
          default: state = R.string.native_check_none;
        }
        line(out, state);
        line(out, R.string.native_check_evidence);
        if (check != null && check.optLong("created") > now - 60)
          line(out, R.string.native_check_wait);
        out.append('\n').append(NativeLocale.text(context,
            R.string.native_status_time, date(healthCheckedAt)));
      }
    }
    if (extraMessage != 0) line(out, extraMessage);
    statusText.setText(out.toString());
    if (checkButton != null)
      checkButton.setEnabled(!statusBusy && NativeHealth.canCheck(
          NativeEngine.configured(), NativeEngine.permission(context),
          health, now));
    if (refreshButton != null) refreshButton.setEnabled(!statusBusy && active != null);
    if (upgradeButton != null)
      upgradeButton.setEnabled(!statusBusy && health != null
          && health.optBoolean("_upgrade_available"));
  }

  /**
   * A result applies only to the same page, the same dialog instance, an open diagnostics view and
   * a resumed, interactive host.
   */
  private boolean currentView(long expectedDocument, long expectedView) {
    return !destroyed && resumed && document == expectedDocument
        && viewRevision == expectedView && statusText != null
        && interactive.getAsBoolean();
  }

  /**
   * On top of the view checks, the stored link generation and native_id must still equal those
   * captured when the refresh started. Any read error counts as stale.
   */
  private boolean currentStatus(
      long expectedDocument, long expectedView, long expectedGeneration, String expectedLink) {
    try {
      final JSONObject state = new NativeState(context).read();
      final JSONObject active = state.optJSONObject("active");
      return active != null && NativeHealth.displayCurrent(
          expectedDocument, document, expectedView, viewRevision,
          expectedGeneration, state.optLong("generation"),
          expectedLink, active.optString("native_id"), resumed, destroyed,
          interactive.getAsBoolean())
          && new NativeState(context).current(expectedGeneration, expectedLink);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Stops early if failClosed is set or there is no active link. A requested check is skipped when
   * NativeHealth.canCheck refuses it. statusBusy and a cleared health make the first render show
   * working. The fetch is cancelled if the page, the view or the link changes.
   */
  private void refreshHealth(boolean requestNotification) {
    if (destroyed || !resumed || statusText == null || statusBusy
        || !interactive.getAsBoolean()) return;
    if (NativeState.failClosed) {
      health = null;
      renderHealth(R.string.native_storage_unavailable);
      return;
    }
    if (requestNotification && !NativeHealth.canCheck(
        NativeEngine.configured(), NativeEngine.permission(context),
        health, System.currentTimeMillis() / 1000)) return;
    final long generation, expectedDocument = document, expectedView = viewRevision;
    final String expectedLink;
    try {
      final JSONObject state = new NativeState(context).read();
      final JSONObject active = state.optJSONObject("active");
      if (active == null) {
        health = null;
        renderHealth(0);
        return;
      }
      generation = state.getLong("generation");
      expectedLink = active.getString("native_id");
    } catch (Exception ignored) {
      renderHealth(R.string.native_storage_unavailable);
      return;
    }
    statusBusy = true;
    health = null;
    renderHealth(0);
    NativeEngine.requestToken(context, generation, expectedLink);
    submit(() -> {
      try {
        final JSONObject state = NativeEngine.health(
            context, requestNotification,
            () -> !destroyed && resumed && document == expectedDocument
                && viewRevision == expectedView
                && new NativeState(context).current(generation, expectedLink));
        ui.post(() -> {
          // A stale view leaves statusBusy alone because dismiss, pause and close already reset
          // it.
          if (!currentView(expectedDocument, expectedView)) return;
          statusBusy = false;
          if (currentStatus(
                  expectedDocument, expectedView, generation, expectedLink)
              && NativeEngine.currentResult(context, state)) {
            health = state;
            healthCheckedAt = System.currentTimeMillis() / 1000;
            renderHealth(0);
          } else statusInvalidated();
        });
      } catch (Exception failure) {
        ui.post(() -> {
          if (!currentView(expectedDocument, expectedView)) return;
          statusBusy = false;
          if (!currentStatus(
              expectedDocument, expectedView, generation, expectedLink)) {
            statusInvalidated();
            return;
          }
          // HTTP 429 shows the wait-before-checking line, other failures show unavailable, and a
          // trust-required reason overrides both.
          int message = failure instanceof NativeApi.Failure
              && ((NativeApi.Failure) failure).status == 429
              ? R.string.native_check_wait
              : R.string.native_status_unavailable;
          if (failure instanceof NativeApi.Failure
              && "native_trust_required".equals(((NativeApi.Failure) failure).reason))
            message = R.string.native_trust_server_update;
          renderHealth(message);
        });
      }
    });
  }

  /**
   * If the link is gone, diagnostics gives way to settings with a relink toast. Otherwise the
   * status is redrawn with a storage or status error.
   */
  private void statusInvalidated() {
    health = null;
    try {
      if (new NativeState(context).read().optJSONObject("active") == null) {
        settings();
        message(R.string.native_relink);
      } else {
        renderHealth(NativeState.failClosed
            ? R.string.native_storage_unavailable
            : R.string.native_status_unavailable);
      }
    } catch (Exception ignored) {
      renderHealth(R.string.native_storage_unavailable);
    }
  }

  /**
   * Gated on the runtime permission. On API 33 and above the permission is requested and
   * chooseHome runs once it is granted.
   */
  private void askPermission() {
    if (!NativeEngine.configured()) {
      receiving();
      return;
    }
    NativeEngine.channel(context);
    if (NativeEngine.permission(context)) chooseHome();
    else if (Build.VERSION.SDK_INT >= 33)
      requestNotificationPermission(this::chooseHome);
    else message(R.string.native_permission);
  }

  /**
   * The status request is cancelled if the page, the storage generation or the cookies change
   * while it runs. A missing or non-string login id, a failed strict login check, or no homes
   * throws Failure(401). More than 30 homes throws Failure(503). The catch maps failures through
   * authorization().
   */
  private void chooseHome() {
    if (busy || destroyed || !interactive.getAsBoolean()) return;
    busy = true;
    message(R.string.native_working);
    final long expectedDocument = document;
    submit(() -> {
      try {
        final NativeState stateStore = new NativeState(context);
        final long expectedGeneration = stateStore.generation();
        final NativeSession.Cookies expectedCookies = NativeApi.cookies();
        final JSONObject status = new NativeApi(
            () -> !destroyed && resumed && document == expectedDocument
                && !NativeState.failClosed
                && stateStore.generation() == expectedGeneration
                && expectedCookies.same(NativeApi.cookies())
        ).web("native_status", new JSONObject());
        final Object loginResponse = status.opt("login_id");
        final JSONArray homes = status.optJSONArray("homes");
        if (!(loginResponse instanceof String)
            || !NativeSession.strictLogin(status,
            (String) loginResponse, expectedCookies)
            || homes == null
            || homes.length() == 0) {
          throw new NativeApi.Failure(401);
        }
        if (homes.length() > 30) throw new NativeApi.Failure(503);
        final String login = (String) loginResponse;
        // The cookies are compared again because the session can change while the result waits to
        // be posted.
        ui.post(() -> {
          busy = false;
          if (destroyed || !resumed || document != expectedDocument
              || !expectedCookies.same(NativeApi.cookies())
              || !interactive.getAsBoolean()) return;
          try {
            if (homes.length() == 1) {
              beginLink(homes.getJSONObject(0).getString("id"), login);
              return;
            }
            final String[] labels = new String[homes.length()];
            // Entries without a label use a fixed default text.
            for (int index = 0; index < labels.length; index++)
              labels[index] = homes.getJSONObject(index).optString("label", "Woning");
            dismiss();
            final LinearLayout body = dialogBody();
            for (int index = 0; index < labels.length; index++) {
              final int homeIndex = index;
              button(body, labels[index], () -> {
                dismiss();
                try {
                  beginLink(homes.getJSONObject(homeIndex).getString("id"), login);
                } catch (Exception ex) {
                  message(R.string.native_unavailable);
                }
              });
            }
            button(body, R.string.native_cancel, this::dismiss);
            dialog = scrollDialog(R.string.native_choose_home, body);
            dialog.show();
          } catch (Exception ignored) {
            message(R.string.native_unavailable);
          }
        });
      } catch (Exception failure) {
        ui.post(() -> {
          busy = false;
          if (destroyed) return;
          message(failure instanceof NativeApi.Failure && ((
              NativeApi.Failure) failure).authorization()
              ? R.string.native_need_login : R.string.native_unavailable);
        });
      }
    });
  }

  /**
   * The current home link is dropped and its notifications cancelled on the main thread before
   * linking starts. The new generation this returns is passed to link, which can then tell whether
   * storage changed during the call. If the disconnect fails, busy is released and nothing is
   * submitted.
   */
  private void beginLink(String homeId, String account) {
    if (!NativePolicy.id(homeId) || busy || destroyed
        || !resumed || !interactive.getAsBoolean()) return;
    busy = true;
    final long expectedDocument = document;
    final long generation;
    try {
      generation = new NativeState(context).disconnect();
      NativeEngine.cancelNotifications(context);
    } catch (Exception ignored) {
      busy = false;
      message(R.string.native_unavailable);
      return;
    }
    submit(() -> {
      try {
        final JSONObject state = NativeEngine.link(
            context, homeId, account, generation,
            () -> !destroyed && resumed && document == expectedDocument
        );
        ui.post(() -> {
          busy = false;
          if (destroyed || !resumed || document != expectedDocument
              || !NativeEngine.currentResult(context, state)) return;
          message(R.string.native_linked);
        });
      } catch (Exception ignored) {
        ui.post(() -> {
          busy = false;
          if (destroyed || !resumed || document != expectedDocument) return;
          message(R.string.native_unavailable);
        });
      }
    });
  }

  private void confirmUpgrade() {
    if (busy || destroyed || !resumed || !interactive.getAsBoolean()) return;
    confirmation(R.string.native_upgrade,
        R.string.native_upgrade_confirm, R.string.native_upgrade_confirm_button,
        this::beginUpgrade);
  }

  /**
   * On success or failure, settings reopen afterward to show the new state.
   */
  private void beginUpgrade() {
    if (busy || destroyed || !resumed || !interactive.getAsBoolean()) return;
    busy = true;
    final long expectedDocument = document;
    message(R.string.native_working);
    submit(() -> {
      try {
        final JSONObject state = NativeEngine.upgrade(
            context, () -> !destroyed && resumed && document == expectedDocument);
        ui.post(() -> {
          busy = false;
          if (destroyed || !resumed || document != expectedDocument
              || !NativeEngine.currentResult(context, state)) return;
          message(R.string.native_upgraded);
          settings();
        });
      } catch (Exception failure) {
        ui.post(() -> {
          busy = false;
          if (destroyed || !resumed || document != expectedDocument) return;
          message(R.string.native_upgrade_unavailable);
          settings();
        });
      }
    });
  }

  /**
   * Requires a finished page. The action stays valid only while the page and both cookie sets
   * captured here remain the same. When it runs it checks notificationsAllowed again before
   * calling ready. If arm returns false, nothing is launched. If the launch throws, the
   * continuation is told so it does not wait for a result.
   */
  private void requestNotificationPermission(Runnable ready) {
    if (destroyed || !resumed || !pageComplete || !interactive.getAsBoolean()) return;
    final long expectedDocument = document;
    final NativeSession.Cookies expectedHome = NativeApi.cookies();
    final NativeSession.Cookies expectedPrivate = NativeApi.privateCookies();
    final BooleanSupplier current = () -> !destroyed
        && document == expectedDocument
        && expectedHome.same(NativeApi.cookies())
        && expectedPrivate.same(NativeApi.privateCookies());
    if (!current.getAsBoolean()) return;
    final boolean armed = notificationPermission.arm(() -> {
      if (NativeEngine.notificationsAllowed(context)) ready.run();
      else message(R.string.native_permission);
    }, current);
    if (!armed) return;
    try {
      permission.launch(Manifest.permission.POST_NOTIFICATIONS);
    } catch (RuntimeException ignored) {
      notificationPermission.launchFailed();
      message(R.string.native_unavailable);
    }
  }

  /**
   * Called from the permission result and from every checkCurrent. The continuation decides
   * whether its stored action runs, given whether the app can act now.
   */
  private void resumeNotificationPermission() {
    notificationPermission.resume(!destroyed && resumed && pageComplete
        && interactive.getAsBoolean());
  }

  /**
   * Automatic enrollment runs only when nothing else is busy, no dialog or permission request is
   * open, the page is a receiving page, no call launch is pending, a client is configured and a
   * login cookie passes NativePolicy.secret. Both storages must be readable and idle, and at least
   * one side must be creatable.
   */
  private void maybeSetupReceiving() {
    final long currentTime = SystemClock.elapsedRealtime();
    final String url = incomingWeb == null ? null : incomingWeb.getUrl();
    if (destroyed || !resumed || !pageComplete || busy || renewalBusy
        || autoSetupBusy || notificationPermission.pending()
        || dialog != null || currentTime < nextAutoSetup
        || !interactive.getAsBoolean()
        || !ReceivingBridge.page(url) || !launchNonce.isEmpty()
        || !NativeEngine.configured()
        || !NativePolicy.secret(NativeApi.cookies().login)) {
      return;
    }
    try {
      final JSONObject home = new NativeState(context).read();
      final JSONObject privateState = new PrivateNativeState(context).read();
      if (NativeState.failClosed || PrivateNativeState.failClosed
          || !AutoReceivingPolicy.idle(
              home, privateState, System.currentTimeMillis() / 1000)) return;
      final boolean homeCreate = AutoReceivingPolicy.mayCreate(home);
      final boolean privateCreate = AutoReceivingPolicy.mayCreate(privateState);
      if (!homeCreate && !privateCreate) return;
      // The 5-minute wait is set before the permission check, so a missing permission or a denial
      // also waits 5 minutes.
      nextAutoSetup = currentTime + 300_000;
      if (!NativeEngine.notificationsAllowed(context)) {
        final SharedPreferences preferences = context.getSharedPreferences(
            "evsalio-receiving-ui", Context.MODE_PRIVATE);
        // The preference makes the automatic prompt appear at most once. A grant clears the wait
        // and retries at once.
        if (Build.VERSION.SDK_INT >= 33 && !NativeEngine.permission(context)
            && !preferences.getBoolean("permission_asked", false)) {
          preferences.edit().putBoolean("permission_asked", true).apply();
          requestNotificationPermission(() -> {
            nextAutoSetup = 0;
            maybeSetupReceiving();
          });
        }
        return;
      }
    } catch (Exception ignored) {
      nextAutoSetup = currentTime + 300_000;
      return;
    }
    final long expectedDocument = document;
    final String login = NativeApi.cookies().login;
    final BooleanSupplier current = () -> !destroyed && resumed
        && document == expectedDocument && login.equals(NativeApi.cookies().login)
        && launchNonce.isEmpty();
    autoSetupBusy = true;
    busy = true;
    receivingCheckedAt = 0;
    try {
      network.execute(() -> {
        try {
          // The link is made only for exactly one offered home with none existing, after checking
          // again that home storage still allows creation.
          final ReceivingEnrollment.Plan plan =
              ReceivingEnrollment.prepare(context, current, true);
          if (plan.homeProblem.isEmpty()
              && !plan.homeExisting && plan.homes.length() == 1
              && current.getAsBoolean()
              && AutoReceivingPolicy.mayCreate(
                  new NativeState(context).read())
              && ReceivingEnrollment.current(
                  context, plan, current)) {
            NativeEngine.link(
                context, plan.homes.getJSONObject(0).getString("id"),
                plan.account, plan.generation, current);
          }
        } catch (Exception ignored) { } finally {
          // In finally, so the flags are always reset. The page is told receiving state may have
          // changed only if the same login and page are still current.
          ui.post(() -> {
            autoSetupBusy = false;
            busy = false;
            receivingCheckedAt = 0;
            if (current.getAsBoolean() && incomingWeb != null)
              incomingWeb.evaluateJavascript(
                  "window.dispatchEvent(new Event('evsalio:receiving-changed'));", null);
          });
        }
      });
    } catch (RejectedExecutionException ignored) {
      autoSetupBusy = false;
      busy = false;
    }
  }

  /**
   * Runs only on the account page, outside the wall-clock wait, with no call launch pending and
   * only when ReceivingRenewal.needed says renewal is due. The next attempt is put 300000 ms later
   * before the work starts.
   */
  private void maybeRenewReceiving() {
    final long now = System.currentTimeMillis();
    final String url = incomingWeb == null ? null : incomingWeb.getUrl();
    if (destroyed || !resumed || busy || renewalBusy
        || now < nextRenewalAttempt || !interactive.getAsBoolean()) return;
    if (url == null || (!url.equals("https://app.example/me/")
        && !url.startsWith("https://app.example/me/?")))
      return;
    if (!launchNonce.isEmpty() || !ReceivingRenewal.needed(context))
      return;
    final long expectedDocument = document;
    renewalBusy = true;
    nextRenewalAttempt = now + 300_000;
    try {
      network.execute(() -> {
        try {
          ReceivingRenewal.run(
              context,
              () -> !destroyed && resumed && document == expectedDocument);
        } finally {
          // Reset in a finally block so a failed renewal does not leave the flag stuck.
          ui.post(() -> renewalBusy = false);
        }
      });
    } catch (RejectedExecutionException ignored) {
      renewalBusy = false;
    }
  }

  /**
   * Periodic maintenance, run from the poll and from pageFinished. It steps the permission
   * continuation, auto setup and renewal, refreshes private and business engines, and redraws
   * diagnostics if open. It then checks the home link against the current cookies and reschedules
   * it. With no active link, scheduling gets empty ids.
   */
  private void checkCurrent() {
    if (destroyed || !resumed) return;
    resumeNotificationPermission();
    maybeSetupReceiving();
    maybeRenewReceiving();
    PrivateNativeEngine.refresh(context);
    BusinessNativeEngine.restore(context);
    if (statusText != null) {
      renderHealth(0);
      receivingStatus(ignored -> renderPrivateHealth());
    }
    try {
      final JSONObject state = new NativeState(context).read();
      final JSONObject active = state.optJSONObject("active");
      if (active == null) {
        NativeEngine.schedule(context, "", "");
        return;
      }
      final long generation = state.getLong("generation");
      final String id = active.getString("native_id");
      final NativeSession.Cookies cookies = NativeApi.cookies();
      // A link that no longer matches the local session drops its health, and diagnostics is
      // invalidated if open.
      if (!NativeEngine.localCurrent(context, active, generation, cookies)) {
        health = null;
        if (statusText != null) statusInvalidated();
        return;
      }
      // Changed cookies since the last pass mean a different session, so shown health and posted
      // notifications are cleared.
      if (!observedCookies.same(cookies)) {
        health = null;
        NativeEngine.cancelNotifications(context);
        renderHealth(0);
      }
      observedCookies = cookies;
      NativeEngine.requestToken(context, generation, id);
      NativeEngine.schedule(context, id, "");
    } catch (Exception ignored) {
      NativeEngine.cancelNotifications(context);
    }
  }

  private void confirmLogout() {
    confirmation(R.string.native_logout, R.string.native_confirm_logout,
        R.string.native_confirm, () -> {
      doorbell.stop();
      document++;
      notificationPermission.cancel();
      pendingLink = "";
      pendingEvent = "";
      launchDomain = "";
      launchNonce = "";
      noticeRevision++;
      noticeRetryAt = 0;
      receivingRequest++;
      receivingStatusBusy = false;
      receivingCheckedAt = 0;
      receivingHome = null;
      receivingPrivate = null;
      disconnectAll();
      CookieManager.getInstance().removeAllCookies(ignored -> {
        CookieManager.getInstance().flush();
        if (!destroyed) navigate.test("https://app.example/me/");
      });
    });
  }

  /**
   * If stopping business fails, its state is set to failClosed and its notifications are
   * cancelled, so nothing keeps showing for the old session.
   */
  private void disconnectAll() {
    notificationPermission.cancel();
    NativeEngine.disconnect(context);
    PrivateNativeEngine.disconnect(context);
    try {
      BusinessNativeEngine.stopAll(context);
    } catch (Exception ignored) {
      BusinessNativeState.failClosed = true;
      BusinessNativeNotifications.cancelAll(context);
    }
  }

  /**
   * Callers set their busy flags before calling. On rejection no result will ever come, so all
   * three flags are cleared here, and the user sees an error in diagnostics if it is open and in a
   * toast.
   */
  private void submit(Runnable task) {
    try { network.execute(task); }
    catch (RejectedExecutionException ignored) {
      busy = false;
      statusBusy = false;
      receivingStatusBusy = false;
      renderHealth(R.string.native_status_unavailable);
      message(R.string.native_unavailable);
    }
  }

  /**
   * Toasts are skipped after destroy.
   */
  private void message(int resource) {
    if (!destroyed)
      Toast.makeText(activity, NativeLocale.text(activity, resource), Toast.LENGTH_SHORT).show();
  }

  /**
   * Bumping viewRevision makes currentView reject any health result meant for the dialog being
   * closed. All view references are released so later renders do nothing.
   */
  private void dismiss() {
    viewRevision++;
    statusBusy = false;
    statusText = null;
    refreshButton = null;
    checkButton = null;
    upgradeButton = null;
    privateLinkButton = null;
    privateClearButton = null;
    privateStatusText = null;
    health = null;
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  /**
   * The bridges and the call UI are torn down before destroyed is set, and started(false) clears
   * host visibility. removeCallbacksAndMessages drops the poll and every posted result.
   * shutdownNow interrupts the running task and discards queued ones. A task that still posts
   * afterward finds destroyed set.
   */
  void destroy() {
    waitBridge.destroy();
    serviceBridge.destroy();
    businessBridge.destroy();
    started(false);
    incoming.destroy();
    destroyed = true;
    NativeEngine.foreground = false;
    notificationPermission.cancel();
    dismiss();
    ui.removeCallbacksAndMessages(null);
    network.shutdownNow();
  }
}
