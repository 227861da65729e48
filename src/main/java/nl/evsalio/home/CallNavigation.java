/*
 * Adds an evsalio_native_open marker to a call URL that has a strict shape, putting it just before
 * the fragment. The method returns null for any URL that does not match.
 */
package nl.evsalio.home;

final class CallNavigation {
    private CallNavigation() {
    }

    static String documentUrl(String url, String marker) {
        // The marker must be 32 lowercase hex characters.
        if (url == null || marker == null || !marker.matches("[a-f0-9]{32}")) return null;
        int separator = url.indexOf('#');
        if (separator < 0) return null;
        String base = url.substring(0, separator);
        String fragment = url.substring(separator);
        // The fragment must hold exactly a 32-hex call id and a 64-hex claim.
        if (!fragment.matches("#native_call=[a-f0-9]{32}&native_claim=[a-f0-9]{64}")) return null;
        boolean personal = base.matches("https://app\\.example/r/[A-Za-z0-9_-]{32}/");
        boolean home = base.matches("https://app\\.example/home/mijn/proef/\\?woning=[a-f0-9]{32}&gesprek=[a-f0-9]{32}");
        if (!personal && !home) return null;
        // A personal path has no query, so the marker is added with "?"; a home URL already has a
        // query, so it uses "&".
        return base + (personal ? "?" : "&") + "evsalio_native_open=" + marker + fragment;
    }
}
