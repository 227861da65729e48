/*
 * Follows a service job's updates from the page bridge to the notification and back. The page
 * enables updates, changes the preference, asks for a test push and receives a real update.
 * Tapping that update returns to the job page, and the page then stops the updates. A second job
 * is stopped from the settings dialog's stop-all button. Every bridge call is followed by
 * Host.runWork, because the server record changes only after queued work runs.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.util.UUID;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Push;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * 32 hex characters: a UUID without its four dashes, used as a fresh request id.
     */
    static String id() { return UUID.randomUUID().toString().replace("-", ""); }

    /**
     * extra is pasted in as it is before the closing brace, so it must be empty or start with a
     * comma, as every caller here passes it.
     */
    static String ask(String capability, String action, String extra) {
        return "{\"v\":2,\"request\":\"" + id() + "\",\"capability\":\"" + capability + "\",\"action\":\"" + action + "\"" + extra + "}";
    }

    @Test
    public void serviceUpdatesFromPageToTappedNotificationAndStopAll() throws Exception {
        App app = App.start().allowNotifications();
        String capability = app.server.tickets.serviceJob(3600), page = "https://app.example/service/ticket.php#" + capability;
        app.page.click(page);
        JSONObject status = app.ask("EvsalioServiceNotify", ask(capability, "status", ""));
        assertTrue(status.getBoolean("ok"));
        // A job page with a valid capability is reported as eligible before anything is enabled.
        assertTrue(status.getJSONObject("state").getBoolean("eligible"));

        JSONObject enabled = app.ask("EvsalioServiceNotify", ask(capability, "enable", ",\"manual\":true,\"preference\":\"important\""));
        assertTrue(enabled.toString(), enabled.getBoolean("ok"));
        // enable answers before the server changes: state.pending reads enable until runWork sends
        // the request.
        assertEquals("enable", enabled.getJSONObject("state").getString("pending"));
        Host.runWork(app.activity);
        JSONObject subscription = app.server.tickets.subscription(capability);
        assertTrue(subscription.getBoolean("enabled"));
        assertEquals("important", subscription.getString("mode"));

        assertTrue(app.ask("EvsalioServiceNotify", ask(capability, "preference", ",\"manual\":true,\"preference\":\"all\"")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertEquals("all", app.server.tickets.subscription(capability).getString("mode"));

        // test gives exactly one push, which shows the fixed test update text on the Home Service
        // notice.
        assertTrue(app.ask("EvsalioServiceNotify", ask(capability, "test", ",\"manual\":true")).getBoolean("ok"));
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(app.activity);
        assertEquals(app.activity.getString(R.string.service_native_test_update),
                app.notification("Home Service").extras.getString(Notification.EXTRA_TEXT));

        // A real update posted by the server gives one push, shown with the ordinary update text.
        app.server.tickets.post(capability, false, false);
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(app.activity);
        Notification update = app.notification("Home Service");
        assertEquals(app.activity.getString(R.string.service_native_update), update.extras.getString(Notification.EXTRA_TEXT));
        // Moving to /me/ first shows that the tap on the notice is what brings the job page back.
        app.page.click("https://app.example/me/");
        app.tap(update);
        assertEquals(page, app.page.url());

        assertTrue(app.ask("EvsalioServiceNotify", ask(capability, "stop", "")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertFalse(app.server.tickets.subscription(capability).getBoolean("enabled"));

        String second = app.server.tickets.serviceJob(3600);
        app.page.click("https://app.example/service/ticket.php#" + second);
        assertTrue(app.ask("EvsalioServiceNotify", ask(second, "enable", ",\"manual\":true,\"preference\":\"important\"")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertTrue(app.server.tickets.subscription(second).getBoolean("enabled"));
        app.settings();
        app.press(R.string.service_native_settings);
        // The counts text, formatted with 1 and 0, must be shown for the one job still enabled.
        assertTrue(App.text(app.dialog(), app.activity.getString(R.string.service_native_counts, 1, 0)));
        // Stop-all answers with a toast at once; the subscription is disabled only after the work
        // runs.
        app.press(R.string.service_native_stop_all);
        assertEquals(app.activity.getString(R.string.service_native_stopped), app.toast());
        Host.runWork(app.activity);
        assertFalse(app.server.tickets.subscription(second).getBoolean("enabled"));
    }
}
