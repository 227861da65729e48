/*
 * Tracks the state of the page loaded in the WebView to decide whether page-chrome actions are
 * accepted and whether the bar is shown. A document counter rises on each navigation, on going to
 * background and on unavailability, and those steps also clear the compact flag. An action whose
 * document number is stale is refused. page holds the allowlist of paths on trusted URLs.
 */
package nl.evsalio.home;

import java.net.URI;

final class NativeChromePolicy {
    private String url;
    private long document = 1;
    private boolean complete, foreground, fullscreen, compact;

    /**
     * Only the raw path is tested, so a query string does not matter. For example, "/user/abc"
     * matches but "/user/ab" does not, because the name needs 3 to 32 characters.
     */
    static boolean page(String value) {
        if (!NavigationPolicy.trusted(value)) return false;
        try {
            final String path = new URI(value).getRawPath();
            return path != null && (path.matches("/(me|login|register|recover)/?")
                || path.matches("/user/[a-z][a-z0-9._-]{2,31}/?")
                || path.matches("/(r|c|handover)/[A-Za-z0-9_-]{32}/?")
                || path.matches("/(share|emergency)/(index\\.php)?")
                || path.equals("/share") || path.equals("/emergency")
                || path.matches("/(home/mijn/proef|deur/proef)/?")
                || path.matches("/(home/mijn/proef|deur/proef)/index\\.php")
                || path.matches("/(home|home/uitleg|home/instellen|home/help|private/uitleg|home/proberen|home/mijn|deur)/?")
                || path.matches("/(home/mijn|deur)/index\\.php")
                || path.matches("/(hub|business|notify|service|guide|wait|wait/beheer|wait/ticket|wait/j|wait/screen)/?")
                || path.matches("/(hub|business|notify|service|guide|wait|wait/beheer|wait/ticket|wait/j|wait/screen)/index\\.php")
                || path.matches("/(service/(beheer|ticket)|guide/beheer|wait/screen/bediening)\\.php"));
        } catch (Exception e) { return false; }
    }

    /**
     * A new page starts incomplete, so complete must be called after it loads before any action is
     * accepted.
     */
    void navigate(String value) { url = value; complete = false; invalidate(); }
    /**
     * Coming back to the foreground does not bump the document; only leaving does.
     */
    void foreground(boolean value) { foreground = value; if (!value) invalidate(); }
    void complete() { complete = true; }
    void unavailable() { complete = false; invalidate(); }
    void fullscreen(boolean value) { fullscreen = value; }
    void invalidate() { document++; compact = false; }
    long document() { return document; }

    /**
     * An unparsable URL gives an empty path.
     */
    private static String documentPath(String value) {
        try { return new URI(value).getRawPath(); } catch (Exception e) { return ""; }
    }
    /**
     * Requires foreground, a completed load, an allowed current and recorded page, and matching
     * paths, so a query-only change still counts as the same page.
     */
    boolean available(String current) {
        return foreground && complete && page(current) && page(url)
            && documentPath(current).equals(documentPath(url));
    }
    boolean action(String request, long sentDocument, String current) {
        if (sentDocument != document || !available(current)) return false;
        // "ready" sets compact and always returns true.
        if ("ready".equals(request)) return compact = true;
        // "settings" returns the current compact state without changing it.
        if ("settings".equals(request)) return compact;
        if ("reset".equals(request)) { compact = false; return true; }
        return false;
    }
    boolean compact() { return compact; }
    /**
     * The bar is hidden in fullscreen or after the page reports ready.
     */
    boolean barVisible() { return !fullscreen && !compact; }
}
