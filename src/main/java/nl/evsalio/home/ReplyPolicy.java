/*
 * Validates the reply grant carried by an attention event, builds the outgoing reply_send request
 * from it, and checks stored requests and server receipts against the same fields. grant gates
 * request, which throws status 410 when any check fails. wire is the shape check that active and
 * receipt build on. SCOPE names the seven identity fields that wire requires to be ids and that
 * receipt requires the server to echo unchanged. recoverable decides from a stored record's state
 * and deadlines whether it may still be sent.
 */
package nl.evsalio.home;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplyPolicy {
    /**
     * request writes these seven fields into every outgoing request, wire requires each to pass
     * NativePolicy.id, and receipt requires the response to repeat each value exactly.
     */
    static final String[] SCOPE = new String[]{
        "hid", "native_id", "event", "sid", "account_id", "device_id", "generation"
    };

    private ReplyPolicy() {
    }

    /**
     * Accepts a non-blank string of at most 1200 code points, which equals the max_length that
     * grant insists on. Control characters other than newline, carriage return and tab are
     * rejected, and every surrogate must be correctly paired.
     */
    static boolean text(String value) {
        if (value == null || value.trim().isEmpty()
            || value.codePointCount(0, value.length()) > 1200) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Characters from 0x20 upward, including 0x7F, pass this check.
            if (c == 0 || (c < 0x20 && c != '\n' && c != '\r' && c != '\t')) {
                return false;
            }
            // A high surrogate must be followed by a low one. The ++i skips that low half so it is
            // not tested again as a lone surrogate, and a stray low surrogate or a high surrogate
            // at the end returns false.
            if (Character.isSurrogate(c)) {
                if (!Character.isHighSurrogate(c) || i + 1 >= value.length()
                    || !Character.isLowSurrogate(value.charAt(++i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Succeeds only when the active link is enabled and its account, device and native ids are
     * well formed. The event must be of kind attention, with an integer expiry that
     * NativePolicy.event accepts against the active hid and now.
     */
    static boolean grant(JSONObject event, JSONObject active, long now) {
        if (event == null || active == null || !Boolean.TRUE.equals(active.opt("enabled"))
            || !"attention".equals(event.optString("kind"))
            || !NativeSession.integer(event.opt("expires"))
            || !NativePolicy.event(event.optString("event"), event.optString("hid"),
                active.optString("hid"), event.optString("sid"), event.optLong("expires"), now)
            || !NativePolicy.id(active.optString("account_id"))
            || !NativePolicy.id(active.optString("device_id"))
            || !NativePolicy.id(active.optString("native_id"))) {
            return false;
        }
        JSONObject grant = event.optJSONObject("reply");
        // The eight keys read here (v, token, expires, max_length, generation, account_id,
        // device_id, quick_replies) are the only ones allowed, so any extra key fails. The grant
        // expiry must fall after now, within 1800 seconds, and no later than the event's expiry.
        // For example, with now=1000 and an event expiring at 2500, the allowed range is
        // 1001..2500; with an event expiring at 5000, it is 1001..2800.
        if (grant == null || grant.length() != 8 || !NativeSession.integer(grant.opt("v")) || grant.optLong("v") != 1
            || !NativePolicy.secret(grant.optString("token")) || !NativeSession.integer(grant.opt("expires"))
            || grant.optLong("expires") <= now || grant.optLong("expires") > now + 1800L
            || grant.optLong("expires") > event.optLong("expires")
            || !NativeSession.integer(grant.opt("max_length"))
            || grant.optLong("max_length") != 1200L
            || !NativePolicy.id(grant.optString("generation"))
            || !active.optString("account_id").equals(grant.optString("account_id"))
            || !active.optString("device_id").equals(grant.optString("device_id"))) {
            return false;
        }
        JSONArray choices = grant.optJSONArray("quick_replies");
        // An empty array is allowed, and more than six choices rejects the grant.
        if (choices == null || choices.length() > 6) return false;
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < choices.length(); i++) {
            JSONObject option = choices.optJSONObject(i);
            // Each option has exactly id, label and text. The id starts with a lowercase letter
            // and is at most 24 characters, and ids.add rejects a repeated id. The instanceof
            // checks stop optString from turning non-string values into text, and the label is
            // capped at 40 code points.
            if (option == null || option.length() != 3
                || !option.optString("id").matches("[a-z][a-z0-9_-]{0,23}")
                || !ids.add(option.optString("id"))
                || !(option.opt("label") instanceof String) || !text(option.optString("label"))
                || option.optString("label").codePointCount(0, option.optString("label").length()) > 40
                || !(option.opt("text") instanceof String) || !text(option.optString("text"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rechecks the grant against the current second, so a grant that expired after it was shown
     * still fails. Any failure, including a bad request id or reply text, throws status 410.
     * Account and device come from the grant, which grant has already matched to the active link.
     */
    static JSONObject request(JSONObject event, JSONObject active, String requestId, String replyText)
        throws Exception {
        if (!grant(event, active, System.currentTimeMillis() / 1000) || !NativePolicy.id(requestId)
            || !text(replyText)) {
            throw new NativeApi.Failure(410);
        }
        JSONObject grant = event.getJSONObject("reply");
        return new JSONObject()
            .put("v", 1).put("action", "reply_send")
            .put("hid", event.getString("hid"))
            .put("native_id", active.getString("native_id"))
            .put("event", event.getString("event"))
            .put("sid", event.getString("sid"))
            .put("account_id", grant.getString("account_id"))
            .put("device_id", grant.getString("device_id"))
            .put("generation", grant.getString("generation"))
            .put("token", grant.getString("token"))
            .put("request", requestId)
            .put("text", replyText);
    }

    /**
     * The required key count of 12 is v, action, token, request and text plus the seven SCOPE
     * fields, which is exactly what request produces.
     */
    static boolean wire(JSONObject request) {
        if (request == null || request.length() != 12 || !NativeSession.integer(request.opt("v"))
            || request.optLong("v") != 1 || !"reply_send".equals(request.optString("action"))
            || !NativePolicy.secret(request.optString("token"))
            || !NativePolicy.id(request.optString("request"))
            || !(request.opt("text") instanceof String) || !text(request.optString("text"))) {
            return false;
        }
        for (String field : SCOPE) {
            if (!NativePolicy.id(request.optString(field))) return false;
        }
        return true;
    }

    /**
     * Ties a stored request to the currently enabled link by hid, native id, account and device;
     * event and generation are not compared.
     */
    static boolean active(JSONObject request, JSONObject active) {
        return wire(request) && active != null && Boolean.TRUE.equals(active.opt("enabled"))
            && request.optString("hid").equals(active.optString("hid"))
            && request.optString("native_id").equals(active.optString("native_id"))
            && request.optString("account_id").equals(active.optString("account_id"))
            && request.optString("device_id").equals(active.optString("device_id"));
    }

    /**
     * The response must be version 1, ok, active, and in state sent, with an id, a boolean
     * duplicate flag and the same request id. sent_at must be positive with receipt_until strictly
     * later, and every SCOPE field must match. Extra response keys are not limited.
     */
    static boolean receipt(JSONObject request, JSONObject response) {
        if (!wire(request) || response == null || !NativeSession.integer(response.opt("v"))
            || response.optLong("v") != 1 || !Boolean.TRUE.equals(response.opt("ok"))
            || !Boolean.TRUE.equals(response.opt("active"))
            || !"sent".equals(response.optString("state"))
            || !NativePolicy.id(response.optString("id"))
            || !(response.opt("duplicate") instanceof Boolean)
            || !request.optString("request").equals(response.optString("request"))
            || !NativeSession.integer(response.opt("sent_at"))
            || !NativeSession.integer(response.opt("receipt_until"))
            || response.optLong("sent_at") <= 0
            || response.optLong("receipt_until") <= response.optLong("sent_at")) {
            return false;
        }
        for (String field : SCOPE) {
            if (!request.optString(field).equals(response.optString(field))) return false;
        }
        return true;
    }

    /**
     * Before the first attempt the deadline is the grant's expires; once attempted, it is
     * recover_until. For example, a row queued at 1000 with expires 1600 is dead at 2000 if it was
     * never attempted, but lives until 87400 if it was. A missing deadline reads as 0, so the
     * record is never recoverable.
     */
    static boolean recoverable(JSONObject record, long now) {
        return record != null && !"sent".equals(record.optString("state"))
            && !"stopped".equals(record.optString("state"))
            && now < record.optLong(record.optBoolean("attempted") ? "recover_until" : "expires");
    }
}
