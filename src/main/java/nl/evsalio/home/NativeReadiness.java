/*
 * Builds a localized, multi-line report of the Android settings that decide whether doorbell calls
 * can alert on this device. It covers notification permission, app-level notifications, the
 * importance, sound and vibration of the evsalio-doorbell-v1 channel, and full-screen intent
 * access. A closing verdict combines these checks. Each line after the heading starts with a
 * newline, and the report checks settings, not whether a call actually arrives.
 */
package nl.evsalio.home;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

final class NativeReadiness {
  private NativeReadiness() {}

  static String describe(Context context) {
    StringBuilder response = new StringBuilder(
      NativeLocale.word(context, "Ontvangst op dit toestel", "Reception on this device")
    );
    // Android versions before 13 have no runtime notification permission, so the permission counts
    // as granted there.
    boolean permission =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
          PackageManager.PERMISSION_GRANTED;
    response.append(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? NativeLocale.word(
      context,
      "\nMeldingentoestemming: geen aparte Android-toestemming nodig.",
      "\nNotification permission: no separate Android permission required."
    ) : NativeLocale.word(
      context,
      permission ? "\nMeldingentoestemming: toegestaan." :
        "\nMeldingentoestemming: niet toegestaan.",
      permission ? "\nNotification permission: allowed." :
        "\nNotification permission: not allowed."
    ));
    NotificationManager manager =
      context.getSystemService(NotificationManager.class);
    // Without a notification manager, the report ends after the permission line.
    if (manager == null) {
      return response.append(
        NativeLocale.word(
          context,
          "\nAndroid-meldingsinstellingen zijn niet beschikbaar.",
          "\nAndroid notification settings are unavailable."
        )
      ).toString();
    }

    boolean enabled = manager.areNotificationsEnabled();
    response.append(
      enabled ? NativeLocale.word(context, "\nAppmeldingen: aan.", "\nApp notifications: on.") :
        NativeLocale.word(
          context,
          "\nAppmeldingen: uit in Android.",
          "\nApp notifications: disabled in Android."
        )
    );
    NotificationChannel channel =
      manager.getNotificationChannel("evsalio-doorbell-v1");
    // A missing channel counts as blocked, which later turns the verdict into the blocked message.
    boolean unblocked =
      channel != null &&
        channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    boolean highPriority =
      unblocked &&
        channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    if (channel == null) {
      response.append(NativeLocale.word(context, "\nDeurbelkanaal: niet beschikbaar.", "\nDoorbell channel: unavailable."));
    } else {
      // Importance maps to four labels: none is off, high or above is high, default is normal, and
      // low or minimum is quiet.
      response.append(
        !unblocked ? NativeLocale.word(context, "\nDeurbelkanaal: uit.", "\nDoorbell channel: off.") :
          highPriority ? NativeLocale.word(context, "\nDeurbelkanaal: hoge prioriteit.", "\nDoorbell channel: high priority.") :
            channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT ?
              NativeLocale.word(context, "\nDeurbelkanaal: gewone prioriteit.", "\nDoorbell channel: normal priority.") :
              NativeLocale.word(context, "\nDeurbelkanaal: stille prioriteit.", "\nDoorbell channel: quiet priority.")
      );
      response.append(
        channel.getSound() == null ?
          NativeLocale.word(context, "\nKanaalgeluid: uit.", "\nChannel sound: off.") :
          NativeLocale.word(context, "\nKanaalgeluid: ingesteld.", "\nChannel sound: configured.")
      );
      response.append(
        channel.shouldVibrate() ?
          NativeLocale.word(context, "\nKanaaltrillen: aan.", "\nChannel vibration: on.") :
          NativeLocale.word(context, "\nKanaaltrillen: uit.", "\nChannel vibration: off.")
      );
      // The hint appears only when the channel can alert but would not be prominent.
      if (unblocked && !highPriority) {
        response.append(
          NativeLocale.word(context, "\nVoor een opvallende oproepmelding: zet Deurbel op hoge prioriteit.", "\nFor a prominent call notification, set Doorbell to high priority.")
        );
      }
    }

    // Full-screen intent access needs checking only from Android 14 on; older versions count as
    // allowed.
    boolean fullScreen =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        manager.canUseFullScreenIntent();
    response.append(
      fullScreen ? NativeLocale.word(context, "\nToegang tot volledig oproepscherm: toegestaan.", "\nFull-screen call access: allowed.") :
        NativeLocale.word(
          context,
          "\nToegang tot volledig oproepscherm: niet toegestaan; gebruik de oproepmelding.",
          "\nFull-screen call access: not allowed; use the call notification."
        )
    );
    // A call screen is mentioned only when high priority and full-screen access are also present;
    // otherwise the user is told to open calls from the notification.
    if (permission && enabled && unblocked) {
      response.append(
        highPriority && fullScreen ?
          NativeLocale.word(context, "\nAndroid mag een oproepscherm tonen; Android bepaalt wanneer.", "\nAndroid may show a call screen; Android decides when.") :
          NativeLocale.word(context, "\nOpen een binnengekomen oproep vanuit de melding.", "\nOpen an incoming call from its notification.")
      );
    } else {
      response.append(
        NativeLocale.word(context, "\nOproepmeldingen zijn met deze instellingen geblokkeerd.", "\nCall notifications are blocked by these settings.")
      );
    }
    response.append(
      NativeLocale.word(
        context,
        "\nDit controleert instellingen, niet of een oproep dit toestel bereikt.",
        "\nThis checks settings, not whether a call reaches this device."
      )
    );
    return response.toString();
  }
}
