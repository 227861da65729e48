package nl.evsalio.stubs;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the WebView package's web-message listeners: addWebMessageListener keeps each
 * listener with its object name, allowed origins and WebView, for Page to post to as the page
 * would.
 */
@Implements(WebViewCompat.class)
public final class HostWebViewCompat {
    static final List<Listener> LISTENERS = new ArrayList<>();

    static final class Listener {
        final WebView web; final String name; final Set<String> origins;
        final WebViewCompat.WebMessageListener listener;
        Listener(WebView web, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            this.web = web; this.name = name; this.origins = origins; this.listener = listener;
        }
    }

    @Implementation
    public static void addWebMessageListener(WebView web, String name, Set<String> origins,
            WebViewCompat.WebMessageListener listener) {
        for (Listener kept : LISTENERS) {
            if (kept.web == web && kept.name.equals(name)) throw new IllegalArgumentException(name + " is already added");
        }
        LISTENERS.add(new Listener(web, name, origins, listener));
    }

    @Resetter
    public static void reset() { LISTENERS.clear(); }
}
