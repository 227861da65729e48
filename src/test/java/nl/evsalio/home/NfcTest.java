/*
 * Drives the NFC bridge end to end through the page's EvsalioNfc channel, and also calls the link
 * and write rules behind it directly. The end-to-end tests start the app, send JSON requests
 * through post and its helpers, press dialog buttons and tap a Sticker on the activity. They read
 * the newest reply with last, or wait for a given state with until. The other tests call
 * NfcLinkPolicy and NfcWritePlan with no device: the in-file Tag class acts as the port the plan
 * reads and writes, so each tag condition and the plan's memory of an earlier tag can be checked
 * alone.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import nl.evsalio.stubs.Sticker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * The standard link used by most cases: a 32-character path segment made of "Ab_-" repeated
     * eight times, closed by a slash.
     */
    private static final String LINK = "https://app.example/c/" + "Ab_-".repeat(8) + "/";
    /**
     * The exact bytes a correct write must leave on a sticker: one NDEF message holding a single
     * URI record for LINK. Tests compare raw bytes, not parsed records.
     */
    private static final byte[] PAYLOAD = new NdefMessage(NdefRecord.createUri(LINK)).toByteArray();
    /**
     * Seven-byte tag id shared by the Sticker and Tag fixtures. Plan tests that need the same tag
     * keep it, and tests that need another tag replace it.
     */
    private static final byte[] ID = { 4, 1, 2, 3, 4, 5, 6 };
    private App app;
    /**
     * Counter behind each request id. It is incremented before use, so the first id is 1, written
     * as 32 lowercase hex digits (31 zeros then "1"), the shape NfcLinkPolicy.request accepts.
     */
    private int requests;

    private JSONObject post(String action, String more) throws Exception {
        // The envelope is built by concatenation, so action and more must already be valid JSON
        // fragments: more is empty or starts with a comma.
        app.page.post("EvsalioNfc", "{\"v\":1,\"request\":\"" + String.format("%032x", ++requests)
                + "\",\"action\":\"" + action + "\"" + more + "}");
        // The reply is read right after posting, so every caller treats it as already present.
        return last();
    }

    private JSONObject write(String link) throws Exception {
        // The link is put in unescaped, so it must not contain quotes or other characters that
        // need JSON escaping.
        return post("write", ",\"kind\":\"standard\",\"url\":\"" + link + "\"");
    }

    private JSONObject last() throws Exception {
        // With no replies yet, get(-1) throws. until relies on this and treats the exception as
        // "not yet".
        List<String> replies = app.page.replies("EvsalioNfc");
        return new JSONObject(replies.get(replies.size() - 1));
    }

    /** Waits until the newest reply has this state and returns its code. */
    private String until(String state) throws Exception {
        // Any exception while reading, or a missing state, counts as not reached, so the wait
        // keeps polling instead of failing early.
        app.until(() -> { try { return state.equals(last().getString("state")); } catch (Exception error) { return false; } });
        return last().optString("code");
    }

    @Test
    public void statusIsReadyAndWritePutsTheVerifiedLinkOnTheSticker() throws Exception {
        app = App.start();
        // Status must report ready and enabled before a write is asked for.
        JSONObject status = post("status", "");
        assertEquals("ready", status.getString("state"));
        assertTrue(status.getBoolean("enabled"));
        // A valid write first stops at prompt. Nothing waits for a tag until the user presses
        // Write sticker.
        assertEquals("prompt", write(LINK).getString("state"));
        app.press("Write sticker");
        assertEquals("waiting", last().getString("state"));
        // A blank sticker (null content) needs no replace confirmation, so one tap writes and
        // reads back.
        Sticker sticker = new Sticker(ID, null);
        sticker.tap(app.activity);
        assertEquals("VERIFIED", until("verified"));
        // VERIFIED is not enough on its own: the sticker must hold PAYLOAD byte for byte.
        assertArrayEquals(PAYLOAD, sticker.content.toByteArray());
    }

    @Test
    public void otherContentAsksToReplaceAndAnUnreadWriteIsOnlyVerified() throws Exception {
        app = App.start();
        // The sticker already holds a foreign URI, so the first tap stops at confirm with
        // REPLACE_CONTENT instead of writing.
        Sticker sticker = new Sticker(ID, new NdefMessage(NdefRecord.createUri("https://example.org/")));
        write(LINK);
        app.press("Write sticker");
        sticker.tap(app.activity);
        assertEquals("REPLACE_CONTENT", until("confirm"));
        app.press("Replace");
        // With leaveAfterWrite set, the write lands but the tap ends in unverified instead of
        // verified.
        sticker.leaveAfterWrite = true;
        sticker.tap(app.activity);
        assertEquals("WRITTEN_UNVERIFIED", until("unverified"));
        app.press("Verify only");
        // Verify only goes back to waiting for a tag in the verifying state. The next tap must
        // read and not write again.
        assertEquals("verifying", last().getString("state"));
        sticker.tap(app.activity);
        assertEquals("VERIFIED", until("verified"));
        // One write in total proves that the verify-only tap did not rewrite the sticker.
        assertEquals(1, sticker.writes);
        assertArrayEquals(PAYLOAD, sticker.content.toByteArray());
    }

    @Test
    public void writesEndWithoutWritingOnCancelTimeoutBadLinkAndNfcOff() throws Exception {
        // Four ways a write ends before any tag is touched: cancel at the prompt, timeout while
        // waiting, a malformed link, and NFC turned off.
        app = App.start();
        write(LINK);
        app.press("Cancel");
        assertEquals("CANCELLED", until("cancelled"));
        write(LINK);
        app.press("Write sticker");
        // Moves the main looper's clock 60 seconds on while waiting, which is enough to end in
        // failed with TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("TIMEOUT", until("failed"));
        // A query string breaks the standard shape, so the reply carries LINK_INVALID at once
        // instead of a prompt.
        assertEquals("LINK_INVALID", write(LINK + "?x").getString("code"));
        // With the adapter off, status turns disabled and a valid write is refused with
        // NFC_DISABLED.
        shadowOf(NfcAdapter.getDefaultAdapter(app.activity)).setEnabled(false);
        assertEquals("disabled", post("status", "").getString("state"));
        assertEquals("NFC_DISABLED", write(LINK).getString("code"));
    }

    @Test
    public void linksAndPagesHaveOneExactShapePerKind() {
        // Each kind has its own shape: share takes a 43-character fragment, emergency a
        // 32-character fragment, and home a 32-character home value plus a 43-character door
        // value.
        assertTrue(NfcLinkPolicy.link("share", "https://app.example/share/#" + "a".repeat(43)));
        assertTrue(NfcLinkPolicy.link("emergency", "https://app.example/emergency/#" + "a".repeat(32)));
        assertTrue(NfcLinkPolicy.link("home", "https://app.example/deur/proef/?home=" + "a".repeat(32) + "&door=" + "B".repeat(43)));
        // The same home link with an uppercase home value fails, so that value is case-sensitive.
        assertFalse(NfcLinkPolicy.link("home", "https://app.example/deur/proef/?home=" + "A".repeat(32) + "&door=" + "B".repeat(43)));
        // A valid standard link is refused under another kind, and an unknown kind refuses
        // everything.
        assertFalse(NfcLinkPolicy.link("share", LINK));
        assertFalse(NfcLinkPolicy.link("other", LINK));
        // A different host, or a trailing fragment on the standard link, is refused.
        assertFalse(NfcLinkPolicy.link("standard", "https://evil.example/c/" + "a".repeat(32) + "/"));
        assertFalse(NfcLinkPolicy.link("standard", LINK + "#x"));
        // A 175-character share fragment is refused: the fragment length is fixed, not open-ended.
        assertFalse(NfcLinkPolicy.link("share", "https://app.example/share/#" + "a".repeat(175)));
        // /me passes without a trailing slash. A user page with "abc" passes, but a two-character
        // name, a name starting with a digit, /home/, plain http and null all give false.
        assertTrue(NfcLinkPolicy.page("https://app.example/me"));
        assertTrue(NfcLinkPolicy.page("https://app.example/user/abc/"));
        assertFalse(NfcLinkPolicy.page("https://app.example/user/ab/"));
        assertFalse(NfcLinkPolicy.page("https://app.example/user/1bc/"));
        assertFalse(NfcLinkPolicy.page("https://app.example/home/"));
        assertFalse(NfcLinkPolicy.page("http://app.example/me/"));
        assertFalse(NfcLinkPolicy.page(null));
        // Request ids must be 32 lowercase hex characters. The same digits in uppercase are
        // refused.
        assertTrue(NfcLinkPolicy.request("0123456789abcdef".repeat(2)));
        assertFalse(NfcLinkPolicy.request("0123456789ABCDEF".repeat(2)));
    }

    /** A tag as NfcWritePlan sees it. */
    private static final class Tag implements NfcWritePlan.Port {
        /**
         * The defaults describe a usable, writable tag. Each refusal case flips one field.
         */
        boolean supported = true, writable = true, failRead, failWrite;
        byte[] id = ID, content;
        /**
         * The small case lowers this to one byte under PAYLOAD's length to get TOO_SMALL.
         */
        int capacity = 137;
        @Override public boolean supported() { return supported; }
        @Override public byte[] id() { return id; }
        @Override public int capacity() { return capacity; }
        @Override public boolean writable() { return writable; }
        /**
         * When failRead is set, the read throws before returning content. A null content stands
         * for an empty tag.
         */
        @Override public byte[] read() throws IOException { if (failRead) throw new IOException(); return content; }
        /**
         * When failWrite is set, the write throws before storing, so content keeps its old value.
         */
        @Override public void write(byte[] value) throws IOException { if (failWrite) throw new IOException(); content = value; }
    }

    /**
     * Builds a default tag holding the given content; null means empty.
     */
    private static Tag tag(byte[] content) {
        Tag tag = new Tag();
        tag.content = content;
        return tag;
    }

    @Test
    public void planRefusesTagsItCannotUseAndReportsWhatItDid() {
        // The plan refuses an empty payload and an 8193-byte payload when it is built, before any
        // tag is seen.
        assertThrows(IllegalArgumentException.class, () -> new NfcWritePlan(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> new NfcWritePlan(new byte[8193]));
        Tag unsupported = tag(null);
        unsupported.supported = false;
        assertEquals(NfcWritePlan.Result.UNSUPPORTED, new NfcWritePlan(PAYLOAD).inspectAndWrite(unsupported));
        Tag longId = tag(null);
        // A 33-byte id makes a tag UNSUPPORTED, as does existing content of 8193 bytes.
        longId.id = new byte[33];
        assertEquals(NfcWritePlan.Result.UNSUPPORTED, new NfcWritePlan(PAYLOAD).inspectAndWrite(longId));
        assertEquals(NfcWritePlan.Result.UNSUPPORTED, new NfcWritePlan(PAYLOAD).inspectAndWrite(tag(new byte[8193])));
        Tag small = tag(null);
        small.capacity = PAYLOAD.length - 1;
        assertEquals(NfcWritePlan.Result.TOO_SMALL, new NfcWritePlan(PAYLOAD).inspectAndWrite(small));
        Tag readOnly = tag(PAYLOAD);
        readOnly.writable = false;
        // A read-only tag that already holds PAYLOAD gives ALREADY_PRESENT, so content is compared
        // before writability. Once the content is cleared, the same tag is READ_ONLY.
        assertEquals(NfcWritePlan.Result.ALREADY_PRESENT, new NfcWritePlan(PAYLOAD).inspectAndWrite(readOnly));
        readOnly.content = null;
        assertEquals(NfcWritePlan.Result.READ_ONLY, new NfcWritePlan(PAYLOAD).inspectAndWrite(readOnly));
        Tag unreadable = tag(null);
        unreadable.failRead = true;
        NfcWritePlan plan = new NfcWritePlan(PAYLOAD);
        assertEquals(NfcWritePlan.Result.READ_FAILED, plan.inspectAndWrite(unreadable));
        // The read fails before any write starts, so mayHaveWritten stays false.
        assertFalse(plan.mayHaveWritten());
        Tag broken = tag(null);
        broken.failWrite = true;
        plan = new NfcWritePlan(PAYLOAD);
        assertEquals(NfcWritePlan.Result.WRITE_UNVERIFIED, plan.inspectAndWrite(broken));
        // A write that throws may still have changed the tag, so mayHaveWritten is true while
        // writeCompleted is false.
        assertTrue(plan.mayHaveWritten());
        assertFalse(plan.writeCompleted());
    }

    @Test
    public void replacementAndVerifyOnlyHoldToTheSameTagAndContent() {
        byte[] other = new NdefMessage(NdefRecord.createUri("https://example.org/")).toByteArray();
        NfcWritePlan plan = new NfcWritePlan(PAYLOAD);
        // There is nothing to approve before a CONFIRM_REPLACE result.
        assertFalse(plan.approveReplacement());
        assertEquals(NfcWritePlan.Result.CONFIRM_REPLACE, plan.inspectAndWrite(tag(other)));
        // Approval binds the plan to the tag's id and its foreign content. A different id, or the
        // same id holding PAYLOAD, is then TAG_CHANGED, and verifyOnly checks the same binding.
        assertTrue(plan.approveReplacement());
        Tag changed = tag(other);
        changed.id = new byte[] { 9, 9, 9, 9 };
        assertEquals(NfcWritePlan.Result.TAG_CHANGED, plan.inspectAndWrite(changed));
        assertEquals(NfcWritePlan.Result.TAG_CHANGED, plan.inspectAndWrite(tag(PAYLOAD.clone())));
        assertEquals(NfcWritePlan.Result.TAG_CHANGED, plan.verifyOnly(tag(PAYLOAD)));
        // The same id with the same foreign content passes the binding, and the plan writes and
        // verifies.
        assertEquals(NfcWritePlan.Result.VERIFIED, plan.inspectAndWrite(tag(other)));
        assertEquals(NfcWritePlan.Result.TAG_CHANGED, plan.verifyOnly(changed));
        // After the write, verifyOnly compares the tag with PAYLOAD: the same id still holding
        // foreign content gives VERIFY_MISMATCH.
        assertEquals(NfcWritePlan.Result.VERIFY_MISMATCH, plan.verifyOnly(tag(other)));
        // Cancel is final: approval is refused and both paths return CANCELLED for any tag.
        plan.cancel();
        assertFalse(plan.approveReplacement());
        assertEquals(NfcWritePlan.Result.CANCELLED, plan.inspectAndWrite(tag(null)));
        assertEquals(NfcWritePlan.Result.CANCELLED, plan.verifyOnly(tag(PAYLOAD)));
    }
}
