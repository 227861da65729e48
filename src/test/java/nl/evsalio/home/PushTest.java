package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.widget.Button;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Map;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Push;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** The posted notifications by tag, with their titles. */
    static Map<String, String> notices(Context context) {
        Map<String, String> shown = new HashMap<>();
        for (StatusBarNotification item : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            shown.put(item.getTag(), String.valueOf(item.getNotification().extras.getCharSequence("android.title")));
        }
        return shown;
    }

    /** The diagnostics screen's check button, once health allows it; returns the check's id. */
    static String check(App app, String link) throws Exception {
        app.settings();
        app.press(R.string.compact_advanced);
        Button check = (Button) App.find(app.dialog().getWindow().getDecorView(), app.activity.getString(R.string.native_send_check));
        app.until(check::isEnabled);
        check.performClick();
        app.until(() -> { try { return app.server.home.link(link).has("check"); } catch (Exception e) { return false; } });
        return app.server.home.link(link).getString("check");
    }

    @Test
    public void homeWakeSyncsPostsReceiptsAndRevokesOldCredential() throws Exception {
        App app = App.start().login().allowNotifications();
        Context context = app.activity.getApplicationContext();
        String hid = app.server.home.home(app.account.id, "Home");
        app.server.home.actions(false, false);
        String link = app.linkHome();
        Host.runWork(context);
        assertEquals(Push.token(), app.server.home.link(link).getString("fcm_token"));

        String attention = app.server.home.attention(hid, false);
        String call = app.server.home.call(hid);
        String checkId = check(app, link);
        assertEquals(3, Push.deliver(app.server));
        Host.runWork(context);

        Map<String, String> shown = notices(context);
        assertEquals(app.activity.getString(R.string.native_title), shown.get(attention));
        assertEquals(app.activity.getString(R.string.call_doorbell_title), shown.get(call));
        assertEquals(app.activity.getString(R.string.native_check_title), shown.get(checkId));
        JSONObject receipts = app.server.home.link(link).getJSONObject("receipts");
        assertTrue(receipts.has(attention) && receipts.has(call) && receipts.has(checkId));
        assertTrue(app.server.home.event(checkId).getLong("app_processed_at") > 0);

        app.press(R.string.native_unlink);
        Host.runWork(context);
        assertTrue(app.server.home.link(link).getBoolean("revoked"));
        assertTrue(notices(context).isEmpty());
    }

    @Test
    public void privateWakeSyncsAndPostsMessageRequestDataAndCall() throws Exception {
        App app = App.start().login().allowNotifications();
        Context context = app.activity.getApplicationContext();
        String link = app.linkPrivate();
        Host.runWork(context);
        assertTrue(app.server.personal.link(link).getBoolean("request_notifications"));

        JSONObject message = app.server.personal.item(app.server.personal.message(app.account.id));
        JSONObject request = app.server.personal.item(app.server.personal.request(app.account.id));
        JSONObject data = app.server.personal.item(app.server.personal.dataRing(app.account.id));
        String ring = app.server.personal.ring(app.account.id, false);
        app.controller.pause().stop();
        assertEquals(4, Push.deliver(app.server));
        Host.runWork(context);

        Map<String, String> shown = notices(context);
        assertEquals("Evsalio Private", shown.get("message:private:" + message.getString("notice_id")));
        assertEquals("Evsalio Private", shown.get("request:private:" + request.getString("relation_id")));
        assertEquals("Evsalio Private", shown.get("data:private:" + data.getString("call_id")));
        assertTrue(shown.containsKey("call:private:" + ring));
        assertEquals(4, shown.size());
    }

    @Test
    public void newTokenReachesEveryLinkAndDroppedMessagesReschedule() throws Exception {
        App app = App.start().login().allowNotifications();
        Context context = app.activity.getApplicationContext();
        String hid = app.server.home.home(app.account.id, "Home");
        String home = app.linkHome(), personal = app.linkPrivate();
        Host.runWork(context);

        String token = Push.rotate(context);
        Host.runWork(context);
        assertEquals(token, app.server.home.link(home).getString("fcm_token"));
        assertEquals(token, app.server.personal.link(personal).getString("fcm_token"));

        String attention = app.server.home.attention(hid, false);
        JSONObject message = app.server.personal.item(app.server.personal.message(app.account.id));
        assertEquals(2, app.server.takePushes().size());
        Push.deletedMessages();
        WorkManager work = WorkManager.getInstance(context);
        for (String name : new String[] {"evsalio-native--", "evsalio-private--"}) {
            assertTrue(work.getWorkInfosForUniqueWork(name).get().stream().anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED));
        }
        Host.runWork(context);
        Map<String, String> shown = notices(context);
        assertTrue(shown.containsKey(attention));
        assertTrue(shown.containsKey("message:private:" + message.getString("notice_id")));
    }
}
