/*
 * Robolectric tests that take a doorbell call from the stub server to the phone: `linked` logs in,
 * links a home and runs the queued work, and `ring` makes the server raise a call, delivers its
 * push and runs the worker. `linked` sets the `app` and `hid` fields that `ring` and the other
 * helpers read, so every test calls it first. With the app in the background the call shows up as
 * a system notification, whose action and content intents the tests fire directly. With the app in
 * front it shows up as an in-app banner with a ringing media player.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Push;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Answer, decline and the in-app banner for a doorbell call at a linked home. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Set by `linked`; `hid` is the server's id for the linked home and is used to raise calls and
     * to build the expected page URLs.
     */
    private App app;
    private String hid;

    /** Logs in, links a home through the app (its token reaches the server) and, unless front, leaves the app. */
    private void linked(boolean front) throws Exception {
        app = App.start().login().allowNotifications();
        hid = app.server.home.home(app.account.id, "Home");
        app.linkHome();
        Host.runWork(app.activity);
        // With `front` false the activity is paused and stopped, so the next ring finds the app in
        // the background; the notification tests rely on this, while the banner test keeps the
        // activity resumed.
        if (!front) app.controller.pause().stop();
    }

    /** The server's doorbell call: its wake is delivered and the worker runs. */
    private String ring() throws Exception {
        // The returned call id is the key for `app.server.home.event(call)`, where the tests read
        // what answering or declining wrote on the server.
        String call = app.server.home.call(hid);
        Push.deliver(app.server);
        Host.runWork(app.activity);
        return call;
    }

    /**
     * Lists what the notification manager currently shows; tests read index 0 as the call notice
     * and expect a length of 0 once the call has been answered, declined or shown as a banner.
     */
    private StatusBarNotification[] notices() {
        return app.activity.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /**
     * Matches the action by its visible title, then returns the Intent that Robolectric saved
     * inside the action's PendingIntent, so a test can deliver it the way a tap would; throws
     * AssertionError when no title matches.
     */
    private Intent action(Notification notice, int title) {
        for (Notification.Action action : notice.actions) {
            // `contentEquals` is used because `action.title` is a CharSequence, not necessarily a
            // String.
            if (app.activity.getString(title).contentEquals(action.title)) return shadowOf(action.actionIntent).getSavedIntent();
        }
        throw new AssertionError("No action");
    }

    @Test
    public void answeringFromTheNotificationClaimsAndOpensTheCallPage() throws Exception {
        linked(false);
        String call = ring();
        Notification notice = notices()[0].getNotification();
        assertEquals("evsalio-doorbell-v1", notice.getChannelId());
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(notice.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The screen is built with the Answer action's intent, and `setup` runs it through create,
        // start and resume.
        ActivityController<IncomingCallActivity> screen =
                Robolectric.buildActivity(IncomingCallActivity.class, action(notice, R.string.call_answer)).setup();
        // The screen finishes once the answer has been handled; only after that does the server
        // event hold the `sid`, `basis` and claim secret checked below.
        app.until(() -> screen.get().isFinishing());
        JSONObject event = app.server.home.event(call);
        // Brings MainActivity back in front with a fresh start intent, and `Host.idle` then lets
        // the page navigation settle.
        app.controller.newIntent(App.started(MainActivity.class)).restart().resume();
        Host.idle();
        // The `evsalio_native_open` value is not checked, only that it follows the `woning` and
        // `gesprek` query; the fragment must carry `native_call` and the claim secret in that
        // order.
        String base = "https://app.example/home/mijn/proef/?woning=" + hid + "&gesprek=" + event.getString("sid");
        assertTrue(app.page.url().startsWith(base + "&evsalio_native_open="));
        assertTrue(app.page.url().endsWith("#native_call=" + event.getString("basis")
                + "&native_claim=" + event.getJSONObject("claim").getString("secret")));
        assertEquals(0, notices().length);
    }

    @Test
    public void decliningFromTheNotificationAndFromTheCallScreenTellsTheServer() throws Exception {
        linked(false);
        String first = ring();
        // Calls the receiver directly with the Decline action's intent, without the system's
        // PendingIntent dispatch.
        new CallActionReceiver().onReceive(app.activity, action(notices()[0].getNotification(), R.string.call_decline));
        assertEquals(0, notices().length);
        // The notice is gone at once, but the decline reaches the server only when the queued work
        // runs; the server records it under the link's `native_id`.
        Host.runWork(app.activity);
        String link = new NativeState(app.activity).read().getJSONObject("active").getString("native_id");
        assertTrue(app.server.home.event(first).getJSONObject("declined").has(link));

        String second = ring();
        // The second call is declined on the full call screen, which is opened with the notice's
        // content intent instead of a notification button.
        Intent show = shadowOf(notices()[0].getNotification().contentIntent).getSavedIntent();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, show).setup().get();
        App.find(screen.getWindow().getDecorView(), screen.getString(R.string.call_decline)).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, notices().length);
        Host.runWork(app.activity);
        assertTrue(app.server.home.event(second).getJSONObject("declined").has(link));
    }

    @Test
    public void withTheAppInFrontTheBannerRingsOpensTheCallPageAndCloses() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Captures each MediaPlayer shadow as it is created, so the test can check that the ring
        // starts and ends.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        linked(true);
        // The user's ring volume is up (Robolectric's phone starts it at zero).
        app.activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        // The page is first moved off the call page, so the later equality check shows that Open
        // navigated there.
        app.page.click("https://app.example/wait/ticket/");
        ring();
        View root = app.activity.getWindow().getDecorView();
        String open = app.activity.getString(R.string.native_open), close = app.activity.getString(R.string.native_close);
        // With the activity in front no notification is posted, and the first player created for
        // the ring is playing while the banner's Close button is shown.
        app.until(() -> App.find(root, close) != null);
        assertEquals(0, notices().length);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Close removes the banner and releases the player, which the shadow reports as `END`.
        App.find(root, close).performClick();
        Host.idle();
        assertNull(App.find(root, close));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        String call = ring();
        app.until(() -> App.find(root, open) != null);
        App.find(root, open).performClick();
        Host.idle();
        assertEquals("https://app.example/home/mijn/proef/?woning=" + hid + "&gesprek="
                + app.server.home.event(call).getString("sid"), app.page.url());
        assertNull(App.find(root, open));
    }
}
