/*
 * Writes one fixed NDEF message to at most one tag through the Port interface and reports each
 * attempt as a Result. When a tag already holds other content, inspectAndWrite records the tag id
 * and a SHA-256 digest of that content and asks for confirmation. After approveReplacement, it
 * writes only if a later read shows the same id and digest. After the single write it reads the
 * tag back, and verifyOnly can repeat that check on the same tag later. Tag I/O runs outside the
 * monitor, and cancel() may come from another thread, so active() is rechecked after each blocking
 * tag call.
 */
package nl.evsalio.home;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NfcWritePlan {
    public interface Port {
        boolean supported();
        byte[] id();
        int capacity();
        byte[] read() throws Exception;
        boolean writable();
        void write(byte[] value) throws Exception;
    }

    public enum Result {
        VERIFIED, ALREADY_PRESENT, CONFIRM_REPLACE, TAG_CHANGED, UNSUPPORTED,
        READ_ONLY, TOO_SMALL, READ_FAILED, WRITE_UNVERIFIED, VERIFY_MISMATCH, CANCELLED
    }

    private final byte[] target;
    private final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Set before the tag write starts, so mayHaveWritten() is true even when the write throws.
     */
    private volatile boolean writeBegan;
    private volatile boolean writeCompleted;
    /**
     * Id of the tag the write went to; verifyOnly accepts only this tag.
     */
    private byte[] writtenId;
    private byte[] candidateId;
    private byte[] candidateDigest;
    private boolean approved;

    /**
     * Takes 1 to 8192 bytes and keeps a private copy.
     */
    public NfcWritePlan(byte[] message) {
        if (message == null || message.length == 0 || message.length > 8192)
            throw new IllegalArgumentException("Invalid NDEF size");
        target = message.clone();
    }

    public boolean active() { return active.get(); }
    public boolean mayHaveWritten() { return writeBegan; }
    public boolean writeCompleted() { return writeCompleted; }

    /**
     * Final: nothing sets active back to true, so every later call returns CANCELLED or false.
     */
    public synchronized void cancel() {
        active.set(false);
        candidateId = null;
        candidateDigest = null;
        approved = false;
    }

    /**
     * Only possible after a CONFIRM_REPLACE result has stored a candidate.
     */
    public synchronized boolean approveReplacement() {
        if (!active() || candidateId == null || candidateDigest == null) return false;
        approved = true;
        return true;
    }

    private static byte[] digest(byte[] value) throws Exception {
        // A null read hashes like empty content.
        return MessageDigest.getInstance("SHA-256").digest(value == null ? new byte[0] : value);
    }

    public Result inspectAndWrite(Port tag) {
        if (!active()) return Result.CANCELLED;
        try {
            if (!tag.supported()) return Result.UNSUPPORTED;
            byte[] id = tag.id();
            if (id == null || id.length == 0 || id.length > 32) return Result.UNSUPPORTED;
            // Capacity is checked before reading, so a small tag is rejected without any read.
            if (tag.capacity() < target.length) return Result.TOO_SMALL;
            byte[] current = tag.read();
            if (!active()) return Result.CANCELLED;
            if (current != null && current.length > 8192) return Result.UNSUPPORTED;
            byte[] before = digest(current);
            synchronized (this) {
                if (!active()) return Result.CANCELLED;
                // An approved replacement only applies to the exact tag and content that was shown to the user.
                if (approved && (!Arrays.equals(id, candidateId) || !Arrays.equals(before, candidateDigest)))
                    return Result.TAG_CHANGED;
                if (Arrays.equals(target, current)) return Result.ALREADY_PRESENT;
                if (!tag.writable()) return Result.READ_ONLY;
                // Empty or null content is overwritten without confirmation. Non-empty content
                // stores the candidate and waits for approval.
                if (current != null && current.length != 0 && !approved) {
                    candidateId = id.clone();
                    candidateDigest = before;
                    return Result.CONFIRM_REPLACE;
                }
                // A plan writes once; after that only verifyOnly may read the tag again.
                if (writeBegan) return Result.WRITE_UNVERIFIED;
                writtenId = id.clone();
                writeBegan = true;
            }
            // A clone is passed so the Port cannot alter the stored target.
            tag.write(target.clone());
            writeCompleted = true;
            if (!active()) return Result.CANCELLED;
            byte[] actual = tag.read();
            if (!active()) return Result.CANCELLED;
            return Arrays.equals(target, actual) ? Result.VERIFIED : Result.WRITE_UNVERIFIED;
        } catch (Exception ignored) {
            // Once writing has begun, any failure means the tag may hold partial data, so the
            // result is WRITE_UNVERIFIED rather than READ_FAILED.
            return !active() ? Result.CANCELLED : (writeBegan ? Result.WRITE_UNVERIFIED : Result.READ_FAILED);
        }
    }

    public Result verifyOnly(Port tag) {
        if (!active()) return Result.CANCELLED;
        try {
            if (!tag.supported()) return Result.UNSUPPORTED;
            synchronized (this) {
                // Also reports TAG_CHANGED when no write has begun, because writtenId is still
                // null.
                if (writtenId == null || !Arrays.equals(writtenId, tag.id())) return Result.TAG_CHANGED;
            }
            byte[] actual = tag.read();
            if (!active()) return Result.CANCELLED;
            return Arrays.equals(target, actual) ? Result.VERIFIED : Result.VERIFY_MISMATCH;
        } catch (Exception ignored) { return !active() ? Result.CANCELLED : Result.WRITE_UNVERIFIED; }
    }
}
