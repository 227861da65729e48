/*
 * Keeps the app's private native device state as one JSON object, encrypted with AES-GCM under an
 * Android Keystore key and stored through an AtomicFile in the no-backup directory. read decrypts
 * and checks the envelope, or returns a new unsaved state when neither the file nor its .bak and
 * .new companions exist; write encrypts, commits and rereads the file to confirm the bytes. Every
 * method holds the static LOCK, which other classes also take, and the static failClosed flag
 * makes readers report failure while disconnect or forgetAfterWriteFailure is unfinished.
 * generationFloor carries the highest generation into fresh or reset states.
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

final class PrivateNativeState {
    private static final String KEY = "evsalio.private.native.v1";
    /**
     * Bound into every encryption and decryption, so ciphertext authenticated with other
     * associated data fails the GCM tag check.
     */
    private static final byte[] AAD = "Evsalio Private native device state v1"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * Static because callers build a new instance per operation; it keeps the highest generation
     * read or assigned in this process, guarded by LOCK.
     */
    private static long generationFloor;
    static final Object LOCK = new Object();
    /**
     * Stays true when disconnect or forgetAfterWriteFailure throws or returns false, so current
     * returns false and generation returns -1 until one of them completes.
     */
    static volatile boolean failClosed;
    private final AtomicFile file;

    PrivateNativeState(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "private-native-device-v1.enc"));
    }

    /**
     * Returns 2 * length lowercase hex digits from SecureRandom bytes; length 16 gives 32
     * characters.
     */
    static String random(int length) {
        byte[] value = new byte[length];
        new SecureRandom().nextBytes(value);
        StringBuilder out = new StringBuilder(length * 2);
        for (byte item : value) {
            // The unsigned shift and mask split each byte into two nibbles, so byte 0xA3 yields
            // "a3".
            out.append(Character.forDigit((item >>> 4) & 0xF, 16))
                    .append(Character.forDigit(item & 0xF, 16));
        }
        return out.toString();
    }

    /**
     * setRandomizedEncryptionRequired(true) makes the keystore choose the IV on encryption, which
     * is why write takes it from cipher.getIV() instead of supplying one.
     */
    private SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (!keys.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).setRandomizedEncryptionRequired(true).build());
            generator.generateKey();
        }
        return (SecretKey) keys.getKey(KEY, null);
    }

    private boolean absent(File path) {
        // With NOFOLLOW_LINKS a symlink counts as present, and Files.notExists is false when
        // existence cannot be determined, so doubt counts as present.
        return Files.notExists(path.toPath(), LinkOption.NOFOLLOW_LINKS);
    }
    private boolean companionsAbsent() {
        String base = file.getBaseFile().getPath();
        return absent(new File(base + ".bak")) && absent(new File(base + ".new"));
    }
    /**
     * True only when the base file and both companions are gone, which separates a first run from
     * a lost or half-committed record.
     */
    private boolean recordAbsent() { return absent(file.getBaseFile()) && companionsAbsent(); }

    private byte[] readEncoded() throws IOException {
        try (FileInputStream stream = file.openRead(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                // Checked before each append, so a file even one byte over 131072 bytes fails
                // instead of being buffered whole.
                if (out.size() + n > 131072) throw new IOException("Device state is too large");
                out.write(buffer, 0, n);
            }
            // Checked after openRead, so a .bak or .new left behind makes the read fail rather
            // than return possibly stale bytes.
            if (!companionsAbsent()) throw new IOException("Device state recovery is incomplete");
            return out.toByteArray();
        }
    }

    JSONObject read() throws Exception {
        synchronized (LOCK) {
            byte[] encoded;
            try { encoded = readEncoded(); }
            catch (FileNotFoundException unavailable) {
                // A missing base file with a companion still present is rethrown instead of being
                // treated as a first run.
                if (!recordAbsent()) throw unavailable;
                // The fresh state is not saved; its generation starts at generationFloor and each
                // such call draws a new installation_id.
                return new JSONObject().put("schema", 1).put("generation", generationFloor)
                        .put("installation_id", random(16)).put("pending", new JSONArray())
                        .put("seen", new JSONObject());
            }
            JSONObject envelope = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
            // optInt yields 0 for a missing key, so an envelope without "v" is rejected too.
            if (envelope.optInt("v") != 1) throw new IllegalStateException("Device state version");
            byte[] iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
            if (iv.length != 12) throw new IllegalStateException("Device state IV");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, doFinal throws if the IV, data or AAD were altered.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD(AAD);
            JSONObject state = new JSONObject(new String(cipher.doFinal(Base64.decode(
                    envelope.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
            if (state.optInt("schema") != 1 || !NativePolicy.id(state.optString("installation_id"))) {
                throw new IllegalStateException("Device state schema");
            }
            long generation = state.getLong("generation");
            if (generation < 0) throw new IllegalStateException("Device state generation");
            // Raising the floor lets a later fresh or disconnected state continue above every
            // generation already read.
            generationFloor = Math.max(generationFloor, generation);
            return state;
        }
    }

    void write(JSONObject state) throws Exception {
        synchronized (LOCK) {
            byte[] plain = state.toString().getBytes(StandardCharsets.UTF_8);
            // Caps plaintext so the envelope stays under readEncoded's limit: 65536 bytes plus a
            // 16-byte tag base64-encode to 87404 characters.
            if (plain.length > 65536) {
                throw new IllegalStateException("Device state capacity");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(AAD);
            JSONObject envelope = new JSONObject().put("v", 1)
                    .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP));
            byte[] encoded = envelope.toString().getBytes(StandardCharsets.UTF_8);
            FileOutputStream stream = file.startWrite();
            // Syncs before finishWrite so the committed bytes are durable; on failure failWrite
            // discards the partial write and the error is rethrown.
            try { stream.write(encoded); stream.getFD().sync(); file.finishWrite(stream); }
            catch (Exception failure) { file.failWrite(stream); throw failure; }
            // Rereads through readEncoded, which also fails if a companion file survived the
            // commit.
            if (!Arrays.equals(encoded, readEncoded())) {
                throw new IOException("Device state commit could not be verified");
            }
        }
    }

    /**
     * Any failure, including failClosed or no "active" entry, yields false instead of an
     * exception.
     */
    boolean current(long generation, String link) {
        synchronized (LOCK) {
            if (failClosed) return false;
            try {
                JSONObject state = read();
                JSONObject active = state.optJSONObject("active");
                return active != null && NativePolicy.current(generation,
                        state.optLong("generation"), link, active.optString("native_id"));
            } catch (Exception failure) { return false; }
        }
    }
    long generation() {
        synchronized (LOCK) {
            // -1 signals unavailable, since read rejects negative generations.
            if (failClosed) return -1;
            try { return read().getLong("generation"); } catch (Exception failure) { return -1; }
        }
    }

    long disconnect() throws Exception {
        synchronized (LOCK) {
            // Set first so that if any later step throws, readers stay refused.
            failClosed = true;
            JSONObject state = read();
            JSONObject active = state.optJSONObject("active");
            JSONArray previous = state.optJSONArray("pending");
            JSONArray pending = new JSONArray();
            if (previous != null) {
                // Keeps the last six pending entries; ten previous entries keep indices 4 to 9.
                for (int i = Math.max(0, previous.length() - 6); i < previous.length(); i++) pending.put(previous.get(i));
            }
            if (active != null && NativePolicy.secret(active.optString("credential"))) {
                JSONArray kept = new JSONArray();
                // pending already holds at most six, so all are kept and the active entry makes
                // seven; the enrollment below can make eight.
                for (int i = Math.max(0, pending.length() - 7); i < pending.length(); i++) kept.put(pending.get(i));
                kept.put(new JSONObject().put("native_id", active.getString("native_id"))
                        .put("credential", active.getString("credential"))
                        .put("until", Math.min(active.optLong("expires", 0),
                                System.currentTimeMillis() / 1000L + 15552000L)));
                pending = kept;
            }
            JSONObject enrollment = state.optJSONObject("enrollment");
            if (enrollment != null) pending.put(enrollment);
            state.remove("active"); state.remove("enrollment"); state.remove("launch");
            state.remove("calls"); state.remove("messages"); state.remove("requests"); state.remove("data_updates");
            state.remove("notice_launch");
            state.put("pending", pending); state.put("seen", new JSONObject());
            // addExact throws on overflow, leaving failClosed set; failClosed is cleared only
            // after the write succeeds.
            long next = Math.addExact(Math.max(generationFloor, state.getLong("generation")), 1L);
            generationFloor = next; state.put("generation", next); write(state); failClosed = false; return next;
        }
    }
    boolean forgetAfterWriteFailure() {
        synchronized (LOCK) {
            failClosed = true;
            try {
                // Raising the floor makes the next fresh state, built after the delete, start
                // above every generation handed out before.
                generationFloor = Math.addExact(generationFloor, 1L);
                file.delete();
                // Returns false and stays fail-closed if the base or a companion survived the
                // delete or a RuntimeException occurred.
                if (!recordAbsent()) return false;
                failClosed = false;
                return true;
            } catch (RuntimeException failure) { return false; }
        }
    }

    void seen(long generation, String link, String event, long expires) throws Exception {
        synchronized (LOCK) {
            // current takes LOCK again, which is allowed because synchronized is reentrant.
            if (!current(generation, link)) return;
            JSONObject state = read();
            JSONObject ledger = state.optJSONObject("seen");
            if (ledger == null) ledger = new JSONObject();
            JSONObject clean = new JSONObject();
            long now = System.currentTimeMillis() / 1000L; int count = 0;
            Iterator<String> names = ledger.keys();
            // Drops entries whose expiry is not after now and keeps at most 95 others in iteration
            // order, so with the new event the ledger holds at most 96.
            while (names.hasNext() && count < 95) {
                String name = names.next(); if (ledger.optLong(name) > now) { clean.put(name, ledger.optLong(name)); count++; }
            }
            clean.put(event, expires); state.put("seen", clean); write(state);
        }
    }
}
