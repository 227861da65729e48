/*
 * Records and reports evidence of push reception per surface, where "private" selects
 * PrivateNativeState and any other surface selects NativeState. fcm and posted stamp timestamps
 * into the state's reception_diagnostics record under the surface's lock, after checking that the
 * caller's generation and binding match the active registration. describe reads the record back
 * into a Dutch or English text. The record carries its own binding and generation, so once the
 * active native_id or generation changes it is ignored and then replaced.
 */
package nl.evsalio.home;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

final class ReceptionDiagnostics {
    private ReceptionDiagnostics() {}

    /**
     * read, write and lock share one mapping: only "private" selects the private store.
     */
    private static JSONObject read(Context context, String surface) throws Exception {
        return "private".equals(surface)
            ? new PrivateNativeState(context).read()
            : new NativeState(context).read();
    }

    private static void write(Context context, String surface, JSONObject state) throws Exception {
        if ("private".equals(surface)) new PrivateNativeState(context).write(state);
        else new NativeState(context).write(state);
    }

    private static Object lock(String surface) {
        return "private".equals(surface) ? PrivateNativeState.LOCK : NativeState.LOCK;
    }

    /**
     * The record belongs to the current registration when NativePolicy.current accepts its
     * generation and binding against the state's generation and active native_id. A missing active
     * record or diagnostics record gives false.
     */
    private static boolean same(JSONObject state, JSONObject current) {
        JSONObject active = state.optJSONObject("active");
        return active != null && current != null && NativePolicy.current(
            current.optLong("generation", -1L), state.optLong("generation", -1L),
            current.optString("binding"), active.optString("native_id"));
    }

    /**
     * Returns the diagnostics object to mutate, attached to state. A stale or absent record is
     * replaced by a fresh one holding only binding and generation, which drops old timestamps.
     * Returns null without a valid native_id. The caller must write the state for the change to
     * persist.
     */
    private static JSONObject record(JSONObject state) throws Exception {
        JSONObject active = state.optJSONObject("active");
        if (active == null || !NativePolicy.id(active.optString("native_id"))) return null;
        JSONObject current = state.optJSONObject("reception_diagnostics");
        if (!same(state, current)) current = new JSONObject()
            .put("binding", active.getString("native_id"))
            .put("generation", state.getLong("generation"));
        state.put("reception_diagnostics", current);
        return current;
    }

    /**
     * Surfaces rejected by CallPolicy.domain are ignored. Stores fcm_at in seconds and the
     * delivered priority flag, only for an enabled active record whose generation and binding
     * match. All errors are swallowed.
     */
    static void fcm(Context context, String surface, long generation, String binding, boolean high) {
        if (!CallPolicy.domain(surface)) return;
        try { synchronized (lock(surface)) {
            JSONObject state = read(context, surface);
            JSONObject active = state.optJSONObject("active");
            if (active == null || !active.optBoolean("enabled")
                    || !NativePolicy.current(generation, state.optLong("generation", -1L),
                        binding, active.optString("native_id"))) return;
            JSONObject current = record(state);
            if (current == null) return;
            current.put("fcm_at", System.currentTimeMillis() / 1000).put("fcm_high", high);
            write(context, surface, state);
        } } catch (Exception ignored) {}
    }

    /**
     * Records only the kinds call, check and notice. It changes the given state in memory;
     * persisting it is up to the caller.
     */
    static void posted(JSONObject state, String kind) {
        if (!"call".equals(kind) && !"check".equals(kind) && !"notice".equals(kind)) return;
        try { JSONObject current = record(state);
            if (current != null) current.put("notification_at", System.currentTimeMillis() / 1000)
                .put("notification_kind", kind);
        } catch (Exception ignored) {}
    }

    /**
     * Unlike fcm, this does not require the active record to be enabled.
     */
    static void posted(Context context, String surface, long generation, String binding, String kind) {
        if (!CallPolicy.domain(surface)) return;
        try { synchronized (lock(surface)) {
            JSONObject state = read(context, surface);
            JSONObject active = state.optJSONObject("active");
            if (active == null || !NativePolicy.current(generation, state.optLong("generation", -1L),
                    binding, active.optString("native_id"))) return;
            posted(state, kind); write(context, surface, state);
        } } catch (Exception ignored) {}
    }

    /**
     * Converts seconds to milliseconds for Date; formatted as a short date with a medium time in
     * the default locale.
     */
    private static String date(long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
            .format(new Date(seconds * 1000));
    }

    static String describe(Context context, String surface) {
        StringBuilder out = new StringBuilder(NativeLocale.word(context, "Ontvangstbewijs op dit toestel",
            "Reception evidence on this device"));
        try {
            JSONObject state = read(context, surface);
            JSONObject current = state.optJSONObject("reception_diagnostics");
            // A stale record is treated as absent, so evidence from an earlier binding or
            // generation is never shown.
            if (!same(state, current)) current = null;
            // Zero stands for "not recorded", both when no record exists and when a field is
            // missing.
            long fcm = current == null ? 0 : current.optLong("fcm_at");
            long shown = current == null ? 0 : current.optLong("notification_at");
            if (fcm <= 0) out.append(NativeLocale.word(context,
                "\nEchte push ontvangen: nog niet vastgelegd voor deze koppeling.",
                "\nActual push received: not yet recorded for this binding."));
            else out.append(NativeLocale.word(context, "\nEchte push ontvangen: ", "\nActual push received: "))
                .append(date(fcm))
                .append(current.optBoolean("fcm_high")
                    ? NativeLocale.word(context, " \u00b7 hoge geleverde prioriteit.",
                        " \u00b7 delivered with high priority.")
                    : NativeLocale.word(context, " \u00b7 gewone geleverde prioriteit.",
                        " \u00b7 delivered with normal priority."));
            if (shown <= 0) out.append(NativeLocale.word(context,
                "\nNieuwe oproep-/testmelding aan Android aangeboden: nog niet vastgelegd.",
                "\nNew call/test notification submitted to Android: not yet recorded."));
            else out.append(NativeLocale.word(context, "\nNieuwe oproep-/testmelding aan Android aangeboden: ",
                "\nNew call/test notification submitted to Android: ")).append(date(shown)).append('.');
        } catch (Exception ignored) {
            // A read failure replaces the evidence lines, and the closing caveat is still
            // appended.
            out.append(NativeLocale.word(context, "\nOntvangstbewijs kan nu niet worden gelezen.",
                "\nReception evidence cannot be read right now."));
        }
        return out.append(NativeLocale.word(context,
            "\nEen controle terwijl de app open is telt niet als pushontvangst. Aangeboden aan Android bewijst geen hoorbare bel of zichtbaar oproepscherm.",
            "\nA refresh while the app is open does not count as push reception. Submission to Android does not prove an audible bell or a visible call screen."))
            .toString();
    }
}
