/*
 * Lets one allowed web page ask for NFC status or have a single NDEF URI record written to a Type
 * 2 sticker, using Android reader mode. Requests arrive through a WebView message listener. A
 * write builds a Session whose NfcWritePlan holds the target bytes, and confirmation dialogs then
 * arm the reader. A discovered tag is run through the plan on a single worker thread via a Port
 * adapter, and the result is posted back through the main-looper Handler to completed. Every step
 * rechecks live(session), so a cancelled session, a changed document or a different page stops all
 * replies and dialogs.
 */
package nl.evsalio.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NfcWriter {
    private final Activity activity;
    private final WebView web;
    /**
     * Consulted at request time, in live() and before re-enabling reader mode in finish; when it
     * returns false, messages are dropped and sessions stop being live.
     */
    private final BooleanSupplier interactive;
    /**
     * Sampled once per session and compared in live(), so a session is abandoned as soon as this
     * value changes.
     */
    private final LongSupplier document;
    private final NfcAdapter adapter;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Runs the blocking tag IO; closer runs tag closes requested by cancel, so neither blocks the
     * main thread.
     */
    private final ThreadPoolExecutor worker = executor("evsalio-nfc-write");
    private final ThreadPoolExecutor closer = executor("evsalio-nfc-close");
    /**
     * True while the worker owns a tag connection; it gates new IO in discovered and stops the
     * timeout from prompting for verification mid-IO.
     */
    private final AtomicBoolean ioBusy = new AtomicBoolean();
    /**
     * Volatile because discovered reads it on the reader-mode callback thread, while the main
     * thread assigns it.
     */
    private volatile Session active;
    /**
     * At most one dialog is tracked; every replacement goes through dismiss first so the old one
     * is not left on screen.
     */
    private AlertDialog dialog;
    private boolean closed;

    NfcWriter(Activity activity, WebView web, BooleanSupplier interactive, LongSupplier document) {
        this.activity = activity;
        this.web = web;
        this.interactive = interactive;
        this.document = document;
        NfcAdapter found = null;
        // A failing lookup is treated like a device without NFC, leaving adapter null, which every
        // later path checks.
        try { found = NfcAdapter.getDefaultAdapter(activity); } catch (RuntimeException ignored) {}
        adapter = found;
    }

    /**
     * One core and one maximum thread with a one-slot queue, so at most one task runs and one
     * waits; a third execute throws RejectedExecutionException, which the callers catch. Daemon
     * threads do not hold the process open.
     */
    private static ThreadPoolExecutor executor(String name) {
        return new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1), task -> {
                    Thread thread = new Thread(task, name);
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /**
     * Without the listener feature nothing is registered, and response() likewise posts nothing.
     */
    void attach() {
        if (!WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) return;
        WebViewCompat.addWebMessageListener(web, "EvsalioNfc",
                Collections.singleton("https://app.example"), (view, message, origin, main, reply) -> {
                    // Drops the message silently unless the writer is open, it comes from the main
                    // frame of this WebView, the origin and current page pass the policy checks,
                    // and the host reports interactive.
                    if (closed || view != web || !main || !DoorbellPolicy.origin(origin.toString())
                            || !interactive.getAsBoolean() || !NfcLinkPolicy.page(view.getUrl())) return;
                    try {
                        String raw = message.getData();
                        // Null or over-long payloads are rejected before JSON parsing.
                        if (raw == null || raw.length() > 1024) return;
                        JSONObject request = new JSONObject(raw);
                        // The version must be the integer 1 and the request id must pass
                        // NfcLinkPolicy.request; the id is echoed in every reply for this request.
                        if (!NativeSession.integer(request.opt("v")) || request.optLong("v") != 1
                                || !NfcLinkPolicy.request(request.optString("request"))) return;
                        String id = request.getString("request");
                        String action = request.optString("action");
                        // A status request must have exactly the keys v, request and action, three
                        // in all; extra keys make it ignored. It answers unavailable with no
                        // adapter, otherwise ready or disabled.
                        if ("status".equals(action) && request.length() == 3) {
                            response(reply, id, adapter == null ? "unavailable"
                                            : (enabled() ? "ready" : "disabled"), "");
                            return;
                        }
                        // A write needs exactly five keys: v, request, action, kind and url. The
                        // link is validated before the busy and availability checks, so a bad link
                        // reports LINK_INVALID even when NFC is off.
                        if (!"write".equals(action) || request.length() != 5) return;
                        String kind = request.optString("kind");
                        String value = request.optString("url");
                        if (!NfcLinkPolicy.link(kind, value)) {
                            response(reply, id, "failed", "LINK_INVALID"); return;
                        }
                        // Refuses a second write while a session exists or the previous tag IO is
                        // still closing.
                        if (active != null || ioBusy.get()) {
                            response(reply, id, "busy", "BUSY"); return;
                        }
                        if (adapter == null || !enabled()) {
                            response(reply, id, "unavailable",
                                    adapter == null ? "NO_NFC" : "NFC_DISABLED");
                            // Besides the reply, the user sees a result dialog explaining whether
                            // NFC is missing or switched off.
                            resultDialog(word("NFC niet beschikbaar", "NFC unavailable"),
                                    adapter == null
                                            ? word("Dit apparaat ondersteunt geen NFC.", "This device does not support NFC.")
                                            : word("Zet NFC aan in de Android-instellingen en kies daarna opnieuw Schrijf NFC.",
                                            "Enable NFC in Android settings, then choose Write NFC again."));
                            return;
                        }
                        Session session = new Session(id, value, kind, document.getAsLong(), reply);
                        // The session becomes active before the reader starts, so cancel(false)
                        // can tear it down if starting fails.
                        active = session;
                        // Reader mode is enabled now but accepting is still false, so tags tapped
                        // before the user confirms are ignored in discovered.
                        if (!startReader(session)) {
                            cancel(false);
                            response(reply, id, "failed", "NFC_UNAVAILABLE");
                            return;
                        }
                        // Sent while the session is live, so the page learns the confirmation
                        // dialog is about to show.
                        response(session, "prompt", "");
                        dismiss();
                        dialog = new AlertDialog.Builder(activity)
                                .setTitle(word("NFC-sticker schrijven", "Write NFC sticker"))
                                .setMessage(NfcStrings.confirmation(NativeLocale.language(activity), kind, value))
                                .setPositiveButton(word("Sticker schrijven", "Write sticker"),
                                        (entry, button) -> arm(session, false))
                                .setNegativeButton(word("Annuleren", "Cancel"),
                                        (entry, button) -> cancel(true)).create();
                        // Every way of leaving the dialog except the positive button goes through
                        // cancel(true), which notifies the page.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setOnCancelListener(entry -> cancel(true));
                        showDialog();
                    } catch (Exception ignored) {
                        // Malformed messages are ignored.
                    }
                });
    }

    private boolean enabled() {
        try { return adapter != null && adapter.isEnabled(); } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Dutch text is returned directly for language nl; any other language is resolved by
     * NfcStrings from the English text.
     */
    private String word(String dutch, String english) {
        String language = NativeLocale.language(activity);
        return "nl".equals(language) ? dutch : NfcStrings.get(language, english);
    }

    private void showDialog() {
        if (dialog == null) return;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Only Arabic gets right-to-left layout; every other language is forced left-to-right.
            window.getDecorView().setLayoutDirection(
                    "ar".equals(NativeLocale.language(activity))
                            ? android.util.LayoutDirection.RTL : android.util.LayoutDirection.LTR);
        }
    }

    /**
     * The single validity test for a session: writer open, still the active session, host
     * interactive, document value unchanged since creation, and the WebView still on a page
     * NfcLinkPolicy.page accepts.
     */
    private boolean live(Session session) {
        return !closed && active == session && interactive.getAsBoolean()
                && document.getAsLong() == session.document && NfcLinkPolicy.page(web.getUrl());
    }

    private void response(JavaScriptReplyProxy reply, String id, String state, String code) {
        if (!WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) return;
        try {
            // Each reply reports availability and the current enabled state plus the fixed list of
            // four kinds, regardless of state; failures while building or posting are swallowed.
            JSONObject response = new JSONObject().put("v", 1).put("request", id)
                    .put("state", state).put("available", adapter != null).put("enabled", enabled());
            response.put("kinds", new JSONArray(Arrays.asList("standard", "home", "emergency", "share")));
            // An empty code is omitted rather than sent as an empty field.
            if (!code.isEmpty()) response.put("code", code);
            reply.postMessage(response.toString());
        } catch (Exception ignored) {
        }
    }

    private void response(Session session, String state, String code) {
        // Replies only while the session is live; in particular, after cancel has cleared active,
        // this overload sends nothing.
        if (live(session)) response(session.reply, session.request, state, code);
    }

    /**
     * Arms the reader for one tag. replacement only selects the wording for a second tap after a
     * replace or verify prompt.
     */
    private void arm(Session session, boolean replacement) {
        // An inactive plan or stale session is cleaned up silently without notifying the page.
        if (!live(session) || !session.plan.active()) { cancel(false); return; }
        if (!enabled()) {
            finish(session, "failed", "NFC_DISABLED",
                    word("NFC staat uit. Zet NFC aan en probeer opnieuw.", "NFC is disabled. Enable NFC and try again."));
            return;
        }
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(word("NFC-sticker schrijven", "Write NFC sticker"))
                .setMessage(replacement
                        ? word("Haal de sticker even weg en houd dezelfde sticker opnieuw tegen het NFC-punt van dit apparaat.",
                        "Remove the sticker briefly, then hold the same sticker against this device’s NFC antenna again.")
                        : word("Haal de sticker eerst weg als hij al tegen de telefoon zit. Houd hem daarna tegen het NFC-punt en stil tot de controle klaar is.",
                        "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes."))
                .setNegativeButton(word("Annuleren", "Cancel"), (entry, button) -> cancel(true)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(entry -> cancel(true));
        showDialog();
        // In verify-only mode the message is overwritten after showing, so the user knows this tap
        // only reads.
        if (session.verifyOnly) {
            dialog.setMessage(word("Haal de sticker weg en tik dezelfde sticker opnieuw aan. Er wordt alleen gelezen, niet opnieuw geschreven.",
                    "Remove the sticker, then tap the same sticker again. This only reads; it does not write again."));
        }
        response(session, session.verifyOnly ? "verifying" : "waiting", "");
        // Accepting is set before reader mode is re-enabled, so the first tag delivered can be
        // taken; the 60-second timeout covers the wait for a tap.
        session.accepting.set(true);
        timeout(session, 60_000);
        if (!startReader(session)) finish(session, "failed", "NFC_UNAVAILABLE",
                word("NFC kon niet starten. Probeer opnieuw.", "NFC could not start. Try again."));
    }

    private boolean startReader(Session session) {
        try {
            adapter.enableReaderMode(activity,
                    tag -> discovered(session, tag),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
            return true;
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Runs on the reader-mode callback thread. compareAndSet lets only one tag through per arming,
     * and later taps are dropped until arm sets accepting again.
     */
    private void discovered(Session session, Tag tag) {
        if (active != session || !session.plan.active() || !session.accepting.compareAndSet(true, false)) return;
        ui.post(() -> {
            if (!live(session) || !session.plan.active()) return;
            // Refuses to start if the previous IO is still closing, finishing the session as BUSY
            // instead of queueing.
            if (!ioBusy.compareAndSet(false, true)) {
                finish(session, "failed", "BUSY", word("De vorige NFC-controle wordt nog afgesloten. Probeer daarna opnieuw.",
                        "The previous NFC check is still closing. Try again afterwards."));
                return;
            }
            response(session, "inspecting", "");
            // Replaces the tap timeout with 15 seconds for inspection and writing.
            timeout(session, 15_000);
            try {
                worker.execute(() -> {
                    Ndef channel = null;
                    NfcWritePlan.Result result;
                    try {
                        channel = Ndef.get(tag);
                        // Published so cancel can close the connection from another thread and
                        // interrupt blocking IO.
                        session.io = channel;
                        final Ndef current = channel;
                        NfcWritePlan.Port port = new NfcWritePlan.Port() {
                            @Override public boolean supported() {
                                // Only NFC Forum Type 2 tags reachable over NfcA and not IsoDep
                                // count as supported; a null Ndef also fails here.
                                return current != null && Ndef.NFC_FORUM_TYPE_2.equals(current.getType())
                                        && NfcA.get(tag) != null && IsoDep.get(tag) == null;
                            }
                            @Override public byte[] id() { return tag.getId(); }
                            @Override public int capacity() { return current.getMaxSize(); }
                            @Override public boolean writable() { return current.isWritable(); }
                            @Override public byte[] read() throws Exception {
                                if (!session.plan.active()) throw new IOException("Cancelled");
                                // Connects lazily on the first read or write; the connection is
                                // closed in finally.
                                if (!current.isConnected()) current.connect();
                                NdefMessage message = current.getNdefMessage();
                                if (message == null) return null;
                                NdefRecord[] records = message.getRecords();
                                // A tag holding one empty record is reported as blank (null)
                                // instead of its bytes, as is a tag with no message.
                                return records.length == 1 && records[0].getTnf() == NdefRecord.TNF_EMPTY
                                        ? null : message.toByteArray();
                            }
                            @Override public void write(byte[] bytes) throws Exception {
                                // A cancelled plan makes both read and write throw, so a cancel
                                // between steps stops the write.
                                if (!session.plan.active()) throw new IOException("Cancelled");
                                // The UI update is posted before the blocking write, so the dialog
                                // shows it while the write is in progress.
                                ui.post(() -> {
                                    if (live(session)) {
                                        response(session, "writing", "");
                                        if (dialog != null) dialog.setMessage(word(
                                                "Schrijven en teruglezen… Houd de sticker stil.",
                                                "Writing and reading back… Keep the sticker still."));
                                    }
                                });
                                current.writeNdefMessage(new NdefMessage(bytes));
                            }
                        };
                        result = session.verifyOnly ? session.plan.verifyOnly(port)
                                : session.plan.inspectAndWrite(port);
                    } catch (RuntimeException failure) {
                        // Runtime failures from the tag or the plan are reported as READ_FAILED.
                        result = NfcWritePlan.Result.READ_FAILED;
                    } finally {
                        // Runs on every path: closes the tag, unpublishes it and frees ioBusy
                        // before the result is posted, so the next arming is not refused as busy.
                        closeTag(channel);
                        session.io = null;
                        ioBusy.set(false);
                    }
                    NfcWritePlan.Result outcome = result;
                    ui.post(() -> completed(session, outcome));
                });
            } catch (RuntimeException failure) {
                // A rejected execute means the worker queue is full; the busy flag is released
                // here because no task will clear it.
                ioBusy.set(false);
                finish(session, "failed", "BUSY", word("NFC is nog bezig. Probeer opnieuw.", "NFC is still busy. Try again."));
            }
        });
    }

    /**
     * Decides the next step on the main thread; a stale session drops the result, and the
     * inspection timeout is cleared first.
     */
    private void completed(Session session, NfcWritePlan.Result result) {
        if (!live(session)) return;
        clearTimeout(session);
        if (result == NfcWritePlan.Result.CONFIRM_REPLACE) {
            response(session, "confirm", "REPLACE_CONTENT");
            dismiss();
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(word("Bestaande stickerinhoud vervangen?", "Replace existing sticker content?"))
                    .setMessage(word("Deze sticker bevat al gegevens. Vervangen wist die inhoud. Je Evsalio-link komt ervoor in de plaats.",
                            "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead."))
                    .setPositiveButton(word("Vervangen", "Replace"), (entry, button) -> {
                        // Re-arms only if the session is still live and the plan accepts the
                        // approval; otherwise the session is cleaned up without notifying the
                        // page.
                        if (live(session) && session.plan.approveReplacement()) arm(session, true);
                        else cancel(false);
                    })
                    .setNegativeButton(word("Annuleren", "Cancel"), (entry, button) -> cancel(true)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(entry -> cancel(true));
            showDialog();
            return;
        }
        if (result == NfcWritePlan.Result.VERIFIED || result == NfcWritePlan.Result.ALREADY_PRESENT) {
            finish(session, "verified", result.name(),
                    result == NfcWritePlan.Result.VERIFIED
                            ? word("De link is geschreven en opnieuw van de sticker gelezen. De inhoud klopt.",
                            "The link was written and read back from the sticker. The content matches.")
                            : word("Deze link stond al op de sticker. De inhoud is opnieuw gelezen en klopt.",
                            "This link was already on the sticker. Its content was read again and matches."));
            return;
        }
        // A write that may have happened but was not read back leads to a verify-only prompt,
        // never directly to another write.
        if (result == NfcWritePlan.Result.WRITE_UNVERIFIED) {
            verifyPrompt(session);
            return;
        }
        finish(session, result == NfcWritePlan.Result.CANCELLED ? "cancelled" : "failed",
                result.name(), message(result));
    }

    /**
     * Stops taking tags and clears the timer; the reply code tells the page whether the write call
     * returned (WRITTEN_UNVERIFIED) or was interrupted (WRITE_UNVERIFIED).
     */
    private void verifyPrompt(Session session) {
        if (!live(session)) return;
        session.accepting.set(false);
        clearTimeout(session);
        response(session, "unverified", session.plan.writeCompleted()
                ? "WRITTEN_UNVERIFIED" : "WRITE_UNVERIFIED");
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(word("Sticker nog controleren", "Sticker needs verification"))
                .setMessage(session.plan.writeCompleted()
                        ? word("De schrijfopdracht is afgerond, maar de inhoud kon niet worden teruggelezen. Controleer met een nieuwe tik; er wordt niet opnieuw geschreven.",
                        "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.")
                        : word("De verbinding werd onderbroken. De sticker kan al geschreven zijn. Controleer met een nieuwe tik, zonder opnieuw te schrijven.",
                        "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again."))
                .setPositiveButton(word("Alleen controleren", "Verify only"), (entry, button) -> {
                    // The next tap only runs plan.verifyOnly, so the tag is read but not written
                    // again.
                    session.verifyOnly = true;
                    arm(session, true);
                })
                .setNegativeButton(word("Sluiten", "Close"), (entry, button) -> cancel(true)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(entry -> cancel(true));
        showDialog();
    }

    private String message(NfcWritePlan.Result result) {
        switch (result) {
            case UNSUPPORTED: return word("Gebruik een gewone, NDEF-ingestelde Type 2-sticker, bijvoorbeeld een NTAG213.",
                    "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.");
            case READ_ONLY: return word("Deze sticker is alleen-lezen. Gebruik een beschrijfbare sticker.",
                    "This sticker is read-only. Use a writable sticker.");
            case TOO_SMALL: return word("De volledige link past niet in de beschikbare ruimte van deze sticker.",
                    "The complete link does not fit in this sticker’s available space.");
            case TAG_CHANGED: return word("Dit is een andere sticker of de inhoud is veranderd. Er is niets vervangen. Begin opnieuw.",
                    "This is a different sticker or its content changed. Nothing was replaced. Start again.");
            case VERIFY_MISMATCH: return word("De gelezen inhoud komt niet overeen. Er is bij deze controle niets geschreven. Kies bewust opnieuw Schrijf NFC om opnieuw te schrijven.",
                    "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.");
            case WRITE_UNVERIFIED: return word("De schrijfcontrole is niet afgerond. De sticker kan gewijzigd zijn. Lees hem opnieuw of start de schrijfactie opnieuw om de inhoud te controleren.",
                    "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.");
            case CANCELLED: return word("De schrijfactie is geannuleerd.", "Writing was cancelled.");
            // Covers READ_FAILED and any other result without its own text.
            default: return word("De sticker kon niet volledig worden gelezen. Houd hem stil en probeer opnieuw.",
                    "The sticker could not be read completely. Keep it still and try again.");
        }
    }

    /**
     * Only one timer exists per session; setting a new one removes the previous callback first.
     */
    private void timeout(Session session, long delay) {
        clearTimeout(session);
        session.timeout = () -> {
            if (!live(session)) return;
            // When the plan may have written and no IO is running, the user gets the verify
            // prompt; if IO is still running, the session ends as unverified instead.
            if (session.plan.mayHaveWritten() && !ioBusy.get()) { verifyPrompt(session); return; }
            finish(session, session.plan.mayHaveWritten() ? "unverified" : "failed",
                    session.plan.mayHaveWritten() ? "WRITE_UNVERIFIED" : "TIMEOUT",
                    session.plan.mayHaveWritten() ? message(NfcWritePlan.Result.WRITE_UNVERIFIED)
                            : word("De NFC-controle is verlopen. Kies Schrijf NFC om opnieuw te beginnen.",
                            "The NFC check timed out. Choose Write NFC to start again."));
        };
        ui.postDelayed(session.timeout, delay);
    }

    private void clearTimeout(Session session) {
        // Removing by the stored Runnable only cancels this session's timer, not other posted
        // work.
        if (session.timeout != null) { ui.removeCallbacks(session.timeout); session.timeout = null; }
    }

    private void stopReader() {
        if (adapter != null) try { adapter.disableReaderMode(activity); } catch (RuntimeException ignored) {}
    }

    private void dismiss() {
        if (dialog != null) { AlertDialog old = dialog; dialog = null; old.dismiss(); }
    }

    private void resultDialog(String title, String message) {
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(message)
                .setPositiveButton(word("Gereed", "Done"), null).create();
        // Once the result dialog closes and no new session has started, reader mode is turned off.
        dialog.setOnDismissListener(entry -> { if (active == null) stopReader(); });
        showDialog();
    }

    /**
     * Reports the final state, then tears down the session while keeping reader mode on.
     */
    private void finish(Session session, String state, String code, String message) {
        if (!live(session)) return;
        response(session, state, code);
        // Passing keepReader skips disableReaderMode, and the session is cleared before the result
        // dialog is built.
        cancel(false, true);
        if (adapter != null && interactive.getAsBoolean()) try {
            // A no-op callback keeps reader mode on while the result is shown, so taps in that
            // time are absorbed; the dismiss listener in resultDialog turns it off.
            adapter.enableReaderMode(activity, tag -> {}, NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        } catch (RuntimeException ignored) {}
        resultDialog("verified".equals(state)
                        ? word("NFC gecontroleerd", "NFC verified")
                        : word("NFC-sticker", "NFC sticker"), message);
    }

    void cancel(boolean notify) { cancel(notify, false); }

    /**
     * Tears down the active session, if any, and then always dismisses the dialog and, unless
     * keepReader is set, stops reader mode.
     */
    private void cancel(boolean notify, boolean keepReader) {
        Session session = active;
        if (session != null) {
            // The notification is sent before active is cleared, because response requires live(),
            // which checks active.
            if (notify) response(session, "cancelled", session.plan.mayHaveWritten()
                    ? "WRITE_UNVERIFIED" : "CANCELLED");
            // Makes pending and later Port reads and writes throw, and stops discovered from
            // taking further tags.
            session.plan.cancel();
            session.accepting.set(false);
            clearTimeout(session);
            active = null;
            Ndef channel = session.io;
            // The open connection is closed on the closer thread; if that executor rejects the
            // task, the close is skipped.
            if (channel != null) try { closer.execute(() -> closeTag(channel)); }
            catch (RuntimeException ignored) {}
            // A cancel after a possible write also warns the user with a toast that the sticker
            // may have changed.
            if (notify && session.plan.mayHaveWritten()) {
                Toast.makeText(activity, message(NfcWritePlan.Result.WRITE_UNVERIFIED), Toast.LENGTH_LONG).show();
            }
        }
        if (!keepReader) stopReader();
        dismiss();
    }

    private static void closeTag(Ndef channel) {
        if (channel != null) try { channel.close(); } catch (Exception ignored) {}
    }

    /**
     * cancel runs before closed is set, so the active session is still torn down; afterwards
     * closed stops the listener and every live() check.
     */
    void destroy() {
        cancel(false);
        closed = true;
        ui.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a running tag task, while closer is only shut down so a queued
        // close can still run.
        worker.shutdownNow();
        closer.shutdown();
    }

    /**
     * Per-request state, created on a write request and dropped when cancel clears active.
     */
    private static final class Session {
        final String request;
        final String url;
        final String kind;
        final long document;
        final JavaScriptReplyProxy reply;
        final NfcWritePlan plan;
        /**
         * True only between arming and the first accepted tag.
         */
        final AtomicBoolean accepting = new AtomicBoolean();
        Runnable timeout;
        /**
         * Volatile because the worker sets it and cancel reads it on the main thread.
         */
        volatile Ndef io;
        boolean verifyOnly;

        Session(String request, String url, String kind, long document, JavaScriptReplyProxy reply) {
            this.request = request;
            this.url = url;
            this.kind = kind;
            this.document = document;
            this.reply = reply;
            // The plan is given the serialized bytes of an NDEF message holding a single URI
            // record for url.
            plan = new NfcWritePlan(new NdefMessage(NdefRecord.createUri(url)).toByteArray());
        }
    }
}
