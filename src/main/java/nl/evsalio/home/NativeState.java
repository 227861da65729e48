/*
 * Keeps a small JSON device record encrypted with AES-GCM under an Android Keystore key, stored in
 * a no-backup file and written through AtomicFile. read() decrypts and checks the record, or
 * returns a fresh default record when neither the file nor its AtomicFile companions exist.
 * write() encrypts, commits and then rereads the bytes to confirm the commit. Every method takes
 * the static LOCK, so all instances share one order of access. generationFloor stops the
 * generation from going backwards within a process, and failClosed makes current() and
 * generation() report no binding while disconnect() or forgetAfterWriteFailure() is unfinished or
 * has failed.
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

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeState {
    /**
     * Keystore alias of the AES key; key() creates the key the first time the alias is missing.
     */
    private static final String KEY = "evsalio.native.v1";
    /**
     * Bound into every GCM tag, so a file sealed with different associated data fails in doFinal
     * on read.
     */
    private static final byte[] AAD = "Home native device state v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Read without the lock by NativeWorker, hence volatile. If disconnect() or
     * forgetAfterWriteFailure() throws or returns false, it stays true until a later call of
     * either one succeeds.
     */
    static volatile boolean failClosed = false;
    /**
     * Highest generation this process has read or issued. It is only touched under LOCK, and a
     * default record starts at this value.
     */
    private static long generationFloor = 0;
    private final AtomicFile file;
    /**
     * Static, so separate NativeState objects still serialize. Java monitors are reentrant, which
     * lets seen() call current() and read() while holding it.
     */
    static final Object LOCK = new Object();

    NativeState(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "native-device-v1.enc"));
    }

    /**
     * Returns 2 lowercase hex digits per byte, high nibble first. For example, random(16) gives 32
     * characters, and a byte 0xA3 becomes "a3".
     */
    static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        StringBuilder out = new StringBuilder(bytes * 2);
        for (byte item : value) out.append(Character.forDigit((item >>> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        return out.toString();
    }

    /**
     * The key requires randomized encryption, so write() lets the cipher pick the IV and stores it
     * from getIV().
     */
    private SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (!keys.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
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

    /**
     * With NOFOLLOW_LINKS a dangling symlink counts as present, and notExists is false when
     * existence can't be decided, so this is true only for a confirmed absence.
     */
    private boolean absent(File path) {
        return Files.notExists(path.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    // AtomicFile leaves .bak / .new files behind while a write or recovery is unfinished.
    private boolean companionsAbsent() {
        String base = file.getBaseFile().getPath();
        return absent(new File(base + ".bak")) && absent(new File(base + ".new"));
    }

    /**
     * read() uses this to tell a first run from a record that exists but could not be opened.
     */
    private boolean recordAbsent() {
        return absent(file.getBaseFile()) && companionsAbsent();
    }

    /**
     * The size check runs before each chunk is appended, so exactly 131072 bytes pass and any more
     * throws.
     */
    private byte[] readEncoded() throws IOException {
        try (FileInputStream stream = file.openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                if (out.size() + n > 131072) throw new IOException("Device state is too large");
                out.write(buffer, 0, n);
            }
            // Content read while a .bak or .new file remains is rejected instead of being
            // returned.
            if (!companionsAbsent()) throw new IOException("Device state recovery is incomplete");
            return out.toByteArray();
        }
    }

    JSONObject read() throws Exception {
        synchronized (LOCK) {
            byte[] encoded;
            try {
                encoded = readEncoded();
            } catch (FileNotFoundException unavailable) {
                // A missing file counts as empty only when no companion is left either; otherwise
                // the failure propagates.
                if (!recordAbsent()) throw unavailable;
                // Nothing is persisted here, so each call on an absent record yields a new
                // installation_id until write() stores one.
                return new JSONObject().put("schema", 1).put("generation", generationFloor)
                    .put("installation_id", random(16)).put("pending", new JSONArray())
                    .put("seen", new JSONObject());
            }
            JSONObject state;
            JSONObject envelope = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
            // optInt gives 0 for a missing "v", so an envelope without a version is rejected too.
            if (envelope.optInt("v") != 1) throw new IllegalStateException("Device state version");
            byte[] iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
            if (iv.length != 12) throw new IllegalStateException("Device state IV");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 12-byte IV and a 128-bit tag. doFinal throws when the data, IV, key or AAD does not
            // match.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(AAD);
            state = new JSONObject(new String(cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
            // The installation_id must pass NativePolicy.id.
            if (state.optInt("schema") != 1 || !NativePolicy.id(state.optString("installation_id"))) {
                throw new IllegalStateException("Device state schema");
            }
            long generation = state.getLong("generation");
            if (generation < 0) throw new IllegalStateException("Device state generation");
            // Raises the floor so later default records and disconnect() never issue a lower
            // generation.
            generationFloor = Math.max(generationFloor, generation);
            return state;
        }
    }

    void write(JSONObject state) throws Exception {
        synchronized (LOCK) {
            byte[] plain = state.toString().getBytes(StandardCharsets.UTF_8);
            // This cap keeps the envelope well under the 131072-byte read cap. 65536 bytes plus a
            // 16-byte tag encode to about 87,400 Base64 characters.
            if (plain.length > 65536) throw new IllegalStateException("Device state capacity");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(AAD);
            JSONObject envelope = new JSONObject().put("v", 1)
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP));
            byte[] encoded = envelope.toString().getBytes(StandardCharsets.UTF_8);
            FileOutputStream stream = file.startWrite();
            try {
                stream.write(encoded);
                // Flushes the bytes to the device before finishWrite makes them the base file.
                stream.getFD().sync();
                file.finishWrite(stream);
            } catch (Exception failure) {
                // Abandons the partial new file, then rethrows so callers see the failure.
                file.failWrite(stream);
                throw failure;
            }
            // Also throws when a companion file remains after the commit.
            if (!Arrays.equals(encoded, readEncoded())) {
                throw new IOException("Device state commit could not be verified");
            }
        }
    }

    /**
     * Gives false for failClosed, a missing "active" object or any read failure. Otherwise
     * NativePolicy.current compares the caller's generation and link with the stored ones.
     */
    boolean current(long generation, String link) {
        synchronized (LOCK) {
            if (failClosed) return false;
            try {
                JSONObject state = read();
                JSONObject active = state.optJSONObject("active");
                if (active == null) return false;
                return NativePolicy.current(generation, state.optLong("generation"), link, active.optString("native_id"));
            } catch (Exception ignored) { return false; }
        }
    }

    /**
     * -1 stands for unknown, since stored generations are never negative.
     */
    long generation() {
        synchronized (LOCK) {
            if (failClosed) return -1;
            try { return read().getLong("generation"); }
            catch (Exception ignored) { return -1; }
        }
    }

    /**
     * Sets failClosed first and clears it only after write() succeeds. A failed read, write or
     * overflow leaves every binding check false.
     */
    long disconnect() throws Exception {
        synchronized (LOCK) {
            failClosed = true;
            JSONObject state = read(); JSONObject active = state.optJSONObject("active");
            JSONArray pending = state.optJSONArray("pending"); if (pending == null) pending = new JSONArray();
            // The active credential is kept as a pending entry only when NativePolicy.secret
            // accepts it.
            if (active != null && NativePolicy.secret(active.optString("credential"))) {
                JSONArray kept = new JSONArray();
                // Keeps the last 7 old entries, so the list holds at most 8 after adding the new
                // one. With 10 entries, i runs from 3 to 9.
                for (int i = Math.max(0, pending.length() - 7); i < pending.length(); i++) kept.put(pending.get(i));
                kept.put(new JSONObject().put("hid", active.getString("hid"))
                    .put("native_id", active.getString("native_id"))
                    .put("credential", active.getString("credential"))
                    .put("until", Math.min(active.optLong("expires", 0), System.currentTimeMillis() / 1000 + 180 * 24 * 60 * 60)));
                pending = kept;
            }
            state.remove("active"); state.remove("calls"); state.remove("launch"); state.remove("reply_actions"); state.put("pending", pending); state.put("seen", new JSONObject());
            // Takes the larger of the floor and the stored value, then adds 1. At Long.MAX_VALUE
            // addExact throws ArithmeticException.
            long next = Math.addExact(Math.max(generationFloor, state.getLong("generation")), 1);
            generationFloor = next; state.put("generation", next); write(state); failClosed = false; return next;
        }
    }

    /**
     * Bumps the floor first, so the default record that read() returns afterwards starts at a
     * higher generation. Returns true only when the base file and both companions are confirmed
     * gone.
     */
    boolean forgetAfterWriteFailure() {
        synchronized (LOCK) {
            failClosed = true;
            try {
                generationFloor = Math.addExact(generationFloor, 1);
                file.delete();
                if (!recordAbsent()) return false;
                failClosed = false;
                return true;
            } catch (RuntimeException ignored) { return false; }
        }
    }

    /**
     * Does nothing unless the caller's generation and link are current. Expiries are compared in
     * seconds.
     */
    void seen(long generation, String link, String event, long expires) throws Exception {
        synchronized (LOCK) {
            if (!current(generation, link)) return;
            JSONObject state = read();
            JSONObject ledger = state.optJSONObject("seen");
            if (ledger == null) ledger = new JSONObject();
            JSONObject clean = new JSONObject();
            long now = System.currentTimeMillis() / 1000;
            Iterator<String> names = ledger.keys();
            // Drops entries whose expiry is not after now and keeps the first 95 live ones in key
            // order. With the new event that is at most 96 entries.
            for (int count = 0; names.hasNext() && count < 95; ) {
                String name = names.next();
                if (ledger.optLong(name) > now) {
                    clean.put(name, ledger.optLong(name));
                    count++;
                }
            }
            clean.put(event, expires);
            state.put("seen", clean);
            write(state);
        }
    }
}
