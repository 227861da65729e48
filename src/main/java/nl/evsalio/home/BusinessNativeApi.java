package nl.evsalio.home;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class BusinessNativeApi {
  static final class Failure extends Exception {
    private static final long serialVersionUID = 1L;
    final int status; final String reason;
    Failure(int status, String reason) {
      super("Business request unavailable"); this.status = status; this.reason = reason;
    }
  }
  private final NativeApi api;
  private final String actor;

  /**
   * Session-cookie requests leave only while the login cookie still hashes to login; otherwise
   * NativeApi fails them with 409, as it does when active turns false.
   */
  BusinessNativeApi(BooleanSupplier active, String login, String actor) {
    this.api = new NativeApi(active, () -> {
      NativeSession.Cookies cookies = NativeApi.cookies();
      return cookies.login.equals(login) ? cookies : null;
    });
    this.actor = actor;
  }

  static String loginHash() { return NativeApi.loginCookieHash(); }

  /**
   * The server answers 401 unless the session's account is actor. It is a GET because the JDK's
   * HttpURLConnection drops a 401 body after a streamed POST, and with it the ACCOUNT_CHANGED code.
   */
  void authenticate() throws Exception {
    send(BusinessNativePolicy.WEB + "?op=native_login&actor=" + actor, null, null);
  }

  JSONObject context(JSONObject candidate) throws Exception {
    JSONObject response = send(BusinessNativePolicy.WEB, new JSONObject().put("op", "native_context")
        .put("protocol", 1).put("actor", candidate.getString("actor"))
        .put("business", candidate.getString("business"))
        .put("native_id", candidate.getString("native_id")), null);
    if (!BusinessNativePolicy.context(response)) throw new Failure(503, "");
    return response;
  }

  JSONObject call(String op, JSONObject entry, JSONObject extra) throws Exception {
    JSONObject body = BusinessNativeEngine.body(op, entry);
    if (extra != null) {
      Iterator<String> keys = extra.keys();
      while (keys.hasNext()) { String key = keys.next(); body.put(key, extra.get(key)); }
    }
    JSONObject response = send(BusinessNativePolicy.ENDPOINT, body, entry.getString("credential"));
    if (!BusinessNativePolicy.response(response)) throw new Failure(503, "");
    return response;
  }

  JSONObject subscribe(JSONObject entry, String token, String packageName) throws Exception {
    return call("native_subscribe", entry, new JSONObject().put("intent", entry.getLong("intent"))
        .put("mode", BusinessNativePolicy.mode(entry)).put("token", token).put("package", packageName));
  }

  /**
   * Web calls (no credential) send the session cookies; record calls send the credential as
   * Bearer and no cookies. A failure keeps the reply's code as its reason.
   */
  private JSONObject send(String url, JSONObject body, String credential) throws Exception {
    try { return api.request(url, body, credential, credential == null, false, false); }
    catch (NativeApi.Failure failure) { throw new Failure(failure.status, failure.code); }
  }
}
