/*
 * Picks the incoming call, if any, to offer in an in-app banner while the activity is in the
 * foreground, and keeps that choice current. foreground(true) registers with CallNotifications and
 * starts a poll that every REFRESH_MS renders from the home and private native state and starts a
 * background sync. render picks the visible call with the earliest expiry for the View; open loads
 * its base URL and hide suppresses it until it expires. version and refreshVersion are bumped on
 * each lifecycle or page change, so stale syncs are discarded, and shownVersion does the same for
 * stale button presses.
 */
package nl.evsalio.home;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

final class ForegroundCalls {
    interface View {
        void post(Runnable action);
        void later(Runnable action, long delay);
        void remove(Runnable action);
        void ownership(String activeKey, String mediaKey);
        void showOpen(CallTicket ticket, String kind, Runnable open, Runnable ignore);
        void failed();
        void dismiss();
    }

    static final long REFRESH_MS = 4_000;

    private final Context context;
    private final View view;
    private final BooleanSupplier ready;
    private final BooleanSupplier managed;
    private final Predicate<String> load;
    private final Executor network;
    /**
     * Maps a ticket identity to that ticket's expiry in epoch seconds; the call stays hidden until
     * then, and render prunes expired entries.
     */
    private final Map<String, Long> hidden = new ConcurrentHashMap<>();
    private volatile boolean foreground;
    private volatile boolean destroyed;
    /**
     * version ties work to the current foreground and page state; refreshVersion also rises with
     * each refresh, so only the newest sync counts as current.
     */
    private volatile long version;
    private volatile long refreshVersion;
    /**
     * Blocks overlapping syncs; it is reset only in the posted completion or when the executor
     * rejects the task.
     */
    private boolean refreshing;
    private CallTicket shown;
    /**
     * Rises on every clear and every new banner, so a button callback carrying an older token does
     * nothing.
     */
    private long shownVersion;

    /**
     * Tickets with equal fields give equal keys even when they are distinct objects.
     */
    private static String identity(CallTicket ticket) {
        return ticket.domain + ':' + ticket.link + ':' + ticket.generation + ':'
                + ticket.event + ':' + ticket.call;
    }
    /**
     * Handed to CallNotifications; it answers true only while in the foreground, not destroyed,
     * ready and with a valid ticket.
     */
    private final Predicate<CallTicket> presenter = ticket ->
            foregroundReady() && ticket != null && ticket.valid();
    /**
     * Re-renders on the View's thread whenever CallNotifications signals a change.
     */
    private final Runnable changed = () -> ForegroundCalls.this.view.post(this::render);
    /**
     * Reschedules itself and stops once foreground drops or destroy runs; foreground removes it
     * before posting a new one, so two loops never run.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!foreground || destroyed) return;
            render();
            refresh();
            view.later(this, REFRESH_MS);
        }
    };

    ForegroundCalls(Context context, View view, BooleanSupplier ready,
            BooleanSupplier managed, Predicate<String> load) {
        // Two threads and a queue of four; a task beyond those is rejected with an exception,
        // which refresh catches.
        this(context, view, ready, managed, load, new ThreadPoolExecutor(2, 2,
                10L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4)));
    }

    ForegroundCalls(Context context, View view, BooleanSupplier ready,
            BooleanSupplier managed, Predicate<String> load, Executor network) {
        this.context = context;
        this.view = view;
        this.ready = ready;
        this.managed = managed;
        this.load = load;
        this.network = network;
    }

    private boolean foregroundReady() {
        return foreground && !destroyed && ready.getAsBoolean();
    }

    private boolean current(long token) {
        return foreground && !destroyed && version == token;
    }

    /**
     * leavingForeground runs before the flag flips. Both versions are bumped to stale in-flight
     * work, and the old poll and listener are removed before any new registration, so repeated
     * calls never stack them. Background hand-off happens only on a real true-to-false change.
     */
    void foreground(boolean active) {
        boolean was = foreground;
        if (was && !active) CallNotifications.leavingForeground();
        foreground = active;
        version++;
        refreshVersion++;
        view.remove(poll);
        CallNotifications.presenter(presenter, active && !destroyed);
        CallNotifications.unlisten(changed);
        view.ownership(null, null);
        if (active && !destroyed) {
            CallNotifications.listen(changed);
            render();
            view.post(poll);
        } else {
            clear();
            if (was) CallNotifications.background(context);
        }
    }

    /**
     * Stales in-flight syncs and drops the banner without re-rendering; pageReady brings it back.
     */
    void pageChanged() {
        version++;
        refreshVersion++;
        clear();
        view.ownership(null, null);
    }

    void pageReady() {
        if (foreground && !destroyed) {
            render();
            refresh();
        }
    }

    /**
     * Visible means valid, not hidden until a later second, with local data of kind audio or
     * video, not declined and not being answered; an exception counts as not visible. E.g. a
     * hidden expiry of 1000 suppresses the call while the current epoch second is below 1000.
     */
    private boolean visible(CallTicket ticket) {
        if (ticket == null || !ticket.valid()) return false;
        Long expiry = hidden.get(identity(ticket));
        if (expiry != null && expiry > System.currentTimeMillis() / 1000L) return false;
        try {
            JSONObject intent = CallCoordinator.local(context, ticket);
            return intent != null && !intent.optBoolean("declined")
                    && !CallCoordinator.answering(ticket.state(context), ticket)
                    && ("audio".equals(intent.optString("kind"))
                    || "video".equals(intent.optString("kind")));
        } catch (Exception e) {
            return false;
        }
    }

    private void render() {
        if (!foregroundReady()) {
            clear();
            return;
        }
        hidden.entrySet().removeIf(entry ->
                entry.getValue() <= System.currentTimeMillis() / 1000L);
        // When managed is true no banner is shown, yet each ticket is still reported through
        // CallNotifications.presented.
        boolean active = managed.getAsBoolean();
        CallTicket best = null;
        String bestKind = "audio";
        // Home is scanned before private; a failure reading one domain skips only that domain.
        for (String domain : new String[]{"home", "private"}) {
            try {
                JSONObject snapshot = "home".equals(domain)
                        ? new NativeState(context).read()
                        : new PrivateNativeState(context).read();
                JSONObject calls = snapshot.optJSONObject("calls");
                if (calls == null) continue;
                for (Iterator<String> keys = calls.keys(); keys.hasNext();) {
                    JSONObject intent = calls.optJSONObject(keys.next());
                    CallTicket ticket = CallTicket.from(intent);
                    // An entry must belong to the domain it was stored under and have local data.
                    if (ticket == null || !domain.equals(ticket.domain)
                            || CallCoordinator.local(context, ticket) == null) continue;
                    if (intent.optBoolean("declined")) continue;
                    CallNotifications.presented(context, ticket);
                    if (active || !visible(ticket)) continue;
                    // The earliest expiry wins and ties go to the smaller identity string, so the
                    // pick does not depend on JSON key order; expiries 50 and 40 choose 40.
                    if (best == null || ticket.expires < best.expires
                            || (ticket.expires == best.expires
                            && identity(ticket).compareTo(identity(best)) < 0)) {
                        best = ticket;
                        bestKind = intent.optString("kind");
                    }
                }
            } catch (Exception ignored) {}
        }
        if (active || best == null) {
            clear();
            return;
        }
        // showOpen runs again only when the chosen call changes or the shown one stopped being
        // visible, so each poll does not rebuild the banner.
        if (shown == null || !identity(shown).equals(identity(best))
                || !visible(shown)) {
            clear();
            shown = best;
            // The token and ticket are captured so the buttons act only on this exact banner.
            long token = ++shownVersion;
            CallTicket selected = best;
            view.showOpen(selected, bestKind,
                    () -> open(selected, token), () -> hide(selected, token));
        }
    }

    private void clear() {
        shown = null;
        // Makes any button callback from the dismissed banner a no-op.
        shownVersion++;
        view.dismiss();
    }

    /**
     * Everything is rechecked at click time since state may have changed; shown == ticket compares
     * object identity.
     */
    private boolean selected(CallTicket ticket, long token) {
        return foregroundReady() && !managed.getAsBoolean()
                && shownVersion == token && shown == ticket && visible(ticket);
    }

    private void hide(CallTicket ticket, long token) {
        if (shown != ticket || shownVersion != token) return;
        // At 128 entries the map is emptied before adding, so calls hidden earlier can show again.
        if (hidden.size() >= 128) hidden.clear();
        hidden.put(identity(ticket), ticket.expires);
        clear();
        // Posted rather than called directly, so the next candidate appears after the click
        // handler returns.
        view.post(this::render);
    }

    /**
     * selected is checked again after reading local data, so a change meanwhile cancels the open.
     * A successful load hides the call; a false result shows the retry text, and an exception does
     * so only if the banner is still current.
     */
    private void open(CallTicket ticket, long token) {
        if (!selected(ticket, token)) return;
        try {
            JSONObject local = CallCoordinator.local(context, ticket);
            String base = local == null ? null : local.optString("base");
            if (local == null || local.optBoolean("declined")
                    || !CallPolicy.base(base, ticket.domain)
                    || !selected(ticket, token)) return;
            if (load.test(base)) hide(ticket, token); else view.failed();
        } catch (Exception e) {
            if (selected(ticket, token)) view.failed();
        }
    }

    /**
     * Captures version and a fresh refreshVersion marker; busy holds only while neither changes
     * and the activity stays in the foreground. Home then private sync run in turn on the
     * executor, each under its own CallCoordinator lock, and a failure in one still lets the other
     * run.
     */
    private void refresh() {
        if (refreshing || !foregroundReady()) return;
        refreshing = true;
        long token = version;
        long marker = ++refreshVersion;
        BooleanSupplier busy = () -> current(token) && refreshVersion == marker;
        try {
            network.execute(() -> {
                try {
                    synchronized (CallCoordinator.HOME_SYNC) {
                        JSONObject sync = NativeEngine.sync(context, "", "", busy);
                        // Results are applied only while busy still holds.
                        if (sync != null && busy.getAsBoolean())
                            NativeEngine.showEvents(context, sync, busy);
                    }
                } catch (Exception ignored) {}
                try {
                    synchronized (CallCoordinator.PRIVATE_SYNC) {
                        JSONObject sync = PrivateNativeEngine.sync(context, "", busy);
                        if (sync != null && busy.getAsBoolean()) {
                            CallNotifications.reconcile(context,
                                    "private", sync, busy);
                            PrivateDataNotifications.reconcile(context, sync, busy);
                        }
                    }
                } catch (Exception ignored) {}
                // Back on the View's thread, refreshing is reset even when stale, so a later poll
                // can start a new sync; only a current result re-renders.
                view.post(() -> {
                    refreshing = false;
                    if (busy.getAsBoolean()) {
                        view.ownership(null, null);
                        render();
                    }
                });
            });
        } catch (RuntimeException ignored) {
            refreshing = false;
            view.ownership(null, null);
        }
    }

    /**
     * One-way: destroyed stays true, so a later foreground(true) no longer registers or polls.
     * shutdownNow stops the pool only when the executor is an ExecutorService, as the default one
     * is.
     */
    void destroy() {
        destroyed = true;
        foreground = false;
        version++;
        refreshVersion++;
        CallNotifications.presenter(presenter, false);
        CallNotifications.unlisten(changed);
        view.remove(poll);
        clear();
        view.ownership(null, null);
        if (network instanceof ExecutorService service) service.shutdownNow();
    }
}
