/*
 * Runs the wait feature end to end through App. A ticket page uses the EvsalioWaitNotify bridge on
 * protocol 2 for status, enable, preference, test and stop, and each change is followed by
 * Host.runWork before the server's subscription record is read. Pushes sent with Push.deliver
 * produce the wait notification, and tapping it must bring the web view back to the ticket page.
 * The second half enables another ticket over the EvsalioWait bridge on protocol 1 and ends with
 * stop all from the native settings dialog.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Push;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaitTest {
    /**
     * Builds the bridge request as raw JSON text with a request id from ServiceTest.id(). extra is
     * pasted before the closing brace, so it must be empty or start with a comma.
     */
    static String ask(int protocol, String capability, String action, String extra) {
        return "{\"v\":" + protocol + ",\"request\":\"" + ServiceTest.id() + "\",\"capability\":\"" + capability
                + "\",\"action\":\"" + action + "\"" + extra + "}";
    }

    /**
     * The body text of the wait notification, looked up by the name passed to app.notification.
     */
    static String text(App app) { return app.notification("Evsalio Wait").extras.getString(Notification.EXTRA_TEXT); }

    @Test
    public void waitUpdatesOnBothProtocolsFromPageToTappedNotificationAndStopAll() throws Exception {
        App app = App.start().allowNotifications();
        String capability = app.server.tickets.waitTicket(3600), page = "https://app.example/wait/ticket/#" + capability;
        // The ticket page is open before any bridge call, so the requests come from the page that
        // owns the capability.
        app.page.click(page);
        JSONObject status = app.ask("EvsalioWaitNotify", ask(2, capability, "status", ""));
        assertTrue(status.getBoolean("ok"));
        assertTrue(status.getJSONObject("state").getBoolean("eligible"));
        assertTrue(app.ask("EvsalioWaitNotify", ask(2, capability, "enable", ",\"manual\":true,\"preference\":\"important\"")).getBoolean("ok"));
        Host.runWork(app.activity);
        JSONObject subscription = app.server.tickets.subscription(capability);
        assertTrue(subscription.getBoolean("enabled"));
        assertEquals(2, subscription.getInt("protocol"));
        assertEquals("important", subscription.getString("mode"));

        assertTrue(app.ask("EvsalioWaitNotify", ask(2, capability, "preference", ",\"manual\":true,\"preference\":\"all\"")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertEquals("all", app.server.tickets.subscription(capability).getString("mode"));

        assertTrue(app.ask("EvsalioWaitNotify", ask(2, capability, "test", ",\"manual\":true")).getBoolean("ok"));
        // Exactly one push must go out for the test request, and one for each later post; the
        // following runWork turns it into the notification text.
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(app.activity);
        assertEquals(app.activity.getString(R.string.wait_native_test_update), text(app));

        app.server.tickets.post(capability, false, false);
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(app.activity);
        assertEquals(app.activity.getString(R.string.wait_native_update), text(app));
        // Moving to /me/ first shows that the tap, not the page already shown, sets the URL back
        // to the ticket.
        app.page.click("https://app.example/me/");
        app.tap(app.notification("Evsalio Wait"));
        assertEquals(page, app.page.url());
        assertTrue(app.ask("EvsalioWaitNotify", ask(2, capability, "stop", "")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertFalse(app.server.tickets.subscription(capability).getBoolean("enabled"));

        // Protocol 1: the older page's bridge.
        String older = app.server.tickets.waitTicket(3600);
        app.page.click("https://app.example/wait/ticket/#" + older);
        assertTrue(app.ask("EvsalioWait", ask(1, older, "enable", ",\"manual\":true")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertEquals(1, app.server.tickets.subscription(older).getInt("protocol"));
        JSONObject state = app.ask("EvsalioWait", ask(1, older, "status", "")).getJSONObject("state");
        assertTrue(state.toString(), state.getBoolean("enabled"));
        app.server.tickets.post(older, true, false);
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(app.activity);
        assertEquals(app.activity.getString(R.string.wait_native_update), text(app));
        app.settings();
        app.press(R.string.wait_native_settings);
        // After the first ticket was stopped, the dialog must show the counts string filled with 1
        // and 0.
        assertTrue(App.text(app.dialog(), app.activity.getString(R.string.wait_native_counts, 1, 0)));
        app.press(R.string.wait_native_stop_all);
        // Stop all is confirmed by a toast, and the next runWork turns the older subscription off
        // on the server.
        assertEquals(app.activity.getString(R.string.wait_native_stopped), app.toast());
        Host.runWork(app.activity);
        assertFalse(app.server.tickets.subscription(older).getBoolean("enabled"));
    }
}
