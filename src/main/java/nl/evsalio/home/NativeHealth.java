/*
 * Checks a server health JSON that describes this device's native notification registration and
 * its latest test check, using stateless static functions. valid enforces the record's shape and
 * makes each check state agree with its timestamps, with stage normalizing the state. canCheck
 * builds on valid with support flags, expiry and a 60-second gap between checks. displayCurrent
 * compares counters captured earlier with live ones.
 */
package nl.evsalio.home;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeHealth {
  private NativeHealth() {}

  /**
   * Matches wanted exactly against the features entries, so non-string entries never match; a
   * missing array, or one with more than 16 entries, yields false.
   */
  public static boolean feature(JSONObject health, String wanted) {
    JSONArray values = health == null ? null : health.optJSONArray("features");
    if (values == null || values.length() > 16) return false;
    for (int index = 0; index < values.length(); index++) {
      if (wanted.equals(values.opt(index))) return true;
    }
    return false;
  }

  /**
   * Accepts only an Integer or Long above zero, so doubles, strings and zero fail; JSONObject.NULL
   * passes only when optional is true.
   */
  private static boolean time(Object value, boolean optional) {
    return (optional && value == JSONObject.NULL) || (
      (value instanceof Integer || value instanceof Long) &&
        ((Number) value).longValue() > 0L
    );
  }

  public static boolean valid(JSONObject health) {
    if (health == null) return false;
    String[] booleans = { "active", "enabled", "token_registered", "server_ready" };
    for (String name : booleans) {
      if (!(health.opt(name) instanceof Boolean)) return false;
    }
    // The "check" key must exist, and an explicit null means no check has run, which is valid.
    if (!time(health.opt("expires"), false) || !health.has("check")) return false;
    if (health.isNull("check")) return true;
    JSONObject check = health.optJSONObject("check");
    if (
      check == null || !NativePolicy.id(check.optString("event")) ||
        !time(check.opt("created"), false) || !time(check.opt("expires"), false)
    ) return false;
    long created = check.optLong("created");
    long expires = check.optLong("expires");
    // The check window must be 1 to 300 seconds: created 1000 with expires 1300 passes, but
    // expires 1301 fails.
    if (expires <= created || expires - created > 300L) return false;
    for (String name : new String[] { "provider_accepted_at", "app_processed_at", "opened_at" }) {
      if (!check.has(name) || !time(check.opt(name), true)) return false;
    }
    // Later states need the timestamps of earlier steps, so opened requires both app_processed_at
    // and opened_at.
    String state = stage(check);
    if ("provider_accepted".equals(state) && check.isNull("provider_accepted_at")) return false;
    if (
      ("app_processed".equals(state) || "opened".equals(state)) &&
        check.isNull("app_processed_at")
    ) return false;
    if ("opened".equals(state) && check.isNull("opened_at")) return false;
    return !"unknown".equals(state);
  }

  public static String stage(JSONObject check) {
    if (check == null) return "none";
    String state = check.optString("state");
    switch (state) {
      case "queued": case "provider_accepted": case "app_processed": case "opened":
      case "expired": case "failed": case "suppressed": case "disabled": case "revoked":
        return state;
      default:
        return "unknown";
    }
  }

  public static boolean canCheck(
    boolean signedIn, boolean full, JSONObject health, long now
  ) {
    // The underscore flags are read with optBoolean, so a missing flag counts as false and blocks
    // the check.
    if (
      !signedIn || !full || !valid(health) || !health.optBoolean("_supported") ||
        !health.optBoolean("_check_supported") ||
        !health.optBoolean("active") || !health.optBoolean("enabled") ||
        !health.optBoolean("token_registered") || !health.optBoolean("server_ready") ||
        health.optLong("expires") <= now
    ) return false;
    JSONObject check = health.optJSONObject("check");
    // With now 1000, a check created at 940 allows a new one and one created at 941 does not.
    return check == null || check.optLong("created") <= now - 60L;
  }

  public static boolean displayCurrent(
    long expectedNavigation, long navigation,
    long expectedUi, long ui,
    long expectedPresentation, long presentation,
    String expectedLink, String link,
    boolean activityResumed, boolean activityDestroyed, boolean webViewCurrent
  ) {
    // All counters and the link id must still equal the captured values while the activity is
    // resumed, alive and showing the current WebView.
    return activityResumed && !activityDestroyed && webViewCurrent &&
      expectedNavigation == navigation && expectedUi == ui &&
      NativePolicy.current(expectedPresentation, presentation, expectedLink, link);
  }
}
