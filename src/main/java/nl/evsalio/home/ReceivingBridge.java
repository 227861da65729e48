/*
 * Opens a WebView message channel named EvsalioReceiving through which a page on the allowed
 * origin can send small, versioned JSON requests. Requests are accepted only on the profile paths
 * that page() recognizes. A "setup" request runs the setup callback and then asks for status,
 * while a "status" request only asks for status. A reply is posted only if the view is still
 * interactive and still on the same URL when the status callback delivers its result.
 */
package nl.evsalio.home;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class ReceivingBridge {
    private ReceivingBridge() {}

    /**
     * Accepts "/me", "/me/" or "/user/" followed by a 3 to 32 character name that starts with a
     * lowercase letter, with an optional trailing slash. For example, "/user/ab" fails and
     * "/user/abc/" passes. The raw path is used, so a percent-encoded name never matches, and a
     * parse error returns false.
     */
    static boolean page(String value) {
        if (!NavigationPolicy.trusted(value)) return false;
        try {
            String candidate = new URI(value).getRawPath();
            return "/me/".equals(candidate) || "/me".equals(candidate) ||
                    (candidate != null && candidate.matches("/user/[a-z][a-z0-9._-]{2,31}/?"));
        } catch (Exception ignored) { return false; }
    }

    static void attach(WebView web, BooleanSupplier interactive, Runnable setup,
                       Consumer<Consumer<JSONObject>> status) {
        // Without this feature no listener is registered, so the page simply gets no channel.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(web, "EvsalioReceiving", Collections.singleton(
                        "https://app.example"),
                (view, message, origin, mainFrame, reply) -> {
                    if (!mainFrame || !DoorbellPolicy.origin(origin.toString()) ||
                            !page(view.getUrl()) || !interactive.getAsBoolean()) return;
                    try {
                        String raw = message.getData();
                        // The length cap runs before parsing so that large payloads are never
                        // parsed.
                        if (raw == null || raw.length() > 128) return;
                        JSONObject parsed = new JSONObject(raw);
                        // The object must hold exactly two keys, with "v" an integer equal to 1
                        // and "action" as the other key.
                        if (parsed.length() != 2 || !NativeSession.integer(parsed.opt("v")) ||
                                parsed.optLong("v") != 1) return;
                        String action = parsed.optString("action");
                        if (!"status".equals(action) && !"setup".equals(action)) return;
                        // Captured so that a reply is dropped if the view has navigated away
                        // before the result arrives.
                        String currentPage = view.getUrl();
                        if ("setup".equals(action)) setup.run();
                        status.accept(result -> {
                            if (interactive.getAsBoolean() && page(view.getUrl()) &&
                                    currentPage.equals(view.getUrl())) reply.postMessage(result.toString());
                        });
                    } catch (Exception ignored) { }
                });
    }
}
