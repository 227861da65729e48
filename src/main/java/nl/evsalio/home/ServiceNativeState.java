/*
 * Persists the native job state as one JSON document, encrypted with AES-GCM under an Android
 * keystore key and stored with AtomicFile in the no-backup directory. read() decrypts and checks
 * the schema and every entry. It returns an empty document only when neither the file nor any
 * leftover write file exists. write() encrypts and commits, then reads the file back to confirm
 * it. Both hold LOCK, which the scheduler also holds around its read-modify-write steps.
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

final class ServiceNativeState {
    /**
     * Read by the scheduler: while set, its lookups and enqueues end without queuing work.
     */
    static volatile boolean failClosed;
    /**
     * Java monitors are reentrant, so a caller already holding LOCK can still call read and write.
     */
    static final Object LOCK = new Object();
    /**
     * Bound into every GCM tag as associated data, so ciphertext made with other associated data
     * fails to decrypt.
     */
    private static final byte[] AAD = "Evsalio Service native job state v1".getBytes(StandardCharsets.UTF_8);
    private static final String KEY = "evsalio.service.native.v1";
    private final AtomicFile file;

    ServiceNativeState(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "service-native-jobs-v1.enc"));
    }

    boolean exists() {
        return !recordAbsent();
    }

    /**
     * Returns 2 × size lowercase hex characters; random(16) gives 32, the width that hex with
     * length 32 accepts.
     */
    static String random(int size) {
        byte[] value = new byte[size];
        new SecureRandom().nextBytes(value);
        StringBuilder text = new StringBuilder(size * 2);
        for (byte item : value) {
            text.append(Character.forDigit((item >>> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        }
        return text.toString();
    }

    /**
     * Creates the 256-bit AES-GCM key on first use and reuses it by alias afterwards. Because
     * randomized encryption is required, the keystore picks each IV, and write() stores it via
     * getIV().
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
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

    /**
     * With NOFOLLOW_LINKS a symbolic link counts as present. notExists is false when existence
     * cannot be determined, so doubtful cases count as present.
     */
    private boolean absent(File value) {
        return Files.notExists(value.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    // AtomicFile keeps ".bak" and ".new" files around while a write is unfinished.
    private boolean companionsAbsent() {
        String base = file.getBaseFile().getPath();
        return absent(new File(base + ".bak")) && absent(new File(base + ".new"));
    }

    private boolean recordAbsent() {
        return absent(file.getBaseFile()) && companionsAbsent();
    }

    /**
     * The 512 KiB cap sits above the largest file write() can make: 256 KiB of plaintext plus a
     * 16-byte tag becomes about 350 KB of base64. Leftover companion files after the read mean an
     * interrupted write, and the read is refused.
     */
    private byte[] readEncoded() throws IOException {
        try (FileInputStream input = file.openRead(); ByteArrayOutputStream encoded = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (encoded.size() + read > 512 * 1024) {
                    throw new IOException("Device state is too large");
                }
                encoded.write(buffer, 0, read);
            }
            if (!companionsAbsent()) throw new IOException("Device state recovery is incomplete");
            return encoded.toByteArray();
        }
    }

    /**
     * A missing base file means a fresh start only when no companion file exists either. Otherwise
     * the exception propagates, so a half-finished write is not mistaken for empty state.
     */
    JSONObject read() throws Exception {
        synchronized (LOCK) {
            byte[] encoded;
            try {
                encoded = readEncoded();
            } catch (FileNotFoundException missing) {
                if (!recordAbsent()) throw missing;
                return new JSONObject().put("schema", 1).put("entries", new JSONObject()).put("token_revision", 0);
            }
            JSONObject wrapper = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
            if (wrapper.optInt("v") != 1) {
                throw new IllegalStateException("Device state version");
            }
            // The IV must be 12 bytes, and the tag is 128 bits; doFinal throws if the key, the
            // associated data or the ciphertext do not match.
            byte[] iv = Base64.decode(wrapper.getString("iv"), Base64.NO_WRAP);
            if (iv.length != 12) {
                throw new IllegalStateException("Device state IV");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(AAD);
            JSONObject value = new JSONObject(new String(cipher.doFinal(Base64.decode(wrapper.getString("data"),
                    Base64.NO_WRAP)), StandardCharsets.UTF_8));
            // One invalid entry, or an entry whose name is not the key() hash of its own
            // capability, makes the whole read throw rather than dropping that entry.
            if (value.optInt("schema") != 1 || value.optJSONObject("entries") == null
                    || value.getJSONObject("entries").length() > ServiceNativePolicy.MAX_RECORDS
                    || !ServiceNativePolicy.integer(value.opt("token_revision"), 0, Long.MAX_VALUE)) {
                throw new IllegalStateException("Service state schema");
            }
            JSONObject entries = value.getJSONObject("entries");
            Iterator<String> keys = entries.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                JSONObject raw = entries.optJSONObject(name);
                if (ServiceNativePolicy.record(raw) == null || !name.equals(ServiceNativePolicy.key(raw.getString("capability")))) {
                    throw new IllegalStateException("Service state record");
                }
            }
            return value;
        }
    }

    /**
     * The fsync runs before finishWrite, so the new file replaces the old one only once its bytes
     * are on disk. On failure, failWrite discards the partial file and the previous state remains.
     */
    void write(JSONObject value) throws Exception {
        synchronized (LOCK) {
            byte[] input = value.toString().getBytes(StandardCharsets.UTF_8);
            if (input.length > 256 * 1024) {
                throw new IllegalStateException("Device state capacity");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(AAD);
            JSONObject wrapper = new JSONObject().put("v", 1)
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(cipher.doFinal(input), Base64.NO_WRAP));
            byte[] output = wrapper.toString().getBytes(StandardCharsets.UTF_8);
            FileOutputStream stream = file.startWrite();
            try {
                stream.write(output);
                stream.getFD().sync();
                file.finishWrite(stream);
            } catch (Exception exception) {
                file.failWrite(stream);
                throw exception;
            }
            // Read the committed file back to confirm it holds exactly what was written.
            if (!Arrays.equals(output, readEncoded())) {
                throw new IOException("Device state commit could not be verified");
            }
        }
    }
}
