/*
 * Chooses the interface language and exposes it to native code and to web pages. A supported saved
 * preference wins; otherwise the system locale list decides, then the default locale, then
 * English. context and text apply the chosen locale, and set stores a new preference. attach lets
 * allowed pages read or change the language over a web message channel.
 */
package nl.evsalio.home;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class NativeLocale {
  private NativeLocale() {}

  /**
   * "auto" is not among these codes; callers handle it separately.
   */
  static boolean supported(String value) {
    return "nl".equals(value) || "en".equals(value) || "fy".equals(value) ||
      "de".equals(value) || "pl".equals(value) || "tr".equals(value) ||
      "ar".equals(value) || "uk".equals(value) || "ro".equals(value) ||
      "bg".equals(value);
  }

  static String preference(Context context) {
    try {
      String saved = context.getSharedPreferences("evsalio-interface", Context.MODE_PRIVATE)
        .getString("language", "auto");
      // Any stored value other than a supported code or "auto" is reported as "auto", as is a
      // failed read.
      return supported(saved) || "auto".equals(saved) ? saved : "auto";
    } catch (RuntimeException error) {
      return "auto";
    }
  }

  static String language(Context context) {
    String saved = preference(context);
    if (supported(saved)) return saved;
    try {
      // Walks the system locales in order, so the list [fr, de, nl] resolves to "de".
      LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
      for (int index = 0; index < locales.size(); index++) {
        String candidate = locales.get(index).getLanguage();
        if (supported(candidate)) return candidate;
      }
    } catch (RuntimeException ignored) {}
    String system = Locale.getDefault().getLanguage();
    return supported(system) ? system : "en";
  }

  static Context context(Context base) {
    Configuration configuration = new Configuration(base.getResources().getConfiguration());
    Locale locale = Locale.forLanguageTag(language(base));
    configuration.setLocale(locale);
    // Taking the layout direction from the locale makes Arabic lay out right to left.
    configuration.setLayoutDirection(locale);
    return base.createConfigurationContext(configuration);
  }

  static String word(Context context, String dutch, String english) {
    String current = language(context);
    // Dutch text is passed inline; any other language is looked up in NativeWords with the English
    // text as the key.
    return "nl".equals(current) ? dutch : NativeWords.get(current, english);
  }

  static String text(Context context, int id, Object... args) {
    // Builds a fresh localized context on every call, so a just-changed preference takes effect at
    // once.
    return context(context).getString(id, args);
  }

  static boolean set(Context context, String language) {
    if (!supported(language) && !"auto".equals(language)) return false;
    try {
      // commit writes synchronously and returns whether it succeeded, which set passes on to its
      // caller.
      return context.getSharedPreferences("evsalio-interface", Context.MODE_PRIVATE)
        .edit().putString("language", language).commit();
    } catch (RuntimeException error) {
      return false;
    }
  }

  static boolean page(String url) {
    if (!NavigationPolicy.trusted(url)) return false;
    try {
      // The raw, still percent-encoded path is compared, so only the exact entries and the listed
      // prefixes pass.
      String path = new URI(url).getRawPath();
      return path != null && (
        path.equals("/") || path.equals("/me/") || path.equals("/me") ||
          path.equals("/login/") || path.equals("/login") ||
          path.equals("/register/") || path.equals("/register") ||
          path.equals("/recover/") || path.equals("/recover") ||
          path.startsWith("/user/") || path.startsWith("/home/") ||
          path.startsWith("/deur/") || path.startsWith("/r/") ||
          path.startsWith("/c/") || path.startsWith("/dna/") ||
          path.startsWith("/handover/") || path.equals("/planning/") ||
          path.equals("/planning/index.php") || path.equals("/planning/aanvragen.php") ||
          path.equals("/planning/afspraak.php")
      );
    } catch (Exception error) {
      return false;
    }
  }

  static void attach(Context context, WebView web, BooleanSupplier allowed) {
    // Without web message listener support, no bridge is installed and pages never get replies.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    WebViewCompat.addWebMessageListener(
      web,
      "EvsalioLanguage",
      Collections.singleton("https://app.example"),
      (view, message, origin, mainFrame, sender) -> {
        // The message is dropped unless it comes from the main frame, an accepted origin and an
        // allowlisted page, and allowed returns true at that moment.
        if (!mainFrame || !DoorbellPolicy.origin(origin.toString()) ||
          !page(view.getUrl()) || !allowed.getAsBoolean()) return;
        try {
          String data = message.getData();
          if (data == null || data.length() > 256) return;
          JSONObject request = new JSONObject(data);
          if (!NativeSession.integer(request.opt("v")) ||
            request.optLong("v") != 1L) return;
          String action = request.optString("action");
          if ("set".equals(action)) {
            // A set request must hold exactly v, action and a language that set accepts, after
            // which NativeEngine.channel runs; a rejected set sends no reply.
            if (request.length() != 3 ||
              !set(context, request.optString("language"))) return;
            NativeEngine.channel(context);
          } else if (!"get".equals(action) || request.length() != 2) return;
          // The reply carries both the resolved language and the raw preference, so preference
          // "auto" on a German system yields language "de".
          sender.postMessage(new JSONObject()
            .put("v", 1)
            .put("language", language(context))
            .put("preference", preference(context))
            .put("native_replies", true)
            .toString());
        } catch (Exception ignored) {}
      }
    );
  }
}
