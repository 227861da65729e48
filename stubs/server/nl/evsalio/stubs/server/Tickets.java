/*
 * A stand-in for the app's server, for tests and the start: wait tickets and service jobs, their
 * update subscriptions, events, tests and acks (SERVER.md §7–8). Its control methods are listed in
 * StubServer; the event helpers are shared with Business.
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

public final class Tickets {
    private final StubServer server;
    private final Map<String, JSONObject> tickets = new HashMap<>(), subscriptions = new LinkedHashMap<>();

    Tickets(StubServer server) { this.server = server; }

    synchronized void reset() { tickets.clear(); subscriptions.clear(); }

    public synchronized String waitTicket(long life) throws Exception {
        return ticket("wait", "w1." + StubServer.hex(32) + "." + randomId() + "." + StubServer.base64(32), life);
    }

    public synchronized String serviceJob(long life) throws Exception {
        return ticket("service", "s1." + randomId() + "." + randomId() + "." + StubServer.base64(32), life);
    }

    public synchronized void post(String capability, boolean important, boolean last) throws Exception {
        JSONObject ticket = tickets.get(capability);
        for (JSONObject record : subscriptions.values()) {
            if (record.getString("capability").equals(capability) && record.getBoolean("enabled") && eligible(ticket)
                && (important || "all".equals(record.getString("mode")))) {
                queue(server, this, record, randomId(), ticket.getLong("until"), last, ticket.getString("domain"));
            }
        }
        if (last) ticket.put("closed", true);
    }

    public synchronized JSONObject subscription(String capability) throws Exception {
        JSONObject newest = null;
        for (JSONObject record : subscriptions.values()) if (record.getString("capability").equals(capability)) newest = record;
        return copy(newest);
    }

    private String ticket(String domain, String capability, long life) throws Exception {
        tickets.put(capability, object("domain", domain, "until", now() + life));
        return capability;
    }

    private static boolean eligible(JSONObject ticket) throws Exception {
        return !ticket.optBoolean("closed") && ticket.getLong("until") > now();
    }

    /**
     * The open ticket of a capability: 404 unknown, 410 closed or expired.
     */
    private JSONObject open(String domain, String capability) throws Exception {
        JSONObject ticket = tickets.get(capability);
        if (ticket == null || !ticket.getString("domain").equals(domain)) throw refuse(404);
        if (!eligible(ticket)) throw refuse(410);
        return ticket;
    }

    synchronized JSONObject call(String domain, JSONObject body) throws Exception {
        boolean service = "service".equals(domain);
        int protocol = body.optInt("protocol", 1);
        require(service ? protocol == 2 : protocol == 1 || protocol == 2);
        String op = body.optString("op"), nativeId = body.optString("native_id");
        if (body.has("intent")) require(StubServer.integer(body.opt("intent"), 1, 1_000_000_000L));
        if ("native_status".equals(op)) return reply(open(domain, body.optString("capability")), null, protocol);
        JSONObject record = subscriptions.get(nativeId);
        if ("native_subscribe".equals(op)) {
            String capability = body.optString("capability");
            JSONObject ticket = open(domain, capability);
            require(isId(nativeId) && isSecret(body.opt("credential")) && body.has("intent") && isToken(body.opt("token"))
                && (protocol == 1 || !body.has("mode") || mode(body.opt("mode"))));
            if (record == null) {
                record = object("native_id", nativeId, "credential", body.get("credential"), "capability", capability, "generation", randomId(),
                    "events", new JSONArray(), "tests", new JSONObject(), "app_processed", null, "last_attempt", null, "last_accepted", null);
                subscriptions.put(nativeId, record);
            } else if (!record.getString("credential").equals(body.optString("credential")) || !record.getString("capability").equals(capability)) {
                throw refuse(403);
            }
            record.put("intent", body.get("intent")).put("protocol", protocol)
                .put("mode", protocol == 2 ? body.optString("mode", service ? "important" : "all") : "all")
                .put("token", body.get("token")).put("package", body.optString("package")).put("enabled", true);
            return reply(ticket, record, protocol);
        }
        if (record == null || !record.getString("capability").split("\\.")[1].equals(body.optString(service ? "service_id" : "queue_id"))) {
            throw refuse(404);
        }
        if (!record.getString("credential").equals(body.optString("credential"))) throw refuse(403);
        JSONObject ticket = tickets.get(record.getString("capability"));
        if (body.has("intent")) record.put("intent", body.get("intent"));
        switch (op) {
            case "native_sync":
                break;
            case "native_preference":
                require(mode(body.opt("mode")));
                record.put("mode", body.get("mode"));
                break;
            case "native_test":
                if (!record.getBoolean("enabled") || !eligible(ticket)) throw refuse(409);
                test(server, this, record, body.optString("request_id"), ticket.getLong("until"), domain);
                break;
            case "native_ack":
                ack(record, body);
                break;
            case "native_remove":
                // Kept switched off, so a repeated removal is answered as done.
                record.put("enabled", false);
                break;
            default:
                throw refuse(400);
        }
        return reply(ticket, record, protocol);
    }

    /**
     * Exactly 14 keys for protocol 1 and 18 for protocol 2; the blank state without a record.
     */
    private static JSONObject reply(JSONObject ticket, JSONObject record, int protocol) throws Exception {
        long until = ticket.getLong("until");
        boolean eligible = eligible(ticket);
        JSONObject head = record == null ? null : head(record);
        // A pending final event keeps a closed ticket's subscription enabled until it is acked.
        boolean enabled = record != null && record.getBoolean("enabled") && until > now()
            && (eligible || head != null && head.getBoolean("final"));
        JSONObject reply = object("ok", true, "schema", 1, "protocol", protocol, "server_now", now(), "server_ready", true,
            "eligible", eligible, "enabled", enabled, "native_id", record == null ? null : record.get("native_id"),
            "intent", record == null ? 0 : record.get("intent"), "generation", record == null ? null : record.get("generation"),
            "until", until, "app_processed", record == null ? null : record.get("app_processed"),
            "status", status(record, enabled, head, ticket.optBoolean("closed") ? "closed" : until <= now() ? "expired" : record == null ? "ready" : "off"),
            "event", enabled ? event(head) : null);
        if (protocol == 1) return reply;
        return reply.put("preference", enabled ? record.get("mode") : "none")
            .put("last_attempt", record == null ? JSONObject.NULL : record.get("last_attempt"))
            .put("last_accepted", record == null ? JSONObject.NULL : record.get("last_accepted"))
            .put("test", record == null || test(record) == null ? JSONObject.NULL : copy(test(record)));
    }

    static boolean mode(Object value) { return "important".equals(value) || "all".equals(value); }

    static String status(JSONObject record, boolean enabled, JSONObject head, String disabled) {
        return !enabled ? disabled : head != null ? head.optBoolean("handed") ? "accepted" : "pending"
            : record.isNull("last_accepted") ? "ready" : "accepted";
    }

    /**
     * The oldest event that is neither acked nor expired.
     */
    static JSONObject head(JSONObject record) throws Exception {
        JSONArray events = record.getJSONArray("events");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            if (!event.optBoolean("acked") && event.getLong("expires") > now()) return event;
        }
        return null;
    }

    static JSONObject event(JSONObject head) throws Exception {
        return head == null ? null : object("id", head.get("id"), "revision", head.get("revision"), "expires", head.get("expires"), "final", head.get("final"));
    }

    static JSONObject test(JSONObject record) throws Exception {
        return record.getJSONObject("tests").optJSONObject(record.optString("test"));
    }

    /**
     * Queues an event and wakes the record's token; the wake, once handed over, stamps the event,
     * the record's attempt times and a test of the same id.
     */
    static void queue(StubServer server, Object lock, JSONObject record, String id, long until, boolean last, String domain) throws Exception {
        long revision = record.optLong("revision") + 1;
        JSONObject event = object("id", id, "revision", revision, "expires", Math.min(until, now() + 3600), "final", last);
        record.put("revision", revision).getJSONArray("events").put(event);
        server.push(record.optString("token"), false, () -> {
            synchronized (lock) {
                event.put("handed", true);
                record.put("last_attempt", now()).put("last_accepted", now());
                JSONObject test = test(record);
                if (test != null && test.getString("id").equals(id) && "queued".equals(test.getString("status"))) {
                    test.put("status", "accepted").put("accepted_at", now());
                }
            }
        }, "domain", domain, "v", "1", "type", "wake", "native_id", record.getString("native_id"), "event", id);
    }

    /**
     * A test per request_id, made once, with an event of the same id.
     */
    static void test(StubServer server, Object lock, JSONObject record, String request, long until, String domain) throws Exception {
        require(isId(request));
        if (record.getJSONObject("tests").has(request)) return;
        String id = randomId();
        record.getJSONObject("tests").put(request, object("id", id, "status", "queued", "requested_at", now(), "accepted_at", null, "processed_at", null));
        record.put("test", request);
        queue(server, lock, record, id, until, false, domain);
    }

    /**
     * Acks the head event when generation and event match it; 409 for another generation.
     */
    static void ack(JSONObject record, JSONObject body) throws Exception {
        if (!record.getString("generation").equals(body.optString("generation"))) throw refuse(409);
        JSONObject head = head(record), test = test(record);
        if (head == null || !head.getString("id").equals(body.optString("event"))) return;
        head.put("acked", true);
        record.put("app_processed", now());
        if (test != null && test.getString("id").equals(head.getString("id"))) test.put("status", "processed").put("processed_at", now());
    }
}
