/*
 * Tests of setting up receiving, both when started by hand from the settings dialog and when run
 * by the /me/ page on its own, and of renewing links near their end. They check the toasts shown,
 * the state stored for each side through app.state, and how many links the stub server holds.
 * Running setup again must never add a second link on either side.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {
    /** The settings dialog's receiving setup, started by its button. */
    private static void setup(App app) {
        app.settings();
        app.press("?");
        app.press(R.string.receiving_setup);
        app.press(R.string.receiving_start);
    }

    @Test
    public void manualSetupLinksWhatItCanAndSaysSo() throws Exception {
        App app = App.start().login().allowNotifications();
        setup(app);
        // With no home on the account only the private side can link, and the toast says so.
        app.untilToast(R.string.receiving_private_only);
        app.server.home.home(app.account.id, "Villa");
        String flat = app.server.home.home(app.account.id, "Flat");
        // With two homes the setup stops to ask which one to use; choosing Flat makes it the
        // active home.
        setup(app);
        app.until(() -> app.shown().contains(app.activity.getString(R.string.receiving_choose_home)));
        app.press("Flat");
        app.untilToast(R.string.native_linked);
        assertEquals(flat, app.state(true).getJSONObject("active").getString("hid"));
        // A third run finds both sides already linked. It only reports saved, and each side still
        // has one link at the server.
        setup(app);
        app.untilToast(R.string.receiving_saved);
        assertEquals(1, app.server.home.links().length());
        assertEquals(1, app.server.personal.links().length());
    }

    @Test
    public void automaticSetupOnMePageLinksSingleHomeAndPrivateAndLeavesAnUnlinkAlone() throws Exception {
        App.newProcess();
        App app = App.start().login();
        String hid = app.server.home.home(app.account.id, "Home");
        // The /me/ page's automatic setup asks for notifications first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, app.answerPermission(true));
        // The page hears when the setup is over.
        app.until(() -> app.page.scripts().stream().anyMatch(script -> script.contains("evsalio:receiving-changed")));
        // Both sides end up active, and the home side is linked to the account's single home.
        assertTrue(app.state(false).has("active"));
        assertEquals(hid, app.state(true).getJSONObject("active").getString("hid"));
        app.settings();
        app.press("?");
        app.press(R.string.compact_advanced);
        app.press(R.string.native_unlink);
        app.untilToast(R.string.native_disabled);
        // Past the 5-minute spacing the page's poll and a reload try the setup again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        app.page.load();
        app.settings();
        // After an unlink, the automatic retry must not link again: settings offers the home link
        // button, the home state has no active link, and the server still holds only the first
        // link on each side.
        assertTrue(app.shown().contains(app.activity.getString(R.string.compact_home_link)));
        assertNull(app.state(true).optJSONObject("active"));
        assertEquals(1, app.server.home.links().length());
        assertEquals(1, app.server.personal.links().length());
    }

    @Test
    public void renewalOnMePageRenewsLinksNearTheirEnd() throws Exception {
        App app = App.start().login().allowNotifications();
        app.server.home.home(app.account.id, "Home");
        // Both links are given a life of 10 days (864000 s), which puts them near their end for
        // the page's renewal.
        app.server.home.linkLife(10 * 86400L);
        app.server.personal.linkLife(10 * 86400L);
        String home = app.linkHome(), personal = app.linkPrivate();
        app.page.load();
        // later lies 80 days (6912000 s) ahead, so the stored expiry and the server expiry can
        // only pass it after a renewal.
        long later = System.currentTimeMillis() / 1000 + 80 * 86400L;
        app.until(() -> app.state(true).optJSONObject("active").optLong("expires") > later
                && app.state(false).optJSONObject("active").optLong("expires") > later);
        assertTrue(app.server.home.link(home).getLong("expires") > later);
        assertTrue(app.server.personal.link(personal).getLong("expires") > later);
    }
}
