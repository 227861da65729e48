/*
 * Keeps all wait-ticket state in one AES-GCM encrypted JSON file in no-backup storage, using a key
 * held in the Android keystore. read decrypts the file and validates its schema and every entry
 * against WaitNativePolicy. When neither the file nor its companion files exist, read returns an
 * empty default state. write encrypts, commits through AtomicFile and reads the bytes back to
 * confirm them. The scheduler shares LOCK for read-modify-write sequences and checks failClosed.
 */
package nl.evsalio.home;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class WaitNativeState {
    /**
     * Serializes file access, and lets callers hold one lock across read, modify and write.
     */
    static final Object LOCK = new Object();
    private static final String KEY = "evsalio.wait.native.v1";
    /**
     * Bound into every tag, so a ciphertext made with different AAD fails to decrypt.
     */
    private static final byte[] AAD = "Evsalio Wait native ticket state v1"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * volatile so that the flag is visible across threads without taking LOCK.
     */
    static volatile boolean failClosed;
    private final AtomicFile file;

    WaitNativeState(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "wait-native-tickets-v1.enc"));
    }

    /**
     * True whenever the base file or a leftover .bak or .new exists, even when no complete record
     * can be read.
     */
    boolean exists() { return !recordAbsent(); }

    /**
     * Returns 2*bytes lowercase hex characters; 16 bytes give 32 characters, which hex(value, 32)
     * accepts.
     */
    static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        StringBuilder result = new StringBuilder(bytes * 2);
        for (byte item : value) {
            result.append(Character.forDigit((item >>> 4) & 0xf, 16))
                    .append(Character.forDigit(item & 0xf, 16));
        }
        return result.toString();
    }

    /**
     * Creates the key on first use. Because randomized encryption is required, write must let the
     * cipher pick the IV, as it does.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY, null);
    }

    private boolean absent(File path) {
        // Symlinks are not followed, and notExists is false when existence cannot be determined,
        // so any doubt counts as present.
        return Files.notExists(path.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    private boolean companionsAbsent() {
        String path = file.getBaseFile().getPath();
        return absent(new File(path + ".bak")) && absent(new File(path + ".new"));
    }

    private boolean recordAbsent() {
        return absent(file.getBaseFile()) && companionsAbsent();
    }

    /**
     * Stops with an error once more than 512 KiB has been read, instead of buffering an
     * arbitrarily large file.
     */
    private byte[] readEncoded() throws IOException {
        try (FileInputStream stream = file.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                if (output.size() + count > 512 * 1024) {
                    throw new IOException("Device state is too large");
                }
                output.write(buffer, 0, count);
            }
            // Leftover backup or temporary files mean an interrupted write
            if (!companionsAbsent()) throw new IOException("Device state recovery is incomplete");
            return output.toByteArray();
        }
    }

    JSONObject read() throws Exception {
        synchronized (LOCK) {
            byte[] bytes;
            try {
                bytes = readEncoded();
            } catch (FileNotFoundException missing) {
                // A missing file yields the default state only when no companion exists; otherwise
                // the FileNotFoundException is rethrown.
                if (!recordAbsent()) throw missing;
                return new JSONObject()
                        .put("schema", 1)
                        .put("entries", new JSONObject())
                        .put("token_revision", 0);
            }
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (envelope.optInt("v") != 1) throw new IllegalStateException("Device state version");
            byte[] iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
            if (iv.length != 12) throw new IllegalStateException("Device state IV");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag with the same AAD as write. Altered data or a different key makes
            // doFinal throw instead of returning plaintext.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(AAD);
            JSONObject value = new JSONObject(new String(cipher.doFinal(Base64.decode(
                    envelope.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
            // Rejects an unknown schema, a missing entries object, more than MAX_RECORDS entries
            // or a negative token_revision.
            if (value.optInt("schema") != 1 || value.optJSONObject("entries") == null
                    || value.getJSONObject("entries").length() > WaitNativePolicy.MAX_RECORDS
                    || !WaitNativePolicy.integer(
                    value.opt("token_revision"), 0, Long.MAX_VALUE)) {
                throw new IllegalStateException("Wait state schema");
            }
            JSONObject entries = value.getJSONObject("entries");
            Iterator<String> names = entries.keys();
            while (names.hasNext()) {
                String queue = names.next();
                JSONObject record = entries.optJSONObject(queue);
                // Every entry name must equal the SHA-256 key of its own capability, so a record
                // cannot sit under another queue's name.
                if (WaitNativePolicy.record(record) == null
                        || !queue.equals(WaitNativePolicy.key(record.getString("capability")))) {
                    throw new IllegalStateException("Wait state record");
                }
            }
            return value;
        }
    }

    void write(JSONObject value) throws Exception {
        synchronized (LOCK) {
            byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
            // The 256 KiB cap keeps the envelope under read's 512 KiB limit: base64 grows the data
            // by 4/3, to about 342 KiB, plus a small JSON wrapper.
            if (plain.length > 256 * 1024) throw new IllegalStateException("Device state capacity");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed; the cipher generates one, and getIV records it in the envelope.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(AAD);
            JSONObject envelope = new JSONObject()
                    .put("v", 1)
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP));
            byte[] encoded = envelope.toString().getBytes(StandardCharsets.UTF_8);
            FileOutputStream stream = file.startWrite();
            try {
                stream.write(encoded);
                // Syncing before finishWrite puts the bytes on disk before the file replaces the
                // old one.
                stream.getFD().sync();
                file.finishWrite(stream);
            } catch (Exception failure) {
                // failWrite discards the partial file and keeps the previous committed state.
                file.failWrite(stream);
                throw failure;
            }
            // Read the file back to confirm the committed bytes
            if (!Arrays.equals(encoded, readEncoded())) {
                throw new IOException("Device state commit could not be verified");
            }
        }
    }
}
