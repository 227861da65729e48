/*
 * Keeps a JSON record of business entries on the device, encrypted with AES-GCM under a key held
 * in the Android keystore and stored through an AtomicFile in the no-backup directory. read() and
 * write() both hold the static LOCK, so callers on different threads never see a half-written
 * record. read() opens an envelope of version, IV and ciphertext, decrypts it, then checks the
 * schema, the entry count, the token revision and that each entry name matches the key built from
 * its actor and business. write() encrypts, commits atomically and reads the bytes back to confirm
 * the commit. A missing record with no leftover .bak or .new file reads as an empty schema-1
 * state.
 */
package nl.evsalio.home;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class BusinessNativeState {
  /**
   * Static, so every instance serialises on one monitor whichever Context built it.
   */
  static final Object LOCK = new Object();

  /**
   * Keystore alias of the AES key; a different alias would create a new key and leave any stored
   * record undecryptable.
   */
  private static final String KEY = "evsalio.business.native.v1";
  /**
   * Bound into the GCM tag on both encrypt and decrypt, so changing these bytes makes every
   * existing record fail authentication.
   */
  private static final byte[] AAD = "Evsalio Business native account/shop state v1".getBytes(StandardCharsets.UTF_8);
  static volatile boolean failClosed;

  private final AtomicFile file;

  BusinessNativeState(Context context) {
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), "business-native-shops-v1.enc"));
  }

  /**
   * True when the base file or either companion exists, so a record left mid-write still counts as
   * present.
   */
  boolean exists() { return !recordAbsent(); }

  /**
   * Returns 2 × length lowercase hex characters, e.g. random(16) gives 32 characters.
   */
  static String random(int length) {
    final byte[] bytes = new byte[length];
    new SecureRandom().nextBytes(bytes);
    final StringBuilder value = new StringBuilder(length * 2);
    for (final byte item : bytes) {
      // High nibble first; the mask keeps negative bytes in range, so byte -1 (0xff) becomes "ff".
      value.append(Character.forDigit((item >>> 4) & 0x0f, 16))
        .append(Character.forDigit(item & 0x0f, 16));
    }
    return value.toString();
  }

  /**
   * Loads the keystore and creates the key on first use, so the first read or write also
   * provisions it.
   */
  private SecretKey key() throws Exception {
    final KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (!keys.containsAlias(KEY)) {
      final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
        KEY,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .build());
      generator.generateKey();
    }
    return (SecretKey) keys.getKey(KEY, null);
  }

  private boolean absent(final File path) {
    // NOFOLLOW_LINKS makes a dangling symlink count as present rather than absent.
    return Files.notExists(path.toPath(), LinkOption.NOFOLLOW_LINKS);
  }

  /**
   * A .bak or .new companion means an earlier write or recovery did not finish.
   */
  private boolean companionsAbsent() {
    final String path = file.getBaseFile().getPath();
    return absent(new File(path + ".bak")) && absent(new File(path + ".new"));
  }

  private boolean recordAbsent() {
    return absent(file.getBaseFile()) && companionsAbsent();
  }

  private byte[] readEncoded() throws IOException {
    try (java.io.FileInputStream stream = file.openRead();
      java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()
    ) {
      final byte[] buffer = new byte[4096];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        // Caps input at 2 MiB; write() allows 1 MiB of plaintext, which Base64 grows by 4/3 to
        // about 1.33 MiB, so valid envelopes fit.
        if (output.size() + read > 2 * 1024 * 1024) {
          throw new IOException("Device state is too large");
        }
        output.write(buffer, 0, read);
      }
      // Checked after reading, so a leftover companion fails the read instead of returning bytes
      // that may not be the committed record.
      if (!companionsAbsent()) throw new IOException("Device state recovery is incomplete");
      return output.toByteArray();
    }
  }

  JSONObject read() throws Exception {
    synchronized (LOCK) {
      final byte[] encoded;
      try {
        encoded = readEncoded();
      } catch (final FileNotFoundException unavailable) {
        // A missing base file means empty state only if no companion exists either; otherwise the
        // error is rethrown.
        if (!recordAbsent()) throw unavailable;
        return new JSONObject()
          .put("schema", 1)
          .put("entries", new JSONObject())
          .put("token_revision", 0);
      }
      final JSONObject envelope = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
      // optInt gives 0 for a missing "v", so an envelope without a version is rejected.
      if (envelope.optInt("v") != 1) throw new IllegalStateException("Device state version");
      final byte[] iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
      // 12 bytes is the standard GCM nonce length; the tag is checked as 128 bits.
      if (iv.length != 12) throw new IllegalStateException("Device state IV");
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      cipher.updateAAD(AAD);
      // doFinal throws if the ciphertext, tag or AAD do not match, so a tampered or foreign file
      // never parses.
      final JSONObject value = new JSONObject(new String(
        cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)),
        StandardCharsets.UTF_8
      ));
      if (value.optInt("schema") != 1 || value.optJSONObject("entries") == null
        || value.getJSONObject("entries").length() > BusinessNativePolicy.MAX_RECORDS
        || !BusinessNativePolicy.integer(value.opt("token_revision"), 0L, Long.MAX_VALUE)) {
        throw new IllegalStateException("Business state schema");
      }
      final JSONObject entries = value.getJSONObject("entries");
      for (final Iterator<String> names = entries.keys(); names.hasNext();) {
        final String name = names.next();
        final JSONObject item = entries.optJSONObject(name);
        // Each entry must pass record() and its name must equal key(actor, business); one
        // mismatched entry fails the whole read.
        if (BusinessNativePolicy.record(item) == null
          || !name.equals(BusinessNativePolicy.key(item.getString("actor"), item.getString("business")))) {
          throw new IllegalStateException("Business state record");
        }
      }
      return value;
    }
  }

  void write(final JSONObject value) throws Exception {
    synchronized (LOCK) {
      final byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
      // Bounds plaintext at 1 MiB so the encoded envelope stays under readEncoded's 2 MiB limit.
      if (plain.length > 1024 * 1024) throw new IllegalStateException("Device state capacity");
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed; the keystore generates a fresh one for each init.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      cipher.updateAAD(AAD);
      final JSONObject envelope = new JSONObject()
        .put("v", 1)
        .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .put("data", Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP));
      final byte[] encoded = envelope.toString().getBytes(StandardCharsets.UTF_8);
      final FileOutputStream output = file.startWrite();
      try {
        output.write(encoded);
        // Syncs before finishWrite so the bytes are on disk before the new file replaces the old
        // one.
        output.getFD().sync();
        file.finishWrite(output);
      } catch (final Exception failed) {
        // Discards the partial write, leaving the previous record in place, then rethrows.
        file.failWrite(output);
        throw failed;
      }
      // Read-back also fails if companions remain, so a commit that did not fully land is
      // reported.
      if (!java.util.Arrays.equals(encoded, readEncoded())) throw new IOException("Device state commit could not be verified");
    }
  }
}
