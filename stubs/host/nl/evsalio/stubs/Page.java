package nl.evsalio.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the app's web page inside MainActivity's WebView (tests and the start): it plays a
 * document load through the WebViewClient the app installed, posts messages to the app's
 * web-message listeners as the page's main frame at its URL and origin would, and collects what
 * the app posts back through the reply proxy.
 */
public final class Page {
    public static final String ORIGIN = "https://app.example";
    private final WebView web;
    private final Map<String, Replies> proxies = new HashMap<>();

    private Page(WebView web) { this.web = web; }

    public static Page of(Activity activity) {
        WebView web = find(activity.getWindow().getDecorView());
        if (web == null) throw new IllegalStateException("No WebView on screen");
        return new Page(web);
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public WebView web() { return web; }

    public String url() { return web.getUrl(); }

    private HostWebView host() { return Shadow.extract(web); }

    /** The document the app asked for (its last loadUrl) starts, commits and completes. */
    public Page load() {
        String url = web.getUrl();
        WebViewClient client = host().getWebViewClient();
        HostWebView host = host();
        host.complete = false;
        client.onPageStarted(web, url, null);
        Host.idle();
        if (!url.equals(web.getUrl())) return this;
        host.pushEntryToHistory(url);
        client.onPageCommitVisible(web, url);
        host.complete = true;
        client.onPageFinished(web, url);
        Host.idle();
        return this;
    }

    /** The user follows a link in the page: the app decides, and the WebView loads what it lets through. */
    public boolean click(String url) {
        boolean overridden = host().getWebViewClient().shouldOverrideUrlLoading(web, new Request(url));
        Host.idle();
        if (!overridden) { web.loadUrl(url); load(); }
        return overridden;
    }

    /** The link under the user's finger, read by requestFocusNodeHref for a popup. */
    public void focus(String href) {
        host().focusedHref = href;
        host().setHitTestResult(HostWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, href));
    }

    public List<String> scripts() { return host().scripts; }

    /**
     * The user taps the page's file input (one file of these types): the WebView asks the app's
     * chrome client; the list gets what the app hands back.
     */
    public List<Uri[]> chooseFile(String... accept) {
        List<Uri[]> answers = new ArrayList<>();
        host().getWebChromeClient().onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        Host.idle();
        return answers;
    }

    /** Posts from the page's main frame at the app's origin; returns every reply so far. */
    public List<String> post(String object, String json) {
        return post(object, json, ORIGIN, true);
    }

    public List<String> post(String object, String json, String origin, boolean mainFrame) {
        for (HostWebViewCompat.Listener kept : HostWebViewCompat.LISTENERS) {
            if (kept.web != web || !kept.name.equals(object)) continue;
            // The WebView injects the object only into frames whose origin the listener allows.
            if (!kept.origins.contains(origin) && !kept.origins.contains("*")) {
                throw new IllegalStateException(object + " is not offered to " + origin);
            }
            Replies replies = proxies.computeIfAbsent(object, name -> new Replies());
            kept.listener.onPostMessage(web, new WebMessageCompat(json), Uri.parse(origin), mainFrame, replies);
            Host.idle();
            return replies.messages;
        }
        throw new IllegalStateException(object + " is not installed");
    }

    /** Every reply the app posted to this object so far. */
    public List<String> replies(String object) {
        return proxies.computeIfAbsent(object, name -> new Replies()).messages;
    }

    static final class Replies extends JavaScriptReplyProxy {
        final List<String> messages = new ArrayList<>();
        @Override public void postMessage(String message) { messages.add(message); }
        @Override public void postMessage(byte[] message) { messages.add(new String(message)); }
    }

    static final class Request implements android.webkit.WebResourceRequest {
        private final Uri url;
        Request(String url) { this.url = Uri.parse(url); }
        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    }
}
