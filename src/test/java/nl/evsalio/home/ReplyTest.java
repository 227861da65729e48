/*
 * Tests of replying to a home attention notice. A linked app posts the notice from a delivered
 * wake, and the notice's reply action opens ReplyActivity. The typed text is queued there and sent
 * by work, while a status notice tagged reply:home: follows the reply through queued, sent and
 * stopped. The tests also cover replies left queued after their work is cancelled, which are
 * recovered by Retry or by a restart. linked must run before attention, because attention uses app
 * and hid.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.work.WorkManager;

import java.util.ArrayList;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Push;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Replying to a home's attention notice. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest {
    /**
     * Both fields are set by linked and read by the helpers below.
     */
    private App app;
    private String hid;

    private void linked() throws Exception {
        app = App.start().login().allowNotifications();
        hid = app.server.home.home(app.account.id, "Home");
        app.linkHome();
        Host.runWork(app.activity);
        // Leaves no app screen in front when the notices arrive.
        app.controller.pause().stop();
    }

    /** A visitor's attention event with a reply grant; its wake is delivered and the worker runs. */
    private String attention() throws Exception {
        // true asks for a reply grant. deliver and runWork then make the notice appear with its
        // reply action.
        String event = app.server.home.attention(hid, true);
        Push.deliver(app.server);
        Host.runWork(app.activity);
        return event;
    }

    private Intent replyAction(String event) {
        Notification notice = null;
        // Scans every active notice; if several share the event's tag, the last one wins.
        for (StatusBarNotification status : app.activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (event.equals(status.getTag())) notice = status.getNotification();
        }
        for (Notification.Action action : notice.actions) {
            // The action is chosen by its title. Robolectric's shadow gives back the Intent saved
            // in its PendingIntent, which the test uses to start ReplyActivity itself.
            if (app.activity.getString(R.string.reply_action).contentEquals(action.title)) return shadowOf(action.actionIntent).getSavedIntent();
        }
        throw new AssertionError("No reply action");
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static EditText input(View view) {
        // Depth-first search that returns the first EditText it finds, or null while the screen
        // has not yet built its input.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aReplyTypedInTheReplyScreenIsSentAndItsStatusFollows() throws Exception {
        linked();
        String event = attention();
        KeyguardManager keyguard = app.activity.getSystemService(KeyguardManager.class);
        // While the phone is locked the screen shows only the unlock prompt. The input appears
        // after unlocking, so the test polls for it.
        shadowOf(keyguard).setKeyguardLocked(true);
        ReplyActivity screen = Robolectric.buildActivity(ReplyActivity.class, replyAction(event)).setup().get();
        View root = screen.getWindow().getDecorView();
        assertTrue(shows(root, screen.getString(R.string.reply_unlock)));
        shadowOf(keyguard).setKeyguardLocked(false);
        app.until(() -> input(root) != null);
        input(root).setText("Ik kom eraan.");
        App.find(root, screen.getString(R.string.reply_send)).performClick();
        app.until(() -> shows(root, screen.getString(R.string.reply_queued)));
        // The status notice reads queued before any work runs. Only after runWork does the server
        // hold exactly one reply for this event and the notice read sent.
        assertEquals(screen.getString(R.string.reply_queued), status(event));
        Host.runWork(app.activity);
        JSONArray replies = app.server.home.replies();
        assertEquals(1, replies.length());
        assertEquals("Ik kom eraan.", replies.getJSONObject(0).getString("text"));
        assertEquals(event, replies.getJSONObject(0).getString("event"));
        assertEquals(screen.getString(R.string.reply_sent), status(event));
        // The check button refreshes the screen, which must then show sent.
        App.find(root, screen.getString(R.string.reply_check)).performClick();
        app.until(() -> shows(root, screen.getString(R.string.reply_sent)));
    }

    /** Opens the reply screen from the notice's reply action, types the text and sends it; returns the screen. */
    private View send(String event, String text) {
        ReplyActivity screen = Robolectric.buildActivity(ReplyActivity.class, replyAction(event)).setup().get();
        View root = screen.getWindow().getDecorView();
        app.until(() -> input(root) != null);
        input(root).setText(text);
        App.find(root, screen.getString(R.string.reply_send)).performClick();
        // Returns once queued is shown, so the reply is saved before the caller acts on it.
        app.until(() -> shows(root, screen.getString(R.string.reply_queued)));
        return root;
    }

    /** The text of the reply status notice for this event. */
    private String status(String event) {
        for (StatusBarNotification status : app.activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Intent open = shadowOf(status.getNotification().contentIntent).getSavedIntent();
            // The event is read from the reply_event extra of the notice's open intent; the tag is
            // only matched by its prefix.
            if (status.getTag().startsWith("reply:home:") && event.equals(open.getStringExtra("reply_event"))) {
                return status.getNotification().extras.getString(Notification.EXTRA_TEXT);
            }
        }
        return null;
    }

    private boolean sent(String text) throws Exception {
        JSONArray replies = app.server.home.replies();
        // Looks for the exact text among all stored replies; each step uses its own text, so the
        // replies can be told apart.
        for (int i = 0; i < replies.length(); i++) if (text.equals(replies.getJSONObject(i).getString("text"))) return true;
        return false;
    }

    @Test
    public void aFailedReplyStopsOrOffersRetryAndAQueuedOneIsSentAfterARestart() throws Exception {
        linked();
        String ended = attention();
        send(ended, "Te laat.");
        // Ending the event at the server before the work runs makes the send fail for good: the
        // notice reads stopped and the server stores nothing.
        app.server.home.end(ended);
        Host.runWork(app.activity);
        assertEquals(app.activity.getString(R.string.reply_stopped), status(ended));
        assertFalse(sent("Te laat."));

        String stopped = attention();
        View root = send(stopped, "Toch niet.");
        // Stop on the screen cancels the queued reply. No Retry is offered, and a later work run
        // still sends nothing.
        App.find(root, app.activity.getString(R.string.reply_stop)).performClick();
        app.until(() -> shows(root, app.activity.getString(R.string.reply_stopped)));
        assertEquals(app.activity.getString(R.string.reply_stopped), status(stopped));
        assertNull(App.find(root, app.activity.getString(R.string.reply_retry)));
        Host.runWork(app.activity);
        assertFalse(sent("Toch niet."));

        // The app is stopped after saving a reply and before its work is queued: the reply stays
        // queued, and Retry sends it.
        String retried = attention();
        View screen = send(retried, "Nog een keer.");
        // Cancelling all work leaves the reply saved but with no job to send it.
        WorkManager.getInstance(app.activity).cancelAllWork();
        App.find(screen, app.activity.getString(R.string.reply_retry)).performClick();
        Host.runWork(app.activity);
        assertTrue(sent("Nog een keer."));
        assertEquals(app.activity.getString(R.string.reply_sent), status(retried));

        // Left queued in the same way, a reply is sent once the app starts again.
        String restarted = attention();
        send(restarted, "Na de herstart.");
        WorkManager.getInstance(app.activity).cancelAllWork();
        // After the restart the saved reply must be sent by the next work run.
        App.restart();
        Host.runWork(app.activity);
        assertTrue(sent("Na de herstart."));
        assertEquals(app.activity.getString(R.string.reply_sent), status(restarted));
    }
}
