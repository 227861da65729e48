package nl.evsalio.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView package's feature list: a current WebView supports web-message
 * listeners, which Robolectric's WebView does not report.
 */
@Implements(WebViewFeature.class)
public final class HostWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
