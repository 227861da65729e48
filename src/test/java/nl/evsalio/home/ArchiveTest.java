/*
 * Drives the archive bridge the way a page would, posting EvsalioArchive messages through App and
 * reading its JSON replies, and also checks ArchivePolicy and ArchiveTransfer directly. An export
 * is begun with a size and chunk count, fed base64 chunks in order, finished, and saved once the
 * document picker creates a file; an import is picked first and then handed back one chunk per
 * acknowledgement. The failing cases check the reply codes for each refusal, and the direct tests
 * pin the size limits, chunk arithmetic and copy handling.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import nl.evsalio.stubs.DocumentPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * Thirty-two lowercase hex characters, the form ArchivePolicy.actor and ArchivePolicy.request
     * accept.
     */
    private static final String ACTOR = "ab".repeat(16);
    private App app;
    private int requests;

    /**
     * Each call gives a fresh 32-hex id, zero-padded from a counter, so the bridge never sees a
     * used request unless a test reuses one on purpose.
     */
    private String request() { return String.format("%032x", ++requests); }

    /** Posts {v, request, actor, action, ...more} for the page and returns the newest reply. */
    private JSONObject post(String request, String action, String more) throws Exception {
        // The reply list holds every answer the bridge has sent so far, so the newest one is the
        // answer to this post.
        List<String> replies = app.page.post("EvsalioArchive", "{\"v\":1,\"request\":\"" + request
                + "\",\"actor\":\"" + ACTOR + "\",\"action\":\"" + action + "\"" + more + "}");
        return new JSONObject(replies.get(replies.size() - 1));
    }

    private JSONObject until(String state) throws Exception {
        // Matches the state as raw text in the newest reply, so it waits until background work
        // such as a picker result has answered.
        app.until(() -> app.page.replies("EvsalioArchive").get(app.page.replies("EvsalioArchive").size() - 1).contains("\"state\":\"" + state + "\""));
        List<String> replies = app.page.replies("EvsalioArchive");
        return new JSONObject(replies.get(replies.size() - 1));
    }

    private static byte[] content(int bytes) {
        byte[] content = new byte[bytes];
        // Seeding with the size makes the bytes the same on every run for a given length.
        new Random(bytes).nextBytes(content);
        return content;
    }

    private static String chunk(byte[] content, int index) {
        // Cuts the same 49152-byte slices ArchiveTransfer uses; with 100000 bytes, index 2 is the
        // 1696-byte rest after 98304.
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(content, index * 49152, Math.min(content.length, (index + 1) * 49152)));
    }

    @Test
    public void capabilitiesAnswerLimitsAndKinds() throws Exception {
        app = App.start().login();
        JSONObject reply = post(request(), "capabilities", "");
        assertEquals("ready", reply.getString("state"));
        // The archive limit is the general maximum; recovery files have their own, smaller one.
        assertEquals(2097152, reply.getInt("max_bytes"));
        assertEquals(49152, reply.getInt("chunk_bytes"));
        assertEquals("[\"archive\",\"recovery\"]", reply.getJSONArray("supported_kinds").toString());
        assertEquals(131072, reply.getInt("recovery_max_bytes"));
    }

    @Test
    public void exportInChunksIsSavedToThePickedDocument() throws Exception {
        app = App.start().login();
        byte[] content = content(100000);
        String id = request();
        // 100000 bytes need 3 chunks of 49152, the last holding 1696, and the first index expected
        // is 0.
        assertEquals(0, post(id, "export_begin", ",\"bytes\":100000,\"chunks\":3").getInt("next"));
        for (int index = 0; index < 3; index++) {
            JSONObject ack = post(id, "export_chunk", ",\"index\":" + index + ",\"data\":\"" + chunk(content, index) + "\"");
            assertEquals("export_ack", ack.getString("state"));
            assertEquals(index + 1, ack.getInt("next"));
        }
        // Finishing only prepares the save; the file is written after picker_ack and the picker's
        // result.
        assertEquals("export", post(id, "export_finish", "").getString("direction"));
        post(id, "picker_ack", "");
        Uri document = DocumentPicker.create(app.controller);
        assertEquals("saved", until("saved").getString("state"));
        // The saved name is a date-stamped archive name with the archive extension, because no
        // document_kind was sent.
        assertTrue(document.getLastPathSegment().matches("Evsalio-archief-\\d{4}-\\d{2}-\\d{2}\\.evsalio-archive"));
        assertArrayEquals(content, DocumentPicker.read(document));
    }

    @Test
    public void importFromPickedDocumentComesInChunks() throws Exception {
        app = App.start().login();
        byte[] content = content(60000);
        Uri document = DocumentPicker.add("old.evsalio-archive", "application/octet-stream", content);
        String id = request();
        assertEquals("import", post(id, "import", "").getString("direction"));
        post(id, "picker_ack", "");
        DocumentPicker.pick(app.controller, document);
        // 60000 bytes are two chunks, the first 49152 and the second 10848, and the first arrives
        // without any acknowledgement.
        JSONObject chunk = until("import_chunk");
        List<String> replies = app.page.replies("EvsalioArchive");
        // The reply just before the first chunk announces the file's size and chunk count.
        JSONObject ready = new JSONObject(replies.get(replies.size() - 2));
        assertEquals(60000, ready.getInt("bytes"));
        assertEquals(2, ready.getInt("chunks"));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        received.write(Base64.getDecoder().decode(chunk.getString("data")));
        // Acknowledging chunk 0 is answered with chunk 1 rather than a separate ack.
        chunk = post(id, "import_ack", ",\"index\":0");
        assertEquals(1, chunk.getInt("index"));
        received.write(Base64.getDecoder().decode(chunk.getString("data")));
        assertEquals("imported", post(id, "import_ack", ",\"index\":1").getString("state"));
        assertArrayEquals(content, received.toByteArray());
    }

    @Test
    public void chunkOutOfOrderEndsTheExport() throws Exception {
        app = App.start().login();
        String id = request();
        post(id, "export_begin", ",\"bytes\":100000,\"chunks\":3");
        // Index 1 arrives while 0 is expected, which fails the whole transfer instead of being
        // ignored.
        JSONObject reply = post(id, "export_chunk", ",\"index\":1,\"data\":\"" + chunk(content(100000), 1) + "\"");
        assertEquals("failed", reply.getString("state"));
        assertEquals("ARCHIVE_PROTOCOL", reply.getString("code"));
    }

    @Test
    public void pageCancelAndLeavingThePickerEndTheTransfer() throws Exception {
        app = App.start().login();
        String id = request();
        post(id, "export_begin", ",\"bytes\":10,\"chunks\":1");
        JSONObject reply = post(id, "cancel", "");
        assertEquals("cancelled", reply.getString("state"));
        assertEquals("CANCELLED", reply.getString("code"));
        id = request();
        post(id, "import", "");
        post(id, "picker_ack", "");
        // Backing out of the picker ends the import with a cancelled reply that still names its
        // request.
        DocumentPicker.leave(app.controller, Intent.ACTION_OPEN_DOCUMENT);
        reply = until("cancelled");
        assertEquals(id, reply.getString("request"));
        assertEquals("CANCELLED", reply.getString("code"));
    }

    @Test
    public void bridgeRefusesNoLoginWrongKindSizeBusyReplayAndAnEmptyFile() throws Exception {
        app = App.start();
        String id = request();
        // Without a login the bridge sends no reply at all, not even a failure.
        assertTrue(app.page.post("EvsalioArchive", "{\"v\":1,\"request\":\"" + id + "\",\"actor\":\"" + ACTOR
                + "\",\"action\":\"capabilities\"}").isEmpty());
        app.login();
        assertEquals("ARCHIVE_FORMAT", post(id, "import", ",\"document_kind\":\"photo\"").getString("code"));
        // A kind that is not a string is refused the same way as an unknown name.
        assertEquals("ARCHIVE_FORMAT", post(id, "import", ",\"document_kind\":1").getString("code"));
        // 131073 bytes in 3 chunks has the right count, yet is one byte over the recovery limit.
        assertEquals("ARCHIVE_SIZE", post(id, "export_begin", ",\"bytes\":131073,\"chunks\":3,\"document_kind\":\"recovery\"").getString("code"));
        // 100000 bytes need 3 chunks, so declaring 2 fails as a size error too.
        assertEquals("ARCHIVE_SIZE", post(id, "export_begin", ",\"bytes\":100000,\"chunks\":2").getString("code"));
        // The refused posts above used the same id, yet this export still begins, as the next
        // line's BUSY shows.
        post(id, "export_begin", ",\"bytes\":10,\"chunks\":1");
        // Only one transfer runs at a time, even under a new request id.
        assertEquals("BUSY", post(request(), "import", "").getString("code"));
        post(id, "cancel", "");
        // Once cancelled, a request id cannot start another transfer.
        assertEquals("ARCHIVE_REPLAY", post(id, "import", "").getString("code"));
        Uri empty = DocumentPicker.add("empty.evsalio-archive", "application/octet-stream", new byte[0]);
        id = request();
        post(id, "import", "");
        post(id, "picker_ack", "");
        DocumentPicker.pick(app.controller, empty);
        // A zero-byte file fails ArchivePolicy.envelope after picking.
        assertEquals("ARCHIVE_FILE_INVALID", until("failed").getString("code"));
    }

    @Test
    public void policyAcceptsOnlyAccountPagesBoundLoginsAndItsIdsKindsAndSizes() {
        assertTrue(ArchivePolicy.page("https://app.example/user/anna/"));
        // Only account pages qualify, even on the same host.
        assertFalse(ArchivePolicy.page("https://app.example/home/mijn/proef/"));
        assertFalse(ArchivePolicy.page(null));
        String digest = "0f".repeat(32);
        assertTrue(ArchivePolicy.binding(digest));
        assertTrue(ArchivePolicy.binding(digest + ":" + digest));
        assertFalse(ArchivePolicy.binding(""));
        assertFalse(ArchivePolicy.binding(digest + ":"));
        assertFalse(ArchivePolicy.binding(digest.toUpperCase()));
        assertTrue(ArchivePolicy.integer(1L));
        // A JSON whole number read as a double does not count as an integer.
        assertFalse(ArchivePolicy.integer(1.0));
        assertTrue(ArchivePolicy.request(ACTOR) && ArchivePolicy.actor(ACTOR));
        assertFalse(ArchivePolicy.request(ACTOR.toUpperCase()) || ArchivePolicy.actor(ACTOR + "a"));
        assertFalse(ArchivePolicy.kind("Archive"));
        assertEquals(1, ArchivePolicy.chunks(49152));
        // 49153 bytes spill one byte into a second chunk.
        assertEquals(2, ArchivePolicy.chunks(49153));
        assertFalse(ArchivePolicy.envelope(new byte[0], "archive"));
        assertTrue(ArchivePolicy.envelope(new byte[131072], "recovery"));
        assertFalse(ArchivePolicy.envelope(new byte[131073], "recovery"));
        assertTrue(ArchivePolicy.envelope(new byte[2097152], "archive"));
        assertFalse(ArchivePolicy.envelope(new byte[2097153], "archive"));
    }

    @Test
    public void transferTakesFullChunksInOrderAndKeepsItsOwnCopies() {
        assertThrows(IllegalArgumentException.class, () -> ArchiveTransfer.exporting(0, 0, "archive"));
        assertThrows(IllegalArgumentException.class, () -> ArchiveTransfer.exporting(131073, 3, "recovery"));
        assertThrows(IllegalArgumentException.class, () -> ArchiveTransfer.exporting(100000, 2, "archive"));
        byte[] content = content(100000);
        ArchiveTransfer export = ArchiveTransfer.exporting(100000, 3, "archive");
        // Index 0 is right, but chunk 2 holds 1696 bytes where 49152 are expected, so the size
        // check rejects it.
        assertThrows(IllegalArgumentException.class, () -> export.append(0, chunk(content, 2)));
        export.append(0, chunk(content, 0));
        assertThrows(IllegalArgumentException.class, () -> export.append(0, chunk(content, 0)));
        // The export is incomplete until all three chunks are in.
        assertThrows(IllegalStateException.class, export::completedExport);
        export.append(1, chunk(content, 1));
        // At index 2 only the 1696-byte rest fits, so a full chunk is refused.
        assertThrows(IllegalArgumentException.class, () -> export.append(2, chunk(content, 1)));
        export.append(2, chunk(content, 2));
        byte[] exported = export.completedExport();
        // Cancelling twice is harmless, and the copy returned earlier keeps its bytes.
        export.cancel();
        export.cancel();
        assertArrayEquals(content, exported);

        byte[] source = { (byte) 0xfb, (byte) 0xff };
        ArchiveTransfer transfer = ArchiveTransfer.importing(source, "recovery");
        // Wiping the caller's array after importing leaves the transfer's own copy intact.
        Arrays.fill(source, (byte) 0);
        // The standard alphabet writes these bytes with + and /, matching a page's atob.
        assertEquals("+/8=", transfer.chunk());
        assertThrows(IllegalArgumentException.class, () -> transfer.acknowledge(1));
        // A two-byte file is one chunk, so acknowledging index 0 completes it.
        assertTrue(transfer.acknowledge(0));
        // A full 49152-byte chunk encodes to 65536 characters, all on one line.
        assertFalse(ArchiveTransfer.importing(content, "archive").chunk().contains("\n"));
    }
}
