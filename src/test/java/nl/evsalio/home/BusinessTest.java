/*
 * Robolectric tests of business notifications, driven the way the web page drives them. Each page
 * request is a JSON string built by ask and sent to the EvsalioBusinessNotify bridge. Queued work
 * is then run with Host.runWork, and the stub server's subscription, the delivered notification's
 * text or the opened page is checked. Refusals are mapped to page reasons by
 * BusinessNativeBridge.error, with calls run off the main thread on the shared NETWORK executor.
 * Failures fed to BusinessNativeEngine.failure show which refusals end one business record and
 * which end every record of the account.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Push;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    /**
     * One worker thread, shared by all tests, so API calls that must not run on the main looper
     * run here in submission order.
     */
    static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    static String ask(App app, String business, String action, String extra) {
        // The request is built by plain concatenation, so ids must hold no quotes. The extra part
        // must be empty or start with a comma, e.g. ",\"manual\":true" lands right after the
        // action field.
        return "{\"v\":1,\"request\":\"" + ServiceTest.id() + "\",\"actor\":\"" + app.account.id + "\",\"business\":\"" + business
                + "\",\"action\":\"" + action + "\"" + extra + "}";
    }

    /**
     * Reads the body text of the notification that app.notification finds for the "Evsalio
     * Business" label, so each check sees the latest update's text.
     */
    static String text(App app) { return app.notification("Evsalio Business").extras.getString(Notification.EXTRA_TEXT); }

    @Test
    public void businessUpdatesFromPageToTappedNotificationAndStopAll() throws Exception {
        App app = App.start().login().allowNotifications();
        String business = app.server.business.business(app.account.id, "owner");
        app.page.click("https://app.example/business/");
        // The page asks for status first; an owner's business must report itself eligible before
        // enabling.
        JSONObject status = app.ask("EvsalioBusinessNotify", ask(app, business, "status", ""));
        assertTrue(status.toString(), status.getBoolean("ok"));
        assertTrue(status.getJSONObject("state").getBoolean("eligible"));
        JSONObject enabled = app.ask("EvsalioBusinessNotify", ask(app, business, "enable", ",\"manual\":true,\"preference\":\"important\""));
        assertTrue(enabled.toString(), enabled.getBoolean("ok"));
        // The enable only reaches the server once queued work runs, so the subscription is read
        // after runWork.
        Host.runWork(app.activity);
        JSONObject subscription = app.server.business.subscription(app.account.id, business);
        assertTrue(subscription.getBoolean("enabled"));
        assertEquals("important", subscription.getString("mode"));

        assertTrue(app.ask("EvsalioBusinessNotify", ask(app, business, "preference", ",\"manual\":true,\"preference\":\"all\"")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertEquals("all", app.server.business.subscription(app.account.id, business).getString("mode"));

        JSONObject test = app.ask("EvsalioBusinessNotify", ask(app, business, "test", ",\"manual\":true"));
        assertTrue(test.toString(), test.getBoolean("ok"));
        // Exactly one push must be delivered for the test request; runWork then posts the
        // notification.
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(app.activity);
        assertEquals(app.activity.getString(R.string.business_native_test_update), text(app));

        // A real post (second argument false) must replace the test text with the normal update
        // text.
        app.server.business.post(business, false);
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(app.activity);
        assertEquals(app.activity.getString(R.string.business_native_update), text(app));
        // Leaving the business page first proves that the tap, not the current page, causes the
        // navigation.
        app.page.click("https://app.example/me/");
        app.tap(app.notification("Evsalio Business"));
        // The colon in the business id is percent-encoded in the query, e.g. "a:b" becomes
        // "business=a%3Ab".
        assertEquals("https://app.example/service/beheer.php?business=" + business.replace(":", "%3A"), app.page.url());

        app.page.click("https://app.example/business/");
        assertTrue(app.ask("EvsalioBusinessNotify", ask(app, business, "stop", "")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertFalse(app.server.business.subscription(app.account.id, business).getBoolean("enabled"));

        // A second business, where the account is operator, is enabled so stop-all has something
        // left to stop.
        String second = app.server.business.business(app.account.id, "operator");
        assertTrue(app.ask("EvsalioBusinessNotify", ask(app, second, "enable", ",\"manual\":true,\"preference\":\"important\"")).getBoolean("ok"));
        Host.runWork(app.activity);
        assertTrue(app.server.business.subscription(app.account.id, second).getBoolean("enabled"));
        app.settings();
        app.press(R.string.business_native_settings);
        // The settings dialog must show the counts string formatted with 1 and 0.
        assertTrue(App.text(app.dialog(), app.activity.getString(R.string.business_native_counts, 1, 0)));
        app.press(R.string.business_native_stop_all);
        assertEquals(app.activity.getString(R.string.business_native_stopped), app.toast());
        Host.runWork(app.activity);
        assertFalse(app.server.business.subscription(app.account.id, second).getBoolean("enabled"));
    }

    /** The page reason for what a call off the main thread failed with. */
    static String refusal(Callable<Object> call) throws Exception {
        // Waits for the call; on failure it unwraps the cause and maps it to a page reason. A call
        // that succeeds yields "none", so a missing refusal fails the equality check.
        try { NETWORK.submit(call).get(); } catch (ExecutionException failure) { return BusinessNativeBridge.error((Exception) failure.getCause()); }
        return "none";
    }

    @Test
    public void refusalsKeepTheServerCodeAndMapToPageReasons() throws Exception {
        App app = App.start().login();
        String business = app.server.business.business(app.account.id, "owner"), login = BusinessNativeApi.loginHash();
        String other = app.server.business.business(app.server.account().id, "owner");
        // Built with a supplier that always answers true, the stored login hash and this account's
        // id.
        BusinessNativeApi api = new BusinessNativeApi(() -> true, login, app.account.id);
        JSONObject record = new JSONObject().put("actor", app.account.id).put("business", business)
                .put("native_id", ServiceTest.id()).put("credential", ServiceTest.id() + ServiceTest.id());
        // A valid context call yields the scope that the later sync calls reuse.
        String scope = NETWORK.submit(() -> api.context(record)).get().getString("scope");
        // Same login but another account's id must be refused as ACCOUNT_CHANGED.
        assertEquals("ACCOUNT_CHANGED", refusal(() -> { new BusinessNativeApi(() -> true, login, app.server.account().id).authenticate(); return null; }));
        // Each case copies the record through toString so edits never touch the shared record.
        assertEquals("ACCESS_REVOKED", refusal(() -> api.context(new JSONObject(record.toString()).put("business", other))));
        assertEquals("ACCESS_REVOKED", refusal(() -> api.call("native_sync", new JSONObject(record.toString()).put("scope", ServiceTest.id() + ServiceTest.id()), null)));
        // The right scope with an unknown native_id must give UNAVAILABLE rather than
        // ACCESS_REVOKED.
        assertEquals("UNAVAILABLE", refusal(() -> api.call("native_sync", new JSONObject(record.toString()).put("scope", scope).put("native_id", ServiceTest.id()), null)));
        // Rows are status, server code, expected reason. The code can decide the reason: 409
        // CAPACITY gives LIMIT but 403 CAPACITY gives ACCESS_REVOKED, and 409 with no code gives
        // RETRY.
        String[][] reasons = {{"401", "", "LOGIN_REQUIRED"}, {"410", "", "ACCESS_REVOKED"}, {"409", "NATIVE_REVOKED", "ACCESS_REVOKED"},
            {"409", "RETIRED", "ACCESS_REVOKED"}, {"403", "CAPACITY", "ACCESS_REVOKED"}, {"409", "CAPACITY", "LIMIT"}, {"429", "", "LIMIT"},
            {"503", "BUSY", "UNAVAILABLE"}, {"409", "BUSY", "BUSY"}, {"409", "", "RETRY"}};
        for (String[] reason : reasons) {
            assertEquals(reason[2], BusinessNativeBridge.error(new BusinessNativeApi.Failure(Integer.parseInt(reason[0]), reason[1])));
        }
    }

    static JSONObject state(App app, String business) throws Exception {
        return app.ask("EvsalioBusinessNotify", ask(app, business, "status", "")).getJSONObject("state");
    }

    @Test
    public void refusalsStopTheRecordOrTheWholeAccount() throws Exception {
        App app = App.start().login().allowNotifications();
        String first = app.server.business.business(app.account.id, "owner"), second = app.server.business.business(app.account.id, "operator");
        app.page.click("https://app.example/business/");
        for (String business : new String[] {first, second}) {
            assertTrue(app.ask("EvsalioBusinessNotify", ask(app, business, "enable", ",\"manual\":true,\"preference\":\"important\"")).getBoolean("ok"));
        }
        // The stored record for the first business is the one every failure below is reported
        // against.
        JSONObject record = BusinessNativeEngine.entry(app.activity, app.account.id, first);
        // These refusals (404, 409 CAPACITY, 429, 503) must all leave the business locally
        // enabled.
        for (int status : new int[] {404, 409, 429, 503}) {
            BusinessNativeEngine.failure(app.activity, record, new BusinessNativeApi.Failure(status, status == 409 ? "CAPACITY" : ""));
        }
        assertTrue(state(app, first).getBoolean("local_enabled"));
        // NATIVE_RETIRED ends only this record; the second business stays enabled.
        BusinessNativeEngine.failure(app.activity, record, new BusinessNativeApi.Failure(409, "NATIVE_RETIRED"));
        assertEquals("revoked", state(app, first).getJSONObject("delivery").getString("status"));
        assertTrue(state(app, second).getBoolean("local_enabled"));
        // ACCOUNT_CHANGED, though reported on the first record, must mark the other business too,
        // so it ends the whole account.
        BusinessNativeEngine.failure(app.activity, record, new BusinessNativeApi.Failure(401, "ACCOUNT_CHANGED"));
        assertEquals("account_changed", state(app, second).getJSONObject("delivery").getString("status"));
    }
}
