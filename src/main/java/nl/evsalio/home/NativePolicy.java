/*
 * Holds pure validators for identifiers, wake pushes, notification payloads and navigation. Ids
 * are exactly 32 lowercase hex characters and secrets 64, the form that NativeSession's SHA-256
 * digests produce.
 */
package nl.evsalio.home;

import java.net.URI;
import java.util.Map;

public final class NativePolicy {
  public static final String API = "https://app.example/home/mijn/proef/api/";
  public static final String ENDPOINT = "https://app.example/home/mijn/proef/native/";

  private NativePolicy() {}

  public static boolean id(String value) {
    return value != null && value.matches("[a-f0-9]{32}");
  }

  public static boolean secret(String value) {
    return value != null && value.matches("[a-f0-9]{64}");
  }

  /**
   * The payload needs exactly four entries, and native_id must equal activeId, so a null activeId
   * rejects every payload.
   */
  public static boolean wake(Map<String, String> data, String activeId) {
    if (
      data == null || data.size() != 4 ||
        !"1".equals(data.get("v")) ||
        !"wake".equals(data.get("type")) || !id(data.get("native_id")) ||
        !data.get("native_id").equals(activeId) || !id(data.get("event"))
    ) return false;
    return true;
  }

  public static boolean current(
    long expectedGeneration,
    long currentGeneration,
    String expectedId,
    String currentId
  ) {
    // The expected id must itself be well formed, so two equal but malformed ids never count as
    // current.
    return expectedGeneration == currentGeneration && id(expectedId) &&
      expectedId.equals(currentId);
  }

  public static boolean event(
    String event, String home, String expectedHome,
    String sourceConversation, long expires, long now
  ) {
    // Expiry must fall within the next 24 hours: with now 0, expires 86400 passes and 86401 fails.
    return id(event) && id(home) && home.equals(expectedHome) && id(sourceConversation) &&
      expires > now && expires <= now + 24L * 60L * 60L;
  }

  public static boolean notification(
    String event, String home, String expectedHome,
    String sourceConversation, String type, long expires, long now
  ) {
    if ("check".equals(type)) {
      // A check notification has an empty source conversation and a 300-second limit. Attention
      // and call notifications use the 24-hour rule, and any other type is refused.
      return id(event) && id(home) && home.equals(expectedHome) &&
        "".equals(sourceConversation) && expires > now && expires <= now + 300L;
    }
    if (!"attention".equals(type) && !"call".equals(type)) return false;
    return event(event, home, expectedHome, sourceConversation, expires, now);
  }

  public static String focus(String homeId, String eventId) {
    // Throwing on bad ids means only hex reaches the query string, so it needs no encoding.
    if (!id(homeId) || !id(eventId)) {
      throw new IllegalArgumentException("Invalid conversation reference");
    }
    return "https://app.example/home/mijn/proef/?woning=" + homeId +
      "&native_gesprek=" + eventId;
  }

  public static boolean logoutNavigation(String url) {
    if (!NavigationPolicy.trusted(url)) return false;
    try {
      URI uri = new URI(url);
      String path = uri.getPath();
      String query = uri.getRawQuery();
      // The decoded path must end in a logout or uitloggen segment, or the raw query must hold
      // that action as a whole parameter: "a=1&action=logout" matches, "xaction=logout" does not.
      return path != null && (
        path.matches(".*/(logout|uitloggen)/?") ||
          (query != null && query.matches("(?:.*&)?action=(?:logout|uitloggen)(?:&.*)?"))
      );
    } catch (Exception error) {
      return false;
    }
  }
}
