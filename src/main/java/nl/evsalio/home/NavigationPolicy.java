/*
 * Sorts raw URL strings into routes for navigation and builds canonical handover links. Everything
 * rests on string checks plus java.net.URI parsing. "Trusted" means the string routes to INTERNAL,
 * and handover() and apkDownload() build on that test.
 */
package nl.evsalio.home;

import java.net.URI;

public final class NavigationPolicy {
    public static final String START = "https://app.example/me/";
    public static final String HOME = "https://app.example/home/mijn/proef/";
    public static final String APK_DOWNLOAD = "https://app.example/download/app.apk";
    private NavigationPolicy() {}

    public enum Route { INTERNAL, TELEPHONE, WHATSAPP, BROWSER, BLOCK }

    /**
     * Blocks on length over 4096, a backslash, or any space or control character. A tel: number
     * needs "+" and 8 to 15 digits with no leading zero. Other input must be https with no user
     * info, a host, and either no port or port 443.
     */
    public static Route route(String raw) {
        if (raw == null || raw.length() > 4096 || raw.indexOf('\\') >= 0
            || raw.chars().anyMatch(c -> c <= 32 || c == 127)) return Route.BLOCK;
        if (raw.matches("tel:\\+[1-9][0-9]{7,14}")) return Route.TELEPHONE;
        try {
            URI u = new URI(raw);
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getUserInfo() != null
                || u.getHost() == null || (u.getPort() != -1 && u.getPort() != 443)) return Route.BLOCK;
            // Exact host match, ignoring case; subdomains fall through to BROWSER.
            if ("app.example".equalsIgnoreCase(u.getHost())) return Route.INTERNAL;
            if ("wa.me".equalsIgnoreCase(u.getHost()) && u.getRawPath() != null
                && u.getRawPath().matches("/[1-9][0-9]{7,14}") && u.getRawFragment() == null) {
                String q = u.getRawQuery();
                // A WhatsApp link takes no query or a single "text=" parameter of at most 2048
                // characters. Any other query opens in the browser instead.
                return q == null || (q.startsWith("text=") && !q.contains("&") && q.length() <= 2048) ? Route.WHATSAPP : Route.BROWSER;
            }
            return Route.BROWSER;
        } catch (Exception ignored) { return Route.BLOCK; }
    }

    public static boolean userNavigation(boolean mainFrame, boolean gesture, boolean redirect, String method) {
        return mainFrame && gesture && !redirect && "GET".equals(method);
    }

    /**
     * A bare 32-character token is wrapped directly. A trusted URL is rebuilt on the constant host
     * with a trailing slash, so case and an explicit :443 are dropped.
     */
    public static String handover(String input) {
        if (input == null) return null;
        String raw = input.trim();
        if (raw.matches("[A-Za-z0-9_-]{32}")) return "https://app.example/handover/" + raw + "/";
        if (!trusted(raw)) return null;
        try {
            URI u = new URI(raw);
            if (u.getRawQuery() != null || u.getRawFragment() != null
                || !u.getRawPath().matches("/handover/[A-Za-z0-9_-]{32}/?")) return null;
            return "https://app.example" + u.getRawPath() + (u.getRawPath().endsWith("/") ? "" : "/");
        } catch (Exception ignored) { return null; }
    }

    public static boolean apkDownload(String raw) {
        if (!trusted(raw)) return false;
        // The path must match exactly, with no query and no fragment.
        try { URI u = new URI(raw); return "/download/app.apk".equals(u.getRawPath()) && u.getRawQuery() == null && u.getRawFragment() == null; }
        catch (Exception ignored) { return false; }
    }

    public static boolean trusted(String raw) { return route(raw) == Route.INTERNAL; }
}
