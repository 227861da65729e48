/*
 * Registers the EvsalioDoorbell web message listener for a single origin and passes start and stop
 * messages to a DoorbellPlayer, replying to each start with the play result. attach returns false
 * when the WebView cannot host the listener, so the caller knows nothing was registered.
 */
package nl.evsalio.home;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class DoorbellBridge {
  private DoorbellBridge() {}

  static boolean attach(WebView web, DoorbellPlayer player, BooleanSupplier foreground) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false;
    WebViewCompat.addWebMessageListener(web, "EvsalioDoorbell", Collections.singleton("https://app.example"),
        (view, message, source, isMainFrame, replyProxy) -> {
          // Messages from subframes, other origins or untrusted pages, or sent while the app is in
          // the background, are dropped without a reply.
          if (!isMainFrame || !DoorbellPolicy.origin(source.toString())
              || !DoorbellPolicy.page(view.getUrl()) || !foreground.getAsBoolean()) return;
          try {
            String data = message.getData();
            // Data over 1024 characters is refused before parsing, and only version 1 messages are
            // acted on.
            if (data == null || data.length() > 1024) return;
            JSONObject value = new JSONObject(data);
            if (value.optInt("v") != 1) return;
            String action = value.optString("action");
            String id = value.optString("id");
            String kind = value.optString("kind");
            if ("stop".equals(action)) {
              // Stop ignores the sent kind; an id valid as either a call or a chat event stops a
              // matching ring.
              if (DoorbellPolicy.event(id, "call") || DoorbellPolicy.event(id, "chat")) player.stop(id);
            }
            else if ("start".equals(action) && DoorbellPolicy.event(id, kind)) {
              // The reply carries the player's outcome code, such as "already-rung" or
              // "do-not-disturb", so the page can explain a failed ring.
              boolean playing = player.play(id, kind);
              replyProxy.postMessage(new JSONObject().put("v", 1).put("id", id).put("playing", playing)
                  .put("reason", player.outcome()).toString());
            }
          } catch (Exception ignored) {}
        });
    return true;
  }
}
