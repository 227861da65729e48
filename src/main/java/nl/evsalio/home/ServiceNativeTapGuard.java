/*
 * Keeps a random 32-hex-digit tap epoch in a no-backup file written through AtomicFile, so that a
 * JSON value's "tap_epoch" field can be checked against it. ensure returns the stored epoch or
 * creates one through rotate. rotate writes a new epoch, then reads it back to confirm the commit,
 * and matches compares a request's field with the stored value. All three entry points hold one
 * static lock. A read rejects content over 64 bytes, a wrong layout, or leftover .bak/.new
 * companions, so a half-finished write never counts as a valid epoch.
 */
package nl.evsalio.home;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Arrays;

import org.json.JSONObject;

final class ServiceNativeTapGuard {
    private static final String NAME = "service-native-tap-epoch-v1.dat";
    private static final Object LOCK = new Object();
    private ServiceNativeTapGuard() {}

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), NAME));
    }
    private static boolean absent(File value) { return Files.notExists(value.toPath(), LinkOption.NOFOLLOW_LINKS); }
    // Leftover .bak/.new files mean an interrupted write that has not been recovered yet.
    private static boolean companionsAbsent(AtomicFile file) {
        String base = file.getBaseFile().getPath();
        return absent(new File(base + ".bak")) && absent(new File(base + ".new"));
    }
    private static byte[] read(AtomicFile file) throws IOException {
        try (FileInputStream input = file.openRead(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Valid content is 35 bytes ("1\n", 32 hex digits, "\n"), so anything past 64
                // bytes is refused before it is buffered.
                if (bytes.size() + read > 64) throw new IOException("Tap epoch size");
                bytes.write(buffer, 0, read);
            }
            // The companion check runs after reading, so a file read while recovery is still
            // pending counts as a failure rather than as the epoch.
            if (!companionsAbsent(file)) throw new IOException("Tap epoch recovery");
            return bytes.toByteArray();
        }
    }
    private static String current(Context context) throws IOException {
        AtomicFile file = file(context);
        final byte[] bytes;
        try { bytes = read(file); } catch (FileNotFoundException missing) {
            // A missing epoch is reported as "" only when neither the base file nor either
            // companion exists. A missing base with a .bak still present rethrows.
            if (absent(file.getBaseFile()) && companionsAbsent(file)) return "";
            throw missing;
        }
        String value = new String(bytes, StandardCharsets.US_ASCII);
        if (!value.matches("1\\n[0-9a-f]{32}\\n")) throw new IOException("Tap epoch format");
        // Characters 2 to 34 skip the "1\n" version prefix and drop the trailing newline, leaving
        // exactly the 32 hex digits.
        return value.substring(2, 34);
    }

    static boolean matches(Context context, JSONObject value) {
        if (value == null || !ServiceNativePolicy.hex(value.opt("tap_epoch"), 32)) return false;
        synchronized (LOCK) {
            try { return value.getString("tap_epoch").equals(current(context)); } catch (Exception ignored) { return false; }
        }
    }
    static String ensure(Context context) throws IOException {
        synchronized (LOCK) {
            // Any read failure, such as a bad format or pending recovery, falls through to rotate,
            // which replaces the stored epoch with a new one.
            try { String value = current(context); if (!value.isEmpty()) return value; } catch (IOException ignored) {}
            return rotate(context);
        }
    }
    static String rotate(Context context) throws IOException {
        synchronized (LOCK) {
            String value = ServiceNativeState.random(16);
            byte[] bytes = ("1\n" + value + "\n").getBytes(StandardCharsets.US_ASCII);
            AtomicFile file = file(context); FileOutputStream output = file.startWrite();
            try { output.write(bytes); output.getFD().sync(); file.finishWrite(output); }
            catch (IOException error) { file.failWrite(output); throw error; }
            // Reading back also fails if .bak or .new files remain, so a commit only counts when
            // the file holds exactly the bytes just written.
            if (!Arrays.equals(bytes, read(file))) throw new IOException("Tap epoch commit");
            return value;
        }
    }
}
