/*
 * Sends JSON requests over HTTPS to several app.example endpoints from a background thread and
 * returns the parsed reply, or throws Failure. The web and privateWeb methods first fetch a CSRF
 * token with a cookie-bearing GET and then POST the action. The other call methods POST directly,
 * some with a bearer credential taken from the local record. Every path goes through request,
 * which checks the allowed supplier again and again, caps body sizes and rejects replies without
 * "ok". When session cookies are used, request also compares the WebView cookies with the expected
 * set and writes any Set-Cookie headers back into CookieManager.
 */
package nl.evsalio.home;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NativeApi {
    /**
     * Error carrying the HTTP status, or a local pseudo-status such as 409 when access is
     * withdrawn, plus optional checked details that callFailure reads from the server's error
     * body.
     */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status; final String reason, diagnostic, reference, serverRelease;
        // The reply's "code" as sent, whatever the status; empty when there is none.
        String code = "";
        Failure(int status) { this(status, ""); }
        Failure(int status, String reason) { this(status, reason, "", "", ""); }
        Failure(int status, String reason, String diagnostic, String reference, String serverRelease) {
            super("Native request unavailable");
            this.status = status; this.reason = reason; this.diagnostic = diagnostic; this.reference = reference; this.serverRelease = serverRelease;
        }
        /**
         * 401, 403 and 410 count as authorization problems; every other status, including 409,
         * does not.
         */
        boolean authorization() { return status == 401 || status == 403 || status == 410; }
        /**
         * Returns this, so callFailure can build and label a Failure in one expression.
         */
        Failure code(String value) { code = value; return this; }
    }
    private final BooleanSupplier allowed;
    private final Supplier<NativeSession.Cookies> expectedCookies;
    /**
     * Takes a cookie snapshot once. Every later session-cookie request fails with 409 if the
     * WebView cookies no longer match that snapshot.
     */
    NativeApi(BooleanSupplier allowed) {
        this.allowed = allowed;
        final NativeSession.Cookies captured = cookies();
        this.expectedCookies = () -> captured;
    }
    /**
     * The supplier is asked on each session-cookie request; if it returns null, that request fails
     * with 409.
     */
    NativeApi(BooleanSupplier allowed, Supplier<NativeSession.Cookies> expectedCookies) {
        this.allowed = allowed; this.expectedCookies = expectedCookies;
    }
    /**
     * Any RuntimeException from CookieManager gives an invalid, empty Cookies, so callers need not
     * catch it.
     */
    static NativeSession.Cookies cookies() {
        try { return NativeSession.cookies(CookieManager.getInstance().getCookie("https://app.example/home/mijn/proef/api/")); }
        catch (RuntimeException e) { return new NativeSession.Cookies("", "", false); }
    }
    /**
     * Gives the login value only when the cookie set is valid, otherwise an empty string.
     */
    static String loginCookieHash() {
        final NativeSession.Cookies cookies = cookies();
        return cookies.valid ? cookies.login : "";
    }
    static NativeSession.Cookies privateCookies() {
        try { return NativeSession.cookies(CookieManager.getInstance().getCookie("https://app.example/api/private/")); }
        catch (RuntimeException e) { return new NativeSession.Cookies("", "", false); }
    }
    /**
     * Accepts 64 lowercase hex characters or 32 URL-safe characters; null or any other form is
     * rejected.
     */
    static boolean privateCsrf(String value) {
        return value != null && (value.matches("[a-f0-9]{64}") || value.matches("[A-Za-z0-9_-]{32}"));
    }
    /**
     * The bootstrap GET supplies the CSRF token, and the POST then carries the action as "op".
     * Only the reply's "result" object is returned, and a missing one gives 503.
     */
    JSONObject privateWeb(String action, JSONObject body) throws Exception {
        final JSONObject bootstrap = request("https://app.example/api/private/", null, null, true, false, false);
        final String csrf = bootstrap.optString("csrf");
        if (!privateCsrf(csrf)) throw new Failure(503, "private_csrf_format");
        // The body is copied through its text form, so the caller's object is not changed by the
        // added keys.
        final JSONObject payload = new JSONObject(body.toString()).put("op", action).put("csrf", csrf);
        final JSONObject response = request("https://app.example/api/private/", payload, null, true, false, false).optJSONObject("result");
        if (response == null) throw new Failure(503);
        return response;
    }
    /**
     * With a local record, its native_id goes into the payload and its credential is sent as a
     * bearer token. A malformed credential fails with 401 before any network use. Only "redeem"
     * may complete after access is withdrawn.
     */
    JSONObject privateCall(String action, JSONObject local, JSONObject body) throws Exception {
        final JSONObject payload = new JSONObject(body.toString()).put("v", 1).put("action", action);
        String credential = null;
        if (local != null) {
            payload.put("native_id", local.getString("native_id"));
            credential = local.getString("credential");
            if (!NativePolicy.secret(credential)) throw new Failure(401);
        }
        final JSONObject response = request("https://app.example/api/private/native/", payload, credential,
            false, "redeem".equals(action), false);
        if (response.optInt("v") != 1) throw new Failure(503, "response_version");
        return response;
    }
    /**
     * The reply is checked against the protocol number in the request body, which is 1 when
     * absent.
     */
    JSONObject waitCall(JSONObject body) throws Exception {
        final JSONObject response = request("https://app.example/wait/api.php", body, null, false, false, false);
        if (!WaitNativePolicy.response(response, body.optInt("protocol", 1))) throw new Failure(503, "response_version");
        return response;
    }
    JSONObject serviceCall(JSONObject body) throws Exception {
        final JSONObject response = request("https://app.example/service/api.php", body, null, false, false, false);
        if (!ServiceNativePolicy.response(response, 2)) throw new Failure(503, "response_version");
        return response;
    }
    /**
     * The body string is posted exactly as given, not rebuilt from the parsed object. This method
     * does not check the reply version itself.
     */
    JSONObject homeReply(JSONObject local, String body) throws Exception {
        final JSONObject value = new JSONObject(body);
        if (!ReplyPolicy.active(value, local)) throw new Failure(409);
        final String credential = local.optString("credential");
        if (!NativePolicy.secret(credential)) throw new Failure(401);
        return request("https://app.example/api/private/home-native/", null, credential, false, false, false, body);
    }
    /**
     * Unlike nativeCall, the local record is required here; the action is always "call_action".
     */
    JSONObject homeCall(JSONObject local, JSONObject body) throws Exception {
        final String credential = local.optString("credential");
        if (!NativePolicy.secret(credential)) throw new Failure(401);
        final JSONObject payload = new JSONObject(body.toString()).put("v", 1).put("action", "call_action")
            .put("hid", local.getString("hid")).put("native_id", local.getString("native_id"));
        final JSONObject response = request("https://app.example/api/private/home-native/", payload, credential, false, false, false);
        if (response.optInt("v") != 1) throw new Failure(503, "response_version");
        return response;
    }

    JSONObject web(String action, JSONObject body) throws Exception {
        JSONObject bootstrap = request("https://app.example/home/mijn/proef/api/", null, null, true, false, false);
        // getString throws a JSONException rather than a Failure when the bootstrap reply has no
        // csrf.
        String csrf = bootstrap.getString("csrf");
        if (!NativePolicy.secret(csrf)) throw new Failure(503);
        JSONObject payload = new JSONObject(body.toString()).put("action", action).put("csrf", csrf);
        // Only "native_grant" gets the grant exemption, which skips only the last access check in
        // request.
        JSONObject response = request("https://app.example/home/mijn/proef/api/", payload, null, true, false,
            "native_grant".equals(action));
        if (response.optInt("v") != 1) throw new Failure(503);
        return response;
    }
    /**
     * Like privateCall, but against the home endpoint, with the hid added and a bare 503 on a
     * version mismatch.
     */
    JSONObject nativeCall(String action, JSONObject local, JSONObject body) throws Exception {
        JSONObject payload = new JSONObject(body.toString()).put("v", 1).put("action", action);
        String credential = null;
        if (local != null) {
            payload.put("hid", local.getString("hid")).put("native_id", local.getString("native_id"));
            credential = local.getString("credential");
            if (!NativePolicy.secret(credential)) throw new Failure(401);
        }
        JSONObject response = request("https://app.example/home/mijn/proef/native/", payload, credential, false,
            "redeem".equals(action), false);
        if (response.optInt("v") != 1) throw new Failure(503);
        return response;
    }
    JSONObject request(String url, JSONObject body, String credential, boolean sessionCookies,
                               boolean allowRedeem, boolean allowGrant) throws Exception {
        return request(url, body, credential, sessionCookies, allowRedeem, allowGrant, null);
    }
    // Redeem and grant calls are allowed to finish even when access is withdrawn mid-request.
    private JSONObject request(String url, JSONObject body, String credential, boolean sessionCookies,
                               boolean allowRedeem, boolean allowGrant, String rawBody) throws Exception {
        // Blocking network I/O here, and the latch wait in applyCookies, would stall the UI
        // thread, which must post the cookie writes.
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Network on UI thread");
        if (!allowed.getAsBoolean()) throw new Failure(409);
        String cookie = null;
        if (sessionCookies) {
            final NativeSession.Cookies expected = expectedCookies.get();
            cookie = CookieManager.getInstance().getCookie(url);
            // The expected set must equal the cookies that will be sent, and access is checked
            // again after the cookie read.
            if (expected == null || !expected.same(NativeSession.cookies(cookie)) || !allowed.getAsBoolean()) throw new Failure(409);
        }
        // The cast holds because every URL used in this class is https.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed; a 3xx status is not 200, so it becomes a Failure through
            // callFailure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Origin", "https://app.example");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (credential != null) connection.setRequestProperty("Authorization", "Bearer " + credential);
            if (body != null || rawBody != null) {
                // rawBody wins over body when both are given.
                final byte[] data = (rawBody != null ? rawBody : body.toString()).getBytes(StandardCharsets.UTF_8);
                // For example, 16384 bytes are sent, but 16385 bytes fail with 413 before anything
                // is written.
                if (data.length > 16 * 1024) throw new Failure(413);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(data.length);
                // Access is checked once more just before the body is written.
                if (!allowed.getAsBoolean()) throw new Failure(409);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            // allowRedeem skips this check and all later ones. allowGrant skips only the check
            // after the cookies are written, so a grant still fails if access is withdrawn before
            // that point.
            if (!allowed.getAsBoolean() && !allowRedeem) throw new Failure(409);
            final int status = connection.getResponseCode();
            if (!allowed.getAsBoolean() && !allowRedeem) throw new Failure(409);
            if (status != 200) throw callFailure(connection, status);
            final String type = connection.getContentType();
            // The prefix test is case-insensitive, so "Application/JSON; charset=utf-8" passes.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new Failure(503, "response_type");
            }
            final byte[] data;
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096]; int read;
                while ((read = in.read(chunk)) != -1) {
                    // The cap is 131072 bytes: after 32 full 4096-byte chunks, any further byte
                    // fails with 413.
                    if (out.size() + read > 128 * 1024) throw new Failure(413);
                    out.write(chunk, 0, read);
                }
                data = out.toByteArray();
            }
            final JSONObject response = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (!response.optBoolean("ok")) throw new Failure(503, "response_format");
            if (!allowed.getAsBoolean() && !allowRedeem) throw new Failure(409);
            // Cookies are stored only after the reply is valid JSON with ok true.
            if (sessionCookies) applyCookies(url, connection.getHeaderFields());
            if (!allowed.getAsBoolean() && !allowRedeem && !allowGrant) throw new Failure(409);
            return response;
        } finally { connection.disconnect(); }
    }
    /**
     * Builds a Failure from the error body; its code is kept for any status, the other fields only
     * for 409 and 503. Any read or parse error, or a body over 4 KiB, yields the bare status.
     */
    private static Failure callFailure(HttpsURLConnection connection, int status) {
        final Failure fallback = new Failure(status);
        try (InputStream in = connection.getErrorStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // getErrorStream returns null when there is no error body, so only the status is kept.
            if (in == null) return fallback;
            final byte[] chunk = new byte[512]; int read;
            while ((read = in.read(chunk)) != -1) {
                // Over 4096 bytes, the whole body is dropped and only the status remains.
                if (out.size() + read > 4 * 1024) return fallback;
                out.write(chunk, 0, read);
            }
            final JSONObject body = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            final String value = body.optString("code");
            // The reason is set only for 409 replies with one of these two codes; the code itself
            // is kept for any status.
            final String reason = status == 409 && ("NATIVE_CLAIM_EXPIRED".equals(value)
                || "NATIVE_IN_PROGRESS".equals(value)) ? value : "";
            final String diagnostic = body.optString("diagnostic"), reference = body.optString("reference"),
                serverRelease = body.optString("release");
            // Diagnostic, reference and release are kept only for a 503 whose diagnostic is one of
            // these six values.
            final boolean verified = status == 503 && (diagnostic.equals("PRIVATE_BOOTSTRAP")
                || diagnostic.equals("PRIVATE_STORAGE") || diagnostic.equals("PRIVATE_DATABASE")
                || diagnostic.equals("PRIVATE_ACTION") || diagnostic.equals("HOME_BOOTSTRAP")
                || diagnostic.equals("HOME_ACTION"));
            if (!verified) return new Failure(status, reason).code(value);
            // The reference must be 12 lowercase hex characters, and the release must look like
            // "1.2.3" with 1–4 digits per part; anything else becomes empty.
            return new Failure(status, reason, diagnostic,
                reference.matches("[a-f0-9]{12}") ? reference : "",
                serverRelease.length() <= 20 && serverRelease.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}") ? serverRelease : "").code(value);
        } catch (Exception ignored) { return fallback; }
    }
    /**
     * Each Set-Cookie value is written on the main looper, and this thread waits up to 3 seconds
     * for the commit callback. If access has been withdrawn by then, the write is skipped but the
     * latch is still released.
     */
    private void applyCookies(String url, Map<String, List<String>> headers) throws Exception {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // The status line appears in the map under a null key, so it is skipped here.
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String value : header.getValue()) {
                if (value.length() > 16 * 1024) throw new Failure(503);
                final CountDownLatch latch = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!allowed.getAsBoolean()) { latch.countDown(); return; }
                    CookieManager.getInstance().setCookie(url, value, committed -> latch.countDown());
                });
                // A commit that takes longer than the wait, or one that never runs, fails with
                // 503.
                if (!latch.await(3, TimeUnit.SECONDS)) throw new Failure(503);
            }
        }
    }
}
