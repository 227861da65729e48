/*
 * Tests of the settings dialog. Its buttons open /me/ tabs and the ringing settings screen, and
 * its switch sets whether contact requests are on for the private link. A refused notification
 * permission is asked for again when a home is linked.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Switch;

import nl.evsalio.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsButtonsOpenPagesRingingAndSwitchRequestNotifications() throws Exception {
        App app = App.start().login().allowNotifications();
        // Each row pairs a button's string resource with the URL it must open; the page is
        // reloaded before the next button is pressed.
        Object[][] pages = {
            {R.string.compact_share, "https://app.example/me/?tab=share"},
            {R.string.compact_emergency, "https://app.example/me/?tab=emergency"},
            {R.string.compact_account, "https://app.example/me/?tab=account"},
            {R.string.compact_language, "https://app.example/me/?tab=account#interface-language"},
            {R.string.compact_cards, "https://app.example/me/?tab=cards"},
        };
        for (Object[] page : pages) {
            app.settings();
            app.press((Integer) page[0]);
            assertEquals(page[1], app.page.url());
            app.page.load();
        }
        app.settings();
        app.press(R.string.compact_ringing);
        Intent opened;
        // Past the notification prompt that /me/'s automatic setup may have raised.
        do opened = shadowOf(app.activity).getNextStartedActivity(); while (opened.getComponent() == null);
        // Started intents with no component are skipped, and the first explicit one must name
        // CallAlertSettingsActivity.
        assertEquals(CallAlertSettingsActivity.class.getName(), opened.getComponent().getClassName());

        // The switch tells the server whether contact requests may wake this phone.
        String id = app.linkPrivate();
        Host.runWork(app.activity);
        assertTrue(app.server.personal.link(id).getBoolean("request_notifications"));
        // The switch starts checked because the link begins with requests on. Each pass expects
        // the opposite of the wanted value, clicks, runs the work and checks the server: first
        // off, then on again.
        for (boolean wanted : new boolean[] {false, true}) {
            app.settings();
            Switch requests = app.view(Switch.class);
            assertEquals(!wanted, requests.isChecked());
            requests.performClick();
            Host.runWork(app.activity);
            assertEquals(wanted, app.server.personal.link(id).getBoolean("request_notifications"));
        }
    }

    @Test
    public void notificationActionAsksPermissionSaysRefusalAndGoesOnAfterGrant() throws Exception {
        App.newProcess();
        App app = App.start().login();
        // The /me/ page's automatic setup asks first; the user refuses.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, app.answerPermission(false));
        // The refusal shows the native_permission toast instead of linking.
        assertEquals(app.activity.getString(R.string.native_permission), app.toast());
        app.server.home.home(app.account.id, "Home");
        app.settings();
        app.press(R.string.compact_home_link);
        // Linking a home asks for the permission again. Granting it lets the link finish, and the
        // home state gains an active entry.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, app.answerPermission(true));
        app.untilToast(R.string.native_linked);
        assertFalse(app.state(true).isNull("active"));
    }
}
