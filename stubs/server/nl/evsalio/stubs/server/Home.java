/*
 * A stand-in for the app's server, for tests and the start: homes, trusted devices, home grants
 * and links, events, checks, calls and replies (SERVER.md §2–4). Its control methods are listed
 * in StubServer.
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

public final class Home {
    private static final long DAY = 86400L;
    private final StubServer server;
    private JSONArray features;
    private boolean callActions, replyActions;
    private long linkLife;
    private final Map<String, JSONObject> homes = new LinkedHashMap<>(), devices = new HashMap<>(), grants = new HashMap<>(),
        links = new LinkedHashMap<>(), events = new LinkedHashMap<>(), replies = new LinkedHashMap<>();

    Home(StubServer server) { this.server = server; reset(); }

    synchronized void reset() {
        features = new JSONArray().put("native_trust_v1").put("native_health_v1").put("native_check_v1");
        callActions = replyActions = true;
        linkLife = 90L * DAY;
        homes.clear(); devices.clear(); grants.clear(); links.clear(); events.clear(); replies.clear();
    }

    public synchronized String home(String account, String label) throws Exception {
        String hid = randomId();
        homes.put(hid, object("id", hid, "label", label, "account", account));
        return hid;
    }

    public synchronized void features(String... names) {
        features = new JSONArray();
        for (String name : names) features.put(name);
    }

    public synchronized void actions(boolean calls, boolean replies) { callActions = calls; replyActions = replies; }

    public synchronized void linkLife(long seconds) { linkLife = seconds; }

    public synchronized String trust(String nativeId) throws Exception {
        JSONObject link = links.get(nativeId);
        return device(link.getString("account_id"), link.getString("hid"), link.getString("device_id"));
    }

    public synchronized String attention(String hid, boolean reply) throws Exception {
        return event(object("hid", hid, "kind", "attention", "sid", randomId(), "expires", now() + 3600, "reply", reply,
            "grants", new JSONObject()));
    }

    public synchronized String call(String hid) throws Exception {
        return event(object("hid", hid, "kind", "call", "sid", randomId(), "expires", now() + 120, "basis", randomId(),
            "declined", new JSONObject(), "used", new JSONObject()));
    }

    public synchronized void end(String event) throws Exception { events.get(event).put("expires", now()); }

    public synchronized void revoke(String nativeId) throws Exception {
        JSONObject link = links.get(nativeId).put("revoked", true);
        wake(link, randomId(), null);
    }

    public synchronized JSONObject link(String nativeId) throws Exception { return copy(links.get(nativeId)); }

    public synchronized JSONArray links() throws Exception { return copies(links.values()); }

    public synchronized JSONObject event(String id) throws Exception { return copy(events.get(id)); }

    public synchronized JSONArray replies() throws Exception { return copies(replies.values()); }

    private String device(String account, String hid, String deviceId) throws Exception {
        String cookie = StubServer.base64(32);
        devices.put(cookie, object("account_id", account, "account_epoch", 0, "hid", hid, "device_id", deviceId, "expires", now() + 180L * DAY));
        return cookie;
    }

    private String event(JSONObject event) throws Exception {
        String id = randomId();
        events.put(id, event.put("event", id).put("created", now()));
        for (JSONObject link : links.values()) {
            if (live(link) && link.getString("hid").equals(event.getString("hid"))) wake(link, id, null);
        }
        return id;
    }

    private void wake(JSONObject link, String event, StubServer.Handed handed) throws Exception {
        server.push(link.optString("fcm_token"), true, handed, "v", "1", "type", "wake", "native_id", link.getString("native_id"), "event", event);
    }

    private boolean offered(String feature) throws Exception {
        for (int index = 0; index < features.length(); index++) if (feature.equals(features.get(index))) return true;
        return false;
    }

    synchronized JSONObject web(StubServer.Request request) throws Exception {
        JSONObject body = request.body;
        String login = server.login(request);
        JSONObject device = request.device == null ? null : devices.get(request.device);
        if (device != null && device.getLong("expires") <= now()) device = null;
        switch (body.optString("action")) {
            case "native_status": {
                String actor = login != null ? login : device != null ? device.getString("account_id") : null;
                if (actor == null) throw refuse(401);
                JSONArray list = new JSONArray();
                for (JSONObject home : homes.values()) {
                    if (home.getString("account").equals(actor)) list.put(object("id", home.get("id"), "label", home.get("label")));
                }
                return object("ok", true, "v", 1, "login_id", login, "actor_id", actor, "homes", list, "features", features,
                    "trusted_device", copy(device));
            }
            case "native_grant": {
                if (login == null) throw refuse(401);
                JSONObject home = homes.get(body.optString("hid"));
                if (home == null || !home.getString("account").equals(login)) throw refuse(403);
                require(isSecret(body.opt("nonce")) && isId(body.opt("installation_id")));
                String deviceId = null;
                if (offered("native_trust_v1")) {
                    // The device cookie is kept when it already stands for this account and home.
                    if (device == null || !device.getString("account_id").equals(login) || !device.getString("hid").equals(home.getString("id"))) {
                        String cookie = device(login, home.getString("id"), randomId());
                        request.setCookies.add("WUPPAHOMEDEVICE=" + cookie + "; Path=/; Secure; HttpOnly");
                        device = devices.get(cookie);
                    }
                    deviceId = device.getString("device_id");
                }
                String grant = randomSecret();
                grants.put(grant, object("hid", home.get("id"), "nonce", body.get("nonce"), "installation_id", body.get("installation_id"),
                    "account_id", login, "device_id", deviceId, "expires", now() + 300));
                return object("ok", true, "v", 1, "grant", grant, "expires", now() + 300);
            }
            case "native_renew": {
                JSONObject link = links.get(body.optString("native_id"));
                if (login == null || device == null || link == null || !live(link)
                    || !link.getString("credential").equals(body.optString("credential"))
                    || !link.getString("hid").equals(body.optString("hid"))
                    || !link.getString("installation_id").equals(body.optString("installation_id"))
                    || !link.getString("account_id").equals(login)
                    || !link.getString("device_id").equals(device.getString("device_id"))) throw refuse(401);
                if (link.getLong("expires") > now() + 14L * DAY) throw refuse(409);
                link.put("expires", Math.max(link.getLong("expires"), now() + 90L * DAY));
                device.put("expires", Math.max(device.getLong("expires"), now() + 180L * DAY));
                return object("ok", true, "v", 1, "active", true, "enabled", true, "renewal_supported", true,
                    "expires", link.get("expires"), "trusted_expires", device.get("expires"), "account_epoch", device.get("account_epoch"),
                    "installation_id", link.get("installation_id"), "native_id", link.get("native_id"),
                    "account_id", link.get("account_id"), "hid", link.get("hid"), "device_id", link.get("device_id"));
            }
            default:
                throw refuse(400);
        }
    }

    synchronized JSONObject linkCall(StubServer.Request request) throws Exception {
        JSONObject body = request.body;
        String action = body.optString("action"), event = body.optString("event");
        if ("redeem".equals(action)) return redeem(body);
        JSONObject link = authorized(request);
        switch (action) {
            case "revoke":
                link.put("revoked", true);
                return ok();
            case "token":
                require(isToken(body.opt("fcm_token")) && body.opt("enabled") instanceof Boolean);
                link.put("fcm_token", body.get("fcm_token")).put("enabled", body.get("enabled"));
                return ok();
            case "health":
                return health(link);
            case "check": {
                JSONObject last = events.get(link.optString("check"));
                if (last != null && last.getLong("created") > now() - 60) throw refuse(429);
                String id = randomId();
                JSONObject check = object("event", id, "hid", link.get("hid"), "kind", "check", "sid", "", "native_id", link.get("native_id"),
                    "created", now(), "expires", now() + 300, "provider_accepted_at", null, "app_processed_at", null, "opened_at", null);
                events.put(id, check);
                link.put("check", id);
                wake(link, id, () -> { synchronized (this) { if (check.isNull("provider_accepted_at")) check.put("provider_accepted_at", now()); } });
                return health(link);
            }
            case "sync": {
                JSONArray listed = new JSONArray();
                boolean found = event.isEmpty();
                for (JSONObject item : events.values()) {
                    if (!visible(link, item)) continue;
                    found |= item.getString("event").equals(event);
                    listed.put(listing(link, item));
                }
                if (!found) throw refuse(410);
                return object("ok", true, "v", 1, "active", true, "events", listed, "call_actions", callActions, "reply_actions", replyActions);
            }
            case "receipt": {
                JSONObject item = events.get(event);
                if (!visible(link, item)) throw refuse(410);
                link.getJSONObject("receipts").put(event, now());
                if (item.has("app_processed_at") && item.isNull("app_processed_at")) item.put("app_processed_at", now());
                return ok().put("recorded", true);
            }
            case "check_opened": {
                JSONObject item = events.get(event);
                if (!visible(link, item) || !"check".equals(item.getString("kind"))) throw refuse(410);
                if (item.isNull("app_processed_at")) item.put("app_processed_at", now());
                item.put("opened_at", now());
                return ok().put("opened", true).put("human_confirmation", false);
            }
            default:
                throw refuse(400);
        }
    }

    synchronized JSONObject callOrReply(StubServer.Request request) throws Exception {
        JSONObject body = request.body, link = authorized(request);
        if ("reply_send".equals(body.optString("action"))) return reply(link, body);
        require("call_action".equals(body.optString("action")));
        JSONObject call = events.get(body.optString("event"));
        if (!visible(link, call) || !"call".equals(call.getString("kind")) || !call.getString("basis").equals(body.optString("call"))) {
            throw refuse(410);
        }
        if ("decline".equals(body.optString("decision"))) {
            call.getJSONObject("declined").put(link.getString("native_id"), now());
            return ok();
        }
        require("answer".equals(body.optString("decision")) && isSecret(body.opt("claim_request")));
        JSONObject claim = StubServer.claim(call, body.getString("claim_request"), call.getLong("expires"), link.getString("native_id"));
        return ok().put("state", "claimed").put("url", "https://app.example/home/mijn/proef/?woning=" + call.get("hid") + "&gesprek="
            + call.get("sid") + "#native_call=" + call.get("basis") + "&native_claim=" + claim.get("secret"))
            .put("expires", claim.get("expires")).put("server_time", now());
    }

    private JSONObject redeem(JSONObject body) throws Exception {
        JSONObject grant = grants.get(body.optString("grant"));
        if (grant == null || grant.optBoolean("used") || grant.getLong("expires") <= now()
            || !grant.getString("hid").equals(body.optString("hid")) || !grant.getString("nonce").equals(body.optString("nonce"))
            || !grant.getString("installation_id").equals(body.optString("installation_id"))) throw refuse(401);
        grant.put("used", true);
        String nativeId = randomId();
        JSONObject reply = ok().put("native_id", nativeId).put("credential", randomSecret()).put("hid", grant.get("hid"))
            .put("account_id", grant.get("account_id")).put("device_id", grant.isNull("device_id") ? randomId() : grant.get("device_id"))
            .put("expires", now() + linkLife);
        JSONObject link = copy(reply).put("installation_id", grant.get("installation_id")).put("receipts", new JSONObject());
        link.remove("ok");
        link.remove("v");
        links.put(nativeId, link);
        return reply;
    }

    /**
     * The link named by the body and the Bearer credential; 401 for any other, revoked or expired.
     */
    private JSONObject authorized(StubServer.Request request) {
        JSONObject link = links.get(request.body.optString("native_id"));
        if (link == null || !link.optString("credential").equals(request.bearer) || !link.optString("hid").equals(request.body.optString("hid"))
            || !live(link)) throw refuse(401);
        return link;
    }

    private static boolean live(JSONObject link) { return !link.optBoolean("revoked") && link.optLong("expires") > now(); }

    /**
     * Events are listed to the home's links until they end; checks only to their own link; calls
     * not to a link that declined them.
     */
    private static boolean visible(JSONObject link, JSONObject event) {
        JSONObject declined = event == null ? null : event.optJSONObject("declined");
        return event != null && event.optString("hid").equals(link.optString("hid")) && event.optLong("expires") > now()
            && (!"check".equals(event.optString("kind")) || event.optString("native_id").equals(link.optString("native_id")))
            && (declined == null || !declined.has(link.optString("native_id")));
    }

    private JSONObject listing(JSONObject link, JSONObject event) throws Exception {
        String kind = event.getString("kind"), nativeId = link.getString("native_id");
        JSONObject item = object("event", event.get("event"), "hid", event.get("hid"), "kind", kind, "sid", event.get("sid"),
            "expires", event.get("expires"), "already_processed", link.getJSONObject("receipts").has(event.getString("event")));
        if ("call".equals(kind)) item.put("basis", event.get("basis"));
        if (!"attention".equals(kind)) return item;
        item.put("reply_available", event.getBoolean("reply"));
        if (!event.getBoolean("reply")) return item;
        // One grant per link, renewed once it has run out.
        JSONObject grant = event.getJSONObject("grants").optJSONObject(nativeId);
        if (grant == null || grant.getLong("expires") <= now()) {
            grant = object("v", 1, "token", randomSecret(), "expires", Math.min(now() + 1800, event.getLong("expires")), "max_length", 1200,
                "generation", randomId(), "account_id", link.get("account_id"), "device_id", link.get("device_id"),
                "quick_replies", new JSONArray().put(object("id", "coming", "label", "Coming", "text", "I am coming to the door.")));
            event.getJSONObject("grants").put(nativeId, grant);
        }
        return item.put("reply", copy(grant));
    }

    private JSONObject health(JSONObject link) throws Exception {
        JSONObject check = events.get(link.optString("check"));
        String state = check == null ? null : !check.isNull("opened_at") ? "opened" : !check.isNull("app_processed_at") ? "app_processed"
            : check.getLong("expires") <= now() ? "expired" : !check.isNull("provider_accepted_at") ? "provider_accepted" : "queued";
        return ok().put("active", true).put("enabled", link.optBoolean("enabled")).put("token_registered", link.has("fcm_token"))
            .put("server_ready", true).put("expires", link.get("expires")).put("check", check == null ? JSONObject.NULL
                : object("event", check.get("event"), "created", check.get("created"), "expires", check.get("expires"), "state", state,
                    "provider_accepted_at", check.get("provider_accepted_at"), "app_processed_at", check.get("app_processed_at"),
                    "opened_at", check.get("opened_at")));
    }

    /**
     * reply_send: idempotent on request for 24 h; otherwise the link's live grant of the event
     * must match, or 410.
     */
    private JSONObject reply(JSONObject link, JSONObject body) throws Exception {
        require(body.length() == 12 && isId(body.opt("request")));
        String nativeId = link.getString("native_id");
        JSONObject sent = replies.get(body.getString("request"));
        if (sent != null && sent.getString("native_id").equals(nativeId) && sent.getLong("sent_at") > now() - DAY) return receipt(sent, true);
        JSONObject event = events.get(body.optString("event"));
        JSONObject grant = event == null || !event.has("grants") ? null : event.getJSONObject("grants").optJSONObject(nativeId);
        if (sent != null || grant == null || !visible(link, event) || grant.getLong("expires") <= now()
            || !grant.getString("token").equals(body.optString("token")) || !grant.getString("generation").equals(body.optString("generation"))
            || !event.getString("sid").equals(body.optString("sid")) || !link.getString("account_id").equals(body.optString("account_id"))
            || !link.getString("device_id").equals(body.optString("device_id"))) throw refuse(410);
        String text = body.optString("text");
        int points = text.codePointCount(0, text.length());
        require(points >= 1 && points <= 1200);
        sent = object("id", randomId(), "request", body.get("request"), "hid", link.get("hid"), "native_id", nativeId,
            "event", event.get("event"), "sid", event.get("sid"), "account_id", link.get("account_id"), "device_id", link.get("device_id"),
            "generation", grant.get("generation"), "text", text, "sent_at", now());
        replies.put(body.getString("request"), sent);
        return receipt(sent, false);
    }

    private static JSONObject receipt(JSONObject sent, boolean duplicate) throws Exception {
        JSONObject receipt = copy(sent).put("ok", true).put("v", 1).put("active", true).put("state", "sent")
            .put("duplicate", duplicate).put("receipt_until", sent.getLong("sent_at") + DAY);
        receipt.remove("text");
        return receipt;
    }
}
