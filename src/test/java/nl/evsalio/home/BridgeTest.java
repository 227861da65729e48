/*
 * Posts well-formed and malformed messages to the doorbell, language and chrome bridges and checks
 * their replies and what the screen and media players do. The doorbell test follows ring lengths
 * with WebShellTest.later, the language test checks that the app's own failure screen switches
 * language, and the chrome test reads the document number the app published in its scripts. The
 * last test shows that malformed messages, paused activities and other pages get no reply.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.evsalio.stubs.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A call id: the call prefix, a dashless random UUID, a colon and 32 b's.
     */
    private static final String RING = "call:" + UUID.randomUUID().toString().replace("-", "") + ":" + "b".repeat(32);

    @Test
    public void doorbellStartRingsStopEndsAndARepeatIsRefused() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each media player's shadow as it is made, so index 0 is the first ring, 1 the
        // chat and 2 the stopped call.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        App app = App.start();
        // The user's ring volume is up (Robolectric's phone starts it at zero).
        app.activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        String start = "{\"v\":1,\"action\":\"start\",\"kind\":\"call\",\"id\":\"" + RING + "\"}";
        JSONObject reply = last(app.page.post("EvsalioDoorbell", start));
        assertEquals(RING, reply.getString("id"));
        assertTrue(reply.getBoolean("playing"));
        assertEquals("started", reply.getString("reason"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // A call rings on past its first ring, to DoorbellPolicy's limit.
        WebShellTest.later(DoorbellPolicy.DURATION_MS - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        WebShellTest.later(1);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // The same id again is refused as already rung, even after the ring has ended.
        reply = last(app.page.post("EvsalioDoorbell", start));
        assertFalse(reply.getBoolean("playing"));
        assertEquals("already-rung", reply.getString("reason"));

        // A chat rings once; stop ends a ring at once.
        String chat = RING.replace("call:", "chat:").replace('b', 'c'), next = RING.replace('b', 'd');
        assertTrue(last(app.page.post("EvsalioDoorbell", "{\"v\":1,\"action\":\"start\",\"kind\":\"chat\",\"id\":\"" + chat + "\"}"))
                .getBoolean("playing"));
        WebShellTest.later(DoorbellPolicy.RING_MS);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        app.page.post("EvsalioDoorbell", start.replace(RING, next));
        // Stop ends the third player at once, without any clock advance.
        app.page.post("EvsalioDoorbell", "{\"v\":1,\"action\":\"stop\",\"id\":\"" + next + "\"}");
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
    }

    @Test
    public void languageGetAndSetAnswerTheLanguageAndPreference() throws Exception {
        App app = App.start();
        JSONObject reply = last(app.page.post("EvsalioLanguage", "{\"v\":1,\"action\":\"get\"}"));
        // With no preference stored, the language follows the phone's setting, which reads as
        // auto.
        assertEquals("en", reply.getString("language"));
        assertEquals("auto", reply.getString("preference"));
        reply = last(app.page.post("EvsalioLanguage", "{\"v\":1,\"action\":\"set\",\"language\":\"nl\"}"));
        assertEquals("nl", reply.getString("language"));
        assertEquals("nl", reply.getString("preference"));
        // The app's own texts follow: the failure screen now speaks Dutch.
        WebShellTest.client(app).onReceivedError(app.page.web(), new WebShellTest.Request(app.page.url(), true), WebShellTest.error());
        assertTrue(App.find(app.activity.getWindow().getDecorView(), "Terug naar Evsalio").isShown());
        assertTrue(App.find(app.activity.getWindow().getDecorView(), "Opnieuw proberen").isShown());
    }

    @Test
    public void chromeReadyHidesTheBarSettingsOpensTheDialogResetShowsTheBar() throws Exception {
        App app = App.start();
        // The chrome messages must carry the number the app published, so it is read before the
        // first post.
        long document = document(app);
        View bar = settingsButton(app);
        JSONObject reply = last(app.page.post("EvsalioChrome", chrome("ready", document)));
        assertTrue(reply.getBoolean("compact"));
        assertEquals(View.GONE, bar.getVisibility());
        app.page.post("EvsalioChrome", chrome("settings", document));
        assertTrue(app.dialog().isShowing());
        assertTrue(shows(app.dialog().getWindow().getDecorView(),
                app.activity.getString(R.string.compact_version, "0.70.6")));
        reply = last(app.page.post("EvsalioChrome", chrome("reset", document)));
        assertFalse(reply.getBoolean("compact"));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void bridgesAnswerOnlyWellFormedMessagesFromTheMainFrameOfTheirPagesInFront() {
        App app = App.start();
        String get = "{\"v\":1,\"action\":\"get\"}";
        String chat = "{\"v\":1,\"action\":\"start\",\"kind\":\"chat\",\"id\":\"" + RING + "\"}";
        // The same well-formed get, posted with the page's origin but false as its last argument,
        // gets no reply.
        assertTrue(app.page.post("EvsalioLanguage", get, Page.ORIGIN, false).isEmpty());
        // A string version, an unknown key, an unsupported language, cut-off JSON and the valid
        // get padded with 240 spaces are each refused.
        for (String wrong : new String[] { "{\"v\":\"1\",\"action\":\"get\"}", "{\"v\":1,\"action\":\"get\",\"x\":1}",
                "{\"v\":1,\"action\":\"set\",\"language\":\"xx\"}", "{\"v\":1,\"action\":\"get\"", get + " ".repeat(240) }) {
            assertTrue(wrong, app.page.post("EvsalioLanguage", wrong).isEmpty());
        }
        // A chat start carrying a call id gets no reply.
        assertTrue(app.page.post("EvsalioDoorbell", chat).isEmpty());
        assertTrue(app.page.post("EvsalioChrome", "{\"v\":1,\"document\":" + document(app)
                + ",\"action\":\"ready\",\"x\":1}").isEmpty());
        // While the activity is paused even a good message is ignored.
        app.controller.pause();
        assertTrue(app.page.post("EvsalioLanguage", get).isEmpty());
        app.controller.resume();
        // After going to another page of the site, neither the language nor the doorbell bridge
        // answers.
        app.page.click("https://app.example/planning/beheer.php");
        assertTrue(app.page.post("EvsalioLanguage", get).isEmpty());
        assertTrue(app.page.post("EvsalioDoorbell", chat.replace("chat", "call")).isEmpty());
    }

    private static JSONObject last(List<String> replies) throws Exception {
        return new JSONObject(replies.get(replies.size() - 1));
    }

    private static String chrome(String action, long document) {
        return "{\"v\":1,\"document\":" + document + ",\"action\":\"" + action + "\"}";
    }

    /** The document number the app told the page in its last chrome-ready script. */
    private static long document(App app) {
        // Stays -1 if no script published a number; the last match found wins.
        long document = -1;
        Pattern published = Pattern.compile("window\\.EvsalioChromeDocument=(\\d+);");
        for (String script : app.page.scripts()) {
            Matcher found = published.matcher(script);
            if (found.find()) document = Long.parseLong(found.group(1));
        }
        return document;
    }

    private static View settingsButton(App app) {
        ArrayList<View> found = new ArrayList<>();
        app.activity.getWindow().getDecorView().findViewsWithText(found,
                app.activity.getString(R.string.native_settings), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
