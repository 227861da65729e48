/*
 * Keeps one tap epoch, 32 lowercase hex characters, in a small AtomicFile so a pending object can
 * be checked against the epoch current on this device. The file holds exactly "1\n", the epoch and
 * "\n". ensure() returns the stored epoch or writes one, rotate() always writes a new one and
 * verifies it by reading it back, and matches() compares a pending tap_epoch with the stored
 * value. All three hold the class LOCK, so a comparison never interleaves with a rotation.
 */
package nl.evsalio.home;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import org.json.JSONObject;

final class BusinessNativeTapGuard {
  private static final String NAME = "business-native-tap-epoch-v1.dat";
  /**
   * Separate from BusinessNativeState.LOCK, so epoch access does not wait on state reads and
   * writes.
   */
  private static final Object LOCK = new Object();

  private BusinessNativeTapGuard() {}

  private static AtomicFile file(final Context context) {
    return new AtomicFile(new File(context.getNoBackupFilesDir(), NAME));
  }

  private static boolean absent(final File file) {
    return Files.notExists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
  }

  private static boolean companionsAbsent(final AtomicFile file) {
    final String path = file.getBaseFile().getPath();
    return absent(new File(path + ".bak")) && absent(new File(path + ".new"));
  }

  /**
   * Valid content is 35 bytes, so anything over 64 is rejected as corrupt.
   */
  private static byte[] read(final AtomicFile file) throws IOException {
    try (java.io.FileInputStream stream = file.openRead();
      java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()
    ) {
      final byte[] buffer = new byte[64];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        if (output.size() + read > 64) throw new IOException("Tap epoch size");
        output.write(buffer, 0, read);
      }
      // A leftover .bak or .new file fails the read, so only a fully committed epoch is trusted.
      if (!companionsAbsent(file)) throw new IOException("Tap epoch recovery");
      return output.toByteArray();
    }
  }

  private static String current(final Context context) throws IOException {
    final AtomicFile file = file(context);
    final byte[] bytes;
    try {
      bytes = read(file);
    } catch (final FileNotFoundException missing) {
      // Returns empty only when neither the base file nor a companion exists; otherwise the
      // missing-file error propagates.
      if (!absent(file.getBaseFile()) || !companionsAbsent(file)) throw missing;
      return "";
    }
    final String value = new String(bytes, StandardCharsets.US_ASCII);
    // 1 + newline + 32 hex + newline is 35 characters; substring(2, 34) takes just the hex.
    if (!value.matches("1\\n[0-9a-f]{32}\\n")) throw new IOException("Tap epoch format");
    return value.substring(2, 34);
  }

  static boolean matches(final Context context, final JSONObject pending) {
    // A missing or malformed tap_epoch is rejected before taking the lock or touching the file.
    if (pending == null || !BusinessNativePolicy.hex(pending.opt("tap_epoch"), 32)) return false;
    synchronized (LOCK) {
      // Any read or format error counts as no match, and an empty current value never equals 32
      // hex characters.
      try { return pending.getString("tap_epoch").equals(current(context)); }
      catch (final Exception ignored) { return false; }
    }
  }

  static String ensure(final Context context) throws IOException {
    synchronized (LOCK) {
      try {
        final String current = current(context);
        // An empty result means no epoch exists yet, which falls through to rotate().
        if (!current.isEmpty()) return current;
      } catch (final IOException ignored) {
        // An unreadable epoch is replaced by a fresh one below.
      }
      return rotate(context);
    }
  }

  static String rotate(final Context context) throws IOException {
    synchronized (LOCK) {
      // 16 random bytes give the 32 hex characters that current() requires.
      final String epoch = BusinessNativeState.random(16);
      final byte[] bytes = ("1\n" + epoch + "\n").getBytes(StandardCharsets.US_ASCII);
      final AtomicFile file = file(context);
      final FileOutputStream output = file.startWrite();
      try {
        output.write(bytes);
        output.getFD().sync();
        file.finishWrite(output);
      } catch (final IOException failed) {
        file.failWrite(output);
        throw failed;
      }
      // Reads the file back and requires identical bytes before handing out the new epoch.
      if (!java.util.Arrays.equals(bytes, read(file))) throw new IOException("Tap epoch commit");
      return epoch;
    }
  }
}
