package nl.evsalio.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page side of the phone's WebView, which Robolectric's WebView lacks: scripts
 * are kept and answered as a loaded page answers them (document.readyState is "complete" once Page
 * has finished loading the document), visual-state callbacks complete, and requestFocusNodeHref
 * replies with the link under the user's finger.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    boolean complete;
    String focusedHref;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        complete = false;
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback == null) return;
        String answer = "document.readyState".equals(script) ? (complete ? "\"complete\"" : "\"loading\"") : "null";
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    @Implementation
    protected void requestFocusNodeHref(Message hrefMsg) {
        if (hrefMsg == null) return;
        hrefMsg.getData().putString("url", focusedHref);
        hrefMsg.sendToTarget();
    }
}
