/*
 * Exercises notification taps end to end. The test seeds the server with home, private, ticket and
 * business items, delivers push and runs background work so notices are posted, then taps them and
 * records the page each one opens. tap finds an active notification by tag and replays its content
 * intent into the activity; open waits for the page URL to change, then loads the page. close ends
 * the activity after each test. The last steps check that an ended notice gives a toast, and that
 * of two taps made while paused the later one wins.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Push;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeTapTest {
    /**
     * Set by the test so close can end its activity.
     */
    App app;

    /** Android ends the activity, so no resumed MainActivity of this test stays registered for calls. */
    @After
    public void close() { if (app != null) app.controller.close(); }

    /** Android fires (a copy of) the notification's content intent: MainActivity (singleTop) gets onNewIntent. */
    static void tap(App app, String tag) {
        // The first active notification whose tag matches is used; with no match the tap fails
        // with an AssertionError.
        for (StatusBarNotification item : app.activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (tag.equals(item.getTag())) {
                app.controller.newIntent(new Intent(shadowOf(item.getNotification().contentIntent).getSavedIntent()));
                // Runs pending host work so the tap's effects settle before the caller checks the
                // page.
                Host.idle();
                return;
            }
        }
        throw new AssertionError("No notification " + tag);
    }

    /** Taps the notice, waits for the page it opens and loads it; returns its URL. */
    static String open(App app, String tag) {
        // The URL is captured before the tap because open waits for it to change. A tap whose page
        // is already shown would never satisfy the wait.
        String before = app.page.url();
        tap(app, tag);
        app.until(() -> !before.equals(app.page.url()));
        app.page.load();
        return app.page.url();
    }

    @Test
    public void tapsOpenTheirPagesInTapOrderAndExpiredOneSaysSo() throws Exception {
        app = App.start().login().allowNotifications();
        Context context = app.activity.getApplicationContext();
        // The home and the private link must exist before items are created, so their notices are
        // tied to this device.
        String hid = app.server.home.home(app.account.id, "Home");
        String home = app.linkHome();
        app.linkPrivate();
        // The fragment of each ticket page URL serves as the ticket id for server updates and
        // subscription lookups.
        String wait = PushTest.ticket(app, false), ticket = Uri.parse(wait).getFragment();
        String service = PushTest.ticket(app, true), job = Uri.parse(service).getFragment();
        String business = PushTest.business(app);
        JSONObject attention = app.server.home.event(app.server.home.attention(hid, false));
        String gone = app.server.home.attention(hid, false);
        JSONObject message = app.server.personal.item(app.server.personal.message(app.account.id));
        JSONObject request = app.server.personal.item(app.server.personal.request(app.account.id));
        JSONObject data = app.server.personal.item(app.server.personal.dataRing(app.account.id));
        app.server.tickets.post(ticket, true, false);
        app.server.tickets.post(job, true, false);
        app.server.business.post(business, true);
        String check = PushTest.check(app, home);
        // Push delivery alone does not post the notices; running the queued work does.
        Push.deliver(app.server);
        Host.runWork(context);

        List<String> opened = new ArrayList<>();
        // The taps are recorded in this order, and the expected list below gives each page's URL
        // in the same order.
        opened.add(open(app, "request:private:" + request.getString("relation_id")));
        opened.add(open(app, attention.getString("event")));
        opened.add(open(app, "data:private:" + data.getString("call_id")));
        opened.add(open(app, "service:job:" + app.server.tickets.subscription(job).getString("native_id")));
        opened.add(open(app, "business:shop:" + app.server.business.subscription(app.account.id, business).getString("native_id")));
        assertEquals(List.of("https://app.example/r/" + request.getString("route") + "/",
                NativePolicy.focus(hid, attention.getString("sid")),
                "https://app.example/r/" + data.getString("route") + "/", service,
                "https://app.example/service/beheer.php?business=" + Uri.encode(business)), opened);

        // Tapping the check notice records opened_at on the server and shows a dialog instead of
        // opening a page.
        tap(app, check);
        app.until(() -> { try { return !app.server.home.event(check).isNull("opened_at"); } catch (Exception e) { return false; } });
        app.until(() -> app.dialog() != null && app.dialog().isShowing());
        // The attention event is ended before its notice is tapped, so the tap shows the expired
        // toast.
        app.server.home.end(gone);
        tap(app, gone);
        app.untilToast(R.string.native_notification_expired);

        // Two taps before the app is back in front: the later one opens, though private notices go first otherwise.
        String waitTag = "wait:ticket:" + app.server.tickets.subscription(ticket).getString("native_id");
        String messageTag = "message:private:" + message.getString("notice_id");
        app.controller.pause();
        tap(app, messageTag);
        tap(app, waitTag);
        app.controller.resume();
        app.until(() -> wait.equals(app.page.url()));
        app.page.load();
        // The message notice that lost to the later wait tap can still be tapped again and opens
        // its own page.
        assertEquals("https://app.example/r/" + message.getString("route") + "/", open(app, messageTag));
    }
}
