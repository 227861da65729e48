package nl.evsalio.home;

final class ArchivePolicy {
    static final int CHUNK_BYTES = 49152;
    private ArchivePolicy() {}

    static boolean page(String url) {
        // Archive pages are the account pages NfcLinkPolicy.page accepts, which checks trusted()
        // first.
        return NfcLinkPolicy.page(url);
    }

    /**
     * The value of MainActivity.archiveBinding(): the 64-hex login digest, optionally followed by
     * a colon and the 64-hex trusted-device digest. The empty value for no valid login fails.
     */
    static boolean binding(String value) {
        return value != null && value.matches("[a-f0-9]{64}(?::[a-f0-9]{64})?");
    }

    static boolean integer(Object value) {
        return NativeSession.integer(value);
    }

    static boolean request(String value) {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    static boolean actor(String value) {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    static boolean kind(String kind) {
        return "archive".equals(kind) || "recovery".equals(kind);
    }

    static int maxBytes(String kind) {
        // Callers check kind() first; like the suggested file name, anything but recovery counts as
        // an archive.
        return "recovery".equals(kind) ? 131072 : 2097152;
    }

    static long chunks(long bytes) {
        return (bytes + CHUNK_BYTES - 1) / CHUNK_BYTES;
    }

    static String mime(String kind) {
        // The format is opaque to this code. With the generic type, document providers keep the
        // suggested .evsalio-archive or .evsalio-recovery extension.
        return "application/octet-stream";
    }

    /**
     * The page's own format is not known here, so an imported file is checked only for what an
     * export of that kind could have written: at least one byte and at most maxBytes(kind).
     */
    static boolean envelope(byte[] content, String kind) {
        return content != null && content.length > 0 && content.length <= maxBytes(kind);
    }
}
