/*
 * Checks that an uploaded image is no larger than a limit and starts with the signature of its
 * declared MIME type. inspect reads the whole stream in chunks, counts bytes, gives up on stalls
 * or interruption, and keeps the first 12 bytes. It then passes those bytes to matches, which
 * compares them against the JPEG, PNG or WebP signature. Any other MIME type is rejected.
 */
package nl.evsalio.home;

import java.io.IOException;
import java.io.InputStream;

public final class PhotoProbe {
    /**
     * Hard upper bound of 5 × 1024 × 1024 = 5,242,880 bytes; inspect refuses any caller maximum
     * above it.
     */
    public static final long MAX_BYTES = 5L * 1024L * 1024L;

    private PhotoProbe() {
    }

    public static boolean matches(byte[] header, int count, String mime) {
        // count is how many leading bytes of header are filled; it must fit the array, and each
        // branch below also needs enough bytes for its own signature.
        if (header == null || count < 0 || count > header.length) {
            return false;
        }
        if ("image/jpeg".equals(mime)) {
            return count >= 3 && (header[0] & 0xff) == 0xff
                    && (header[1] & 0xff) == 0xd8
                    && (header[2] & 0xff) == 0xff;
        }
        if ("image/png".equals(mime)) {
            return count >= 8 && (header[0] & 0xff) == 0x89
                    && header[1] == 0x50 && header[2] == 0x4e
                    && header[3] == 0x47 && header[4] == 0x0d
                    && header[5] == 0x0a && header[6] == 0x1a
                    && header[7] == 0x0a;
        }
        if ("image/webp".equals(mime)) {
            // Bytes 4 to 7 are not compared, so any value there is accepted.
            return count >= 12 && header[0] == 'R' && header[1] == 'I'
                    && header[2] == 'F' && header[3] == 'F'
                    && header[8] == 'W' && header[9] == 'E'
                    && header[10] == 'B' && header[11] == 'P';
        }
        return false;
    }

    public static boolean inspect(InputStream stream, String mime, long maximum) throws IOException {
        // 12 is the longest signature (WebP), so a smaller maximum could never pass.
        if (stream == null || maximum < 12 || maximum > MAX_BYTES) {
            return false;
        }
        byte[] buffer = new byte[16_384];
        byte[] header = new byte[12];
        long bytes = 0;
        int headerBytes = 0;
        // Consecutive empty reads; a provider that never progresses is rejected.
        int zeroReads = 0;
        for (int read; (read = stream.read(buffer)) != -1; ) {
            // Cancellation is reported by throwing rather than by returning false, so callers can
            // tell it apart from a rejected image.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Read cancelled");
            }
            if (read == 0) {
                if (++zeroReads > 8) {
                    throw new IOException("Provider did not progress");
                }
                continue;
            }
            zeroReads = 0;
            bytes += read;
            // The limit is checked after adding each chunk, so a stream of maximum + 1 bytes fails
            // even if its header matched.
            if (bytes > maximum) {
                return false;
            }
            // The header may be spread over several reads: a 5-byte read copies 5, and the next
            // read copies only the remaining 7.
            if (headerBytes < header.length) {
                int copy = Math.min(read, header.length - headerBytes);
                System.arraycopy(buffer, 0, header, headerBytes, copy);
                headerBytes += copy;
            }
        }
        // An empty stream is rejected even though matches would already fail on a zero count.
        return bytes > 0 && matches(header, headerBytes, mime);
    }
}
