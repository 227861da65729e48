/*
 * Robolectric test of the call alert settings screen, opened from the settings dialog's ringing
 * button. It checks that the screen reports the call channel, posts a test call notification whose
 * full-screen intent opens the same screen in test mode, and sends its buttons to the matching
 * system settings screens. It also checks that the short diagnosis it copies to the clipboard is
 * the tail of its report. Each button press is followed by an idle so that posted work finishes
 * before the checks.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import nl.evsalio.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The call alert settings screen, reached from the settings dialog's ringing button. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {
    /**
     * Android's text search matches substrings, ignoring case, so a label fragment is enough. It
     * takes the first hit, or null when none is found; the hit must be a TextView.
     */
    private static TextView text(View root, String containing) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, containing, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    private static void press(View root, String label) {
        // Idling after the click lets any posted work finish before the caller checks the result.
        App.find(root, label).performClick();
        Host.idle();
    }

    @Test
    public void theScreenReportsTestsTheCallNoticeOpensSettingsAndCopiesTheDiagnosis() throws Exception {
        App app = App.start().allowNotifications();
        app.settings();
        app.press(R.string.compact_ringing);
        // Robolectric does not launch started activities, so the screen is built from the intent
        // the ringing press started.
        CallAlertSettingsActivity screen = Robolectric.buildActivity(CallAlertSettingsActivity.class,
                App.started(CallAlertSettingsActivity.class)).setup().get();
        View root = screen.getWindow().getDecorView();
        // The report view found here is read again after later presses, so its text must update in
        // place.
        TextView report = text(root, "Call channel: evsalio-doorbell-v1");
        assertTrue(report.getText().toString().contains("Local test notification active: false"));

        press(root, "Test call notification now");
        NotificationManager manager = screen.getSystemService(NotificationManager.class);
        StatusBarNotification[] notices = manager.getActiveNotifications();
        assertEquals(1, notices.length);
        assertEquals("evsalio-doorbell-v1", notices[0].getNotification().getChannelId());
        assertTrue(report.getText().toString().contains("Local test notification active: true"));
        Intent fullScreen = shadowOf(notices[0].getNotification().fullScreenIntent).getSavedIntent();
        // A second screen is built from the full-screen intent of the test notice; it must show
        // the test-call text and no real caller.
        CallAlertSettingsActivity test = Robolectric.buildActivity(CallAlertSettingsActivity.class, fullScreen).setup().get();
        View testRoot = test.getWindow().getDecorView();
        assertTrue(text(testRoot, "Test call — no real caller") != null);
        press(testRoot, "Stop test");
        // Stop test must both finish that screen and remove the test notification.
        assertTrue(test.isFinishing());
        assertEquals(0, manager.getActiveNotifications().length);

        press(root, "Ringtone and call channel");
        // Started intents are taken in order, so each press is checked before the next one.
        Intent channel = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("evsalio-doorbell-v1", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        press(root, "Allow full-screen calls");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(screen).getNextStartedActivity().getAction());
        press(root, "Phone sound and volume");
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        press(root, "Copy short diagnosis");
        String copied = screen.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith("Evsalio 0.70.6 · Android "));
        // The copied diagnosis must equal the end of the on-screen report.
        assertTrue(report.getText().toString().endsWith(copied));
    }
}
