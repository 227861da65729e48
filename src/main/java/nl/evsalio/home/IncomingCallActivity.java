/*
 * Shows an incoming-call screen, which can appear over the lock screen, for a call ticket read
 * from the launching intent, with answer, decline and close buttons. Answering needs the keyguard
 * dismissed first. A claim then runs on a background thread, and the nonce it returns is sent to
 * MainActivity in an intent before this screen finishes. While resumed, a one-second main-thread
 * poll and a CallNotifications listener end the screen once the ticket is no longer valid or the
 * call has ended locally. Deferred answers, unsent nonces and the handoff mode are kept in the
 * saved instance state.
 */
package nl.evsalio.home;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class IncomingCallActivity extends ComponentActivity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so claims run one at a time off the main thread; onDestroy shuts it
     * down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private CallTicket ticket;
    private Button answer;
    private Button decline;
    private TextView status;
    /**
     * True while a claim request is in flight; it blocks a second claim, decline, and expiry from
     * the listener.
     */
    private boolean busy;
    /**
     * An answer asked for but waiting until the poll sees the activity resumed and no unlock or
     * claim running.
     */
    private boolean answerOnResume;
    /**
     * These three are volatile because alive() reads them and is handed to answerLaunch on the
     * worker thread.
     */
    private volatile boolean destroyed;
    private volatile boolean resumed;
    private volatile boolean ended;
    private boolean unlocking;
    private boolean foregroundHandoff;
    /**
     * Nonce from a successful claim that has not yet been delivered to MainActivity.
     */
    private String pendingNonce;
    /**
     * The listener may run on any thread, so it reposts to the main handler before reading the
     * non-volatile flags.
     */
    private final Runnable changed = () -> ui.post(() -> { if (!destroyed && !busy && !ended && ticket != null && locallyEnded()) expired(); });
    /**
     * Runs every second while resumed: ends the screen when the ticket is dead, otherwise finishes
     * deferred work, then reschedules itself unless the call ended.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (destroyed || !resumed || ended) return;
            if (!alive() || locallyEnded()) { expired(); return; }
            if (!busy && !unlocking) {
                // A held nonce comes before a deferred answer, because answering again would make
                // a second claim.
                if (pendingNonce != null) { openClaim(); }
                else if (answerOnResume) { answerOnResume = false; answer(); }
            }
            if (!ended && !destroyed) ui.postDelayed(this, 1000L);
        }
    };
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ticket = CallTicket.from(getIntent());
        // With no ticket the UI is never built; onResume's null checks finish again if it still
        // runs.
        if (ticket == null) { finish(); return; }
        String mode = getIntent().getStringExtra("call_action");
        try {
            // Setting ended before finishing stops expired() and the poll from acting on this
            // instance.
            if (PrivateDataNotifications.legacy(this, ticket, mode)) { ended = true; finish(); return; }
        } catch (Exception unavailable) { ended = true; finish(); return; }
        // A fresh launch auto-answers only for mode "answer"; after recreation the saved flag
        // replaces the intent's mode.
        answerOnResume = saved == null ? "answer".equals(mode)
                : saved.getBoolean("answer_pending", false);
        // A saved nonce is restored only when NativePolicy.secret accepts it.
        if (saved != null) { String stored = saved.getString("launch_nonce"); if (NativePolicy.secret(stored)) pendingNonce = stored; }
        boolean pending = answerOnResume || pendingNonce != null;
        boolean foreground = CallNotifications.returnToForeground(this, ticket);
        // If the app is in the foreground with nothing pending and the mode is "show" or
        // "fullscreen", MainActivity is brought forward instead; when that start throws, the
        // screen is built normally.
        if (foreground && !pending && ("show".equals(mode)
                || "fullscreen".equals(mode)) && returnToApp()) { ended = true; return; }
        // Handoff mode means answering while the app is in the foreground, or was at save time, so
        // this screen only shows progress or a retry button.
        foregroundHandoff = ("answer".equals(mode) || pending) &&
                (foreground || saved != null && saved.getBoolean("foreground_handoff", false));
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // 24dp converted to pixels; for example, density 2.0 gives 48 px of padding.
        int pad = (int) (24 * getResources().getDisplayMetrics().density); root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(getColor(R.color.evsalio_background));
        TextView title = new TextView(this); title.setText("private".equals(ticket.domain) ? "Evsalio Private" : "Evsalio Home");
        title.setTextSize(26); title.setTextColor(getColor(R.color.evsalio_text)); title.setGravity(Gravity.CENTER); root.addView(title);
        status = new TextView(this); status.setText(NativeLocale.text(this, R.string.call_incoming)); status.setTextSize(18);
        status.setTextColor(getColor(R.color.evsalio_text)); status.setGravity(Gravity.CENTER);
        status.setPadding(0, pad, 0, pad); root.addView(status);
        answer = button(root, NativeLocale.text(this, R.string.call_answer), this::answer);
        answer.setTextColor(getColor(R.color.evsalio_on_navy));
        answer.setBackgroundResource(R.drawable.evsalio_button_answer);
        decline = button(root, NativeLocale.text(this, R.string.call_decline), this::decline);
        decline.setTextColor(getColorStateList(R.color.evsalio_danger_text));
        decline.setBackgroundResource(R.drawable.evsalio_button_danger);
        button(root, NativeLocale.text(this, R.string.native_close), () -> finish());
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);
        // With pending work both buttons are hidden while the poll continues it; without it the
        // earlier attempt is taken as failed and a retry button is offered.
        if (foregroundHandoff) { if (pending) { status.setText(NativeLocale.text(this, R.string.call_opening));
            answer.setVisibility(View.GONE); decline.setVisibility(View.GONE);
        } else { retryControls(); status.setText(NativeLocale.text(this, R.string.call_answer_retry)); } }
    }
    /**
     * Adds a full-width button (-1 and -2 are MATCH_PARENT and WRAP_CONTENT) with a 48dp minimum
     * height and an 8dp top margin, and returns it so the caller can style it.
     */
    private Button button(LinearLayout root, String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(16);
        button.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = Math.round(8 * getResources().getDisplayMetrics().density); root.addView(button, params); return button;
    }
    @Override protected void onResume() {
        // A null answer button means onCreate returned before building the UI.
        super.onResume(); if (ticket == null || answer == null) { finish(); return; } resumed = true;
        CallNotifications.listen(changed);
        // Removing before posting keeps a fast pause and resume from running two poll chains.
        ui.removeCallbacks(poll); ui.post(poll);
    }
    @Override protected void onPause() {
        // Clearing resumed first makes already queued callbacks stop on their own checks.
        resumed = false; ui.removeCallbacks(poll); CallNotifications.unlisten(changed); super.onPause();
    }
    @Override protected void onSaveInstanceState(Bundle out) {
        // An interrupted claim or unlock also counts as pending, so after recreation it restarts
        // as an answer.
        out.putBoolean("answer_pending", answerOnResume || busy || unlocking);
        out.putBoolean("foreground_handoff", foregroundHandoff);
        if (pendingNonce != null) out.putString("launch_nonce", pendingNonce); super.onSaveInstanceState(out);
    }
    private boolean alive() { return !destroyed && !ended && ticket != null && ticket.valid(); }
    private boolean running() { return alive() && resumed; }
    /**
     * A missing local record, a declined flag, or any exception while reading it all count as
     * ended.
     */
    private boolean locallyEnded() {
        try {
            JSONObject local = CallCoordinator.local(this, ticket);
            return local == null || local.optBoolean("declined");
        } catch (Exception unavailable) { return true; }
    }
    /**
     * With the keyguard locked, it disables answer and asks for dismissal. On success it claims or
     * opens at once if resumed, and otherwise leaves it to the poll. Cancel and error both go to
     * unlockFailed.
     */
    private void answer() {
        if (!running() || busy || unlocking) return;
        if (locallyEnded()) { expired(); return; }
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            unlocking = true; answer.setEnabled(false);
            status.setText(NativeLocale.text(this, R.string.call_unlock_required));
            keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() { ui.post(() -> {
                    unlocking = false; if (!alive()) return;
                    // When not resumed yet, the poll picks the answer up after resume.
                    answerOnResume = true; if (resumed) { answerOnResume = false;
                        if (pendingNonce != null) openClaim(); else claim(); } }); }
                @Override public void onDismissCancelled() { ui.post(() -> unlockFailed()); }
                @Override public void onDismissError() { ui.post(() -> unlockFailed()); }
            });
            return;
        }
        // A nonce from an earlier claim is opened rather than claiming again.
        if (pendingNonce != null) openClaim(); else claim();
    }
    /**
     * Returns true only when the start succeeded and finish was called; false leaves the screen to
     * be built.
     */
    private boolean returnToApp() {
        try {
            startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish(); return true;
        } catch (RuntimeException unavailable) { return false; }
    }
    /**
     * In handoff mode the answer button becomes a retry-connection button and decline stays
     * hidden.
     */
    private void retryControls() { answer.setEnabled(true); decline.setEnabled(true);
        if (foregroundHandoff) { answer.setText(NativeLocale.text(this, R.string.retry_connection));
            answer.setVisibility(View.VISIBLE); decline.setVisibility(View.GONE); } }
    private void unlockFailed() {
        // Clearing answerOnResume keeps the poll from asking for unlock again on its own.
        unlocking = false; answerOnResume = false; if (!alive()) return;
        retryControls(); status.setText(NativeLocale.text(this, R.string.call_unlock_required)); }
    private void claim() {
        if (!running() || busy || unlocking) return;
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // If the device locked again, answer() handles the dismissal and calls back here.
        if (keyguard != null && keyguard.isKeyguardLocked()) { answer(); return; }
        if (locallyEnded()) { expired(); return; }
        busy = true; answer.setEnabled(false); decline.setEnabled(false);
        status.setText(NativeLocale.text(this, R.string.call_opening));
        // The finally block calls CallCoordinator.schedule after every attempt, whether it
        // succeeded or failed.
        network.execute(() -> {
            try {
                String nonce = CallCoordinator.answerLaunch(this, ticket, this::alive);
                ui.post(() -> { busy = false; if (!alive()) return;
                    // A null nonce ends the screen at once, without showing the ended text.
                    if (nonce == null) { ended = true; finish(); return; }
                    // When paused, the nonce waits for the poll after the next onResume.
                    pendingNonce = nonce; if (resumed) openClaim(); });
            } catch (Exception unavailable) {
                ui.post(() -> { busy = false; if (!alive()) return;
                    String reason = unavailable instanceof NativeApi.Failure
                            ? ((NativeApi.Failure) unavailable).reason : "";
                    // This flag marks server reasons that can be retried. Those are never treated
                    // as expired, even with status 409 or 410.
                    boolean retryable = "NATIVE_CLAIM_EXPIRED".equals(reason)
                            || "NATIVE_IN_PROGRESS".equals(reason) || "claim_response_expired".equals(reason);
                    if ("NATIVE_CLAIM_EXPIRED".equals(reason))
                        CallCoordinator.resetExpiredChoice(this, ticket);
                    // For example, a Failure with status 410 and an unlisted reason ends the call.
                    // Status 409 with NATIVE_IN_PROGRESS instead shows retry controls and "[domain
                    // / RETRY]".
                    if (!retryable && unavailable instanceof NativeApi.Failure
                            && (((NativeApi.Failure) unavailable).status == 409
                            || ((NativeApi.Failure) unavailable).status == 410)) {
                        expired(); return; }
                    answerOnResume = false; retryControls();
                    status.setText(NativeLocale.text(this, R.string.call_answer_retry) + "\n[" +
                            ticket.domain + " / " + failureCode(unavailable) + "]"); });
            } finally { CallCoordinator.schedule(this, ticket); }
        });
    }
    /**
     * Maps a failure to a short label. Server failures are checked first, then
     * SocketTimeoutException and SSLException ahead of IOException, since both are subclasses of
     * it. For example, status 503 with an empty diagnostic, reference and server release gives
     * "HTTP 503".
     */
    static String failureCode(Exception unavailable) {
        if (unavailable instanceof NativeApi.Failure) {
            NativeApi.Failure failure = (NativeApi.Failure) unavailable;
            // "claim_response_expired" is neither equal to "claim_response" nor starts with
            // "response_", so it reaches the RETRY check below.
            if ("claim_response".equals(failure.reason)
                    || failure.reason.startsWith("response_")) return "RESPONSE";
            if ("NATIVE_CLAIM_EXPIRED".equals(failure.reason)
                    || "NATIVE_IN_PROGRESS".equals(failure.reason)
                    || "claim_response_expired".equals(failure.reason)) return "RETRY";
            return "HTTP " + failure.status + (failure.diagnostic.isEmpty() ? "" :
                    " / " + failure.diagnostic) + (failure.reference.isEmpty() ? "" :
                    " / " + failure.reference)
                    + (failure.serverRelease.isEmpty() ? "" : " / server " + failure.serverRelease);
        }
        if (unavailable instanceof SocketTimeoutException) return "TIMEOUT";
        if (unavailable instanceof SSLException) return "TLS";
        if (unavailable instanceof IOException) return "NETWORK";
        return "LOCAL";
    }
    /**
     * Sends the domain and nonce to MainActivity. The nonce is cleared only after startActivity
     * returns, so a failed start keeps it for retry.
     */
    private void openClaim() {
        if (!running() || pendingNonce == null) return;
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // The nonce is kept; pressing retry goes through answer(), which unlocks first and then
        // opens it.
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            retryControls(); status.setText(NativeLocale.text(this, R.string.call_unlock_required)); return; }
        if (locallyEnded()) { expired(); return; }
        try {
            startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("evsalio_call_launch_domain", ticket.domain)
                    .putExtra("evsalio_call_launch_nonce", pendingNonce));
            pendingNonce = null; ended = true; finish();
        } catch (RuntimeException unavailable) {
            retryControls(); status.setText(NativeLocale.text(this, R.string.call_answer_retry) + "\n[" +
                    ticket.domain + " / OPEN]"); }
    }
    /**
     * Allowed during unlock but not during a claim; if enqueueing throws, the screen stays open
     * with a DECLINE code.
     */
    private void decline() { if (!running() || busy) return;
        try { CallActionReceiver.enqueue(this, ticket); ended = true; finish(); }
        catch (RuntimeException unavailable) { status.setText(NativeLocale.text(
                this, R.string.call_answer_retry) + "\n[" + ticket.domain + " / DECLINE]"); } }
    /**
     * Only the first call acts; later calls return on ended. Without a built UI it finishes
     * immediately.
     */
    private void expired() { if (destroyed || ended) return; ended = true;
        if (ticket != null) CallNotifications.cancel(this, ticket);
        if (answer == null || decline == null || status == null) { finish(); return; }
        answerOnResume = false;
        answer.setEnabled(false); decline.setEnabled(false);
        // The poll is removed so it cannot fire again; the 1.2 s finish is dropped if onDestroy
        // clears the handler first.
        status.setText(NativeLocale.text(this, R.string.call_ended)); ui.removeCallbacks(poll); ui.postDelayed(() -> finish(), 1200); }
    @Override protected void onDestroy() {
        destroyed = true;
        CallNotifications.unlisten(changed);
        // Clears the poll, any delayed finish and any queued results, and interrupts an in-flight
        // claim.
        ui.removeCallbacksAndMessages(null); network.shutdownNow(); super.onDestroy();
    }
}
