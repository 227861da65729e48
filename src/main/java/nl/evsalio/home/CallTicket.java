/*
 * An immutable call ticket (domain, link, event, call, generation, expiry) that is read from JSON,
 * Intent extras or WorkManager Data and written back under the same keys by json(), intent() and
 * data(). Each reader returns null unless CallPolicy.ticket accepts the values at the current
 * time. The domain picks PrivateNativeState or NativeState for the lock, reads and writes.
 * current() checks the ticket against that stored state.
 */
package nl.evsalio.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;

import org.json.JSONObject;

final class CallTicket {
  final String domain;
  final String link;
  final String event;
  final String call;
  final long generation;
  final long expires;

  CallTicket(String domain, String link, String event, String call, long generation, long expires) {
    this.domain = domain;
    this.link = link;
    this.event = event;
    this.call = call;
    this.generation = generation;
    this.expires = expires;
  }

  /**
   * Missing keys read as empty strings, and a missing generation reads as -1, so an incomplete
   * object fails validation and yields null.
   */
  static CallTicket from(JSONObject item) {
    if (item == null) return null;
    CallTicket value = new CallTicket(item.optString("domain"), item.optString("link"), item.optString("event"),
        item.optString("call"), item.optLong("generation", -1), item.optLong("expires"));
    return value.valid() ? value : null;
  }

  /**
   * Any runtime failure while reading extras yields null instead of an exception.
   */
  static CallTicket from(Intent intent) {
    if (intent == null) return null;
    try {
      CallTicket value = new CallTicket(intent.getStringExtra("call_domain"), intent.getStringExtra("call_link"),
          intent.getStringExtra("call_event"), intent.getStringExtra("call_id"),
          intent.getLongExtra("call_generation", -1), intent.getLongExtra("call_expires", 0));
      return value.valid() ? value : null;
    } catch (RuntimeException error) {
      return null;
    }
  }

  static CallTicket from(Data input) {
    CallTicket value = new CallTicket(input.getString("call_domain"), input.getString("call_link"),
        input.getString("call_event"), input.getString("call_id"), input.getLong("call_generation", -1),
        input.getLong("call_expires", 0));
    return value.valid() ? value : null;
  }

  /**
   * Validity uses the wall clock in seconds, so a ticket accepted earlier turns invalid once its
   * expiry passes; callers re-check it rather than relying on the reader's result.
   */
  boolean valid() {
    return CallPolicy.ticket(domain, link, event, call, generation, expires, System.currentTimeMillis() / 1000);
  }

  boolean matches(JSONObject item) {
    return item != null && CallPolicy.sameCall(domain, link, event, call, generation,
        item.optString("domain"), item.optString("link"), item.optString("event"),
        item.optString("call"), item.optLong("generation", -1));
  }

  /**
   * Returns the shared static lock of the domain's state class, so a read-modify-write through
   * state() and write() can be guarded against other users of the same store.
   */
  Object lock() {
    return "private".equals(domain) ? PrivateNativeState.LOCK : NativeState.LOCK;
  }

  JSONObject state(Context context) throws Exception {
    return "private".equals(domain) ? new PrivateNativeState(context).read() : new NativeState(context).read();
  }

  void write(Context context, JSONObject state) throws Exception {
    if ("private".equals(domain)) new PrivateNativeState(context).write(state);
    else new NativeState(context).write(state);
  }

  /**
   * A ticket is current only if it is still valid, the stored generation and active native_id pass
   * NativePolicy.current against the ticket, and the domain's engine agrees. Home additionally
   * needs NativeState.current and a local check with the API cookies. Any failure while reading
   * gives false.
   */
  boolean current(Context context) {
    if (!valid()) return false;
    try {
      JSONObject state = state(context);
      JSONObject active = state.optJSONObject("active");
      if (active == null || !NativePolicy.current(generation, state.optLong("generation", -1), link, active.optString("native_id")))
        return false;
      if ("private".equals(domain)) return PrivateNativeEngine.current(context, active, generation);
      NativeState home = new NativeState(context);
      return home.current(generation, link) && NativeEngine.localCurrent(context, active, generation, NativeApi.cookies());
    } catch (Exception error) {
      return false;
    }
  }

  JSONObject json() throws Exception {
    return new JSONObject().put("domain", domain).put("link", link).put("event", event)
        .put("call", call).put("generation", generation).put("expires", expires);
  }

  /**
   * The data URI carries every identifying field plus the action. Intent.filterEquals compares
   * action and data, so intents for different tickets or actions stay distinct.
   */
  Intent intent(Context context, Class<?> receiver, String action) {
    return new Intent(context, receiver)
        .setAction("nl.evsalio.CALL." + action)
        .setData(Uri.parse("evsalio-call://" + domain + "/" + link + "/"
            + generation + "/" + event + "/" + call + "/" + action))
        .putExtra("call_domain", domain).putExtra("call_link", link).putExtra("call_event", event)
        .putExtra("call_id", call).putExtra("call_generation", generation)
        .putExtra("call_expires", expires).putExtra("call_action", action);
  }

  Data data() {
    return new Data.Builder().putString("call_domain", domain).putString("call_link", link)
        .putString("call_event", event).putString("call_id", call)
        .putLong("call_generation", generation).putLong("call_expires", expires).build();
  }

  /**
   * The tag uses only domain and event, so tickets with different calls or generations for the
   * same event share a tag.
   */
  String tag() {
    return "call:" + domain + ":" + event;
  }
}
