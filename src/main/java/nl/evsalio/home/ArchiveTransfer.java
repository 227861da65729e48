package nl.evsalio.home;

import java.util.Arrays;
import java.util.Base64;

/**
 * One export or import, held as the whole file and moved in ArchivePolicy.CHUNK_BYTES chunks of
 * standard base64 without line breaks, as a page's btoa and atob write and read it.
 */
final class ArchiveTransfer {
    private final byte[] content;
    private final int chunks;
    private int next;

    private ArchiveTransfer(byte[] content, int chunks) {
        this.content = content;
        this.chunks = chunks;
    }

    static ArchiveTransfer exporting(int bytes, int chunks, String kind) {
        if (bytes < 1 || bytes > ArchivePolicy.maxBytes(kind)
                || chunks != ArchivePolicy.chunks(bytes))
            throw new IllegalArgumentException("Size");
        return new ArchiveTransfer(new byte[bytes], chunks);
    }

    static ArchiveTransfer importing(byte[] content, String kind) {
        // ArchiveBridge has checked ArchivePolicy.envelope(content, kind). The caller wipes its
        // array once the first chunk is sent, so this keeps a copy.
        return new ArchiveTransfer(content.clone(), (int) ArchivePolicy.chunks(content.length));
    }

    int chunks() {
        return chunks;
    }

    /**
     * The index expected (export) or sent (import) next, starting at 0.
     */
    int next() {
        return next;
    }

    int bytes() {
        return content.length;
    }

    void append(int index, String base64) {
        if (index != next) throw new IllegalArgumentException("Order");
        byte[] decoded = Base64.getDecoder().decode(base64);
        try {
            // Every chunk but the last is full; the last holds exactly the rest.
            int offset = index * ArchivePolicy.CHUNK_BYTES;
            if (decoded.length != Math.min(ArchivePolicy.CHUNK_BYTES, content.length - offset))
                throw new IllegalArgumentException("Size");
            System.arraycopy(decoded, 0, content, offset, decoded.length);
            next++;
        } finally {
            Arrays.fill(decoded, (byte) 0);
        }
    }

    /**
     * Returns a copy, so cancel() leaves it alone and the caller owns wiping it.
     */
    byte[] completedExport() {
        if (next != chunks) throw new IllegalStateException("Incomplete");
        return content.clone();
    }

    void cancel() {
        Arrays.fill(content, (byte) 0);
    }

    String chunk() {
        int offset = next * ArchivePolicy.CHUNK_BYTES;
        byte[] part = Arrays.copyOfRange(content, offset,
                Math.min(content.length, offset + ArchivePolicy.CHUNK_BYTES));
        try {
            return Base64.getEncoder().encodeToString(part);
        } finally {
            Arrays.fill(part, (byte) 0);
        }
    }

    /**
     * Only the chunk just sent can be acknowledged. Returns true once that was the last one.
     */
    boolean acknowledge(int index) {
        if (index != next) throw new IllegalArgumentException("Order");
        next++;
        return next == chunks;
    }
}
