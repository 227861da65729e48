/*
 * Shows a settings and diagnostics screen for incoming-call alerts, and a local test that posts a
 * fake incoming-call notification on the same channel as real calls. Every launch, including later
 * intents delivered to a running instance, goes through route(), which reads the
 * "local_alert_action" extra and either closes the test, builds the test screen ("screen"/"show"),
 * or builds the settings screen. test() records the test's end time in shared preferences before
 * posting the notification, and the test screen reads that time to schedule its own closing.
 * report() reads notification, channel, Do Not Disturb and audio state and turns it into a
 * plain-text summary that the status view shows and the copy button puts on the clipboard.
 */
package nl.evsalio.home;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.text.DateFormat;
import java.util.Date;

public final class CallAlertSettingsActivity extends ComponentActivity {
    /**
     * Tag used with id 0 to post, find and cancel the test notification; it must not start with
     * "call:", because test() and report() treat that prefix as a real call.
     */
    private static final String TEST_TAG = "evsalio:local-call-alert-test";
    private static final String PREFS = "evsalio_alert_test";
    /**
     * Test length in milliseconds: it sets the saved end time, the duration passed to the
     * notification builder, and the upper bound on how long the test screen stays open.
     */
    private static final long TEST_WINDOW = 20_000L;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main-thread handler from the test screen, so when the window runs out the
     * notification is cancelled and the screen closes together.
     */
    private final Runnable closeExpired = () -> { cancelTest(); finish(); };
    private TextView status;

    private String words(String dutch, String english) {
        return NativeLocale.word(this, dutch, english);
    }
    /**
     * True while the test screen is showing; refresh() and onResume() use it so the diagnostic
     * report never replaces the test screen's warning text.
     */
    private boolean testScreen;

    private NotificationManager manager() {
        return getSystemService(NotificationManager.class);
    }

    private void cancelTest() {
        NotificationManager manager = manager();
        if (manager != null) {
            manager.cancel(TEST_TAG, 0);
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Both first creation and onNewIntent go through route(), so the screen always matches the
        // action on the latest intent.
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the intent just delivered by the notification's
        // single-top launch.
        setIntent(intent);
        route(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!testScreen) refresh();
    }

    @Override
    protected void onDestroy() {
        // Removes a pending close so it cannot call finish() or cancel the notification after the
        // activity is gone.
        ui.removeCallbacks(closeExpired);
        super.onDestroy();
    }

    private void route(Intent intent) {
        // Clears the timer from an earlier test screen first; without this, a reroute into
        // settings mode could still be closed by the old timeout.
        ui.removeCallbacks(closeExpired);
        String action = intent == null ? null : intent.getStringExtra("local_alert_action");
        // These actions come from the test notification's PendingIntents; they only end the test
        // and close the screen, and no call is answered or declined.
        if ("answer".equals(action) || "decline".equals(action) || "stop".equals(action)) {
            cancelTest();
            finish();
            return;
        }
        testScreen = "screen".equals(action) || "show".equals(action);
        // On API 27 and later, only the test screen may show over the lock screen and turn the
        // screen on; the settings screen turns both off again.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(testScreen);
            setTurnScreenOn(testScreen);
        }
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, e.g. density 2.75 gives (int) 55.0 = 55 px; the same value is
        // used for padding on all sides and the status spacing.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        body.setBackgroundColor(getColor(R.color.evsalio_background));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        setContentView(scroll);

        TextView title = new TextView(this);
        title.setTextColor(getColor(R.color.evsalio_text));
        title.setTextSize(23);
        title.setText(testScreen
                ? words("Testoproep — geen echte beller", "Test call — no real caller")
                : words("Belgeluid en oproepscherm", "Ringing and popups"));
        body.addView(title);

        status = new TextView(this);
        status.setTextColor(getColor(R.color.evsalio_text));
        status.setTextSize(16);
        status.setPadding(0, pad, 0, pad);
        status.setTextIsSelectable(true);
        body.addView(status);

        if (testScreen) {
            status.setText(words(
                    "Alleen een lokale meldingstest. Er is geen gesprek en camera/microfoon blijven uit.",
                    "This is a local notification test. There is no call; camera and microphone stay off."));
            button(body, words("Test stoppen", "Stop test"), () -> {
                cancelTest();
                finish();
            });
            // Reads the end time saved by test(); if it is missing, the default 0 makes the
            // remaining time negative.
            long end = getSharedPreferences(PREFS, MODE_PRIVATE).getLong("ends_at", 0L);
            // Clamps the delay to 1..TEST_WINDOW ms. For example, end - now = 7,500 gives 7,500; a
            // past or missing end gives 1, so the screen closes at once; a clock moved back can't
            // push past 20,000.
            long remaining = Math.max(1L, Math.min(TEST_WINDOW, end - System.currentTimeMillis()));
            ui.postDelayed(closeExpired, remaining);
            return;
        }

        button(body, words("Test oproepmelding nu", "Test call notification now"), this::test);
        button(body, words("Test stoppen", "Stop test"), () -> {
            cancelTest();
            refresh();
        });
        // Opens the system page for the same channel id that test() and report() check.
        button(body, words("Belgeluid en meldingskanaal", "Ringtone and call channel"), () -> open(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, "evsalio-doorbell-v1")));

        // The page for allowing full-screen intents only exists on API 34 and later, so the button
        // is shown only there.
        if (Build.VERSION.SDK_INT >= 34) {
            button(body, words("Volledig oproepscherm toestaan", "Allow full-screen calls"), () -> open(new Intent(
                    "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                    Uri.parse("package:" + getPackageName()))));
        }
        button(body, words("Telefoongeluid en volume", "Phone sound and volume"), () -> open(new Intent(Settings.ACTION_SOUND_SETTINGS)));
        button(body, words("Status vernieuwen", "Refresh status"), this::refresh);
        button(body, words("Kopieer korte diagnose", "Copy short diagnosis"), () -> {
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            // report() is called again for the status text, so the screen shows a fresh reading
            // rather than the exact string that was copied.
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("Evsalio call alert status", report()));
            status.setText(words("Gekopieerd.\n\n", "Copied.\n\n") + report());
        });
        button(body, words("Terug naar Evsalio", "Return to Evsalio"), this::finish);
        refresh();
    }


    private void button(LinearLayout body, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        // 48 dp minimum height, scaled to pixels the same way as the padding.
        button.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        button.setOnClickListener(ignored -> action.run());
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each button fills the
        // column.
        body.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * If no activity handles the settings intent, or the platform refuses to start it, the failure
     * is shown in the status text instead of crashing.
     */
    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            status.setText(words("Android kan deze instellingen hier niet openen.", "Android cannot open these settings here."));
        }
    }

    private void refresh() {
        // status is null until route() has built a screen, and in test mode the warning text must
        // stay, so both cases skip the update.
        if (status != null && !testScreen) status.setText(report());
    }

    private PendingIntent testIntent(String action, boolean fullScreen) {
        // All four PendingIntents use request code 0. Intent matching looks at the data URI but
        // not at extras, so the per-action URI keeps them distinct; without it,
        // FLAG_UPDATE_CURRENT would make all of them carry the last action.
        Intent intent = new Intent(this, CallAlertSettingsActivity.class)
                .setData(Uri.parse("evsalio-alert-test://local/" + action))
                .putExtra("local_alert_action", action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle options = null;
        // Only the full-screen intent, on API 35 and later, gets options that let the activity
        // start from the background as the intent's creator.
        if (fullScreen && Build.VERSION.SDK_INT >= 35) {
            options = ActivityOptions.makeBasic()
                    .setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                    .toBundle();
        }
        // FLAG_IMMUTABLE keeps the receiver from changing the intent, and FLAG_UPDATE_CURRENT
        // refreshes extras on an existing match.
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, options);
    }

    /**
     * Checks run in order and each stops the test with a message: no notification manager,
     * notifications not allowed, channel missing or set to IMPORTANCE_NONE, a real call active, or
     * a test already active.
     */
    private void test() {
        NotificationManager manager = manager();
        if (manager == null) return;
        if (!NativeEngine.notificationsAllowed(this)) {
            status.setText(words(
                    "Android-meldingen zijn niet toegestaan. Open de appmeldingen in Android.",
                    "Android notifications are not allowed. Open the app notification settings in Android."));
            return;
        }
        NotificationChannel channel = manager.getNotificationChannel("evsalio-doorbell-v1");
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            status.setText(words(
                    "Het oproepkanaal ontbreekt of is geblokkeerd. Gebruik Belgeluid en meldingskanaal.",
                    "The call channel is missing or blocked. Use Ringtone and call channel."));
            return;
        }

        // A real call notification always wins; the test is never posted over one, and a running
        // test is not restarted or given a longer window.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (active.getTag() != null && active.getTag().startsWith("call:")) {
                status.setText(words(
                        "Rond eerst de inkomende oproep af; de test neemt deze niet over.",
                        "Finish the incoming call first; the test will not replace it."));
                return;
            }
            if (TEST_TAG.equals(active.getTag())) {
                status.setText(words(
                        "De testmelding staat al aan; deze wordt niet opnieuw gestart.",
                        "The test notification is already active; it will not restart."));
                return;
            }
        }

        long end = System.currentTimeMillis() + TEST_WINDOW;
        // commit() writes synchronously and reports success, so the end time is stored before any
        // notification action can open the test screen that reads it.
        boolean saved = getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong("ends_at", end).commit();
        if (!saved) {
            status.setText(words("Test kon niet veilig worden voorbereid.", "The test could not be prepared safely."));
            return;
        }
        // The "show" and "screen" intents open the test screen and "answer" and "decline" close
        // it, all through route(); only "screen" is built with the background-start options.
        Notification notice = CallNotifications.incoming(this,
                words("Evsalio — meldingstest", "Evsalio — alert test"),
                words("Alleen een test; geen echte oproep.", "Test only; not a real call."),
                false,
                TEST_WINDOW,
                testIntent("show", false),
                testIntent("answer", false),
                testIntent("decline", false),
                testIntent("screen", true));
        try {
            manager.notify(TEST_TAG, 0, notice);
            // posted_at is written only after notify() returns; apply() is enough here because it
            // only feeds the report.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putLong("posted_at", System.currentTimeMillis())
                    .apply();
            refresh();
        } catch (SecurityException ignored) {
            status.setText(words("Android heeft de testmelding geweigerd.", "Android denied the test notification."));
        }
    }

    private String report() {
        StringBuilder out = new StringBuilder();
        // The first two lines always appear, even when the notification manager is unavailable and
        // the report stops early.
        out.append("Evsalio 0.70.6 · Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        out.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        NotificationManager manager = manager();
        AudioManager audio = getSystemService(AudioManager.class);
        if (manager == null) return out.append("NotificationManager unavailable").toString();

        out.append(words("Meldingen toegestaan: ", "Notifications allowed: ")).append(NativeEngine.notificationsAllowed(this)).append('\n');
        NotificationChannel channel = manager.getNotificationChannel("evsalio-doorbell-v1");
        out.append("Call channel: ").append("evsalio-doorbell-v1").append('\n');
        if (channel == null) {
            out.append(words("Oproepkanaal ontbreekt.\n", "Call channel missing.\n"));
        } else {
            // The explanations of the numbers are added to the text, so the copied report can be
            // read without looking up the constants.
            out.append(words("Prioriteit: ", "Importance: ")).append(channel.getImportance())
                    .append(words(" (4 = hoog; 0 = uit)\n", " (4 = high; 0 = off)\n"));
            out.append(words("Belgeluid ingesteld: ", "Ringtone configured: ")).append(channel.getSound() != null).append('\n');
            out.append(words("Geluidsbestand leesbaar door Evsalio: ", "Sound readable by Evsalio: ")).append(soundReadable(channel)).append('\n');
            out.append(words("Trillen: ", "Vibration: ")).append(channel.shouldVibrate()).append('\n');
            if (Build.VERSION.SDK_INT >= 29)
                out.append("User-set importance: ").append(channel.hasUserSetImportance()).append('\n');
            if (Build.VERSION.SDK_INT >= 30)
                out.append("User-set sound: ").append(channel.hasUserSetSound()).append('\n');
        }
        out.append(words("Volledig oproepscherm toegestaan: ", "Full-screen calls allowed: "))
                .append(CallNotifications.fullscreenAllowed(this)).append('\n');
        out.append("DND filter: ").append(manager.getCurrentInterruptionFilter())
                .append(" (1 = all, 2 = priority, 3 = none, 4 = alarms)\n");
        if (audio != null) {
            out.append("Ringer mode: ").append(audio.getRingerMode()).append(" (2 = sound, 1 = vibrate, 0 = silent)\n");
            out.append("Ring volume: ").append(audio.getStreamVolume(AudioManager.STREAM_RING))
                    .append('/').append(audio.getStreamMaxVolume(AudioManager.STREAM_RING)).append('\n');
        }
        int activeCalls = 0;
        boolean fsiActive = false, onlyAlertOnce = false, testActive = false;
        // Scans the active notifications once: it counts "call:"-tagged ones, ORs together whether
        // any has a full-screen intent or only-alert-once set, and notes whether the test tag is
        // present.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (TEST_TAG.equals(active.getTag())) testActive = true;
            if (active.getTag() != null && active.getTag().startsWith("call:")) {
                activeCalls++;
                Notification notification = active.getNotification();
                fsiActive |= notification.fullScreenIntent != null;
                onlyAlertOnce |= (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0;
            }
        }
        out.append("Active real call notifications: ").append(activeCalls)
                .append("; FSI attached: ").append(fsiActive)
                .append("; only-alert-once: ").append(onlyAlertOnce).append('\n');
        out.append("Local test notification active: ").append(testActive).append('\n');
        long posted = getSharedPreferences(PREFS, MODE_PRIVATE).getLong("posted_at", 0L);
        // A value of 0 means no test has been posted successfully, so the line is left out.
        if (posted > 0)
            out.append("Last local test submitted: ").append(DateFormat.getDateTimeInstance().format(new Date(posted))).append('\n');
        out.append(words(
                "\nDit leest de Android-instellingen; het bewijst niet dat geluid is afgespeeld of het scherm zichtbaar was. De lokale test gebruikt hetzelfde oproepkanaal en dezelfde meldingsopbouw, maar test geen Firebase, vergrendelde telefoon of videobelverbinding. Tijdens deze test staat de app open. Er worden geen instellingen automatisch gewijzigd.",
                "\nThese are Android's reported settings, not proof of audible sound or visible UI. The local test uses the same call channel and notification renderer, but does not test Firebase, a locked phone or a video connection. The app is open during this test. No settings are changed automatically."));
        return out.toString();
    }

    /**
     * Only sounds in this app's own android.resource space are opened to check they can be read;
     * any other URI gets a "not checked" text instead.
     */
    private String soundReadable(NotificationChannel channel) {
        Uri sound = channel.getSound();
        if (sound == null) return "not configured";
        if (!ContentResolver.SCHEME_ANDROID_RESOURCE.equals(sound.getScheme())
                || !getPackageName().equals(sound.getAuthority())) return "not checked (Android-selected sound)";
        try (AssetFileDescriptor descriptor =
                     getContentResolver().openAssetFileDescriptor(sound, "r")) {
            // Opening the descriptor only shows that it can be read; a null descriptor gives
            // "unknown", and try-with-resources closes a non-null one.
            return descriptor == null ? "unknown" : "yes (playback not verified)";
        } catch (Exception notReadable) {
            return "unknown/unreadable (system may resolve differently)";
        }
    }
}
