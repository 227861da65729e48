/*
 * Checks both ways of logging out. Confirming logout in settings opens the account start page,
 * clears the site cookies and removes both the home and the private link, and the server records
 * the revokes once the queued work runs. A page link to `/uitloggen/` also removes the home link.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import nl.evsalio.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logoutAsksDisconnectsClearsCookiesAndLoadsStartPage() throws Exception {
        App app = App.start().login().allowNotifications();
        app.server.home.home(app.account.id, "Home");
        String home = app.linkHome(), personal = app.linkPrivate();
        // The page is moved off the start page first, so the URL check shows that logout navigated
        // to `/me/`.
        app.page.click("https://app.example/me/?tab=share");
        app.settings();
        app.press(R.string.native_logout);
        assertTrue(app.shown().contains(app.activity.getString(R.string.native_confirm_logout)));
        app.press(R.string.native_confirm);
        assertEquals("https://app.example/me/", app.page.url());
        assertNull(CookieManager.getInstance().getCookie("https://app.example/"));
        assertFalse(app.state(true).has("active") || app.state(false).has("active"));
        Host.runWork(app.activity);
        assertTrue(app.server.home.link(home).optBoolean("revoked") && app.server.personal.link(personal).optBoolean("revoked"));

        // A logout link in the page disconnects as well.
        app.page.load();
        // Cookies were cleared, so a fresh login and home link are needed before testing the
        // in-page logout link.
        app.login();
        app.server.home.home(app.account.id, "Home");
        app.linkHome();
        app.page.click("https://app.example/uitloggen/");
        assertFalse(app.state(true).has("active"));
    }
}
