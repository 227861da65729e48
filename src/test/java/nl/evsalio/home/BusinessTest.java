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
public class BusinessTest {
    static String ask(App app, String business, String action, String extra) {
        return "{\"v\":1,\"request\":\"" + ServiceTest.id() + "\",\"actor\":\"" + app.account.id + "\",\"business\":\"" + business
                + "\",\"action\":\"" + action + "\"" + extra + "}";
    }

    static String text(App app) { return app.notification("Evsalio Business").extras.getString(Notification.EXTRA_TEXT); }

    @Test
    public void businessUpdatesFromPageToTappedNotificationAndStopAll() throws Exception {
        App app = App.start().login().allowNotifications();
        String business = app.server.business.business(app.account.id, "owner");
        app.page.click("https://app.example/business/");
        JSONObject status = app.ask("EvsalioBusinessNotify", ask(app, business, "status", ""));
        assertTrue(status.toString(), status.getBoolean("ok"));
        assertTrue(status.getJSONObject("state").getBoolean("eligible"));
        JSONObject enabled = app.ask("EvsalioBusinessNotify", ask(app, business, "enable", ",\"manual\":true,\"preference\":\"important\""));
        assertTrue(enabled.toString(), enabled.getBoolean("ok"));
        Host.runWork(app.activity);
        JSONObject subscription = app.server.business.subscription(app.account.id, business);
        assertTrue(subscription.getBoolean("enabled"));
        assertEquals("important", subscription.getString("mode"));

        assertTrue(app.ask("EvsalioBusinessNotify", ask(app, business, "preference", ",\"manual\":true,\"preference\":\"all\"")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertEquals("all", app.server.business.subscription(app.account.id, business).getString("mode"));

        JSONObject test = app.ask("EvsalioBusinessNotify", ask(app, business, "test", ",\"manual\":true"));
        assertTrue(test.toString(), test.getBoolean("ok"));
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(app.activity);
        assertEquals(app.activity.getString(R.string.business_native_test_update), text(app));

        app.server.business.post(business, false);
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(app.activity);
        assertEquals(app.activity.getString(R.string.business_native_update), text(app));
        app.page.click("https://app.example/me/");
        app.tap(app.notification("Evsalio Business"));
        assertEquals("https://app.example/service/beheer.php?business=" + business.replace(":", "%3A"), app.page.url());

        app.page.click("https://app.example/business/");
        assertTrue(app.ask("EvsalioBusinessNotify", ask(app, business, "stop", "")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertFalse(app.server.business.subscription(app.account.id, business).getBoolean("enabled"));

        String second = app.server.business.business(app.account.id, "operator");
        assertTrue(app.ask("EvsalioBusinessNotify", ask(app, second, "enable", ",\"manual\":true,\"preference\":\"important\"")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertTrue(app.server.business.subscription(app.account.id, second).getBoolean("enabled"));
        app.settings();
        app.press(R.string.business_native_settings);
        assertTrue(App.text(app.dialog(), app.activity.getString(R.string.business_native_counts, 1, 0)));
        app.press(R.string.business_native_stop_all);
        assertEquals(app.activity.getString(R.string.business_native_stopped), app.toast());
        Host.runWork(app.activity);
        assertFalse(app.server.business.subscription(app.account.id, second).getBoolean("enabled"));
    }
}
