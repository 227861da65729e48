/*
 * Relays document exports and imports between a web page in the WebView and Android's document
 * picker, over one web-message channel. The listener registered by attach checks each message and
 * hands it to dispatch, which moves a single Session through its phases: an export first uploads
 * chunks into a transfer, and an import goes straight to the picker handshake. activityResult
 * records the chosen document, resume starts file(), and file() reads or writes on a worker thread
 * before posting the outcome back to the main-thread handler; imports are then sent to the page in
 * acknowledged chunks. finish and cancel end the session, clear its timer, zero held bytes and
 * close any open stream off the main thread. The host must forward activity results and call
 * pause, resume, navigate and destroy.
 */
package nl.evsalio.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArchiveBridge {
private final Activity activity;
private final WebView web;
/**
 * Listener callbacks, timers and worker results all run on the main looper through this handler,
 * so session fields other than valid and io are only changed on that thread.
 */
private final Handler ui = new Handler(Looper.getMainLooper());
/**
 * These suppliers are read at every check rather than once, so a change of page, document or
 * account ends a session at its next step.
 */
private final BooleanSupplier interactive;
/**
 * Compared in bound() with the value captured when the session began.
 */
private final LongSupplier document;
private final Supplier<String> accountBinding;
/**
 * Supplies a fresh startActivityForResult code for each picker launch.
 */
private final IntSupplier requestCodes;
/**
 * Streams are closed on a separate executor so a close can run while the worker thread is blocked
 * in a read or write.
 */
private final ThreadPoolExecutor worker = executor("evsalio-archive-file");
private final ThreadPoolExecutor closer = executor("evsalio-archive-close");
/**
 * Set by file() and cleared only once the worker has finished, so a cancelled transfer still
 * blocks new ones until its I/O has stopped.
 */
private final AtomicBoolean ioBusy = new AtomicBoolean();
/**
 * Recent request ids in insertion order, capped at 64 by evicting the oldest and cleared on
 * navigate.
 */
private final LinkedHashSet<String> used = new LinkedHashSet<>();
/**
 * The only transfer in progress, or null when idle.
 */
private Session active;
/**
 * A terminal reply held back while the page was not interactive; only the latest is kept and
 * resume delivers it.
 */
private Terminal deferred;
private boolean closed;

ArchiveBridge(Activity activity, WebView web, BooleanSupplier interactive,
        LongSupplier document, Supplier<String> accountBinding, IntSupplier requestCodes) {
    this.activity = activity;
    this.web = web;
    this.interactive = interactive;
    this.document = document;
    this.accountBinding = accountBinding;
    this.requestCodes = requestCodes;
}

/**
 * One thread and a queue of one allow at most one running and one waiting task; any further
 * execute throws a RuntimeException, which file and cancel catch. Daemon threads do not keep the
 * process alive.
 */
private static ThreadPoolExecutor executor(String name) {
    return new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1), task -> {
                Thread thread = new Thread(task, name);
                thread.setDaemon(true);
                return thread;
            });
}

void attach() {
    // Without this feature no listener is registered and the bridge never receives messages.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    WebViewCompat.addWebMessageListener(web, "EvsalioArchive",
            Collections.singleton("https://app.example"), (view, message, origin,
                    mainFrame, reply) -> {
                // Only accept messages from the trusted main frame of an archive page
                if (closed || view != web || !mainFrame
                        || !DoorbellPolicy.origin(origin.toString())
                        || !interactive.getAsBoolean() || !ArchivePolicy.page(view.getUrl()))
                    return;
                String currentBinding = accountBinding.get();
                // A session whose document, page or account no longer matches is dropped before
                // the new message is looked at, even if that message is then rejected.
                if (active != null && !bound(active)) cancel(false);
                if (!ArchivePolicy.binding(currentBinding)) return;
                JSONObject value = null;
                try {
                    String text = message.getData();
                    // Null or oversized text is dropped before parsing, with no reply.
                    if (text == null || text.length() > 99328) return;
                    value = new JSONObject(text);
                    // The version must be the integer 1 and the request and actor ids must pass
                    // ArchivePolicy; otherwise the message is ignored silently.
                    if (!ArchivePolicy.integer(value.opt("v")) || value.optLong("v") != 1
                            || !ArchivePolicy.request(value.optString("request"))
                            || !ArchivePolicy.actor(value.optString("actor"))) return;
                    dispatch(value, currentBinding, reply);
                } catch (Exception ignored) {
                    // An exception fails the active session only when the message names that
                    // session's own request and actor, so a bad message about some other request
                    // leaves it running.
                    if (active != null && value != null
                            && active.request.equals(value.optString("request"))
                            && active.actor.equals(value.optString("actor")))
                        finish(active, "failed", "ARCHIVE_PROTOCOL");
                }
            });
}

/**
 * True while the bridge is open and the document counter, archive page and account binding all
 * still match what the session started with.
 */
private boolean bound(Session session) {
    return !closed && document.getAsLong() == session.document
            && ArchivePolicy.page(web.getUrl())
            && session.binding.equals(accountBinding.get());
}

/**
 * Stricter than bound(): the session must also still be the active one, not invalidated, and the
 * page interactive. Every step that advances a session checks this first.
 */
private boolean live(Session session) {
    return active == session && session.valid.get() && bound(session)
            && interactive.getAsBoolean();
}

private JSONObject result(String request, String actor, String state) throws Exception {
    return new JSONObject().put("v", 1).put("request", request)
            .put("actor", actor).put("state", state);
}

/**
 * Replies are best effort; a failed postMessage is swallowed.
 */
private void post(JavaScriptReplyProxy reply, JSONObject value) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    try {
        reply.postMessage(value.toString());
    } catch (RuntimeException ignored) {
    }
}

/**
 * The reply is dropped silently once the session is unbound or the page is not interactive; an
 * empty code adds no "code" key.
 */
private void respond(Session session, String state, String code) {
    if (!bound(session) || !interactive.getAsBoolean()) return;
    try {
        JSONObject value = result(session.request, session.actor, state);
        if (!code.isEmpty()) value.put("code", code);
        post(session.reply, value);
    } catch (Exception ignored) {
    }
}

/**
 * Each action must carry an exact number of keys, counted by value.length(). For example,
 * export_begin has v, request, actor, action, bytes and chunks, which makes 6, or 7 with
 * document_kind; one extra key sends the message to the final ARCHIVE_PROTOCOL branch.
 */
private void dispatch(JSONObject value, String currentBinding, JavaScriptReplyProxy reply) throws Exception {
    String request = value.getString("request");
    String actor = value.getString("actor");
    String type = value.optString("action");
    if ("capabilities".equals(type) && value.length() == 4) {
        post(reply, result(request, actor, "ready").put("available", true)
                .put("max_bytes", 2097152)
                .put("chunk_bytes", ArchivePolicy.CHUNK_BYTES)
                .put("supported_kinds", new JSONArray()
                        .put("archive").put("recovery"))
                .put("recovery_max_bytes", 131072));
        return;
    }
    // Starting a new transfer; the optional document_kind adds one field
    boolean kindAware = value.has("document_kind");
    if (("export_begin".equals(type) && value.length() == (kindAware ? 7 : 6))
            || ("import".equals(type) && value.length() == (kindAware ? 5 : 4))) {
        // Without document_kind the kind defaults to archive.
        String kind = kindAware ? value.optString("document_kind", "") : "archive";
        if (!ArchivePolicy.kind(kind) || (kindAware && !(value.opt("document_kind") instanceof String))) {
            post(reply, result(request, actor, "failed").put("code", "ARCHIVE_FORMAT"));
            return;
        }
        // ioBusy is checked as well because a worker may still be running for a session that was
        // already cancelled.
        if (active != null || ioBusy.get()) {
            post(reply, result(request, actor, "failed").put("code", "BUSY"));
            return;
        }
        if (used.contains(request)) {
            post(reply, result(request, actor, "failed").put("code", "ARCHIVE_REPLAY"));
            return;
        }
        boolean importing = "import".equals(type);
        Session session = new Session(request, actor, currentBinding,
                document.getAsLong(), importing, kind, reply);
        if (!importing) {
            // bytes must be an integer from 1 to maxBytes(kind) and chunks an integer from 1 to
            // chunks(maxBytes(kind)); any combination that exporting() rejects with
            // IllegalArgumentException gets the same ARCHIVE_SIZE reply.
            if (!ArchivePolicy.integer(value.opt("bytes"))
                    || !ArchivePolicy.integer(value.opt("chunks"))
                    || value.optLong("bytes") < 1
                    || value.optLong("bytes") > ArchivePolicy.maxBytes(kind)
                    || value.optLong("chunks") < 1
                    || value.optLong("chunks") > ArchivePolicy.chunks(ArchivePolicy.maxBytes(kind))) {
                post(reply, result(request, actor, "failed").put("code", "ARCHIVE_SIZE"));
                return;
            }
            try {
                session.transfer = ArchiveTransfer.exporting(
                        value.getInt("bytes"), value.getInt("chunks"), kind);
            } catch (IllegalArgumentException invalid) {
                post(reply, result(request, actor, "failed").put("code", "ARCHIVE_SIZE"));
                return;
            }
        }
        // The session becomes active and its id is recorded only after every check passes, so a
        // rejected begin can be retried with the same request id.
        active = session;
        // Remember recent request ids to reject replays, keeping only the newest ones
        used.add(request);
        // When a 65th id is added, the oldest one is removed, keeping the set at 64.
        while (used.size() > 64) {
            used.remove(used.iterator().next());
        }
        // An import goes straight to the picker handshake; an export waits for chunks, with the
        // 15000 ms timer restarted after each one.
        if (importing) picker(session);
        else {
            timeout(session, 15000L);
            post(reply, result(request, actor, "export_ready").put("next", 0));
        }
        return;
    }
    // The remaining actions apply only to the active session, matched on both request and actor;
    // anything else is dropped without a reply.
    Session session = active;
    if (session == null || !session.request.equals(request)
            || !session.actor.equals(actor) || !live(session)) return;
    if ("cancel".equals(type) && value.length() == 4) {
        cancel(true);
        return;
    }
    // The page must acknowledge the picker prompt before the system picker is launched.
    if ("picker_ack".equals(type) && value.length() == 4 && session.phase == Phase.PICKER_READY) {
        launchPicker(session);
        return;
    }
    if ("export_chunk".equals(type) && value.length() == 6 && session.phase == Phase.UPLOAD
            && ArchivePolicy.integer(value.opt("index")) && value.optLong("index") >= 0
            && value.optLong("index") < session.transfer.chunks()
            && value.opt("data") instanceof String) {
        // The timer restarts after each accepted chunk, and the reply carries the transfer's next
        // index.
        session.transfer.append(value.getInt("index"), value.getString("data"));
        timeout(session, 15000L);
        post(session.reply, result(request, actor, "export_ack")
                .put("next", session.transfer.next()));
        return;
    }
    if ("export_finish".equals(type) && value.length() == 4 && session.phase == Phase.UPLOAD) {
        // The assembled bytes stay in outgoing until the worker writes them; the transfer itself
        // is discarded before the picker starts.
        session.outgoing = session.transfer.completedExport();
        session.transfer.cancel();
        session.transfer = null;
        picker(session);
        return;
    }
    if ("import_ack".equals(type) && value.length() == 5 && session.phase == Phase.DOWNLOAD
            && ArchivePolicy.integer(value.opt("index")) && value.optLong("index") >= 0
            && value.optLong("index") < session.transfer.chunks()) {
        // acknowledge() returning true ends the import as imported; otherwise the next chunk is
        // sent.
        if (session.transfer.acknowledge(value.getInt("index"))) finish(session, "imported", "");
        else sendChunk(session);
        return;
    }
    // Any other message, including a known action in the wrong phase or with the wrong key count,
    // fails the session.
    finish(session, "failed", "ARCHIVE_PROTOCOL");
}

/**
 * Moves to PICKER_READY, asks the page to acknowledge, and allows 15000 ms for picker_ack.
 */
private void picker(Session session) {
    if (!live(session)) {
        cancel(false);
        return;
    }
    try {
        session.phase = Phase.PICKER_READY;
        timeout(session, 15000L);
        post(session.reply, result(session.request, session.actor, "picker")
                .put("direction", session.importing
                        ? "import" : "export"));
    } catch (Exception ignored) {
        finish(session, "failed", "PICKER_UNAVAILABLE");
    }
}

private void launchPicker(Session session) {
    if (!live(session)) {
        cancel(false);
        return;
    }
    try {
        // A new code for each launch; activityResult accepts only a result carrying this exact
        // code.
        session.callback = requestCodes.getAsInt();
        session.phase = Phase.PICKER;
        Intent intent = new Intent(session.importing
                ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (session.importing) {
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType(ArchivePolicy.mime(session.kind));
            // The suggested file name includes the current local date and an extension that
            // depends on the kind.
            intent.putExtra(Intent.EXTRA_TITLE, "recovery".equals(session.kind)
                    ? "Evsalio-toestelherstel-" + LocalDate.now() + ".evsalio-recovery"
                    : "Evsalio-archief-" + LocalDate.now() + ".evsalio-archive");
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // The timer is stretched to 120000 ms while the system picker is open.
        timeout(session, 120_000);
        activity.startActivityForResult(intent, session.callback);
    } catch (Exception ignored) {
        finish(session, "failed", "PICKER_UNAVAILABLE");
    }
}

/**
 * Returns true when the result belongs to this bridge's picker, so the host can stop looking for
 * another handler. The callback is reset to -1 so a repeated delivery returns false.
 */
boolean activityResult(int requestCode, int resultCode, Intent data) {
    Session session = active;
    if (session == null || session.phase != Phase.PICKER
            || session.callback != requestCode) return false;
    session.callback = -1;
    if (!bound(session)) {
        cancel(false);
        return true;
    }
    Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
    if (uri == null) finish(session, "cancelled", "CANCELLED");
    else if (!"content".equals(uri.getScheme()) || uri.getAuthority() == null
            || uri.getAuthority().isEmpty())
        finish(session, "failed", "DOCUMENT_UNAVAILABLE");
    else {
        session.selected = uri;
        session.phase = Phase.SELECTED;
        // Starts the file work at once if the page is still interactive; if not, the next host
        // resume starts it.
        resume();
    }
    return true;
}

/**
 * Delivers any deferred terminal reply first, then drops a session that is no longer bound, and
 * starts I/O for a session whose document has been selected.
 */
void resume() {
    if (deferred != null && interactive.getAsBoolean()) {
        Terminal terminal = deferred;
        deferred = null;
        if (bound(terminal.session)) respond(terminal.session, terminal.state, terminal.code);
    }
    Session session = active;
    if (session == null) return;
    if (!bound(session)) {
        cancel(false);
        return;
    }
    if (session.phase == Phase.SELECTED && live(session)) file(session);
}

/**
 * Leaving the foreground cancels any session except while the system picker is open, since showing
 * the picker itself pauses the activity.
 */
void pause() {
    Session session = active;
    if (session != null && session.phase != Phase.PICKER) cancel(false);
}

private void file(Session session) {
    // The compareAndSet claims ioBusy, so only one document operation runs at a time.
    if (!live(session) || session.selected == null || !ioBusy.compareAndSet(false, true)) {
        finish(session, "failed", "BUSY");
        return;
    }
    Uri uri = session.selected;
    // Clearing selected means each chosen URI is used at most once.
    session.selected = null;
    session.phase = Phase.IO;
    timeout(session, 15000L);
    try {
        // Document I/O runs off the main thread; the result is handed back via the UI handler
        worker.execute(() -> {
            byte[] incoming = null;
            String error = "";
            try {
                if (!session.valid.get()) throw new IllegalStateException("Cancelled");
                if (session.importing) {
                    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                        session.io = input;
                        if (input == null) throw new IllegalStateException("Unavailable");
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int read;
                        // Reading stops as soon as the session is invalidated; the size limit is
                        // checked before each write, so a file larger than maxBytes(kind) is
                        // rejected without storing the extra bytes.
                        while (session.valid.get() && (read = input.read(buffer)) != -1) {
                            if (read == 0) continue;
                            if (output.size() + read > ArchivePolicy.maxBytes(session.kind))
                                throw new IllegalArgumentException("Size");
                            output.write(buffer, 0, read);
                        }
                        if (!session.valid.get()) throw new IllegalStateException("Cancelled");
                        incoming = output.toByteArray();
                        if (!ArchivePolicy.envelope(incoming, session.kind))
                            throw new IllegalArgumentException("Format");
                    }
                } else {
                    // The "wt" mode truncates the document, and writing in 8192-byte slices lets a
                    // cancel stop the export between slices.
                    try (OutputStream output = activity.getContentResolver()
                            .openOutputStream(uri, "wt")) {
                        session.io = output;
                        if (output == null || session.outgoing == null)
                            throw new IllegalStateException("Unavailable");
                        for (int offset = 0; offset < session.outgoing.length; offset += 8192) {
                            if (!session.valid.get()) throw new IllegalStateException("Cancelled");
                            output.write(session.outgoing, offset,
                                    Math.min(8192, session.outgoing.length - offset));
                        }
                        output.flush();
                    }
                }
            } catch (Exception ignored) {
                // Every failure, including cancellation, turns into one code for each direction.
                error = session.importing ? "ARCHIVE_FILE_INVALID" : "SAVE_UNVERIFIED";
            } finally {
                session.io = null;
                ioBusy.set(false);
                if (session.outgoing != null) {
                    Arrays.fill(session.outgoing, (byte) 0);
                    session.outgoing = null;
                }
            }
            byte[] bytes = incoming;
            String failure = error;
            ui.post(() -> {
                try {
                    // The session is checked again on the main thread because it may have been
                    // cancelled while the worker ran.
                    if (!live(session)) {
                        if (active == session) cancel(false);
                        return;
                    }
                    if (!failure.isEmpty()) {
                        finish(session, "failed", failure);
                        return;
                    }
                    if (!session.importing) {
                        finish(session, "saved", "");
                        return;
                    }
                    session.transfer = ArchiveTransfer.importing(bytes, session.kind);
                    session.phase = Phase.DOWNLOAD;
                    post(session.reply, result(session.request, session.actor, "import_ready")
                            .put("bytes", session.transfer.bytes())
                            .put("chunks", session.transfer.chunks()));
                    sendChunk(session);
                } catch (Exception ignored) {
                    if (active == session) finish(session, "failed", "ARCHIVE_FILE_INVALID");
                } finally {
                    // The raw file bytes are zeroed in every outcome once importing() has been
                    // given them.
                    if (bytes != null) Arrays.fill(bytes, (byte) 0);
                }
            });
        });
    } catch (RuntimeException ignored) {
        // The task never ran, so the flag has to be released here.
        ioBusy.set(false);
        finish(session, "failed", "BUSY");
    }
}

/**
 * Restarts the timer, which now waits for import_ack, and sends the chunk at the transfer's next
 * index.
 */
private void sendChunk(Session session) throws Exception {
    if (!live(session)) {
        cancel(false);
        return;
    }
    timeout(session, 15000L);
    int index = session.transfer.next();
    post(session.reply, result(session.request, session.actor, "import_chunk")
            .put("index", index).put("data", session.transfer.chunk()));
}

/**
 * Each session has at most one pending timer, replaced on each call; an export that times out
 * while writing reports SAVE_UNVERIFIED, and any other expiry reports TIMEOUT.
 */
private void timeout(Session session, long milliseconds) {
    clearTimeout(session);
    session.timeout = () -> {
        if (active == session) finish(session, "failed",
                session.phase == Phase.IO && !session.importing
                        ? "SAVE_UNVERIFIED" : "TIMEOUT");
    };
    ui.postDelayed(session.timeout, milliseconds);
}

private void clearTimeout(Session session) {
    if (session.timeout != null) {
        ui.removeCallbacks(session.timeout);
        session.timeout = null;
    }
}

/**
 * Only the active session can finish. A bound session is answered now when the page is
 * interactive, or deferred otherwise, and the session is always torn down afterwards.
 */
private void finish(Session session, String state, String code) {
    if (active != session) return;
    if (bound(session)) {
        if (interactive.getAsBoolean()) respond(session, state, code);
        else deferred = new Terminal(session, state, code);
    }
    cancel(false);
}

/**
 * Clearing active first makes posted callbacks that compare active with their session do nothing.
 * Setting valid to false stops the worker loops, and closing the stream on the closer thread can
 * unblock a pending read or write without blocking the main thread.
 */
void cancel(boolean notify) {
    Session session = active;
    if (session == null) return;
    if (notify) respond(session, "cancelled",
            session.phase == Phase.IO && !session.importing
                    ? "SAVE_UNVERIFIED" : "CANCELLED");
    active = null;
    session.valid.set(false);
    clearTimeout(session);
    session.selected = null;
    session.callback = -1;
    if (session.transfer != null) {
        session.transfer.cancel();
        session.transfer = null;
    }
    // During I/O the worker clears the outgoing buffer itself
    if (session.phase != Phase.IO && session.outgoing != null) {
        Arrays.fill(session.outgoing, (byte) 0);
        session.outgoing = null;
    }
    Closeable io = session.io;
    if (io != null) {
        try {
            closer.execute(() -> {
                try {
                    io.close();
                } catch (Exception ignored) {
                }
            });
        } catch (RuntimeException ignored) {
        }
    }
}

/**
 * A new page starts with no session, no deferred reply and no remembered request ids.
 */
void navigate() {
    cancel(false);
    deferred = null;
    used.clear();
}

/**
 * shutdownNow interrupts a running worker, while closer.shutdown still lets an already queued
 * close run.
 */
void destroy() {
    navigate();
    closed = true;
    ui.removeCallbacksAndMessages(null);
    worker.shutdownNow();
    closer.shutdown();
}

/**
 * An export goes UPLOAD, PICKER_READY, PICKER, SELECTED, IO; an import goes PICKER_READY, PICKER,
 * SELECTED, IO, DOWNLOAD.
 */
private enum Phase {
    UPLOAD, PICKER_READY, PICKER, SELECTED, IO, DOWNLOAD
}

/**
 * One deferred terminal reply for a session that ended while the page was not interactive.
 */
private static final class Terminal {
    final Session session;
    final String state;
    final String code;
    Terminal(Session session, String state, String code) {
        this.session = session;
        this.state = state;
        this.code = code;
    }
}

/**
 * binding and document record what the session started with, for bound(). valid and io are also
 * touched by the worker thread, hence the atomic and volatile fields.
 */
private static final class Session {
    final String request;
    final String actor;
    final String binding;
    final long document;
    final boolean importing;
    final String kind;
    final AtomicBoolean valid = new AtomicBoolean(true);
    final JavaScriptReplyProxy reply;
    ArchiveTransfer transfer;
    Phase phase;
    /**
     * -1 means no picker result is expected.
     */
    int callback = -1;
    Runnable timeout;
    Uri selected;
    volatile Closeable io;
    byte[] outgoing;

    Session(String request, String actor, String binding, long document,
            boolean importing, String kind, JavaScriptReplyProxy reply) {
        this.request = request;
        this.actor = actor;
        this.binding = binding;
        this.document = document;
        this.importing = importing;
        this.kind = kind;
        this.reply = reply;
        this.phase = importing ? Phase.PICKER_READY : Phase.UPLOAD;
    }
}
}
