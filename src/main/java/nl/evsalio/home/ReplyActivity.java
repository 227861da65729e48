/*
 * Shows a screenshot-blocked screen for writing or tracking a reply to one event, bound to the
 * link, event and local generation given in the launching intent. onResume either asks for the
 * keyguard to be dismissed or calls load. On one background thread, load fetches a stored record
 * or a fresh snapshot, then renders the record view or the compose form on the main thread. Each
 * background task carries a ticket copied from sequence, and its result is dropped once sequence
 * has moved on. busy stops tasks from overlapping, and a 1.5 second poll refreshes a shown record.
 */
package nl.evsalio.home;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplyActivity extends ComponentActivity {
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private LinearLayout body;
  private EditText input;
  private JSONObject snapshot;
  private JSONObject record;
  private String link;
  private String event;
  private String request;
  /**
   * Set to -1 when the extra is missing, which onCreate rejects.
   */
  private long generation;
  private boolean busy;
  /**
   * Volatile because the network thread compares it with its ticket, inside send and through the
   * freshness supplier given to ReplyCoordinator.snapshot.
   */
  private volatile long sequence;
  private volatile boolean resumed;
  private volatile boolean destroyed;
  /**
   * Holds typed text across pauses and failed saves, because the EditText is rebuilt and does not
   * save its own state.
   */
  private String draft = "";
  /**
   * State shown by the last renderRecord, so loadRecord(false) can skip redrawing when nothing
   * changed.
   */
  private String lastState = "";

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE keeps reply text out of screenshots and off non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    var intent = getIntent();
    link = intent.getStringExtra("reply_link");
    event = intent.getStringExtra("reply_event");
    generation = intent.getLongExtra("reply_generation", -1L);
    request = intent.getStringExtra("reply_request");
    // request is optional and is null for a new reply, but any id that is present must pass
    // NativePolicy.id. Finishing here leaves body null, which onResume also treats as a reason to
    // finish.
    if (!NativePolicy.id(link) || !NativePolicy.id(event) || generation < 0
        || (request != null && !NativePolicy.id(request))) { finish(); return; }
    var scroll = new ScrollView(this);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    // Converts 20 dp to pixels; at density 2.0 the padding is 40 px.
    var pad = (int) (20 * getResources().getDisplayMetrics().density);
    body.setPadding(pad, pad, pad, pad);
    body.setBackgroundColor(getColor(R.color.evsalio_background));
    scroll.addView(body);
    setContentView(scroll);
    // Starts with the unlock prompt; content loads only from onResume.
    locked();
  }

  private boolean unlocked() {
    var guard = getSystemService(KeyguardManager.class);
    // Both the keyguard and the device lock must be off, and a missing KeyguardManager counts as
    // locked.
    return guard != null && !guard.isKeyguardLocked() && !guard.isDeviceLocked();
  }

  /**
   * Checked before every render, in every click handler and again when each posted result arrives.
   */
  private boolean interactive() { return resumed && !destroyed && unlocked(); }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    if (body == null) { finish(); return; }
    if (!unlocked()) {
      locked();
      var guard = getSystemService(KeyguardManager.class);
      if (guard != null)
        guard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
          // The success callback can arrive after a pause, so it rechecks interactive on the main
          // thread before loading.
          @Override public void onDismissSucceeded() { ui.post(() -> { if (interactive()) load(); }); }
        });
    } else load();
    // Removing before posting keeps a single poll chain however often onResume runs.
    ui.removeCallbacks(poll);
    ui.postDelayed(poll, 1500);
  }
  @Override protected void onPause() {
    resumed = false;
    // Bumping sequence makes results of work still running stale. Clearing snapshot means send
    // cannot use data fetched before the pause, and resume fetches a new one.
    sequence++;
    busy = false;
    snapshot = null;
    if (input != null) draft = input.getText().toString();
    locked();
    ui.removeCallbacks(poll);
    super.onPause();
  }
  @Override protected void onDestroy() {
    destroyed = true;
    sequence++;
    ui.removeCallbacksAndMessages(null);
    // Drops every queued post, including the poll, and interrupts the running network task.
    network.shutdownNow();
    super.onDestroy();
  }

  /**
   * Ends its own chain once the screen is not interactive, and onResume restarts it. It passes
   * false, so the view is redrawn only when the record state changes.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (!interactive()) return;
      if (record != null && !busy) loadRecord(false);
      ui.postDelayed(this, 1500);
    }
  };

  private void clear() {
    // Dropping the reference makes quick-reply buttons and send do nothing once the form is gone.
    input = null;
    body.removeAllViews();
    label("Evsalio Home", 24);
  }
  private void label(String text, int size) {
    var item = new TextView(this);
    item.setText(text);
    item.setTextSize(size);
    item.setTextColor(getColor(R.color.evsalio_text));
    item.setPadding(0, 8, 0, 12);
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
    body.addView(item, new LinearLayout.LayoutParams(-1, -2));
  }

  private void label(int copy) { label(NativeLocale.text(this, copy), 16); }
  private Button button(int copy, Runnable action) { return button(NativeLocale.text(this, copy), action); }

  private Button button(String copy, Runnable action) {
    var item = new Button(this);
    item.setText(copy);
    item.setAllCaps(false);
    item.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
    // A tap that lands while the screen is paused or locked does nothing.
    item.setOnClickListener(view -> { if (interactive()) action.run(); });
    body.addView(item, new LinearLayout.LayoutParams(-1, -2));
    return item;
  }

  private void locked() {
    if (body == null) return;
    clear();
    label(R.string.reply_unlock);
  }

  private void unavailable(int copy) {
    if (!interactive()) return;
    clear();
    label(copy);
    button(R.string.reply_check, this::load);
    button(R.string.native_close, this::finish);
  }

  private void load() {
    if (!interactive() || busy) return;
    busy = true;
    // The pre-increment gives this call its own ticket, so any later load, send or pause makes its
    // result stale.
    var ticket = ++sequence;
    clear(); label(R.string.reply_checking);
    network.execute(() -> {
      try {
        var store = new ReplyStore(this);
        // Uses a known request id directly; otherwise it searches for a stored reply by link,
        // generation and event.
        var existing = NativePolicy.id(request) ? store.get(request) : store.existing(link, generation, event);
        // Runs after the lookup so a stale binding wins over a found record. 410 is below 500, so
        // it shows reply_unavailable.
        if (!ReplyCoordinator.local(this, link, generation)) throw new NativeApi.Failure(410);
        if (existing != null) {
          ui.post(() -> {
            if (ticket != sequence || !interactive()) return;
            busy = false;
            record = existing;
            request = existing.optString("request");
            renderRecord();
          });
        } else {
          // The supplier lets the sync give up once this call's ticket is stale or the screen
          // stops being interactive.
          var fresh = ReplyCoordinator.snapshot(this, link, generation, event, () -> ticket == sequence && interactive());
          ui.post(() -> {
            if (ticket != sequence || !interactive()) return;
            busy = false; snapshot = fresh; renderCompose();
          });
        }
      } catch (final Exception error) {
        ui.post(() -> { if (ticket == sequence && interactive()) { busy = false;
          // A Failure below 500, such as 410, shows reply_unavailable. A 503 or any other
          // exception shows reply_check_failed.
          unavailable(error instanceof NativeApi.Failure failure && failure.status < 500
              ? R.string.reply_unavailable : R.string.reply_check_failed); } });
      }
    });
  }

  private void renderCompose() {
    if (!interactive() || snapshot == null) return;
    clear();
    label(R.string.reply_title);
    label(R.string.reply_scope);
    button(R.string.reply_open, this::openConversation);
    // _reply_event is the candidate that ReplyCoordinator.snapshot attached to the result.
    var replied = snapshot.optJSONObject("_reply_event");
    var actions = replied.optJSONObject("reply").optJSONArray("quick_replies");
    if (actions != null) for (var index = 0; index < actions.length(); ++index) {
      var action = actions.optJSONObject(index);
      if (action != null) {
        var label = action.optString("label");
        var text = action.optString("text");
        // Each quick reply replaces the input text and moves the cursor to the end, without
        // sending.
        button(label, () -> { if (input != null) { input.setText(text); input.setSelection(input.length()); } });
      }
    }
    input = new EditText(this);
    input.setTextColor(getColor(R.color.evsalio_text));
    input.setHint(NativeLocale.text(this, R.string.reply_message));
    input.setMinLines(3);
    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    // Caps the text at 2400 characters; ReplyPolicy.text still validates it on send.
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2_400) });
    input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    // Keeps the text out of autofill and saved view state; the draft field restores it instead.
    input.setSaveEnabled(false);
    input.setText(draft);
    body.addView(input, new LinearLayout.LayoutParams(-1, -2));
    button(R.string.reply_send, this::send);
    button(R.string.native_cancel, this::finish);
  }

  private void send() {
    if (!interactive() || busy || input == null || snapshot == null) return;
    var text = input.getText().toString();
    if (!ReplyPolicy.text(text)) { input.setError(NativeLocale.text(this, R.string.reply_length)); return; }
    // expected pins the snapshot that was shown, so the background check and the queued record use
    // the same data.
    busy = true; draft = text; var expected = snapshot; var ticket = ++sequence;
    clear(); label(R.string.reply_saving);
    network.execute(() -> {
      try {
        // Rechecks staleness on the network thread and that the snapshot is still the current
        // result. A 409 here ends in reply_save_failed.
        if (ticket != sequence || !interactive() || !NativeEngine.currentResult(this, expected)) throw new NativeApi.Failure(409);
        var saved = new ReplyStore(this).queue(expected, expected.getJSONObject("_reply_event"), text);
        // The record is saved before the worker is enqueued by its request id, and the
        // notification then shows the saved state.
        ReplyCoordinator.enqueue(this, saved.getString("request"));
        ReplyCoordinator.feedback(this, saved);
        ui.post(() -> {
          if (ticket != sequence || !interactive()) return;
          busy = false; record = saved; request = saved.optString("request"); snapshot = null; renderRecord();
        });
      } catch (final Exception error) { ui.post(() -> { if (ticket == sequence && interactive()) { busy = false; unavailable(R.string.reply_save_failed); } }); }
    });
  }

  private void renderRecord() {
    if (!interactive() || record == null) return;
    try {
      // The wire text is parsed JSON. A record whose link, generation or event differs from this
      // screen throws and shows reply_unavailable.
      var wire = new JSONObject(record.getString("wire"));
      if (!ReplyPolicy.wire(wire) || !link.equals(record.optString("link")) || generation != record.optLong("local_generation", -1)
          || !event.equals(record.optString("event"))) throw new Exception("binding");
      clear();
      label(R.string.reply_title);
      label(wire.getString("text"), 18);
      lastState = record.optString("state");
      label("sent".equals(lastState) ? R.string.reply_sent : "stopped".equals(lastState) ? R.string.reply_stopped
          : "queued".equals(lastState) ? R.string.reply_queued : R.string.reply_uncertain);
      button(R.string.reply_open, this::openConversation);
      // Retry and stop appear only while ReplyPolicy.recoverable accepts the record at the current
      // epoch second.
      if (ReplyPolicy.recoverable(record, System.currentTimeMillis() / 1000)) {
        // enqueue keeps any pending job with the same name, so repeated taps do not duplicate
        // work.
        button(R.string.reply_retry, () -> { ReplyCoordinator.enqueue(this, request); loadRecord(true); });
        button(R.string.reply_stop, this::stopRetries);
      }
      button(R.string.reply_check, () -> loadRecord(true));
      button(R.string.native_close, this::finish);
    } catch (Exception ignored) { unavailable(R.string.reply_unavailable); }
  }

  private void openConversation() {
    if (!interactive() || busy) return;
    try { startActivity(ReplyCoordinator.conversationIntent(this, link, generation, event)); }
    catch (Exception ignored) { unavailable(R.string.reply_unavailable); }
  }

  private void loadRecord(boolean render) {
    if (!interactive() || busy || !NativePolicy.id(request)) return;
    // Reuses the current sequence instead of incrementing it, so a poll does not cancel other
    // work; busy alone stops overlap.
    busy = true; var ticket = sequence; var wanted = request;
    network.execute(() -> {
      try {
        var fresh = new ReplyStore(this).get(wanted);
        var local = ReplyCoordinator.local(this, link, generation);
        ui.post(() -> {
          if (ticket != sequence || !interactive()) return;
          busy = false;
          // A vanished record or a stale binding clears record, which also ends polling.
          if (!local || fresh == null) { record = null; unavailable(R.string.reply_unavailable); return; }
          record = fresh;
          // An explicit check always redraws; a poll redraws only on a state change, such as
          // queued to sent.
          if (render || !lastState.equals(fresh.optString("state"))) renderRecord();
        });
      } catch (Exception ignored) { ui.post(() -> { if (ticket == sequence && interactive()) { busy = false; unavailable(R.string.reply_check_failed); } }); }
    });
  }

  private void stopRetries() {
    if (!interactive() || busy || record == null) return;
    // expected is the record on screen, passed to the store update that marks it stopped.
    busy = true; var expected = record; var ticket = ++sequence;
    network.execute(() -> {
      try {
        var stopped = new ReplyStore(this).update(expected, "stopped", false, null);
        // Cancels the worker by the same unique name that enqueue used.
        WorkManager.getInstance(this).cancelUniqueWork(ReplyCoordinator.name(request));
        ReplyCoordinator.feedback(this, stopped);
        ui.post(() -> { if (ticket != sequence || !interactive()) return; busy = false;
          // A null update result shows reply_unavailable; feedback does nothing when given null.
          if (stopped == null) { unavailable(R.string.reply_unavailable); return; }
          record = stopped; renderRecord(); });
      } catch (Exception ignored) { ui.post(() -> { if (ticket == sequence && interactive()) { busy = false; unavailable(R.string.reply_check_failed); } }); }
    });
  }
}
