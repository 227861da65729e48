/*
 * A stand-in for the app's server (https://app.example), for tests and the start. It listens on
 * 127.0.0.1:443 with the app-example key made at build time and answers the endpoints of
 * shared/SERVER.md from what it keeps in memory and is sent; push wakes are queued for the push
 * stand-in. All state is cleared by reset().
 *
 * Control surface (ids are 32 lowercase hex):
 *   StubServer.start()                    starts the listener once per JVM and returns it
 *   reset()                               forgets all accounts, homes, links, items, tickets, businesses and pushes
 *   account()                             a new account with a login session: Account.id, Account.login (WUPPAGOOGLE value)
 *   takePushes()                          returns and clears the queued wakes; taking one counts as handed to the provider
 *   home.home(account, label)             a home the account may link; returns its hid
 *   home.features(names...)               the features native_status offers (default native_trust_v1, native_health_v1, native_check_v1)
 *   home.actions(calls, replies)          the call_actions and reply_actions flags of sync (default both true)
 *   home.linkLife(seconds)                lifetime of links redeemed from now on (default 90 days; renewal gives 90 days)
 *   home.trust(nativeId)                  a WUPPAHOMEDEVICE value for the link's account, home and device, to upgrade a legacy link
 *   home.attention(hid, reply)            a visitor's attention event, with a reply grant when reply; wakes the home's links; returns its id
 *   home.call(hid)                        a doorbell call (basis in event(id)); wakes the home's links; returns its id
 *   home.end(event)                       ends an event now (unlisted; receipts, replies and answers get 410)
 *   home.revoke(nativeId)                 revokes a link at the server and wakes it
 *   home.link(nativeId), home.links()     links as kept: credential, hid, account_id, device_id, expires, revoked, fcm_token, enabled, receipts, check
 *   home.event(id)                        an event or check as kept: declined {native_id: time}, claim, grants, check stamps
 *   home.replies()                        the replies sent: id, request, event, sid, native_id, text, sent_at
 *   personal.linkLife(seconds)            as home.linkLife, for private links
 *   personal.message(account)             a private message; wakes the account's private links; returns the event id
 *   personal.request(account)             a contact request; wakes links that want request notices; returns the event id
 *   personal.ring(account, video)         a private audio or video ring; returns the event id
 *   personal.dataRing(account)            a data ring; returns the event id
 *   personal.end(id), personal.revoke(nativeId), personal.link(nativeId), personal.links(), personal.item(id)   as for home
 *   tickets.waitTicket(life)              a wait ticket open for life seconds; returns its capability (page /wait/ticket/#cap)
 *   tickets.serviceJob(life)              a service job open for life seconds; returns its capability (page /service/ticket.php#cap)
 *   tickets.post(capability, important, last)   an update for the ticket's subscriptions; last makes it final and closes the ticket
 *   tickets.subscription(capability)      the ticket's newest subscription: intent, protocol, mode, token, enabled, events, tests, stamps
 *   business.business(account, role)      a business where the account is owner or operator; returns its id (b:<id>)
 *   business.post(business, important)    an update for the business's subscriptions
 *   business.subscription(actor, business)   the subscription as kept, as for tickets
 */
package nl.evsalio.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    public static final class Account {
        public final String id, login;
        Account(String id, String login) { this.id = id; this.login = login; }
    }
    public static final class Push {
        public final String token;
        public final Map<String, String> data;
        public final boolean high;
        final Handed handed;
        Push(String token, Map<String, String> data, boolean high, Handed handed) {
            this.token = token; this.data = data; this.high = high; this.handed = handed;
        }
    }
    /**
     * What a handed-over wake stamps on the record it woke for.
     */
    interface Handed { void run() throws Exception; }
    /**
     * An error status; code, when set, goes in the body as {"code": code}.
     */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final String code;
        Refusal(int status, String code) { super(code, null, false, false); this.status = status; this.code = code; }
    }
    /**
     * login and device are the tracked cookie values; both null when the Cookie header is invalid.
     */
    static final class Request {
        final String method, path, bearer, login, device;
        final JSONObject body;
        final List<String> setCookies = new ArrayList<>();
        Request(String method, String path, JSONObject body, String bearer, String[] cookies) {
            this.method = method; this.path = path; this.body = body; this.bearer = bearer;
            this.login = cookies[0]; this.device = cookies[1];
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static StubServer instance;
    public final Home home = new Home(this);
    public final Private personal = new Private(this);
    public final Tickets tickets = new Tickets(this);
    public final Business business = new Business(this);
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> csrf = new HashMap<>();
    private final List<Push> pushes = new ArrayList<>();

    private StubServer() {}

    /** TLS with the app-example key made at build time. */
    public static SSLContext tls() throws Exception {
        char[] password = System.getProperty("evsalio.stub.storepass", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("evsalio.stub.keystore", "target/stubs/app-example.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    public static synchronized StubServer start() {
        if (instance != null) return instance;
        try {
            HttpsServer listener = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            listener.setHttpsConfigurator(new HttpsConfigurator(tls()));
            StubServer server = new StubServer();
            listener.createContext("/", server::exchange);
            listener.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            // Started from a daemon thread, so the listener's dispatcher is a daemon too and never
            // keeps the JVM alive.
            Thread starter = new Thread(listener::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            instance = server;
            return server;
        } catch (Exception failure) {
            throw new IllegalStateException("Stub server unavailable", failure);
        }
    }

    public void reset() {
        synchronized (this) { sessions.clear(); csrf.clear(); pushes.clear(); }
        home.reset(); personal.reset(); tickets.reset(); business.reset();
    }

    public synchronized Account account() {
        Account account = new Account(randomId(), randomId());
        sessions.put(account.login, account.id);
        return account;
    }

    public List<Push> takePushes() throws Exception {
        List<Push> taken;
        synchronized (this) { taken = new ArrayList<>(pushes); pushes.clear(); }
        // Stamped outside this lock: each stamp takes its own domain's lock.
        for (Push push : taken) if (push.handed != null) push.handed.run();
        return taken;
    }

    /**
     * Queues a wake for a registered token; pairs are the data keys and values.
     */
    synchronized void push(String token, boolean high, Handed handed, String... pairs) {
        if (token == null || token.isEmpty()) return;
        Map<String, String> data = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) data.put(pairs[index], pairs[index + 1]);
        pushes.add(new Push(token, Collections.unmodifiableMap(data), high, handed));
    }

    /**
     * The account of the request's login session, or null.
     */
    synchronized String login(Request request) {
        return request.login == null ? null : sessions.get(request.login);
    }

    private void exchange(HttpExchange exchange) {
        int status = 200;
        String reply;
        List<String> cookies = List.of();
        try {
            Request request = request(exchange);
            cookies = request.setCookies;
            reply = route(request).toString();
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = refusal.code == null ? "{\"ok\":false}" : "{\"ok\":false,\"code\":\"" + refusal.code + "\"}";
        } catch (Exception malformed) {
            status = 400;
            reply = "{\"ok\":false}";
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            for (String cookie : cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
            exchange.sendResponseHeaders(status, data.length);
            out.write(data);
        } catch (Exception ignored) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private static Request request(HttpExchange exchange) throws Exception {
        byte[] data = exchange.getRequestBody().readNBytes(16 * 1024 + 1);
        if (data.length > 16 * 1024) throw refuse(413);
        String method = exchange.getRequestMethod(), authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject body = "POST".equals(method) ? new JSONObject(new String(data, StandardCharsets.UTF_8)) : new JSONObject();
        // A GET's query parameters stand in for the body (the business login check is one).
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : "POST".equals(method) || query == null ? new String[0] : query.split("&")) {
            int separator = pair.indexOf('=');
            if (separator > 0) {
                body.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        return new Request(method, exchange.getRequestURI().getPath(), body,
            authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null,
            cookies(exchange.getRequestHeaders().getFirst("Cookie")));
    }

    /**
     * The WUPPAGOOGLE and WUPPAHOMEDEVICE values; a duplicate, malformed or space-padded one
     * invalidates the whole header. Other cookies are ignored.
     */
    static String[] cookies(String header) {
        String[] found = new String[2];
        for (String raw : header == null ? new String[0] : header.split(";")) {
            String item = raw.trim();
            int separator = item.indexOf('=');
            String name = separator < 0 ? item : item.substring(0, separator), value = item.substring(separator + 1);
            int slot = "WUPPAGOOGLE".equals(name.trim()) ? 0 : "WUPPAHOMEDEVICE".equals(name.trim()) ? 1 : -1;
            if (slot < 0) continue;
            if (separator < 0 || !name.equals(name.trim()) || found[slot] != null
                || !value.matches(slot == 0 ? "[A-Za-z0-9,-]{16,128}" : "[A-Za-z0-9_-]{43}")) return new String[2];
            found[slot] = value;
        }
        return found;
    }

    private JSONObject route(Request request) throws Exception {
        boolean get = "GET".equals(request.method);
        if (!get && !"POST".equals(request.method)) throw refuse(405);
        switch (request.path) {
            case "/home/mijn/proef/api/": return get ? csrf(request) : home.web(checked(request));
            case "/api/private/": return get ? csrf(request) : object("ok", true, "result", personal.web(checked(request)));
            case "/home/mijn/proef/native/": return home.linkCall(request);
            case "/api/private/home-native/": return home.callOrReply(request);
            case "/api/private/native/": return personal.linkCall(request);
            case "/wait/api.php": return tickets.call("wait", request.body);
            case "/service/api.php": return tickets.call("service", request.body);
            case "/business/api.php": return business.web(request);
            case "/business/native.php": return business.record(request);
            default: throw refuse(404);
        }
    }

    /**
     * A CSRF token bound to this URL and these cookies.
     */
    private synchronized JSONObject csrf(Request request) throws Exception {
        String token = randomSecret();
        csrf.put(token, request.path + " " + request.login + " " + request.device);
        return object("ok", true, "csrf", token);
    }

    /**
     * A web POST must carry the token its own GET got, on the same URL and cookies; each token
     * works once.
     */
    private synchronized Request checked(Request request) {
        if (!(request.path + " " + request.login + " " + request.device).equals(csrf.remove(request.body.optString("csrf")))) {
            throw refuse(403);
        }
        return request;
    }

    /**
     * The claim of a call for claim_request: the same claim for a repeat while it lasts, else a
     * new one of at most 20 s; 409 NATIVE_CLAIM_EXPIRED for a spent request and NATIVE_IN_PROGRESS
     * while another claim lasts. The call keeps "claim" and the requests it has seen in "used".
     */
    static JSONObject claim(JSONObject call, String request, long until, String nativeId) throws Exception {
        JSONObject claim = call.optJSONObject("claim");
        boolean live = claim != null && claim.getLong("expires") > now();
        if (live && claim.getString("claim_request").equals(request)) return claim;
        if (call.getJSONObject("used").has(request)) throw refuse(409, "NATIVE_CLAIM_EXPIRED");
        if (live) throw refuse(409, "NATIVE_IN_PROGRESS");
        claim = object("claim_request", request, "secret", randomSecret(), "expires", Math.min(until, now() + 20), "native_id", nativeId);
        call.put("claim", claim).getJSONObject("used").put(request, now());
        return claim;
    }

    static Refusal refuse(int status) { return new Refusal(status, null); }

    static Refusal refuse(int status, String code) { return new Refusal(status, code); }

    static void require(boolean valid) { if (!valid) throw refuse(400); }

    static long now() { return System.currentTimeMillis() / 1000L; }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte item : value) out.append(Character.forDigit((item >>> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        return out.toString();
    }

    static String randomId() { return hex(16); }

    static String randomSecret() { return hex(32); }

    static String base64(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static boolean isId(Object value) { return value instanceof String && ((String) value).matches("[a-f0-9]{32}"); }

    static boolean isSecret(Object value) { return value instanceof String && ((String) value).matches("[a-f0-9]{64}"); }

    static boolean isToken(Object value) { return value instanceof String && ((String) value).matches("[A-Za-z0-9:_-]{20,4096}"); }

    static boolean integer(Object value, long minimum, long maximum) {
        return (value instanceof Integer || value instanceof Long)
            && ((Number) value).longValue() >= minimum && ((Number) value).longValue() <= maximum;
    }

    /**
     * An object from key, value pairs; a Java null becomes JSON null.
     */
    static JSONObject object(Object... pairs) throws Exception {
        JSONObject value = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) {
            value.put((String) pairs[index], pairs[index + 1] == null ? JSONObject.NULL : pairs[index + 1]);
        }
        return value;
    }

    static JSONObject ok() throws Exception { return object("ok", true, "v", 1); }

    static JSONObject copy(JSONObject value) throws Exception { return value == null ? null : new JSONObject(value.toString()); }

    static JSONArray copies(Iterable<JSONObject> values) throws Exception {
        JSONArray all = new JSONArray();
        for (JSONObject value : values) all.put(copy(value));
        return all;
    }
}
