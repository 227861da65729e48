/*
 * A stand-in for the app's server, for tests and the start: private grants and links, messages,
 * contact requests, rings and data rings (SERVER.md §5–6). Its control methods are listed in
 * StubServer.
 */
package nl.evsalio.stubs.server;

import static nl.evsalio.stubs.server.StubServer.copies;
import static nl.evsalio.stubs.server.StubServer.copy;
import static nl.evsalio.stubs.server.StubServer.isId;
import static nl.evsalio.stubs.server.StubServer.isSecret;
import static nl.evsalio.stubs.server.StubServer.isToken;
import static nl.evsalio.stubs.server.StubServer.now;
import static nl.evsalio.stubs.server.StubServer.object;
import static nl.evsalio.stubs.server.StubServer.ok;
import static nl.evsalio.stubs.server.StubServer.randomId;
import static nl.evsalio.stubs.server.StubServer.randomSecret;
import static nl.evsalio.stubs.server.StubServer.refuse;
import static nl.evsalio.stubs.server.StubServer.require;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Private {
    private static final long DAY = 86400L;
    private final StubServer server;
    private long linkLife;
    private final Map<String, JSONObject> grants = new HashMap<>(), links = new LinkedHashMap<>(), items = new LinkedHashMap<>();

    Private(StubServer server) { this.server = server; reset(); }

    synchronized void reset() {
        linkLife = 90L * DAY;
        grants.clear(); links.clear(); items.clear();
    }

    public synchronized void linkLife(long seconds) { linkLife = seconds; }

    public synchronized String message(String account) throws Exception {
        return item(object("type", "message", "account_id", account, "notice_id", randomId(), "expires_at", now() + DAY));
    }

    public synchronized String request(String account) throws Exception {
        return item(object("type", "request", "account_id", account, "expires_at", now() + DAY));
    }

    public synchronized String ring(String account, boolean video) throws Exception {
        return item(object("type", "ring", "account_id", account, "kind", video ? "video" : "audio", "call_id", randomId(),
            "expires_at", now() + 120, "declined", new JSONObject(), "used", new JSONObject()));
    }

    public synchronized String dataRing(String account) throws Exception {
        return item(object("type", "ring", "account_id", account, "kind", "data", "call_id", randomId(),
            "expires_at", now() + 120, "declined", new JSONObject(), "used", new JSONObject()));
    }

    public synchronized void end(String id) throws Exception { items.get(id).put("expires_at", now()); }

    public synchronized void revoke(String nativeId) throws Exception {
        JSONObject link = links.get(nativeId).put("revoked", true);
        wake(link, randomId(), false);
    }

    public synchronized JSONObject link(String nativeId) throws Exception { return copy(links.get(nativeId)); }

    public synchronized JSONArray links() throws Exception { return copies(links.values()); }

    public synchronized JSONObject item(String id) throws Exception { return copy(items.get(id)); }

    /**
     * Each item gets its own relation and page route; a request wakes only links that asked for
     * request notices.
     */
    private String item(JSONObject item) throws Exception {
        String id = randomId();
        items.put(id, item.put("id", id).put("relation_id", randomId()).put("route", StubServer.base64(24)));
        for (JSONObject link : links.values()) {
            if (live(link) && link.getString("account_id").equals(item.getString("account_id"))
                && (!"request".equals(item.getString("type")) || link.optBoolean("request_notifications"))) {
                wake(link, id, "ring".equals(item.getString("type")));
            }
        }
        return id;
    }

    private void wake(JSONObject link, String event, boolean high) throws Exception {
        server.push(link.optString("fcm_token"), high, null, "domain", "private", "v", "1", "type", "wake",
            "native_id", link.getString("native_id"), "event", event);
    }

    synchronized JSONObject web(StubServer.Request request) throws Exception {
        String account = server.login(request);
        if (account == null) throw refuse(401);
        JSONObject body = request.body;
        switch (body.optString("op")) {
            case "native_status":
                return object("feature", "private_native_v1", "account_id", account, "account_epoch", 0);
            case "native_grant": {
                require(isSecret(body.opt("nonce")) && isId(body.opt("installation_id")));
                String grant = randomSecret();
                grants.put(grant, object("account_id", account, "nonce", body.get("nonce"), "installation_id", body.get("installation_id"),
                    "expires", now() + 300));
                return object("grant", grant, "account_id", account, "account_epoch", 0, "expires", now() + 300);
            }
            case "native_renew": {
                JSONObject link = links.get(body.optString("native_id"));
                if (link == null || !live(link) || !link.getString("account_id").equals(account)
                    || !link.getString("credential").equals(body.optString("credential"))
                    || !link.getString("installation_id").equals(body.optString("installation_id"))) throw refuse(401);
                if (link.getLong("expires") > now() + 14L * DAY) throw refuse(409);
                link.put("expires", Math.max(link.getLong("expires"), now() + 90L * DAY));
                return object("active", true, "enabled", true, "renewal_supported", true, "expires", link.get("expires"), "account_epoch", 0,
                    "installation_id", link.get("installation_id"), "native_id", link.get("native_id"), "account_id", account);
            }
            default:
                throw refuse(400);
        }
    }

    synchronized JSONObject linkCall(StubServer.Request request) throws Exception {
        JSONObject body = request.body;
        String action = body.optString("action"), event = body.optString("event");
        if ("redeem".equals(action)) return redeem(body);
        JSONObject link = links.get(body.optString("native_id"));
        if (link == null || !link.getString("credential").equals(request.bearer) || !live(link)) throw refuse(401);
        String nativeId = link.getString("native_id");
        switch (action) {
            case "revoke":
                link.put("revoked", true);
                return ok();
            case "token":
                require(isToken(body.opt("fcm_token")) && body.opt("enabled") instanceof Boolean
                    && body.opt("request_notifications") instanceof Boolean);
                link.put("fcm_token", body.get("fcm_token")).put("enabled", body.get("enabled"))
                    .put("request_notifications", body.get("request_notifications"));
                return ok();
            case "health":
                return binding(link).put("enabled", link.optBoolean("enabled")).put("server_ready", true)
                    .put("token_registered", link.has("fcm_token"));
            case "sync":
                return sync(link);
            case "message_open":
            case "request_open": {
                boolean message = "message_open".equals(action);
                JSONObject item = items.get(event);
                if (!visible(link, item) || !item.getString("type").equals(message ? "message" : "request")
                    || !item.getString(message ? "notice_id" : "relation_id").equals(body.optString(message ? "notice" : "relation"))) {
                    throw refuse(410);
                }
                JSONObject reply = ok().put("active", true).put("state", "pending").put("relation_id", item.get("relation_id"))
                    .put("expires_at", item.get("expires_at")).put("url", "https://app.example/r/" + item.get("route") + "/");
                return message ? reply.put("notice_id", item.get("notice_id")) : reply;
            }
            case "call_action": {
                JSONObject ring = items.get(event);
                if (!visible(link, ring) || !"ring".equals(ring.getString("type")) || !ring.getString("call_id").equals(body.optString("call"))) {
                    throw refuse(410);
                }
                String decision = body.optString("decision"), url = "https://app.example/r/" + ring.get("route") + "/";
                if ("decline".equals(decision)) {
                    ring.getJSONObject("declined").put(nativeId, now());
                    return ok();
                }
                if ("data".equals(ring.getString("kind"))) {
                    require("open".equals(decision));
                    return ok().put("active", true).put("state", "ringing").put("call_id", ring.get("call_id"))
                        .put("expires_at", ring.get("expires_at")).put("url", url);
                }
                require("accept".equals(decision) && isSecret(body.opt("claim_request")));
                JSONObject claim = StubServer.claim(ring, body.getString("claim_request"), ring.getLong("expires_at"), nativeId);
                return ok().put("state", "claimed").put("url", url + "#native_call=" + ring.get("call_id") + "&native_claim=" + claim.get("secret"))
                    .put("expires_at", claim.get("expires")).put("server_time", now());
            }
            default:
                throw refuse(400);
        }
    }

    /**
     * The grant's binding is made once with the app's credential; the same four values again give
     * it back, anything else 401.
     */
    private JSONObject redeem(JSONObject body) throws Exception {
        JSONObject grant = grants.get(body.optString("grant"));
        if (grant == null || !grant.getString("nonce").equals(body.optString("nonce"))
            || !grant.getString("installation_id").equals(body.optString("installation_id"))) throw refuse(401);
        JSONObject link = links.get(grant.optString("native_id"));
        if (link == null) {
            if (grant.getLong("expires") <= now() || !isSecret(body.opt("credential"))) throw refuse(401);
            link = object("native_id", randomId(), "credential", body.get("credential"), "account_id", grant.get("account_id"),
                "installation_id", grant.get("installation_id"), "expires", now() + linkLife);
            links.put(link.getString("native_id"), link);
            grant.put("native_id", link.get("native_id"));
        } else if (!link.getString("credential").equals(body.optString("credential"))) {
            throw refuse(401);
        }
        return binding(link).put("credential", link.get("credential")).put("installation_id", link.get("installation_id"));
    }

    private static JSONObject binding(JSONObject link) throws Exception {
        return ok().put("active", true).put("native_id", link.get("native_id")).put("account_id", link.get("account_id"))
            .put("account_epoch", 0).put("expires", link.get("expires"));
    }

    private static boolean live(JSONObject link) { return !link.optBoolean("revoked") && link.optLong("expires") > now(); }

    private static boolean visible(JSONObject link, JSONObject item) {
        JSONObject declined = item == null ? null : item.optJSONObject("declined");
        return item != null && item.optString("account_id").equals(link.optString("account_id")) && item.optLong("expires_at") > now()
            && (declined == null || !declined.has(link.optString("native_id")));
    }

    private JSONObject sync(JSONObject link) throws Exception {
        JSONArray rings = new JSONArray(), messages = new JSONArray(), requests = new JSONArray();
        for (JSONObject item : items.values()) {
            if (!visible(link, item)) continue;
            String type = item.getString("type");
            JSONObject row = object("id", item.get("id"), "relation_id", item.get("relation_id"), "expires_at", item.get("expires_at"));
            if ("message".equals(type)) {
                messages.put(row.put("notice_id", item.get("notice_id")).put("state", "pending"));
            } else if ("request".equals(type)) {
                requests.put(row.put("state", "pending"));
            } else {
                row.put("call_id", item.get("call_id")).put("kind", item.get("kind")).put("state", "ringing").put("can_answer", true)
                    .put("url", "/r/" + item.get("route") + "/");
                rings.put("data".equals(item.getString("kind")) ? row : row.put("revision", 0));
            }
        }
        return binding(link).put("events", rings).put("message_events", messages).put("request_events", requests);
    }
}
