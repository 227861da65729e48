/*
 * Robolectric tests of push wakes from end to end. Each test starts the app against the stub
 * server and links the home, private, ticket, service-job or business channels. It then hands the
 * server's queued pushes to the app through Push.deliver and runs the queued work with
 * Host.runWork. Finally it reads the posted notifications and the server's records. The helpers
 * ticket and business post to the page bridges, run the work and then go back to /me/, so later
 * steps start from that page. Each test keeps its App in the app field so that close can end it
 * afterwards.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.widget.Button;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Map;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Push;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Set at the start of each test, so close can end its activity even when a later assertion
     * fails; it stays null if App.start itself throws.
     */
    App app;

    /** Android ends the activity, so no resumed MainActivity of this test stays registered for calls. */
    @After
    public void close() { if (app != null) app.controller.close(); }

    /** The posted notifications by tag, with their titles. */
    static Map<String, String> notices(Context context) {
        // Keyed by tag, so of two notices with the same tag only the last one read is kept. A
        // notice without a title gives the text "null" through String.valueOf.
        Map<String, String> shown = new HashMap<>();
        for (StatusBarNotification item : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Tests look notices up by the event id, or by the prefixed id used as the tag, and
            // compare the title extra with string resources.
            shown.put(item.getTag(), String.valueOf(item.getNotification().extras.getCharSequence("android.title")));
        }
        return shown;
    }

    /** The diagnostics screen's check button, once health allows it; returns the check's id. */
    static String check(App app, String link) throws Exception {
        app.settings();
        app.press(R.string.compact_advanced);
        Button check = (Button) App.find(app.dialog().getWindow().getDecorView(), app.activity.getString(R.string.native_send_check));
        // The click waits until isEnabled turns true; app.until polls for this instead of waiting
        // a fixed time.
        app.until(check::isEnabled);
        check.performClick();
        // Any exception while reading the link counts as "not yet", so polling goes on until the
        // server has stored the check id on the link.
        app.until(() -> { try { return app.server.home.link(link).has("check"); } catch (Exception e) { return false; } });
        return app.server.home.link(link).getString("check");
    }

    /**
     * The update switch on a new wait ticket's or service job's page (EvsalioWaitNotify or
     * EvsalioServiceNotify enable); returns the page's URL, whose fragment is the capability.
     */
    static String ticket(App app, boolean service) throws Exception {
        String capability = service ? app.server.tickets.serviceJob(3600) : app.server.tickets.waitTicket(3600);
        // The capability becomes the URL fragment, so callers get it back with Uri.getFragment.
        // For example, a capability abc gives .../wait/ticket/#abc.
        String page = (service ? "https://app.example/service/ticket.php#" : "https://app.example/wait/ticket/#") + capability;
        app.page.click(page);
        // The message matches the page's enable request: protocol v 2, a fresh random request id,
        // a manual enable and preference all.
        app.page.post(service ? "EvsalioServiceNotify" : "EvsalioWaitNotify", new JSONObject().put("v", 2)
                .put("request", NativeState.random(16)).put("capability", capability).put("action", "enable")
                .put("manual", true).put("preference", "all").toString());
        // Running the work lets the subscription reach the server before the caller reads it;
        // going back to /me/ leaves the caller on the page it started from.
        Host.runWork(app.activity);
        app.page.click("https://app.example/me/");
        return page;
    }

    /** The business page's update switch (EvsalioBusinessNotify enable) for a new business the user owns; returns its id. */
    static String business(App app) throws Exception {
        String business = app.server.business.business(app.account.id, "owner");
        app.page.click("https://app.example/business/");
        // The business message uses protocol v 1 and names the acting account, which the ticket
        // messages do not.
        app.page.post("EvsalioBusinessNotify", new JSONObject().put("v", 1).put("request", NativeState.random(16))
                .put("actor", app.account.id).put("business", business).put("action", "enable").put("manual", true)
                .put("preference", "all").toString());
        Host.runWork(app.activity);
        app.page.click("https://app.example/me/");
        return business;
    }

    @Test
    public void homeWakeSyncsPostsReceiptsAndRevokesOldCredential() throws Exception {
        app = App.start().login().allowNotifications();
        Context context = app.activity.getApplicationContext();
        String hid = app.server.home.home(app.account.id, "Home");
        app.server.home.actions(false, false);
        String link = app.linkHome();
        // The push token is registered with the link in queued work, so fcm_token is read only
        // after runWork.
        Host.runWork(context);
        assertEquals(Push.token(), app.server.home.link(link).getString("fcm_token"));

        String attention = app.server.home.attention(hid, false);
        String call = app.server.home.call(hid);
        String checkId = check(app, link);
        // The three server events made above are expected to come out as exactly three wakes;
        // runWork then lets the app fetch and post them.
        assertEquals(3, Push.deliver(app.server));
        Host.runWork(context);

        // Home notices are tagged with the server's event ids, so each id looks up its own title.
        Map<String, String> shown = notices(context);
        assertEquals(app.activity.getString(R.string.native_title), shown.get(attention));
        assertEquals(app.activity.getString(R.string.call_doorbell_title), shown.get(call));
        assertEquals(app.activity.getString(R.string.native_check_title), shown.get(checkId));
        // Receipts for all three ids show that the app reported each posted event back on the
        // link.
        JSONObject receipts = app.server.home.link(link).getJSONObject("receipts");
        assertTrue(receipts.has(attention) && receipts.has(call) && receipts.has(checkId));
        assertTrue(app.server.home.event(checkId).getLong("app_processed_at") > 0);

        // Unlinking must revoke the credential at the server and clear the home notices; both wait
        // on the work run that follows.
        app.press(R.string.native_unlink);
        Host.runWork(context);
        assertTrue(app.server.home.link(link).getBoolean("revoked"));
        assertTrue(notices(context).isEmpty());
    }

    @Test
    public void privateWakeSyncsAndPostsMessageRequestDataAndCall() throws Exception {
        app = App.start().login().allowNotifications();
        Context context = app.activity.getApplicationContext();
        String link = app.linkPrivate();
        Host.runWork(context);
        assertTrue(app.server.personal.link(link).getBoolean("request_notifications"));

        JSONObject message = app.server.personal.item(app.server.personal.message(app.account.id));
        JSONObject request = app.server.personal.item(app.server.personal.request(app.account.id));
        JSONObject data = app.server.personal.item(app.server.personal.dataRing(app.account.id));
        String ring = app.server.personal.ring(app.account.id, false);
        // The phone is locked, so no app screen in front (nor one left by another test) takes the call.
        app.controller.pause().stop();
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Four wakes: the message, the request, the data ring and the ring.
        assertEquals(4, Push.deliver(app.server));
        Host.runWork(context);

        // Private tags join the kind, the channel and the item's own id field. The call notice is
        // only checked for its presence, and size 4 rules out any extra or duplicate notice.
        Map<String, String> shown = notices(context);
        assertEquals("Evsalio Private", shown.get("message:private:" + message.getString("notice_id")));
        assertEquals("Evsalio Private", shown.get("request:private:" + request.getString("relation_id")));
        assertEquals("Evsalio Private", shown.get("data:private:" + data.getString("call_id")));
        assertTrue(shown.containsKey("call:private:" + ring));
        assertEquals(4, shown.size());
    }

    @Test
    public void newTokenReachesEveryLinkAndDroppedMessagesReschedule() throws Exception {
        app = App.start().login().allowNotifications();
        Context context = app.activity.getApplicationContext();
        String hid = app.server.home.home(app.account.id, "Home");
        String home = app.linkHome(), personal = app.linkPrivate();
        // Each helper returns the page URL; its fragment is the capability that names the
        // subscription at the server.
        String ticket = Uri.parse(ticket(app, false)).getFragment(), job = Uri.parse(ticket(app, true)).getFragment();
        String business = business(app);
        Host.runWork(context);

        // The rotated token must reach all five registrations after one work run: the home link,
        // the private link, both ticket subscriptions and the business subscription.
        String token = Push.rotate(context);
        Host.runWork(context);
        assertEquals(token, app.server.home.link(home).getString("fcm_token"));
        assertEquals(token, app.server.personal.link(personal).getString("fcm_token"));
        assertEquals(token, app.server.tickets.subscription(ticket).getString("token"));
        assertEquals(token, app.server.tickets.subscription(job).getString("token"));
        JSONObject shop = app.server.business.subscription(app.account.id, business);
        assertEquals(token, shop.getString("token"));

        String attention = app.server.home.attention(hid, false);
        JSONObject message = app.server.personal.item(app.server.personal.message(app.account.id));
        app.server.tickets.post(ticket, true, false);
        app.server.tickets.post(job, true, false);
        app.server.business.post(business, true);
        // Taking all five pushes off the server means none reaches the app. deletedMessages then
        // tells the app that pushes were lost.
        assertEquals(5, app.server.takePushes().size());
        Push.deletedMessages();
        WorkManager work = WorkManager.getInstance(context);
        // Each of the two unique work names must hold an enqueued job, so the catch-up runs as
        // scheduled work.
        for (String name : new String[] {"evsalio-native--", "evsalio-private--"}) {
            assertTrue(work.getWorkInfosForUniqueWork(name).get().stream().anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED));
        }
        // Running that work syncs from the server, so all five notices appear without any push.
        // The ticket, job and business tags use the native_id the server stored on each
        // subscription.
        Host.runWork(context);
        Map<String, String> shown = notices(context);
        assertTrue(shown.containsKey(attention));
        assertTrue(shown.containsKey("message:private:" + message.getString("notice_id")));
        assertTrue(shown.containsKey("wait:ticket:" + app.server.tickets.subscription(ticket).getString("native_id")));
        assertTrue(shown.containsKey("service:job:" + app.server.tickets.subscription(job).getString("native_id")));
        assertTrue(shown.containsKey("business:shop:" + shop.getString("native_id")));
    }

    @Test
    public void linkRevokedAtServerIsDroppedWithItsNotifications() throws Exception {
        app = App.start().login().allowNotifications();
        Context context = app.activity.getApplicationContext();
        String hid = app.server.home.home(app.account.id, "Home");
        String link = app.linkHome();
        Host.runWork(context);
        String attention = app.server.home.attention(hid, false);
        Push.deliver(app.server);
        Host.runWork(context);
        assertTrue(notices(context).containsKey(attention));

        // A revoke made at the server produces exactly one wake, which the app must treat as the
        // end of the link.
        app.server.home.revoke(link);
        assertEquals(1, Push.deliver(app.server));
        Host.runWork(context);
        // The notices are gone and settings offers the home link button again, so the app has
        // dropped its own link as well.
        assertTrue(notices(context).isEmpty());
        app.settings();
        assertNotNull(App.find(app.dialog().getWindow().getDecorView(), app.activity.getString(R.string.compact_home_link)));
    }
}
