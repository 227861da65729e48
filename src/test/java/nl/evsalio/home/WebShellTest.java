/*
 * Robolectric tests that start the app with App.start, take the WebViewClient and WebChromeClient
 * it put on the page's WebView through Robolectric shadows, and call them with hand-made requests,
 * errors, dialogs and permission requests. Each test then checks what the user would see: the
 * visible texts, the spinner, the started intents, toasts and dialogs, and the answers given back
 * to the page. The nested Request and Media classes stand in for WebView's own request objects,
 * and Media's fields record the app's answer. The helpers tap and back also call page.load, so the
 * URL read next reflects the navigation they set off.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * The page the app opens on; HOME is a second page on the same host, so back navigation from
     * it has somewhere to return to.
     */
    private static final String START = "https://app.example/me/";
    private static final String HOME = "https://app.example/home/";
    /**
     * Script that the first test expects the app to have run in the page after start-up; it fires
     * a custom window event.
     */
    private static final String FOREGROUND = "window.dispatchEvent(new Event('evsalio:host-foreground'));";

    @Test
    public void pageLoadsTimesOutRetriesAndGoesBack() {
        App app = App.start();
        // The start page is requested on the app's own host and not refused.
        assertEquals(START, app.page.url());
        assertFalse(shown(app, R.string.web_page_unavailable));
        assertEquals(View.GONE, spinner(app).getVisibility());
        assertTrue(app.page.scripts().contains(FOREGROUND));

        // Only the callback is faked and no real load takes place, so the timeout is reached by
        // moving the looper clock alone.
        client(app).onPageStarted(app.page.web(), START, null);
        // Runs the main-looper tasks due within 200 ms of page start; by then the spinner must be
        // visible.
        later(200);
        assertEquals(View.VISIBLE, spinner(app).getVisibility());
        // 200 ms plus 25000 ms gives 25.2 s of looper time after onPageStarted, by which point the
        // load-timeout text must be shown.
        later(25000);
        assertTrue(shown(app, R.string.web_load_timeout));
        tap(app, app.activity.getString(R.string.retry_connection));
        assertFalse(shown(app, R.string.web_load_timeout));
        assertEquals(View.GONE, spinner(app).getVisibility());

        // false means the WebView keeps the navigation; HOME is on the app's host, so it loads in
        // place and back then returns to START.
        assertFalse(app.page.click(HOME));
        back(app);
        assertEquals(START, app.page.url());
    }

    @Test
    public void everyFailureShowsTheFailureScreenAndLoadsAgain() {
        App app = App.start();
        WebView web = app.page.web();
        app.page.click(HOME);
        // Failing subresources and 4xx pages are shown as served.
        client(app).onReceivedError(web, new Request(HOME + "logo.png", false), error());
        client(app).onReceivedHttpError(web, new Request(HOME, true), response(404));
        // retry_connection is the button on the failure screen, so if it is not shown, no failure
        // screen is up.
        assertFalse(shown(app, R.string.retry_connection));

        // A 5xx on the main frame, unlike the 404 above, must bring up the server-unavailable
        // text.
        client(app).onReceivedHttpError(web, new Request(HOME, true), response(503));
        assertTrue(shown(app, R.string.web_server_unavailable));
        // Back from the failure screen goes to START, the page before HOME, and the screen goes
        // away.
        back(app);
        assertEquals(START, app.page.url());
        assertFalse(shown(app, R.string.retry_connection));

        app.page.click(HOME);
        // ERROR_HOST_LOOKUP from error() must read as no connection; retry then reloads HOME, the
        // URL that failed, not the start page.
        client(app).onReceivedError(web, new Request(HOME, true), error());
        assertTrue(shown(app, R.string.web_no_connection));
        tap(app, app.activity.getString(R.string.retry_connection));
        assertEquals(HOME, app.page.url());
        assertFalse(shown(app, R.string.retry_connection));

        List<String> answers = new ArrayList<>();
        // The handler records each answer the app gives. Only cancel is expected, so a load with
        // an untrusted certificate is refused outright and the secure-failure text is shown.
        client(app).onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { answers.add("cancel"); }
            @Override public void proceed() { answers.add("proceed"); }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("app.example", "Unknown CA",
                new Date(), new Date()), START));
        assertEquals(List.of("cancel"), answers);
        assertTrue(shown(app, R.string.web_secure_failure));
        // This way of leaving the failure screen goes to START rather than back to the page that
        // failed.
        tap(app, "Return to Evsalio");
        assertEquals(START, app.page.url());

        // A page started on another host is stopped at once.
        client(app).onPageStarted(web, "https://example.org/", null);
        assertTrue(shown(app, R.string.web_page_unavailable));
        tap(app, "Return to Evsalio");

        // Returning true tells WebView the app has handled the dead renderer, so the app process
        // keeps running; the WebView must then be gone from the window.
        assertTrue(client(app).onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shown(app, R.string.web_connection_interrupted));
        assertNull(first(app.activity.getWindow().getDecorView(), WebView.class));
        // Only a new activity brings the page back.
        App.find(app.activity.getWindow().getDecorView(), app.activity.getString(R.string.retry_connection)).performClick();
        // Lets the new activity come up; its page is then read through Page.of on the controller's
        // current activity instead of app.page.
        Host.idle();
        assertEquals(START, Page.of(app.controller.get()).url());
    }

    @Test
    public void linksLoadInsideOrAskBeforeOpeningAnotherApp() {
        App app = App.start();
        assertFalse(app.page.click(HOME));
        assertEquals(HOME, app.page.url());
        // Each row holds the link clicked, the intent action expected and the data expected. A
        // tel: link becomes ACTION_DIAL, and an .apk on the app's own host is still opened outside
        // the app.
        String[][] links = {
                { "https://example.org/news", Intent.ACTION_VIEW, "https://example.org/news" },
                { "tel:+31612345678", Intent.ACTION_DIAL, "tel:+31612345678" },
                { "https://wa.me/31612345678?text=Hallo", Intent.ACTION_VIEW, "https://wa.me/31612345678?text=Hallo" },
                { "https://app.example/download/app.apk", Intent.ACTION_VIEW, "https://app.example/download/app.apk" },
        };
        ShadowActivity android = shadowOf(app.activity);
        for (String[] link : links) {
            assertTrue(app.page.click(link[0]));
            // Nothing may start before the user answers the prompt.
            assertNull(android.getNextStartedActivity());
            app.press(R.string.native_open);
            Intent started = android.getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(Uri.parse(link[2]), started.getData());
        }
        assertEquals(HOME, app.page.url());

        // Plain http on the app's own host is kept from loading, and a toast explains why.
        assertTrue(app.page.click("http://app.example/"));
        assertEquals(app.activity.getString(R.string.web_link_unavailable), app.toast());

        // A popup the user opened from a link loads that link here.
        app.page.focus(START);
        // The arguments are isDialog false and isUserGesture true; false means no new window is
        // made, and once the looper has run, the focused link START has loaded in the current
        // view.
        assertFalse(chrome(app).onCreateWindow(app.page.web(), false, true, Message.obtain()));
        Host.idle();
        assertEquals(START, app.page.url());
    }

    @Test
    public void pageDialogsAnswerThePageGeolocationIsRefusedFullscreenIsLeft() {
        App app = App.start();
        WebView web = app.page.web();
        List<Boolean> answers = new ArrayList<>();
        // The receiver passed to JsResult is called with the result once confirm or cancel runs,
        // so answers collects what the page would get back.
        JsResult alert = new JsResult(result -> answers.add(result.getResult()));
        assertTrue(chrome(app).onJsAlert(web, START, "Saved", alert));
        assertEquals("Saved", shadowOf(app.dialog()).getMessage());
        // OK confirms the alert, so the receiver gets true.
        app.press(R.string.native_ok);
        assertEquals(List.of(true), answers);
        JsResult confirm = new JsResult(result -> answers.add(result.getResult()));
        assertTrue(chrome(app).onJsConfirm(web, START, "Delete?", confirm));
        assertEquals("Delete?", shadowOf(app.dialog()).getMessage());
        app.press(R.string.native_cancel);
        // The Cancel button must cancel the confirm; this is checked on the shadow instead of
        // through the list.
        assertTrue(shadowOf(confirm).wasCancelled());

        List<Object> geolocation = new ArrayList<>();
        // The callback must be called with allow false and retain false: the request is refused
        // and the refusal is not remembered.
        chrome(app).onGeolocationPermissionsShowPrompt(Page.ORIGIN, (origin, allow, retain) -> {
            geolocation.add(allow); geolocation.add(retain);
        });
        assertEquals(List.of(false, false), geolocation);

        View video = new View(app.activity);
        List<String> hidden = new ArrayList<>();
        // A page's fullscreen video arrives through onShowCustomView; the video view must be shown
        // and the WebView made INVISIBLE, not GONE.
        chrome(app).onShowCustomView(video, () -> hidden.add("hidden"));
        assertTrue(video.isShown());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // The system back press must leave fullscreen: the video view goes, the WebView is visible
        // again, and the page's hide callback runs exactly once.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(video.isShown());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(List.of("hidden"), hidden);
    }

    @Test
    public void cameraAndMicrophoneAreGrantedAfterAndroidAllowsAndDeniedWhenRefused() {
        App app = App.start();
        Media call = new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        answerAndroid(app, call, true);
        // Every requested resource is granted just as handed over, in the same order.
        assertArrayEquals(call.getResources(), call.granted);

        // From here the app lacks the camera permission, so the next video request must be denied
        // to the page and a toast shown.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Media video = new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        answerAndroid(app, video, false);
        assertNull(video.granted);
        assertTrue(video.denied);
        assertEquals(app.activity.getString(R.string.media_permission_denied), app.toast());
    }

    @Test
    public void whatComesWithoutAGestureOrFromElsewhereIsRefusedWithoutAsking() {
        App app = App.start();
        WebView web = app.page.web();
        // Request.hasGesture is always false. A page on another host is blocked both as the main
        // frame and as a subframe, while the app's own host may load in a subframe.
        assertTrue(client(app).shouldOverrideUrlLoading(web, new Request("https://example.org/", true)));
        assertFalse(client(app).shouldOverrideUrlLoading(web, new Request(HOME, false)));
        assertTrue(client(app).shouldOverrideUrlLoading(web, new Request("https://example.org/", false)));
        // Another host's script and the app's own camera content URI both get a 403 response,
        // while null for a file on the app's host lets WebView fetch it as usual.
        assertEquals(403, client(app).shouldInterceptRequest(web, new Request("https://example.org/x.js", false)).getStatusCode());
        assertEquals(403, client(app).shouldInterceptRequest(web, new Request("content://nl.evsalio.home.camera/1", false)).getStatusCode());
        assertNull(client(app).shouldInterceptRequest(web, new Request(HOME + "app.js", false)));
        JsResult alert = new JsResult(result -> { });
        // An alert from a page on another origin is cancelled at once, and no dialog is shown.
        assertTrue(chrome(app).onJsAlert(web, "https://example.org/", "Hi", alert));
        assertTrue(shadowOf(alert).wasCancelled());
        assertNull(app.dialog());

        app.page.focus(HOME);
        // Without a user gesture the popup is refused and nothing loads, so the page stays on
        // START even though HOME is the focused link.
        assertFalse(chrome(app).onCreateWindow(web, false, false, Message.obtain()));
        Host.idle();
        assertEquals(START, app.page.url());

        Media elsewhere = new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        elsewhere.origin = Uri.parse("https://example.org/");
        Media midi = new Media(PermissionRequest.RESOURCE_MIDI_SYSEX);
        // Both requests must be denied: one because it comes from a foreign origin, the other
        // because MIDI sysex is neither camera nor microphone. Neither may reach Android's
        // permission prompt.
        for (Media request : new Media[] { elsewhere, midi }) chrome(app).onPermissionRequest(request);
        Host.idle();
        assertTrue(elsewhere.denied && midi.denied);
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
    }

    /** The page asks; Android shows its permission dialog over the app and the user answers. */
    private static void answerAndroid(App app, Media request, boolean allow) {
        chrome(app).onPermissionRequest(request);
        Host.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        // The activity is paused while the result arrives and resumed afterwards, the same order a
        // real system permission dialog produces.
        app.controller.pause();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // The shadow's permissions are granted only when the answer is allow, so they agree
            // with the result array; a denial leaves them as the caller set them.
            if (allow) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions[i]);
        }
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        app.controller.resume();
        Host.idle();
    }

    /**
     * Reads back, through Robolectric's shadow, the WebViewClient the app installed on its
     * WebView.
     */
    static WebViewClient client(App app) { return shadowOf(app.page.web()).getWebViewClient(); }

    static WebChromeClient chrome(App app) { return shadowOf(app.page.web()).getWebChromeClient(); }

    /** A main-frame load failing as the WebView reports it. */
    static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /**
     * An empty HTML response with the given status code, which is all onReceivedHttpError needs.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", new HashMap<>(),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The first ProgressBar found in the window, taken to be the load spinner.
     */
    private static ProgressBar spinner(App app) { return first(app.activity.getWindow().getDecorView(), ProgressBar.class); }

    /**
     * A depth-first, pre-order search: the view itself is tested first, then each child in order.
     * It returns null when nothing matches, which the renderer-crash test relies on.
     */
    static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * findViewsWithText matches text views whose text contains the string, ignoring case, and
     * isShown also requires every ancestor to be visible, so a hidden failure screen that is still
     * attached does not count.
     */
    private static boolean shown(App app, int text) {
        ArrayList<View> found = new ArrayList<>();
        app.activity.getWindow().getDecorView().findViewsWithText(found,
                app.activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.stream().anyMatch(View::isShown);
    }

    /** Presses a button on the activity's own screen; the page loads what it asks for. */
    private static void tap(App app, String text) {
        App.find(app.activity.getWindow().getDecorView(), text).performClick();
        app.page.load();
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due by then.
     */
    static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    private static void back(App app) {
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        app.page.load();
    }

    /**
     * hasGesture and isRedirect are fixed at false, so every check here runs as if no user gesture
     * started the request; only the URL and the main-frame flag vary.
     */
    static final class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean mainFrame;
        Request(String url, boolean mainFrame) { this.url = Uri.parse(url); this.mainFrame = mainFrame; }
        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return mainFrame; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    }

    /** The page's getUserMedia request as the WebView hands it over. */
    static final class Media extends PermissionRequest {
        private final String[] resources;
        /**
         * Defaults to the page's own origin with a trailing slash; a test sets another origin here
         * to make a foreign request.
         */
        Uri origin = Uri.parse(Page.ORIGIN + "/");
        /**
         * granted stays null and denied stays false until the app answers, so together they show
         * which answer came, if any came at all.
         */
        String[] granted;
        boolean denied;
        Media(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
