/*
 * Decides whether a stored native session still matches the browser's login cookies and the
 * server's account proof. cookies hashes two cookies from a cookie header, storedCookies rebuilds
 * a saved digest pair, and local checks an active record against them. A record without auth_mode
 * is legacy and relies on the login cookie alone. enroll upgrades such a record to trusted_v1
 * mode, which status then checks against the health JSON's trusted_device proof with the account
 * epoch enforced.
 */
package nl.evsalio.home;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class NativeSession {
  /**
   * proofStatus checks nothing further unless the server lists this feature in its health
   * features.
   */
  static final String FEATURE = "native_trust_v1";
  static final String MODE = "trusted_v1";

  /**
   * Holds SHA-256 hex digests of the two cookies, never their raw values; an absent cookie leaves
   * an empty string.
   */
  static final class Cookies {
    final String login;
    final String trusted;
    final boolean valid;

    Cookies(String login, String trusted, boolean valid) {
      this.login = login;
      this.trusted = trusted;
      this.valid = valid;
    }

    boolean same(Cookies other) {
      // Two valid records whose digests are both empty still compare equal.
      return valid && other != null && other.valid &&
        login.equals(other.login) && trusted.equals(other.trusted);
    }

    JSONObject json() throws Exception {
      return new JSONObject()
        .put("login", login)
        .put("trusted", trusted)
        .put("valid", valid);
    }
  }

  private NativeSession() {}

  static Cookies cookies(String value) {
    String login = "";
    String trusted = "";
    boolean foundLogin = false;
    boolean foundTrusted = false;
    // An over-long header is rejected outright, while a null header yields a valid pair of empty
    // digests.
    if (value != null && value.length() > 32_768) {
      return new Cookies("", "", false);
    }
    try {
      for (String item : value == null ? new String[0] : value.split(";")) {
        item = item.trim();
        int separator = item.indexOf('=');
        if (separator < 0) {
          // A bare WUPPAGOOGLE or WUPPAHOMEDEVICE name without a value invalidates the whole
          // header instead of being skipped.
          if ("WUPPAGOOGLE".equals(item) || "WUPPAHOMEDEVICE".equals(item)) {
            return new Cookies("", "", false);
          }
          continue;
        }
        String name = item.substring(0, separator);
        String current = item.substring(separator + 1);
        // A padded name such as "WUPPAGOOGLE =x" invalidates the header rather than passing as an
        // unrelated cookie.
        if (!name.equals(name.trim()) && ("WUPPAGOOGLE".equals(name.trim()) ||
          "WUPPAHOMEDEVICE".equals(name.trim()))) {
          return new Cookies("", "", false);
        }
        if ("WUPPAGOOGLE".equals(name)) {
          // A repeated or malformed value invalidates the header, so a second copy cannot replace
          // the first; unrelated cookies are ignored.
          if (foundLogin || !current.matches("[A-Za-z0-9,-]{16,128}")) {
            return new Cookies("", "", false);
          }
          foundLogin = true;
          login = digest(current);
        } else if ("WUPPAHOMEDEVICE".equals(name)) {
          if (foundTrusted || !current.matches("[A-Za-z0-9_-]{43}")) {
            return new Cookies("", "", false);
          }
          foundTrusted = true;
          trusted = digest(current);
        }
      }
      return new Cookies(login, trusted, true);
    } catch (Exception error) {
      return new Cookies("", "", false);
    }
  }

  private static String digest(String value) throws Exception {
    byte[] bytes = MessageDigest.getInstance("SHA-256")
      .digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder(64);
    for (byte current : bytes) {
      // Masking after the shift turns even a negative byte such as 0xAB into "ab", giving 64
      // lowercase hex characters that pass NativePolicy.secret.
      out.append(Character.forDigit((current >>> 4) & 0xF, 16))
        .append(Character.forDigit(current & 0xF, 16));
    }
    return out.toString();
  }

  static Cookies storedCookies(JSONObject stored) {
    // valid must be the Boolean true and both digests must be strings; otherwise the pair is
    // invalid.
    if (stored == null || !Boolean.TRUE.equals(stored.opt("valid")) ||
      !(stored.opt("login") instanceof String) ||
      !(stored.opt("trusted") instanceof String)) {
      return new Cookies("", "", false);
    }
    String login = stored.optString("login");
    String trusted = stored.optString("trusted");
    // Each digest may be empty (cookie absent) or 64 hex characters; anything else marks the pair
    // invalid.
    return new Cookies(
      login, trusted,
      (login.isEmpty() || NativePolicy.secret(login)) &&
        (trusted.isEmpty() || NativePolicy.secret(trusted))
    );
  }

  static boolean integer(Object value) {
    // Only Integer and Long count, so doubles and numeric strings are rejected.
    return value instanceof Integer || value instanceof Long;
  }

  static boolean legacy(JSONObject active) {
    // Only a missing auth_mode marks legacy. Any auth_mode other than MODE is neither legacy nor
    // trusted, so local rejects it.
    return active != null && !active.has("auth_mode");
  }

  static boolean trusted(JSONObject active) {
    return active != null && MODE.equals(active.opt("auth_mode"));
  }

  static boolean local(JSONObject active, Cookies cookies, long now) {
    if (
      active == null || cookies == null || !cookies.valid ||
        !integer(active.opt("expires")) ||
        active.optLong("expires") <= now ||
        !(active.opt("account_id") instanceof String) ||
        active.optString("account_id").isEmpty() ||
        active.optString("account_id").length() > 256 ||
        !NativePolicy.id(active.optString("hid")) ||
        !NativePolicy.id(active.optString("native_id")) ||
        !NativePolicy.id(active.optString("device_id")) ||
        !NativePolicy.secret(active.optString("credential"))
    ) return false;
    // Legacy records are bound to the login cookie digest. Other records are bound to the
    // WUPPAHOMEDEVICE digest, a non-negative account epoch and an unexpired trusted_expires.
    if (legacy(active)) {
      return NativePolicy.secret(active.optString("login_hash")) &&
        active.optString("login_hash").equals(cookies.login);
    }
    return trusted(active) &&
      NativePolicy.secret(active.optString("trusted_cookie_hash")) &&
      active.optString("trusted_cookie_hash").equals(cookies.trusted) &&
      integer(active.opt("account_epoch")) &&
      active.optLong("account_epoch") >= 0 &&
      integer(active.opt("trusted_expires")) &&
      active.optLong("trusted_expires") > now;
  }

  static boolean strictLogin(JSONObject health, String accountId, Cookies cookies) {
    // Requires a non-empty login digest, and both login_id and actor_id from the server must name
    // accountId.
    return cookies != null && cookies.valid &&
      NativePolicy.secret(cookies.login) &&
      health.opt("login_id") instanceof String &&
      accountId.equals(health.opt("login_id")) &&
      accountId.equals(health.opt("actor_id"));
  }

  static boolean proofShape(JSONObject value) {
    return value != null &&
      value.opt("account_id") instanceof String &&
      !value.optString("account_id").isEmpty() &&
      value.optString("account_id").length() <= 256 &&
      integer(value.opt("account_epoch")) &&
      value.optLong("account_epoch") >= 0 &&
      value.opt("hid") instanceof String &&
      NativePolicy.id(value.optString("hid")) &&
      value.opt("device_id") instanceof String &&
      NativePolicy.id(value.optString("device_id")) &&
      integer(value.opt("expires")) &&
      value.optLong("expires") > 0;
  }

  /**
   * Returns 0 on success, 503 when the feature is missing or the reply is malformed, and 401 when
   * the reply disagrees with the session; active must be non-null.
   */
  static int proofStatus(
    JSONObject health, JSONObject active, boolean enforceEpoch, long now
  ) {
    if (!NativeHealth.feature(health, FEATURE)) return 503;
    // All three keys must exist, though each may be null.
    if (!(health.has("trusted_device") && health.has("login_id") &&
      health.has("actor_id"))) {
      return 503;
    }
    Object loginId = health.opt("login_id");
    if (loginId != JSONObject.NULL && !(loginId instanceof String)) return 503;
    Object actorId = health.opt("actor_id");
    if (actorId != JSONObject.NULL && !(actorId instanceof String)) return 503;
    if (loginId instanceof String && !active.optString("account_id").equals(loginId)) return 401;
    // A null actor_id never equals the account id, so it yields 401.
    if (!active.optString("account_id").equals(health.opt("actor_id"))) return 401;
    if (health.isNull("trusted_device")) return 401;
    JSONObject proof = health.optJSONObject("trusted_device");
    if (!proofShape(proof)) return 503;
    // A missing account_epoch defaults to -1, which never equals a proof's non-negative epoch when
    // the epoch is enforced.
    return active.optString("account_id").equals(proof.optString("account_id")) &&
      active.optString("hid").equals(proof.optString("hid")) &&
      active.optString("device_id").equals(proof.optString("device_id")) &&
      proof.optLong("expires") > now &&
      (!enforceEpoch || active.optLong("account_epoch", -1) == proof.optLong("account_epoch")) ?
      0 : 401;
  }

  static int status(
    JSONObject health, JSONObject active, Cookies cookies, long now
  ) {
    // Legacy sessions need only the strict login match, while trusted sessions must also pass the
    // proof with its epoch.
    if (!local(active, cookies, now)) return 401;
    if (legacy(active)) return strictLogin(health, active.optString("account_id"), cookies) ? 0 : 401;
    return proofStatus(health, active, true, now);
  }

  static JSONObject enroll(
    JSONObject active, JSONObject health, Cookies cookies, long now
  ) throws Exception {
    // The epoch is not compared here because legacy records carry none; a WUPPAHOMEDEVICE digest
    // must also be present.
    if (!legacy(active) || !local(active, cookies, now) ||
      !strictLogin(health, active.optString("account_id"), cookies) ||
      !NativePolicy.secret(cookies.trusted) ||
      proofStatus(health, active, false, now) != 0) {
      throw new IllegalArgumentException("Trusted device proof unavailable");
    }
    JSONObject proof = health.getJSONObject("trusted_device");
    // Copying through the JSON text leaves the caller's record unchanged. trusted_expires is taken
    // from the proof, and local rejects the record once it passes.
    return new JSONObject(active.toString())
      .put("auth_mode", MODE)
      .put("trusted_cookie_hash", cookies.trusted)
      .put("account_epoch", proof.getLong("account_epoch"))
      .put("trusted_expires", proof.getLong("expires"));
  }
}
