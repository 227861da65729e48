package nl.evsalio.home;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class NativeChromeBridge {
    private NativeChromeBridge() {}

    static void attach(WebView web, BooleanSupplier interactive, BiFunction<String, Long, JSONObject> action) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(web, "EvsalioChrome", Collections.singleton("https://app.example"),
            (view, message, source, frame, reply) -> {
                // Messages from subframes are ignored, as are messages sent while the page is not
                // interactive.
                if (!frame || !DoorbellPolicy.origin(source.toString()) || !NativeChromePolicy.page(view.getUrl())
                    || !interactive.getAsBoolean()) return;
                try {
                    final String data = message.getData();
                    // Input over 160 characters is dropped, and any parse or reply error is
                    // swallowed, so the sender gets no answer.
                    if (data == null || data.length() > 160) return;
                    final JSONObject value = new JSONObject(data);
                    // The object must have exactly three keys, for example
                    // {"v":1,"document":4,"action":"ready"}, where document is an integer of at
                    // least 1.
                    if (value.length() != 3 || !NativeSession.integer(value.opt("v")) || value.optLong("v") != 1
                        || !NativeSession.integer(value.opt("document")) || value.optLong("document") < 1
                        || !(value.opt("action") instanceof String)) return;
                    final String requested = value.getString("action");
                    if (!"ready".equals(requested) && !"settings".equals(requested) && !"reset".equals(requested)) return;
                    final JSONObject response = action.apply(requested, value.getLong("document"));
                    // A null result means no reply is sent.
                    if (response != null) reply.postMessage(response.toString());
                } catch (Exception ignored) {}
            });
    }
}
