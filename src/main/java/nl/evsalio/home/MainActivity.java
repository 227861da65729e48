/*
 * Hosts a single web app in a WebView and decides what the page may reach outside it. The
 * WebViewClient and WebChromeClient callbacks send navigation, subresource requests, media
 * permission prompts, file choosing, popups and fullscreen video through policy checks. Each
 * document is tracked by a LoadState ticket and a PageScope ticket, so work begun for one page is
 * dropped once another page replaces it. Photo picking runs as a chain of request codes from
 * RequestCodes, ScopedResult gates and a one-thread reader whose answer returns through the main
 * Handler. Lifecycle callbacks flip the resumed flag and pass foreground and background state to
 * the helper bridges, and failure() covers the page with a retry screen.
 */
package nl.evsalio.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MainActivity extends ComponentActivity {
    /**
     * Limit for one page load. The runnable posted in onPageStarted stops loading and shows the
     * failure screen if LoadState still reports that load's ticket as timed out after this many
     * milliseconds.
     */
    private static final long LOAD_TIMEOUT_MS = 25000L;
    /**
     * Limit for checking a chosen photo off the main thread. If no answer has come back by then,
     * the posted timeout calls cancelPhoto and the page's chooser callback receives null.
     */
    private static final long PHOTO_TIMEOUT_MS = 15000L;
    private FrameLayout root;
    private WebView web;
    private ProgressBar progress;
    private ScrollView failure;
    private DoorbellPlayer doorbell;
    private NfcWriter nfcWriter;
    private ArchiveBridge archiveBridge;
    private NativeController nativeController;
    /**
     * True only between onResume and onPause. interactive() and every deferred finish step (media,
     * camera permission, photo) require it, so results that arrive while paused wait for the next
     * onResume.
     */
    private boolean resumed;
    private boolean loadFailed;
    /**
     * Set when no WebView could be built or its renderer process died. While it is set, the retry
     * and home buttons recreate the activity instead of reloading.
     */
    private boolean rendererGone;
    /**
     * Set near the end of onDestroy so that runnables already queued on the main thread, such as a
     * photo reader reply, can see that the activity is gone.
     */
    private boolean destroyed;
    private AlertDialog prompt;
    /**
     * The page's camera or microphone request that is waiting for a runtime permission answer.
     * Only one is held at a time. finishMedia and cancelMedia settle it, and it is also dropped
     * without an answer when the page withdraws it.
     */
    private PermissionRequest pendingMedia;
    /**
     * File chooser callback for the request in progress. It is handed a value once and then set to
     * null, so a non-null value means a photo request is open, which blocks new chooser and media
     * requests.
     */
    private ValueCallback<Uri[]> photoCallback;
    private PhotoCapture cameraPhoto;
    /**
     * Camera capture whose URI was passed to the page. It is kept until the next cancelPhoto,
     * which onShowFileChooser calls before opening a new chooser.
     */
    private PhotoCapture deliveredPhoto;
    /**
     * Tells onActivityResult whether to read the result from the camera capture output or from the
     * picker's returned data.
     */
    private boolean fromCamera;
    private Future<?> photoWork;
    private boolean photoReading;
    /**
     * Raised by every cancelPhoto and by every read started in finishPhoto. A read's reply and its
     * timeout act only while the value still equals the one they captured. For example, a read
     * started as operation 5 is ignored once cancelPhoto moves the value to 6.
     */
    private long photoSequence;
    private AlertDialog photoChoice;
    private Uri selectedPhoto;
    /**
     * The page scope ticket, URL and archive binding taken when the chooser opened, along with
     * photoUrl and photoBinding. photoContext compares them with the current values, so a photo is
     * only delivered while the same page and login are still showing.
     */
    private long photoTicket = -1;
    private String photoUrl;
    private String photoBinding;
    private View fullView;
    private WebChromeClient.CustomViewCallback fullCallback;
    private Runnable loadIndicator;
    private Runnable loadTimeout;
    private Runnable photoTimeout;
    /**
     * Last trusted URL a load started on. The retry button on the failure screen loads it again.
     */
    private String retryUrl = "https://app.example/me/";
    private final LoadState loadState = new LoadState();
    /**
     * One core and one maximum thread with a queue of one. One read can run and one can wait; a
     * third submit is rejected, and finishPhoto reports that as busy. The thread is a daemon, so
     * it does not keep the process alive.
     */
    private final ThreadPoolExecutor photoReader = new ThreadPoolExecutor(1, 1,
            10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), task -> {
                Thread thread = new Thread(task, "evsalio-photo");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Main-thread handler for the load and photo timeouts and for photo reader replies. onDestroy
     * removes everything posted to it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PageScope scope = new PageScope();
    private final PopupNavigation popupNavigation = new PopupNavigation();
    /**
     * Each of these pairs a request code with the ticket it was issued under. begin records the
     * pair, receive(code) reports whether a returned code is the one awaited, and ready(ticket) is
     * checked before the result is acted on.
     */
    private final ScopedResult mediaResult = new ScopedResult();
    private final ScopedResult photoResult = new ScopedResult();
    private final ScopedResult photoPermissionResult = new ScopedResult();
    /**
     * Scope ticket when the pending media request began. finishMedia checks it again with
     * interactive(), so a grant never reaches a page that replaced the requester.
     */
    private long mediaTicket = -1;
    /**
     * Source of request codes shared by media, photo and archive requests. Its next value is saved
     * in onSaveInstanceState and read back in onCreate, so numbering continues after the activity
     * is re-created.
     */
    private RequestCodes codes;

    // Empty 403 answer for requests the page may not make.
    private static WebResourceResponse deniedResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.<String, String>emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The back callback is always enabled, so every back press goes through goBack, which
        // decides between leaving fullscreen, going back in history, loading the start page and
        // moving the task to the back.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });
        // With no saved state, numbering starts at RequestCodes.FIRST. Otherwise it resumes from
        // the value that onSaveInstanceState stored under "next_callback".
        codes = new RequestCodes(state == null ? RequestCodes.FIRST : state.getInt("next_callback", RequestCodes.FIRST));
        PhotoCapture.cleanOrphans(this);

        // With decor fitting turned off the window draws behind the system bars. The inset
        // listener below pads the root by the bars, keyboard and cutout instead, so the page stays
        // inside the visible area.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.evsalio_background));
        setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets safe = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                                | android.view.WindowInsets.Type.ime()
                                | android.view.WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so the child views still receive them.
            return insets;
        });

        // A missing or broken WebView provider shows the failure screen instead of crashing.
        // Setting rendererGone makes that screen's buttons recreate the activity rather than use a
        // view that does not exist.
        try {
            if (WebView.getCurrentWebViewPackage() == null) {
                throw new IllegalStateException("No WebView provider");
            }
            web = new WebView(this);
        } catch (RuntimeException e) {
            rendererGone = true;
            failure(phrase(R.string.webview_missing));
            return;
        }
        web.setBackgroundColor(getColor(R.color.evsalio_background));
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The web view starts below the native app bar. The visibility callback passed to
        // NativeController later changes this margin.
        webParams.topMargin = Math.round(NativeController.APP_BAR_HEIGHT_DP * getResources().getDisplayMetrics().density);
        root.addView(web, webParams);
        progress = new ProgressBar(this);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                (int) (48 * getResources().getDisplayMetrics().density),
                (int) (48 * getResources().getDisplayMetrics().density),
                Gravity.CENTER);
        root.addView(progress, progressParams);
        progress.setContentDescription(phrase(R.string.web_connecting));
        doorbell = new DoorbellPlayer(this);
        configureWebView();
        // Each bridge receives a supplier that rechecks interactive() against the current scope
        // ticket at the moment it is called, not when it is attached.
        DoorbellBridge.attach(web, doorbell, () -> interactive(scope.ticket()));
        NativeLocale.attach(this, web, () -> interactive(scope.ticket()));
        nfcWriter = new NfcWriter(this, web, () -> interactive(scope.ticket()),
                scope::ticket);
        nfcWriter.attach();
        // The archive bridge may act only while the page is interactive and no chooser, media
        // request or fullscreen view is open. It shares the activity's request code source, so its
        // activity results draw from the same numbering as photo and media requests.
        archiveBridge = new ArchiveBridge(this, web,
                () -> interactive(scope.ticket()) && photoCallback == null
                        && pendingMedia == null && fullView == null,
                scope::ticket, this::archiveBinding, codes::next);
        archiveBridge.attach();
        // The controller receives three suppliers: page interactive; ready to load (view alive,
        // resumed, renderer alive and no load running); and resumed. It also receives a navigation
        // handler, the doorbell and a callback for app bar visibility.
        nativeController = new NativeController(this, root,
                () -> interactive(scope.ticket()),
                () -> web != null && resumed && !rendererGone
                        && !loadState.loading(),
                () -> resumed, this::nativeNavigation, doorbell, visible -> {
                    if (web == null) return;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) web
                            .getLayoutParams();
                    // A hidden bar gives a margin of 0, so the page fills the root. The layout
                    // params are reapplied only when the margin actually changes.
                    int top = visible ? Math.round(
                            NativeController.APP_BAR_HEIGHT_DP * getResources().getDisplayMetrics().density) : 0;
                    if (params.topMargin != top) {
                        params.topMargin = top;
                        web.setLayoutParams(params);
                    }
                });
        nativeController.attachReceiving(web);
        // Saved launch state and the launching intent are handed over before the first load. When
        // the controller reports a pending call it navigates on its own, so the default start page
        // is not loaded.
        nativeController.restoreLaunch(state);
        nativeController.receive(getIntent());
        if (!nativeController.hasPendingCall()) {
            web.loadUrl("https://app.example/me/");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void enableEvsalioJavaScript(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // Remote debugging is turned off, and the suffix appended to the default user agent lets
        // the server recognise requests from this host.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " EvsalioHomeAndroid/1");
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        enableEvsalioJavaScript(settings);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Multiple window support makes the WebView call onCreateWindow, where a popup is turned
        // into a navigation in this view. Scripts still cannot open windows without a user action.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // No cache is used, so every load is fetched from the network. Third-party cookies are
        // refused for this view.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations go ahead only for trusted URLs; returning true cancels
                // them. Main-frame navigations go to navigate(), whose false result lets the
                // WebView load the URL itself.
                if (!request.isForMainFrame()) return !NavigationPolicy.trusted(request.getUrl().toString());
                return navigate(request.getUrl().toString(), NavigationPolicy.userNavigation(
                        request.isForMainFrame(), request.hasGesture(),
                        request.isRedirect(), request.getMethod()));
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                // Every new document first tears down what belonged to the previous one: NFC
                // writing, archive work, doorbell sound, media and photo requests, prompts,
                // fullscreen and popup lookups. This happens before scope.navigate, so cancelPhoto
                // can still match the old page and send it the cancellation event.
                if (nfcWriter != null) nfcWriter.cancel(false);
                if (archiveBridge != null) archiveBridge.navigate();
                if (doorbell != null) doorbell.stop();
                if (nativeController != null) nativeController.pageStarted(url);
                cancelMedia(); cancelPhoto(); dismissPrompt(); exitFull(); popupNavigation.cancel();
                scope.navigate(url); scope.visible(resumed); loadFailed = false;
                if (NavigationPolicy.trusted(url)) retryUrl = url;
                // The ticket ties the spinner and timeout runnables to this load. A later load
                // gets a new ticket, so its predecessor's runnables find timedOut false and do
                // nothing.
                long loadTicket = loadState.begin(url);
                clearLoadTimeout();
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                    progress.setContentDescription(phrase(R.string.web_connecting));
                    // Only show the spinner when loading takes noticeably long.
                    loadIndicator = () -> {
                        if (loadState.timedOut(loadTicket) && progress != null) {
                            progress.setVisibility(View.VISIBLE);
                            progress.bringToFront();
                        }
                    };
                    // The spinner is shown after 200 ms, and only if the same load is still
                    // pending by then.
                    main.postDelayed(loadIndicator, 200);
                }
                if (failure != null) failure.setVisibility(View.GONE);
                loadTimeout = () -> {
                    if (loadState.timedOut(loadTicket)) {
                        view.stopLoading();
                        failure(phrase(R.string.web_load_timeout));
                    }
                };
                main.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
                // A main-frame URL that fails the trust check is stopped here even though the
                // timers above were already posted. failure() then clears those timers.
                if (!NavigationPolicy.trusted(url)) {
                    view.stopLoading();
                    failure(phrase(R.string.web_page_unavailable));
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Marks the document as committed, then tries to complete it. onPageFinished tries
                // as well; whichever path gets through every check in completeDocument and
                // loadState.finish ends the load.
                if (view != web || !NavigationPolicy.trusted(url)) return;
                loadState.commit(url);
                completeDocument(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                completeDocument(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors never proceed. The handler is cancelled and the failure
                // screen replaces the page.
                handler.cancel(); failure(phrase(R.string.web_secure_failure));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors replace the page. Failed images, scripts or frames leave
                // the page as it is.
                if (request.isForMainFrame()) failure(phrase(R.string.web_no_connection));
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only server errors of 500 and above on the main frame show the failure screen. A
                // 4xx page is displayed as the server sent it.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                    failure(phrase(R.string.web_server_unavailable));
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (nativeController != null) nativeController.observedRequest(request.getUrl().toString());
                // Returning null lets the WebView load normally. Trusted http(s) requests and
                // schemes other than http, https, file and content pass; untrusted http(s), file
                // and content requests get the empty 403 response.
                String scheme = request.getUrl().getScheme();
                // Block untrusted web requests and any local file or content access.
                return (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                        && !NavigationPolicy.trusted(request.getUrl().toString()))
                        || "file".equalsIgnoreCase(scheme)
                        || "content".equalsIgnoreCase(scheme) ? deniedResponse() : null;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // When the renderer is gone, the dead view is detached and destroyed and web
                // becomes null, which later checks treat as no page. Returning true tells the
                // system the app handled the crash, so the process keeps running.
                if (doorbell != null) doorbell.stop();
                rendererGone = true; scope.destroy(); cancelMedia(); cancelPhoto();
                dismissPrompt(); exitFull();
                root.removeView(view); view.destroy(); web = null;
                failure(phrase(R.string.web_connection_interrupted));
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // runOnUiThread runs requestMedia at once when already on the main thread, and
                // otherwise posts it there.
                runOnUiThread(() -> requestMedia(request));
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Only the request that is actually pending is cleared. The page withdrew it, so
                // it is not denied.
                if (pendingMedia == request) {
                    pendingMedia = null;
                    mediaResult.cancel();
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                          GeolocationPermissions.Callback callback) {
                // Location is always refused, and the refusal is not remembered, so the WebView
                // asks again next time.
                callback.invoke(origin, false, false);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view is allowed, and only while the page is interactive. Any
                // other request is ended at once through the callback.
                if (fullView != null || !interactive(scope.ticket())) { callback.onCustomViewHidden(); return; }
                fullView = view; fullCallback = callback;
                if (nativeController != null) nativeController.fullscreen(true);
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The page is hidden under the fullscreen view rather than removed, so it keeps
                // its state for exitFull.
                web.setVisibility(View.INVISIBLE); systemBars(true);
            }

            @Override public void onHideCustomView() { exitFull(); }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // The chooser opens only for this WebView's interactive page, with no media
                // request or other chooser open, in single-open mode. In every other case the
                // callback gets null and true is returned. The page gets the cancellation event
                // only when it could still act and no other chooser owns the callback.
                if (view != web || !interactive(scope.ticket()) || pendingMedia != null
                        || photoCallback != null
                        || params == null || params.getMode() != FileChooserParams.MODE_OPEN) {
                    if (view == web && interactive(scope.ticket()) && photoCallback == null) {
                        hostEvent("evsalio:photo-picker-cancelled");
                    }
                    callback.onReceiveValue(null);
                    return true;
                }
                // photoCallback is null at this point, so cancelPhoto only clears leftovers, for
                // example the previously delivered camera capture and its timers.
                cancelPhoto();
                photoCallback = callback;
                photoTicket = scope.ticket();
                photoUrl = web.getUrl();
                photoBinding = archiveBinding();
                // The camera is offered only when the page's accept types allow it. Otherwise the
                // document picker opens straight away.
                boolean cameraEligible =
                        PhotoCapturePolicy.cameraEligible(params.getAcceptTypes(), true);
                if (cameraEligible) showPhotoChoice(true);
                else openPhotoPicker();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message result) {
                // Every path returns false, so no second WebView is ever created. Instead the link
                // target is read through requestFocusNodeHref and opened in this view.
                if (view != web) return false;
                WebView.HitTestResult hit = view.getHitTestResult();
                // A gesture counts only when the hit is an anchor or an image anchor. A hit URL is
                // passed along only for plain anchors.
                boolean primaryGesture = (hit != null && (hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
                        || hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE));
                String hitUrl = hit != null && hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
                        ? hit.getExtra() : null;
                long request = popupNavigation.begin(user, primaryGesture, interactive(scope.ticket()),
                        scope.ticket(), view.getUrl(), hitUrl);
                if (request < 0) return false;
                // The popup target is read from the focused link and opened in this WebView.
                Handler hrefResult = new Handler(Looper.getMainLooper(), message -> {
                    // take returns a target only while this popup request is still current and the
                    // scope ticket, URL and interactivity still allow it. navigate() handles
                    // external routes, and for internal ones loadState.request decides whether a
                    // load is needed.
                    String target = popupNavigation.take(request, scope.ticket(), web == null ? null : web.getUrl(),
                            interactive(scope.ticket()), message.getData().getString("url"));
                    if (target != null) {
                        boolean handled = navigate(target, true);
                        if (!handled && loadState.request(
                                target, web.getUrl(), loadFailed || rendererGone)) {
                            web.loadUrl(target);
                        }
                    }
                    return true;
                });
                view.requestFocusNodeHref(hrefResult.obtainMessage());
                // If no href reply arrives within one second, the popup request is dropped so a
                // late reply finds nothing to take.
                main.postDelayed(() -> popupNavigation.cancel(request), 1000);
                return false;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts and confirms are shown only for trusted URLs while the page is
                // interactive. Otherwise they are cancelled at once, so the page's script does not
                // block.
                if (!NavigationPolicy.trusted(url) || !interactive(scope.ticket())) {
                    result.cancel();
                    return true;
                }
                showPrompt("Evsalio Home", message, phrase(R.string.native_ok),
                        false, result::confirm, result::cancel);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (!NavigationPolicy.trusted(url) || !interactive(scope.ticket())) {
                    result.cancel();
                    return true;
                }
                showPrompt("Evsalio Home", message, phrase(R.string.native_confirm),
                        true, result::confirm, result::cancel);
                return true;
            }
        });
    }

    /**
     * The ticket must still be PageScope's current ticket for the URL the view shows now, on top
     * of the view being alive, resumed, loaded without failure and having a live renderer.
     */
    private boolean interactive(long ticket) {
        return web != null && resumed && !loadFailed && !rendererGone
                && scope.interactive(ticket, web.getUrl());
    }

    private void showPrompt(String title, String message, String positive, boolean cancel,
                            Runnable accepted, Runnable rejected) {
        // Dismissing the earlier prompt runs its dismiss listener, which rejects it before this
        // one replaces the prompt field.
        dismissPrompt();
        long ticket = scope.ticket();
        // The flag makes sure exactly one of accepted or rejected runs. A button click is handled
        // before the dialog's dismiss listener, so the reject that follows a positive tap does
        // nothing. The message is capped at 1000 characters, and null shows as empty.
        java.util.concurrent.atomic.AtomicBoolean finished =
                new java.util.concurrent.atomic.AtomicBoolean();
        Runnable reject = () -> { if (finished.compareAndSet(false, true)) rejected.run(); };
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message == null ? "" : message.substring(0, Math.min(
                        message.length(), 1000))).setPositiveButton(positive, (dialog, which) -> {
                    if (finished.compareAndSet(false, true)) {
                        // An accept still counts only if the page that asked is interactive under
                        // the same ticket. For example, a page that navigated away while the
                        // dialog was open gets rejected.
                        if (interactive(ticket)) accepted.run();
                        else rejected.run();
                    }
                });
        if (cancel) builder.setNegativeButton(phrase(R.string.native_cancel), (dialog, which) -> reject.run());
        AlertDialog created = builder.create();
        prompt = created;
        // The field is cleared only if it still holds this dialog, so a newer prompt is not lost
        // when an older one dismisses.
        created.setOnDismissListener(dialog -> { reject.run(); if (prompt == created) prompt = null; });
        created.show();
    }

    private void dismissPrompt() {
        if (prompt != null) { AlertDialog old = prompt; prompt = null; old.dismiss(); }
    }

    /**
     * Returns true when the WebView must not load the URL itself. APK downloads and external
     * routes are always kept out of the WebView, while INTERNAL routes return false. External apps
     * are offered only after a gesture on an interactive page; without one, the link is silently
     * dropped.
     */
    private boolean navigate(String url, boolean gesture) {
        NavigationPolicy.Route route = NavigationPolicy.route(url);
        if (NavigationPolicy.apkDownload(url)) {
            if (gesture && interactive(scope.ticket())) showPrompt(phrase(R.string.apk_download_title),
                    phrase(R.string.apk_download_help), phrase(R.string.native_open), true, () -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://app.example/download/app.apk")));
                        } catch (ActivityNotFoundException e) {
                            toast(phrase(R.string.external_app_unavailable));
                        }
                    }, () -> { });
            return true;
        }
        if (route == NavigationPolicy.Route.INTERNAL) return false;
        if (gesture && interactive(scope.ticket())) {
            if (route == NavigationPolicy.Route.BROWSER) {
                showPrompt(phrase(R.string.external_browser_title),
                        phrase(R.string.external_browser_help) + "\n\n" + Uri.parse(url).getHost(),
                        phrase(R.string.native_open), true, () -> {
                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            browser.addCategory(Intent.CATEGORY_BROWSABLE);
                            // The selector limits resolution to browser apps, so the link cannot
                            // open in some other app that claims the URL.
                            browser.setSelector(new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_APP_BROWSER));
                            try {
                                startActivity(browser);
                            } catch (ActivityNotFoundException | SecurityException e) {
                                toast(phrase(R.string.external_app_unavailable));
                            }
                        }, () -> { });
            } else if (route == NavigationPolicy.Route.TELEPHONE
                    || route == NavigationPolicy.Route.WHATSAPP) {
                showPrompt(phrase(route == NavigationPolicy.Route.TELEPHONE
                                ? R.string.external_phone_title : R.string.external_whatsapp_title),
                        phrase(R.string.external_contact_help), phrase(R.string.native_open), true, () -> {
                            try {
                                // Telephone links use ACTION_DIAL, which opens the dialer with the
                                // number filled in but does not place the call.
                                startActivity(new Intent(route == NavigationPolicy.Route.TELEPHONE
                                        ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (ActivityNotFoundException e) {
                                toast(phrase(R.string.external_app_unavailable));
                            }
                        }, () -> { });
            } else toast(phrase(R.string.web_link_unavailable));
        }
        return true;
    }

    private void requestMedia(PermissionRequest request) {
        // Only the resources the capture policy supports are kept. An empty result, a request
        // already pending, an open chooser, an inactive page or an untrusted origin denies the
        // request straight away.
        String[] resources = CapturePolicy.requested(request.getResources());
        if (pendingMedia != null || photoCallback != null || !interactive(scope.ticket())
                || !NavigationPolicy.trusted(request.getOrigin().toString()) || resources.length == 0) {
            request.deny(); return;
        }
        int requestCode;
        try {
            // Failing to issue a request code ends the request with a denial and tells the user to
            // reopen the app.
            requestCode = codes.next();
            mediaResult.begin(requestCode, scope.ticket());
        } catch (IllegalStateException e) { request.deny(); toast(phrase(R.string.app_reopen)); return; }
        pendingMedia = request;
        mediaTicket = scope.ticket();
        List<String> permissions = new ArrayList<>();
        // The audio capture resource maps to RECORD_AUDIO; every other kept resource maps to
        // CAMERA. Only permissions not yet granted are requested.
        for (String resource : resources) {
            String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) permissions.add(permission);
        }
        // When everything is already granted, the result is marked as received at once, so
        // finishMedia can run without a system dialog.
        if (permissions.isEmpty()) {
            mediaResult.receive(requestCode);
            finishMedia();
        } else {
            try {
                requestPermissions(permissions.toArray(new String[0]), requestCode);
            } catch (RuntimeException e) { cancelMedia(); toast(phrase(R.string.permission_request_failed)); }
        }
    }

    private void finishMedia() {
        // Also called from onResume. It returns without settling the request until the awaited
        // code has arrived, the ticket is ready and the activity is resumed.
        if (pendingMedia == null || !mediaResult.ready(scope.ticket()) || !resumed) return;
        PermissionRequest request = pendingMedia;
        pendingMedia = null; mediaResult.cancel();
        boolean audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean camera = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // Page, origin and policy are checked again against the permissions actually held now, and
        // only the filtered resources are granted.
        if (interactive(mediaTicket) && NavigationPolicy.trusted(request.getOrigin().toString())
                && CapturePolicy.allowed(request.getResources(), audio, camera)) {
            request.grant(CapturePolicy.requested(request.getResources()));
        } else { request.deny(); toast(phrase(R.string.media_permission_denied)); }
    }

    private void cancelMedia() {
        mediaResult.cancel();
        if (pendingMedia != null) { PermissionRequest old = pendingMedia; pendingMedia = null; old.deny(); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // A returned code is offered to the media request first and then to the camera permission
        // step for photos.
        if (pendingMedia != null && mediaResult.receive(requestCode)) finishMedia();
        else if (photoCallback != null && photoPermissionResult.receive(requestCode)) finishCameraPermission();
    }

    /**
     * With visible true the full interactive() check applies. With false, the ticket only has to
     * match the current URL, which lets a paused page still count as the same document. In both
     * cases the snapshot must match the current ticket, URL and archive binding.
     */
    private boolean photoContext(long ticket, String url, String binding, boolean visible) {
        return web != null && !destroyed && !loadFailed && !rendererGone
                && (visible ? interactive(ticket) : scope.matches(ticket, web.getUrl()))
                && PhotoCapturePolicy.sameContext(ticket, scope.ticket(), url,
                web.getUrl(), binding, archiveBinding());
    }

    private void closePhotoChoice() {
        if (photoChoice != null) {
            AlertDialog old = photoChoice;
            photoChoice = null;
            old.dismiss();
        }
    }

    /**
     * Called with false as the fallback after the camera fails or is refused, so only the
     * existing-photo option is listed.
     */
    private void showPhotoChoice(boolean offerCamera) {
        if (photoCallback == null || !photoContext(photoTicket, photoUrl, photoBinding, true)) {
            cancelPhoto();
            return;
        }
        closePhotoChoice();
        boolean cameraAvailable = false;
        if (offerCamera) {
            try {
                // The camera is offered only if some app resolves the image capture intent. A
                // lookup error counts as no camera.
                cameraAvailable = new Intent(
                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                        .resolveActivity(getPackageManager()) != null;
            } catch (RuntimeException ignored) { }
        }
        final boolean hasCamera = cameraAvailable;
        String[] options = hasCamera ? new String[] {
                phrase(R.string.photo_take), phrase(R.string.photo_existing)
        } : new String[] { phrase(R.string.photo_existing) };
        AlertDialog created = new AlertDialog.Builder(this)
                .setTitle(phrase(R.string.photo_source_title))
                .setItems(options, (dialog, which) -> {
                    // The field is cleared before the dialog dismisses itself, so the dismiss
                    // listener below sees a different value and does not cancel the path just
                    // chosen.
                    photoChoice = null;
                    if (!photoContext(photoTicket, photoUrl, photoBinding, true)) {
                        cancelPhoto();
                        return;
                    }
                    if (hasCamera && which == 0) requestPhotoCamera();
                    else openPhotoPicker();
                })
                .setNegativeButton(phrase(R.string.native_cancel),
                        (dialog, which) -> cancelPhoto())
                .create();
        photoChoice = created;
        // Back or an outside tap dismisses the dialog while it is still the current choice, which
        // cancels the whole photo request.
        created.setOnDismissListener(dialog -> {
            if (photoChoice == created) {
                photoChoice = null;
                cancelPhoto();
            }
        });
        created.show();
    }

    private void openPhotoPicker() {
        if (photoCallback == null
                || !photoContext(photoTicket, photoUrl, photoBinding, true)) {
            cancelPhoto();
            return;
        }
        // With fromCamera false, onActivityResult reads the chosen URI from the returned intent
        // data.
        fromCamera = false;
        closePhotoChoice();
        int requestCode;
        try {
            requestCode = codes.next();
            photoResult.begin(requestCode, photoTicket);
        } catch (IllegalStateException e) {
            cancelPhoto();
            toast(phrase(R.string.app_reopen));
            return;
        }
        // Opens the document picker for a single openable image, limited to JPEG, PNG or WebP.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        picker.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] { "image/jpeg", "image/png", "image/webp" });
        try {
            startActivityForResult(picker, requestCode);
        } catch (RuntimeException e) {
            cancelPhoto();
            toast(phrase(R.string.photo_picker_unavailable));
        }
    }

    private void requestPhotoCamera() {
        closePhotoChoice();
        if (photoCallback == null
                || !photoContext(photoTicket, photoUrl, photoBinding, true)) {
            cancelPhoto();
            return;
        }
        // With the camera permission already granted, the camera opens directly and no permission
        // round trip is made.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openPhotoCamera();
            return;
        }
        int requestCode;
        try {
            requestCode = codes.next();
            photoPermissionResult.begin(requestCode, photoTicket);
        } catch (IllegalStateException e) {
            cancelPhoto();
            toast(phrase(R.string.app_reopen));
            return;
        }
        try {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, requestCode);
        } catch (RuntimeException e) {
            photoPermissionResult.cancel();
            toast(phrase(R.string.permission_request_failed));
            // If the permission request cannot be made, only the picker option is offered again.
            showPhotoChoice(false);
        }
    }

    /**
     * Reached from the permission result and from onResume. It waits until the awaited code has
     * been received and the activity is resumed.
     */
    private void finishCameraPermission() {
        if (photoCallback == null
                || !photoPermissionResult.ready(scope.ticket()) || !resumed) return;
        photoPermissionResult.cancel();
        if (!photoContext(photoTicket, photoUrl, photoBinding, true)) {
            cancelPhoto();
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            toast(phrase(R.string.photo_camera_denied));
            showPhotoChoice(false);
            return;
        }
        openPhotoCamera();
    }

    private void openPhotoCamera() {
        if (photoCallback == null
                || !photoContext(photoTicket, photoUrl, photoBinding, true)) {
            cancelPhoto();
            return;
        }
        try {
            int requestCode = codes.next();
            cameraPhoto = PhotoCapture.create(this);
            fromCamera = true;
            photoResult.begin(requestCode, photoTicket);
            // An IllegalStateException from the code source or the capture ends the whole request.
            // Any other failure removes the half-made capture and offers the picker-only choice
            // instead.
            startActivityForResult(cameraPhoto.intent(), requestCode);
        } catch (IllegalStateException e) {
            cancelPhoto();
            toast(phrase(R.string.app_reopen));
        } catch (Exception e) {
            photoResult.cancel();
            fromCamera = false;
            if (cameraPhoto != null) {
                cameraPhoto.cancel();
                cameraPhoto = null;
            }
            toast(phrase(R.string.photo_camera_unavailable));
            showPhotoChoice(false);
        }
    }

    private void cancelPhoto() {
        // The notify decision is made first, because later steps clear photoCallback, photoUrl and
        // photoBinding, which photoContext needs.
        boolean notifyCancellation = photoCallback != null
                && photoContext(photoTicket, photoUrl, photoBinding, false);
        // Invalidates any photo read still in flight.
        photoSequence++;
        photoResult.cancel();
        photoPermissionResult.cancel();
        photoReading = false;
        closePhotoChoice();
        if (photoWork != null) {
            // cancel(true) interrupts a read that is running. Because submit returns a FutureTask,
            // which is a Runnable, remove also drops a read that is still queued.
            photoWork.cancel(true);
            if (photoWork instanceof Runnable) {
                photoReader.remove((Runnable) photoWork);
            }
            photoWork = null;
        }
        if (photoTimeout != null) { main.removeCallbacks(photoTimeout); photoTimeout = null; }
        if (cameraPhoto != null) { cameraPhoto.cancel(); cameraPhoto = null; }
        if (deliveredPhoto != null) { deliveredPhoto.cancel(); deliveredPhoto = null; }
        if (notifyCancellation) hostEvent("evsalio:photo-picker-cancelled");
        if (photoCallback != null) {
            ValueCallback<Uri[]> old = photoCallback;
            photoCallback = null;
            old.onReceiveValue(null);
        }
        selectedPhoto = null;
        fromCamera = false;
        photoUrl = null;
        photoBinding = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The archive bridge gets the first claim on every activity result. Photo handling accepts
        // only the awaited code while a chooser is open.
        if (archiveBridge != null && archiveBridge.activityResult(
                requestCode, resultCode, data)) return;
        if (photoCallback == null || !photoResult.receive(requestCode)) return;
        if (fromCamera) {
            if (cameraPhoto != null) cameraPhoto.revoke();
            // A cancelled camera or picker leaves selectedPhoto null, which finishPhoto turns into
            // a cancellation.
            selectedPhoto = resultCode == RESULT_OK && cameraPhoto != null
                    ? cameraPhoto.output() : null;
        } else {
            selectedPhoto = resultCode == RESULT_OK && data != null ? data.getData() : null;
        }
        finishPhoto();
    }

    private void finishPhoto() {
        // Reached from onActivityResult and from onResume. The photoReading flag stops a second
        // read from starting for the same selection.
        if (photoCallback == null || !photoResult.ready(scope.ticket())
                || !resumed || photoReading) {
            return;
        }
        Uri uri = selectedPhoto;
        PhotoCapture capture = fromCamera ? cameraPhoto : null;
        if (!photoContext(photoTicket, photoUrl, photoBinding, true) || uri == null) {
            cancelPhoto();
            return;
        }
        // A picked URI must come from an accepted gallery source. A camera result must be exactly
        // the capture's own output URI.
        if (capture == null && !PhotoCapturePolicy.gallerySource(
                uri.getScheme(), uri.getAuthority(), getPackageName())) {
            cancelPhoto();
            toast(phrase(R.string.photo_choose_supported));
            return;
        }
        if (capture != null && !uri.equals(capture.output())) {
            cancelPhoto();
            toast(phrase(R.string.photo_choose_supported));
            return;
        }
        photoReading = true;
        // The operation number and context snapshot are captured here, so the timeout and the
        // reply judge against this read even if the fields change later.
        final long operation = ++photoSequence;
        final long ticket = photoTicket;
        final String sourceUrl = photoUrl;
        final String sourceBinding = photoBinding;
        photoTimeout = () -> {
            if (photoCallback == null || photoSequence != operation) return;
            cancelPhoto();
            if (resumed) toast(phrase(R.string.photo_open_failed));
        };
        main.postDelayed(photoTimeout, PHOTO_TIMEOUT_MS);
        try {
            // The photo is checked off the main thread and handed back on it.
            photoWork = photoReader.submit(() -> {
                boolean valid = false;
            Uri prepared = uri;
            try {
                // The camera path delivers the URI returned by prepare. The picker path requires a
                // photo type and content that PhotoProbe accepts within MAX_BYTES. Any exception
                // or OutOfMemoryError leaves valid false.
                if (capture != null) {
                    prepared = capture.prepare();
                    valid = true;
                } else {
                    String mime = getContentResolver().getType(uri);
                    if (CapturePolicy.photo(uri.getScheme(), mime)) {
                        try (InputStream stream = getContentResolver()
                                .openInputStream(uri)) {
                            valid = PhotoProbe.inspect(
                                    stream, mime, PhotoProbe.MAX_BYTES);
                        }
                    }
                }
            } catch (Exception | OutOfMemoryError ignored) { }
            Uri preparedUri = prepared;
            boolean accepted = valid;
            main.post(() -> {
                // A reply for a destroyed activity, a closed chooser or a superseded operation is
                // dropped, and its capture is released.
                if (destroyed || photoCallback == null || photoSequence != operation) {
                    if (capture != null) capture.cancel(); return;
                }
                if (photoTimeout != null) { main.removeCallbacks(photoTimeout); photoTimeout = null; }
                ValueCallback<Uri[]> callback = photoCallback;
                photoCallback = null; selectedPhoto = null; photoReading = false;
                photoResult.cancel(); photoWork = null; fromCamera = false; cameraPhoto = null;
                // A page that is still loaded but not interactive counts as the same document
                // without being delivered to. For example, with accepted true while paused,
                // delivered is false, so the page gets the cancellation event and the callback
                // receives null.
                boolean sameDocument = photoContext(ticket, sourceUrl, sourceBinding, false);
                boolean delivered = accepted && photoContext(ticket, sourceUrl, sourceBinding, true);
                if (capture != null) {
                    // A delivered capture is kept in deliveredPhoto until the next cancelPhoto.
                    // Any other capture is released at once.
                    if (delivered) deliveredPhoto = capture; else capture.cancel();
                }
                photoUrl = null;
                photoBinding = null;
                if (!delivered && sameDocument) {
                    hostEvent("evsalio:photo-picker-cancelled");
                }
                callback.onReceiveValue(delivered ? new Uri[] { preparedUri } : null);
                if (!delivered && resumed) toast(phrase(capture != null
                        ? R.string.photo_camera_failed : R.string.photo_choose_valid));
            });
            });
        } catch (RejectedExecutionException e) {
            // Rejection means the one-thread reader already has a task running and one queued.
            cancelPhoto();
            toast(phrase(R.string.photo_picker_busy));
        }
    }

    private void hostEvent(String type) {
        // Events go only to a live, trusted page. The type is placed into the script verbatim, and
        // the callers in this class pass only fixed event names.
        if (web != null && !destroyed && !rendererGone
                && NavigationPolicy.trusted(web.getUrl())) {
            web.evaluateJavascript("window.dispatchEvent(new Event('" + type + "'));", null);
        }
    }

    /**
     * The binding is the login value, followed by a colon and the trusted value when one is
     * present. It is empty when the cookies are invalid or the login fails the policy, so any
     * change of login changes the photo context.
     */
    private String archiveBinding() {
        NativeSession.Cookies cookies = NativeSession.cookies(
                CookieManager.getInstance().getCookie("https://app.example/"));
        if (!cookies.valid || !NativePolicy.secret(cookies.login)) return "";
        return cookies.login + (cookies.trusted.isEmpty() ? "" : ":" + cookies.trusted);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (nativeController != null) nativeController.started(true);
    }

    @Override
    protected void onResume() {
        // resumed is set before the finish steps run, because each of them requires it. Results
        // that arrived while paused are handled here.
        super.onResume(); resumed = true; scope.visible(true);
        if (doorbell != null) doorbell.foreground(true);
        if (nativeController != null) nativeController.foreground(true);
        if (web != null) {
            web.onResume();
            if (!loadFailed && !loadState.loading()) hostEvent("evsalio:host-foreground");
        }
        if (archiveBridge != null) archiveBridge.resume();
        finishMedia(); finishCameraPermission(); finishPhoto();
    }

    @Override
    protected void onPause() {
        if (nfcWriter != null) nfcWriter.cancel(false);
        if (archiveBridge != null) archiveBridge.pause();
        // Prompts are dismissed, which rejects them. The photo request is cancelled only while its
        // choice dialog is showing, because opening the picker or camera also pauses this
        // activity.
        resumed = false; scope.visible(false); popupNavigation.cancel(); dismissPrompt();
        if (photoChoice != null) cancelPhoto();
        if (doorbell != null) doorbell.foreground(false);
        if (nativeController != null) nativeController.foreground(false);
        // Skipped while a media request waits for its permission answer. onStop still sends the
        // event once the activity is fully hidden.
        if (pendingMedia == null) hostEvent("evsalio:host-background");
        if (web != null && !rendererGone) CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (nativeController != null) nativeController.started(false);
        // A media request never outlives onStop: it is denied here, and the page is told it is in
        // the background.
        cancelMedia(); hostEvent("evsalio:host-background");
        if (web != null) web.onPause(); super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The next request code is saved, so codes issued before re-creation are not handed out
        // again.
        outState.putInt("next_callback", codes == null ? RequestCodes.FIRST : codes.snapshot());
        if (nativeController != null) nativeController.saveLaunch(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (nfcWriter != null) nfcWriter.destroy();
        if (archiveBridge != null) archiveBridge.destroy();
        if (doorbell != null) doorbell.destroy();
        if (nativeController != null) nativeController.destroy();
        // Everything is cancelled before destroyed is set and while the view still exists, so
        // cancelPhoto can still send its event. Clearing the handler last drops any timeout or
        // reply still queued.
        clearLoadTimeout(); photoReader.shutdownNow();
        scope.destroy(); cancelMedia(); cancelPhoto(); dismissPrompt(); exitFull();
        popupNavigation.cancel();
        if (web != null) { web.stopLoading(); root.removeView(web); web.destroy(); web = null; }
        destroyed = true; main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void exitFull() {
        if (fullView == null) return;
        root.removeView(fullView); fullView = null; systemBars(false);
        if (nativeController != null) nativeController.fullscreen(false);
        if (web != null) web.setVisibility(View.VISIBLE);
        if (fullCallback != null) { WebChromeClient.CustomViewCallback old = fullCallback; fullCallback = null; old.onCustomViewHidden(); }
    }

    private void goBack() {
        // Back leaves fullscreen first, then uses WebView history. With no usable page, or when
        // already on the start page, the task moves to the background; otherwise the start page
        // loads.
        if (fullView != null) exitFull();
        else if (web != null && !rendererGone && !loadFailed && web.canGoBack()) web.goBack();
        else if (web == null || rendererGone || "https://app.example/me/".equals(web.getUrl())) moveTaskToBack(true);
        else web.loadUrl("https://app.example/me/");
    }

    /**
     * Completion has three stages: the callback itself, a readyState check and a visual state
     * callback. Each stage checks the view, URL, failure flags and ticket again, because the page
     * can change between them.
     */
    private void completeDocument(WebView view, String url) {
        if (destroyed || view != web || !NavigationPolicy.trusted(url)
                || !LoadState.sameDocument(url, view.getUrl())
                || loadFailed || rendererGone) return;
        long ticket = loadState.ticket();
        if (!loadState.committed(ticket)) return;
        final String documentUrl = url;
        // The page counts as loaded once the document is complete and actually drawn.
        view.evaluateJavascript("document.readyState", ready -> {
            // evaluateJavascript returns a JSON value, so the string result is compared with its
            // quotes included.
            if (destroyed || view != web || !"\"complete\"".equals(ready)
                    || loadFailed || rendererGone || !loadState.committed(ticket)
                    || !LoadState.sameDocument(documentUrl, view.getUrl())) return;
            // The visual state callback fires once the DOM at this point would be drawn, so the
            // spinner goes away only after the page is actually visible.
            view.postVisualStateCallback(ticket, new WebView.VisualStateCallback() {
                @Override
                public void onComplete(long completedTicket) {
                    // Only a reply that loadState.finish accepts for this URL ends the load. It
                    // then clears the timers, flushes cookies and tells the page and the
                    // controller.
                    if (destroyed || view != web || loadFailed || rendererGone
                            || !LoadState.sameDocument(documentUrl, view.getUrl())
                            || !loadState.finish(completedTicket, documentUrl)) return;
                    clearLoadTimeout();
                    if (progress != null) progress.setVisibility(View.GONE);
                    CookieManager.getInstance().flush();
                    view.setVisibility(View.VISIBLE);
                    if (failure != null) failure.setVisibility(View.GONE);
                    if (resumed) hostEvent("evsalio:host-foreground");
                    if (nativeController != null) nativeController.pageFinished();
                }
            });
        });
    }

    private void clearLoadTimeout() {
        if (loadTimeout != null) { main.removeCallbacks(loadTimeout); loadTimeout = null; }
        if (loadIndicator != null) { main.removeCallbacks(loadIndicator); loadIndicator = null; }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        if (nativeController != null) nativeController.receive(intent);
    }

    /**
     * A call URL that CallNavigation turns into an answer document is loaded with a fresh
     * 32-character hex nonce from a random UUID. Other trusted URLs with valid ids open in place
     * through an event when the trial page is already showing. Otherwise they load only if
     * loadState.request allows it.
     */
    private boolean nativeNavigation(String url) {
        if (web == null || !NavigationPolicy.trusted(url)) return false;
        String answerDocument = CallNavigation.documentUrl(
                url, java.util.UUID.randomUUID().toString().replace("-", ""));
        if (answerDocument != null) { web.loadUrl(answerDocument); return true; }
        Uri target = Uri.parse(url);
        String hid = target.getQueryParameter("woning");
        String sid = target.getQueryParameter("native_gesprek");
        String current = web.getUrl();
        if (!loadFailed && !rendererGone && NativePolicy.id(hid) && NativePolicy.id(sid)
                && NavigationPolicy.trusted(current)
                && "/home/mijn/proef/".equals(Uri.parse(current).getPath())) {
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent("
                    + "'evsalio:native-open',{detail:{hid:'" + hid + "',sid:'"
                    + sid + "'}}));", null);
        } else if (loadState.request(url, current, loadFailed || rendererGone)) {
            web.loadUrl(url);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private void systemBars(boolean hide) {
        // On API 30 and later, hidden bars return briefly when the user swipes. Older versions use
        // the immersive sticky visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                int bars = android.view.WindowInsets.Type.systemBars();
                if (hide) controller.hide(bars); else controller.show(bars);
            }
        } else getWindow().getDecorView().setSystemUiVisibility(hide
                ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_VISIBLE);
        // Insets are requested again so the root padding follows the bars being hidden or shown.
        root.requestApplyInsets();
    }

    private String phrase(int resource) {
        return NativeLocale.text(this, resource);
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    private void failure(String message) {
        // Runs on the main thread and tears the page's work down the same way onPageStarted does,
        // then marks the load as failed so interactive() turns false.
        runOnUiThread(() -> {
            if (destroyed) return;
            if (nfcWriter != null) nfcWriter.cancel(false);
            if (archiveBridge != null) archiveBridge.navigate();
            if (doorbell != null) doorbell.stop();
            loadFailed = true;
            loadState.fail(); clearLoadTimeout();
            if (progress != null) progress.setVisibility(View.GONE);
            cancelMedia(); cancelPhoto(); dismissPrompt();
            hostEvent("evsalio:host-background"); exitFull();
            if (failure == null) {
                // The failure view is created once and reused. Its contents are rebuilt on every
                // call so the newest message is shown.
                failure = new ScrollView(this); failure.setFillViewport(true);
                failure.setBackgroundColor(getColor(R.color.evsalio_background));
                root.addView(failure, new FrameLayout.LayoutParams(-1, -1));
            }
            failure.removeAllViews();
            LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            content.setPadding(padding, padding, padding, padding);
            failure.addView(content, new FrameLayout.LayoutParams(-1, -2));
            TextView text = new TextView(this); text.setText(message);
            text.setTextColor(getColor(R.color.evsalio_text)); text.setTextSize(16);
            text.setGravity(Gravity.CENTER); content.addView(text, new LinearLayout.LayoutParams(-1, -2));
            Button retry = new Button(this); retry.setText(phrase(R.string.retry_connection));
            retry.setAllCaps(false);
            retry.setSingleLine(false); retry.setTextSize(16);
            retry.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
            retry.setOnClickListener(view -> {
                // Without a usable WebView the activity is recreated. Otherwise the last trusted
                // URL reloads, or the start page when retryUrl is not trusted.
                if (rendererGone || web == null) recreate();
                else {
                    failure.setVisibility(View.GONE);
                    web.loadUrl(NavigationPolicy.trusted(retryUrl) ? retryUrl
                            : "https://app.example/me/");
                }
            });
            content.addView(retry, new LinearLayout.LayoutParams(-1, -2));
            Button home = new Button(this); home.setAllCaps(false);
            home.setText(NativeLocale.word(this, "Terug naar Evsalio",
                    "Return to Evsalio"));
            home.setOnClickListener(view -> {
                // retryUrl is reset first, so a later retry also goes to the start page.
                retryUrl = "https://app.example/me/";
                if (rendererGone || web == null) recreate();
                else web.loadUrl("https://app.example/me/");
            });
            content.addView(home, new LinearLayout.LayoutParams(-1, -2));
            failure.setVisibility(View.VISIBLE); failure.bringToFront();
            if (nativeController != null) nativeController.pageUnavailable();
        });
    }
}
