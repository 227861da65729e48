/*
 * Validates NFC-related values with anchored regular expressions, since String.matches must cover
 * the whole string. Each link kind has one exact shape, and an unknown kind is rejected.
 */
package nl.evsalio.home;

import java.net.URI;

public final class NfcLinkPolicy {
    private NfcLinkPolicy() {}

    public static boolean request(String value) {
        // Exactly 32 lowercase hex characters.
        return value != null && value.matches("[a-f0-9]{32}");
    }

    public static boolean link(String kind, String value) {
        // The 200-character cap is checked before any pattern.
        if (value == null || value.length() > 200) return false;
        if ("share".equals(kind)) {
            return value.matches("https://app\\.example/share/#[A-Za-z0-9_-]{43}");
        }
        if ("emergency".equals(kind)) {
            return value.matches("https://app\\.example/emergency/#[A-Za-z0-9_-]{32}");
        }
        if ("home".equals(kind)) {
            return value.matches("https://app\\.example/deur/proef/\\?home=[a-f0-9]{32}&door=[A-Za-z0-9_-]{43}");
        }
        return "standard".equals(kind)
            && value.matches("https://app\\.example/c/[A-Za-z0-9_-]{32}/");
    }

    /**
     * Accepts trusted URLs whose path is /me or /user/ plus a name of 3 to 32 characters that
     * starts with a lowercase letter, with an optional trailing slash.
     */
    public static boolean page(String value) {
        if (!NavigationPolicy.trusted(value)) return false;
        try {
            String path = new URI(value).getRawPath();
            return "/me".equals(path) || "/me/".equals(path)
                || (path != null && path.matches("/user/[a-z][a-z0-9._-]{2,31}/?"));
        } catch (Exception ignored) { return false; }
    }
}
