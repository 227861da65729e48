/*
 * Runs the app through the App test harness and the stub server to set up links from the settings
 * screens and manage them in the diagnostics dialog. The first test links a home, runs a health
 * check, upgrades to a trusted link after the server starts offering trust, and unlinks. The
 * second test disables a private link, leaves a setup pending and clears it, and opens a handover
 * code.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.widget.EditText;

import nl.evsalio.stubs.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Opens settings, then the help button, then the advanced entry, to reach the diagnostics
     * dialog; the tests reopen it after leaving the page.
     */
    private static void diagnostics(App app) {
        app.settings();
        app.press("?");
        app.press(R.string.compact_advanced);
    }

    private static boolean shows(App app, int text) {
        return app.shown().contains(app.activity.getString(text));
    }

    /**
     * Looks up the button by its label in the open dialog; used with `until` to wait for status
     * that loads in the background.
     */
    private static boolean enabled(App app, int text) {
        return App.find(app.dialog().getWindow().getDecorView(), app.activity.getString(text)).isEnabled();
    }

    @Test
    public void homeLinkFromChooserThenDiagnosticsChecksUpgradesAndUnlinks() throws Exception {
        App app = App.start().login().allowNotifications();
        // A server without trust: the link stays legacy.
        app.server.home.features("native_health_v1", "native_check_v1");
        app.server.home.home(app.account.id, "Villa");
        String flat = app.server.home.home(app.account.id, "Flat");
        app.settings();
        app.press(R.string.compact_home_link);
        // The chooser lists the server's homes only after they have loaded, so the test waits for
        // "Flat" before pressing it.
        app.until(() -> App.find(app.dialog().getWindow().getDecorView(), "Flat") != null);
        app.press("Flat");
        app.untilToast(R.string.native_linked);
        JSONObject link = app.state(true).getJSONObject("active");
        assertEquals(flat, link.getString("hid"));
        String id = link.getString("native_id");
        app.settings();
        app.press(R.string.compact_home_manage);
        // Manage opens the home management page, and `page.load` completes that navigation before
        // diagnostics are reopened.
        assertEquals("https://app.example/home/mijn/proef/", app.page.url());
        app.page.load();

        diagnostics(app);
        // Send check becomes enabled once health has loaded; with no trust feature the link shows
        // as legacy.
        app.until(() -> enabled(app, R.string.native_send_check));
        assertTrue(shows(app, R.string.native_trust_legacy) && shows(app, R.string.native_token_registered));
        app.press(R.string.native_send_check);
        app.until(() -> shows(app, R.string.native_check_queued));
        assertTrue(app.server.home.link(id).has("check"));

        // Setting the device cookie from the server's trust value for this link, and turning on
        // `native_trust_v1`, lets a refresh offer the upgrade.
        CookieManager.getInstance().setCookie("https://app.example/", "WUPPAHOMEDEVICE=" + app.server.home.trust(id) + "; Path=/");
        app.server.home.features("native_trust_v1", "native_health_v1", "native_check_v1");
        app.press(R.string.native_refresh);
        app.until(() -> enabled(app, R.string.native_upgrade));
        app.press(R.string.native_upgrade);
        app.press(R.string.native_upgrade_confirm_button);
        app.untilToast(R.string.native_upgraded);
        assertTrue(NativeSession.trusted(app.state(true).getJSONObject("active")));

        diagnostics(app);
        // Unlinking clears the local link at once, but the server records the revoke only after
        // the queued work runs.
        app.press(R.string.native_unlink);
        app.untilToast(R.string.native_disabled);
        assertNull(app.state(true).optJSONObject("active"));
        Host.runWork(app.activity);
        assertTrue(app.server.home.link(id).optBoolean("revoked"));
    }

    @Test
    public void privateLinkUnlinkResetAndHandover() throws Exception {
        App app = App.start().login().allowNotifications();
        String id = app.linkPrivate();
        app.settings();
        app.press(R.string.compact_private_manage);
        assertEquals("https://app.example/me/?tab=account", app.page.url());
        app.page.load();
        diagnostics(app);
        app.press(R.string.private_calls_disable);
        app.untilToast(R.string.native_disabled);
        assertNull(app.state(false).optJSONObject("active"));
        Host.runWork(app.activity);
        assertTrue(app.server.personal.link(id).optBoolean("revoked"));

        // A link the server hands out already ended leaves the setup unfinished until it is reset.
        app.server.personal.linkLife(0);
        diagnostics(app);
        app.press(R.string.private_calls_enable);
        app.untilToast(R.string.native_need_login);
        diagnostics(app);
        assertTrue(shows(app, R.string.private_calls_pending));
        ShadowToast.reset();
        // Clear removes the pending `enrollment` entry from the private state.
        app.press(R.string.private_calls_clear);
        app.untilToast(R.string.native_disabled);
        assertFalse(app.state(false).has("enrollment"));

        diagnostics(app);
        app.press(R.string.private_handover);
        EditText code = app.view(EditText.class);
        // A 3-character code is refused with an error on the field; a 32-character code without a
        // trailing slash is opened with the slash added.
        code.setText("https://app.example/handover/abc/");
        app.press(R.string.private_handover_open);
        assertEquals(app.activity.getString(R.string.private_handover_invalid), String.valueOf(code.getError()));
        code.setText("https://app.example/handover/Abcdefghijklmnopqrstuvwxyz012345");
        app.press(R.string.private_handover_open);
        assertEquals("https://app.example/handover/Abcdefghijklmnopqrstuvwxyz012345/", app.page.url());
    }
}
