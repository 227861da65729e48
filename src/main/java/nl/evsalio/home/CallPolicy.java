/*
 * Static checks for native call data: domain names, 32-character route ids, wake push payloads,
 * call tickets, trusted page bases and claim URLs. Id and secret formats, and the comparison of
 * generations and links, are left to NativePolicy. Nothing here holds state, so callers pass the
 * current time in seconds, and time windows are judged against that value.
 */
package nl.evsalio.home;

import java.util.Map;

public final class CallPolicy {
  static final String PRIVATE_API = "https://app.example/api/private/";
  static final String PRIVATE_NATIVE = PRIVATE_API + "native/";
  static final String HOME_NATIVE = PRIVATE_API + "home-native/";

  private CallPolicy() {}

  public static boolean domain(String value) {
    return "home".equals(value) || "private".equals(value);
  }

  public static boolean route(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{32}");
  }

  /**
   * The payload must have exactly five entries, so any extra key rejects it. Its native_id must
   * equal the event passed in, while its own "event" entry only has to be a well-formed id.
   */
  public static boolean wake(Map<String, String> data, String event) {
    return data != null
        && data.size() == 5
        && "private".equals(data.get("domain"))
        && "1".equals(data.get("v"))
        && "wake".equals(data.get("type"))
        && NativePolicy.id(event)
        && event.equals(data.get("native_id"))
        && NativePolicy.id(data.get("event"));
  }

  /**
   * The expiry must be strictly after now and at most 300 seconds ahead. For example, with
   * now=1000 only 1001 to 1300 pass. A generation of -1, which the CallTicket readers use as their
   * default, always fails.
   */
  public static boolean ticket(String domain, String id, String event, String call, long generation, long expires, long now) {
    return domain(domain) && NativePolicy.id(id) && NativePolicy.id(event) && NativePolicy.id(call)
        && generation >= 0 && expires > now && expires <= now + 300;
  }

  /**
   * Both sides must share a domain and have equal, well-formed event and call ids, and
   * NativePolicy.current must accept the generation and link pair.
   */
  public static boolean sameCall(String domain, String link, String event, String call, long generation,
      String otherDomain, String otherLink, String otherEvent, String otherCall, long otherGeneration) {
    return domain(domain) && domain.equals(otherDomain) && generation >= 0
        && NativePolicy.current(generation, otherGeneration, link, otherLink)
        && NativePolicy.id(event) && event.equals(otherEvent)
        && NativePolicy.id(call) && call.equals(otherCall);
  }

  /**
   * Only an exact "/r/<32 id chars>/" path, trailing slash included, is turned into an absolute
   * URL; anything else gives null.
   */
  public static String privatePath(String path) {
    return path != null && path.matches("/r/[A-Za-z0-9_-]{32}/") ? "https://app.example" + path : null;
  }

  /**
   * Moves a server-relative expiry onto the local clock, with 0 meaning "no claim". Example:
   * eventExpires=1015, serverNow=1000, elapsedMillis=2500 gives delay 3 (rounded up to whole
   * seconds), remaining 12, so the result is localNow+12. A window over 20 seconds, 20 or more
   * seconds elapsed, or nothing left all give 0.
   */
  public static long localClaimExpiry(long eventExpires, long serverNow, long localNow, long elapsedMillis) {
    if (serverNow <= 0 || eventExpires <= serverNow || eventExpires - serverNow > 20
        || localNow <= 0 || elapsedMillis < 0 || elapsedMillis >= 20_000) return 0;
    long delay = (elapsedMillis + 999) / 1000;
    long remaining = eventExpires - serverNow - delay;
    return remaining > 0 ? localNow + remaining : 0;
  }

  /**
   * A private base must be a route URL, and a home base must be the proef page with lowercase-hex
   * woning and gesprek values. Any other domain fails.
   */
  public static boolean base(String url, String domain) {
    return url != null && ("private".equals(domain)
        ? url.matches("https://app\\.example/r/[A-Za-z0-9_-]{32}/")
        : "home".equals(domain) && url.matches("https://app\\.example/home/mijn/proef/\\?woning=[a-f0-9]{32}&gesprek=[a-f0-9]{32}"));
  }

  /**
   * Claims allow a 20-second window, tighter than the ticket's 300. The URL must be the base
   * followed by the native_call and native_claim fragment, and whatever follows native_claim= must
   * pass NativePolicy.secret.
   */
  public static boolean claim(String url, String domain, String call, String base, long expires, long now) {
    if (!domain(domain) || !NativePolicy.id(call) || expires <= now || expires > now + 20
        || url == null || base == null || !base.startsWith("https://app.example/")) return false;
    boolean pathOk = "private".equals(domain)
        ? base.matches("https://app\\.example/r/[A-Za-z0-9_-]{32}/")
        : base.matches("https://app\\.example/home/mijn/proef/\\?woning=[a-f0-9]{32}&gesprek=[a-f0-9]{32}");
    String marker = base + "#native_call=" + call + "&native_claim=";
    return pathOk && url.startsWith(marker) && NativePolicy.secret(url.substring(marker.length()));
  }

}
