/*
 * Allow-list for WebView capture requests and picked photos: only audio and video capture, each at
 * most once, and only content-scheme JPEG, PNG or WebP images.
 */
package nl.evsalio.home;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CapturePolicy {
  public static final String AUDIO = "android.webkit.resource.AUDIO_CAPTURE";
  public static final String VIDEO = "android.webkit.resource.VIDEO_CAPTURE";

  private CapturePolicy() {}

  /**
   * Any unknown or repeated entry, or a length outside 1..2, gives an empty array. For example
   * {AUDIO, AUDIO} fails on the second add. LinkedHashSet keeps the request order.
   */
  public static String[] requested(String[] resources) {
    if (resources == null || resources.length == 0 || resources.length > 2) return new String[0];
    Set<String> allowed = new LinkedHashSet<>();
    for (String resource : resources) {
      if (!AUDIO.equals(resource) && !VIDEO.equals(resource)) return new String[0];
      if (!allowed.add(resource)) return new String[0];
    }
    return allowed.toArray(new String[0]);
  }

  /**
   * Every requested resource must also have its runtime grant; an empty or rejected request is
   * never allowed.
   */
  public static boolean allowed(String[] resources, boolean audioGranted, boolean videoGranted) {
    String[] requested = requested(resources);
    if (requested.length == 0) return false;
    for (String resource : requested) {
      if (AUDIO.equals(resource) && !audioGranted) return false;
      if (VIDEO.equals(resource) && !videoGranted) return false;
    }
    return true;
  }

  public static boolean photo(String scheme, String mimeType) {
    return "content".equals(scheme) && ("image/jpeg".equals(mimeType)
        || "image/png".equals(mimeType)
        || "image/webp".equals(mimeType));
  }
}
