package nl.evsalio.home;

import java.net.URI;

final class CallPresentation {
  private CallPresentation() {}

  /** Returns true when the trusted page's path is one of the routes that show web call controls. */
  static boolean webControls(String page) {
    if (!NavigationPolicy.trusted(page)) return false;
    try {
      // The raw path keeps percent-escapes, so encoded characters never satisfy the patterns. A
      // parse failure means no controls.
      String path = new URI(page).getRawPath();
      if (path == null) return false;
      return path.matches("/me/?")
          || path.matches("/(r|c|handover)/[A-Za-z0-9_-]{32}/?")
          || path.matches("/user/[a-z0-9._-]{3,32}/?")
          || path.matches("/home/mijn/proef/(index\\.php)?");
    } catch (Exception ignored) {
      return false;
    }
  }
}
