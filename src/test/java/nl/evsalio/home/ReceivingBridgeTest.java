/*
 * Tests of the EvsalioReceiving page bridge, where the page posts small JSON messages and the app
 * answers with status objects. One test follows status and setup from end to end. Another checks
 * that malformed messages, and messages from the wrong page, get no answer. The last test calls
 * ReceivingStatus.value directly to pin down which server channel records count as ready.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceivingBridgeTest {
    /** Posts as the page and waits for the app's reply. */
    private static JSONObject post(App app, String action) throws Exception {
        // Replies are counted before posting, and the new reply is the one at that old index of
        // the list that keeps growing.
        int before = app.page.replies("EvsalioReceiving").size();
        List<String> replies = app.page.post("EvsalioReceiving", "{\"v\":1,\"action\":\"" + action + "\"}");
        // Waits until a reply arrives, so a message that should get no reply is posted directly,
        // not through this helper.
        app.until(() -> replies.size() > before);
        return new JSONObject(replies.get(before));
    }

    @Test
    public void statusAnswersFromStateAndServerAndSetupLinksBothSides() throws Exception {
        App app = App.start().login().allowNotifications();
        app.server.home.home(app.account.id, "Thuis");
        JSONObject status = post(app, "status");
        assertTrue(status.getBoolean("configured"));
        assertTrue(status.getBoolean("permission"));
        assertFalse(status.getBoolean("home_linked"));
        assertFalse(status.getBoolean("private_linked"));
        // setup answers at once with setup_pending true. The linking finishes later and is
        // signalled by the native_linked toast.
        assertTrue(post(app, "setup").getBoolean("setup_pending"));
        app.untilToast(R.string.native_linked);
        status = post(app, "status");
        assertTrue(status.getBoolean("home_linked"));
        assertTrue(status.getBoolean("private_linked"));
        // The ready flags are compared with Boolean.TRUE because they can also be JSON null.
        assertEquals(Boolean.TRUE, status.get("home_server_ready"));
        assertEquals(Boolean.TRUE, status.get("private_server_ready"));
    }

    @Test
    public void onlyExactMessagesOnAccountPagesAreAnswered() throws Exception {
        App app = App.start();
        // Three near-miss messages, none of which may be answered: one with an extra key, one with
        // v as a string and one with an unknown action.
        app.page.post("EvsalioReceiving", "{\"v\":1,\"action\":\"status\",\"more\":1}");
        app.page.post("EvsalioReceiving", "{\"v\":\"1\",\"action\":\"status\"}");
        app.page.post("EvsalioReceiving", "{\"v\":1,\"action\":\"reset\"}");
        post(app, "status");
        // A user profile page still gets a reply, but the home page path below does not, so the
        // final count is 2, one for each post call.
        app.page.click("https://app.example/user/anna/");
        post(app, "status");
        app.page.click("https://app.example/home/mijn/proef/");
        app.page.post("EvsalioReceiving", "{\"v\":1,\"action\":\"status\"}");
        assertEquals(2, app.page.replies("EvsalioReceiving").size());
    }

    @Test
    public void serverFlagsCountOnlyForALiveEnabledUnexpiredChannel() throws Exception {
        // With now at 1000 and expires at 1001 the channel counts as live. The dead copies below
        // use expires 1000, enabled as the string "true" and expires as the double 1001.0, and
        // each must give null.
        long now = 1000;
        JSONObject live = new JSONObject().put("active", true).put("enabled", true).put("expires", now + 1)
                .put("server_ready", true).put("token_registered", "yes");
        JSONObject status = ReceivingStatus.value(true, true, true, false, true, true, false, live, live, now, false);
        assertEquals(Boolean.TRUE, status.get("home_server_ready"));
        // token_registered is given as the string "yes", and the test expects JSON null for it
        // rather than true.
        assertEquals(JSONObject.NULL, status.get("home_token_registered"));
        assertEquals(JSONObject.NULL, status.get("private_server_ready"));
        assertEquals(Boolean.FALSE, status.get("home_trusted"));
        for (JSONObject dead : new JSONObject[] { new JSONObject(live.toString()).put("expires", now),
                new JSONObject(live.toString()).put("enabled", "true"), new JSONObject(live.toString()).put("expires", 1001.0) }) {
            assertEquals(JSONObject.NULL, ReceivingStatus.value(true, true, true, false, true, true, false, dead, null, now, null).get("home_server_ready"));
        }
    }
}
