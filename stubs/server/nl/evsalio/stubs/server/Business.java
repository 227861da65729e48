/*
 * A stand-in for the app's server, for tests and the start: businesses and their roles, business
 * contexts and update subscriptions (SERVER.md §9), as BusinessNativeApi calls them: the login
 * check native_login (a GET) and native_context with the login cookie, record ops with the
 * record's credential as Bearer. Its control methods are listed in StubServer.
 */
package nl.evsalio.stubs.server;

import static nl.evsalio.stubs.server.StubServer.copy;
import static nl.evsalio.stubs.server.StubServer.isId;
import static nl.evsalio.stubs.server.StubServer.isSecret;
import static nl.evsalio.stubs.server.StubServer.isToken;
import static nl.evsalio.stubs.server.StubServer.now;
import static nl.evsalio.stubs.server.StubServer.object;
import static nl.evsalio.stubs.server.StubServer.randomId;
import static nl.evsalio.stubs.server.StubServer.refuse;
import static nl.evsalio.stubs.server.StubServer.require;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Business {
    private final StubServer server;
    private final Map<String, JSONObject> roles = new HashMap<>(), contexts = new HashMap<>(), subscriptions = new LinkedHashMap<>();

    Business(StubServer server) { this.server = server; }

    synchronized void reset() { roles.clear(); contexts.clear(); subscriptions.clear(); }

    public synchronized String business(String account, String role) throws Exception {
        String business = "b:" + randomId();
        roles.put(business, object(account, role));
        return business;
    }

    public synchronized void post(String business, boolean important) throws Exception {
        for (JSONObject record : subscriptions.values()) {
            if (record.getString("business").equals(business) && record.getBoolean("enabled") && record.getLong("until") > now()
                && (important || "all".equals(record.getString("mode")))) {
                Tickets.queue(server, this, record, randomId(), record.getLong("until"), false, "business");
            }
        }
    }

    public synchronized JSONObject subscription(String actor, String business) throws Exception {
        for (JSONObject record : subscriptions.values()) {
            if (record.getString("actor").equals(actor) && record.getString("business").equals(business)) return copy(record);
        }
        return null;
    }

    /**
     * native_login checks the session is the actor's; native_context gives the actor's context
     * for a business and native_id, whose scope and proof stay while its until moves on.
     */
    synchronized JSONObject web(StubServer.Request request) throws Exception {
        JSONObject body = request.body;
        String login = server.login(request), business = body.optString("business"), nativeId = body.optString("native_id");
        if (login == null) throw refuse(401);
        if (!login.equals(body.optString("actor"))) throw refuse(401, "ACCOUNT_CHANGED");
        if ("native_login".equals(body.optString("op"))) return object("ok", true);
        require("native_context".equals(body.optString("op")) && isId(nativeId));
        JSONObject members = roles.get(business);
        if (members == null || !members.has(login)) throw refuse(403);
        String key = login + "/" + business + "/" + nativeId;
        JSONObject context = contexts.get(key);
        if (context == null) {
            context = object("scope", StubServer.randomSecret(), "remove_proof", "bn1." + StubServer.base64(16) + "." + StubServer.base64(32));
            contexts.put(key, context);
        }
        context.put("until", now() + 30L * 86400L).put("enroll_until", now() + 600);
        return object("ok", true, "schema", 1, "protocol", 1, "server_now", now(), "server_ready", true, "eligible", true,
            "actor", login, "business", business, "role", members.get(login), "epoch", 1, "scope", context.get("scope"), "native_id", nativeId,
            "until", context.get("until"), "enroll_until", context.get("enroll_until"), "remove_proof", context.get("remove_proof"), "worker_at", null);
    }

    synchronized JSONObject record(StubServer.Request request) throws Exception {
        JSONObject body = request.body;
        String op = body.optString("op"), actor = body.optString("actor"), business = body.optString("business"), nativeId = body.optString("native_id");
        JSONObject context = contexts.get(actor + "/" + business + "/" + nativeId), record = subscriptions.get(nativeId);
        if (context == null) throw refuse(404);
        if (!context.getString("scope").equals(body.optString("scope"))) throw refuse(409, "SCOPE_MISMATCH");
        if (body.has("intent")) require(StubServer.integer(body.opt("intent"), 1, 1_000_000_000L));
        if (record == null) {
            // The first subscribe, within the context's enrolment window, registers the credential.
            if (!"native_subscribe".equals(op) || context.getLong("enroll_until") <= now()) throw refuse(404);
            require(isSecret(request.bearer));
            record = object("actor", actor, "business", business, "native_id", nativeId, "credential", request.bearer, "generation", randomId(),
                "events", new JSONArray(), "tests", new JSONObject(), "app_processed", null, "last_attempt", null, "last_accepted", null);
            subscriptions.put(nativeId, record);
        } else if (!record.getString("credential").equals(request.bearer)) {
            throw refuse(403);
        }
        if (body.has("intent")) record.put("intent", body.get("intent"));
        String open = null;
        switch (op) {
            case "native_subscribe":
                require(body.has("intent") && Tickets.mode(body.opt("mode")) && isToken(body.opt("token")));
                record.put("mode", body.get("mode")).put("token", body.get("token")).put("package", body.optString("package"))
                    .put("enabled", true).put("until", context.get("until"));
                break;
            case "native_token":
                require(isToken(body.opt("token")));
                record.put("token", body.get("token")).put("package", body.optString("package"));
                break;
            case "native_sync":
                break;
            case "native_preference":
                require(Tickets.mode(body.opt("mode")));
                record.put("mode", body.get("mode"));
                break;
            case "native_test":
                if (!enabled(record)) throw refuse(409);
                Tickets.test(server, this, record, body.optString("request_id"), record.getLong("until"), "business");
                break;
            case "native_ack":
                Tickets.ack(record, body);
                break;
            case "native_open": {
                if (!record.getString("generation").equals(body.optString("generation"))) throw refuse(409);
                JSONArray events = record.getJSONArray("events");
                for (int index = 0; index < events.length(); index++) {
                    if (events.getJSONObject(index).getString("id").equals(body.optString("event"))) open = body.getString("event");
                }
                if (open == null || !enabled(record)) throw refuse(404);
                break;
            }
            case "native_remove":
                if (!context.getString("remove_proof").equals(body.optString("proof"))) throw refuse(403);
                // Kept switched off, so a repeated removal is answered as done.
                record.put("enabled", false);
                break;
            default:
                throw refuse(400);
        }
        return reply(context, record, open);
    }

    private static boolean enabled(JSONObject record) {
        return record.optBoolean("enabled") && record.optLong("until") > now();
    }

    /**
     * Exactly 25 keys; open_event and open_url only in a native_open reply.
     */
    private JSONObject reply(JSONObject context, JSONObject record, String open) throws Exception {
        boolean enabled = enabled(record);
        JSONObject head = enabled ? Tickets.head(record) : null, test = Tickets.test(record);
        String business = record.getString("business");
        return object("ok", true, "schema", 1, "protocol", 1, "server_now", now(), "server_ready", true,
            "eligible", record.optLong("until") > now(), "enabled", enabled, "actor", record.get("actor"), "business", business,
            "role", roles.get(business).get(record.getString("actor")), "epoch", 1, "scope", context.get("scope"),
            "native_id", record.get("native_id"), "intent", record.get("intent"), "generation", record.get("generation"),
            "until", record.opt("until"), "app_processed", record.get("app_processed"), "last_attempt", record.get("last_attempt"),
            "last_accepted", record.get("last_accepted"),
            "status", Tickets.status(record, enabled, head, record.has("until") && record.getLong("until") <= now() ? "expired" : "off"),
            "preference", enabled ? record.get("mode") : "none", "test", copy(test), "event", Tickets.event(head),
            "open_event", open, "open_url", open == null ? null : "https://app.example/service/beheer.php?business=" + business.replace(":", "%3A"));
    }
}
