/*
 * Plain JUnit checks, without Robolectric, of the decision classes behind the web shell.
 * NavigationPolicy covers routing and handover links, while LoadState, PopupNavigation, PageScope
 * and ScopedResult tie later events to whatever began them. NativeChromePolicy, DoorbellPolicy and
 * NativeLocale decide which pages a bridge serves, and CapturePolicy handles audio and video
 * capture requests. Several of these hand out a number when something starts and accept a later
 * call only with that number, so a newer start or a cancel leaves older numbers useless.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import nl.evsalio.home.NavigationPolicy.Route;

import org.junit.Test;

/** The rules the web shell and its page bridges rest on. */
public class WebRulesTest {
    /**
     * 32 lower-case hex digits, the form each id in a doorbell topic takes; the upper-case form is
     * refused below.
     */
    private static final String HEX = "0123456789abcdef0123456789abcdef";
    /**
     * 32 characters from the base64url alphabet, the length a handover token needs; one character
     * fewer is refused.
     */
    private static final String TOKEN = "AbCdEfGhIjKlMnOpQrStUvWxYz012-_9";

    @Test
    public void routesSendOnlyTheOwnHostInsideAndBlockWhatCannotBeOpenedSafely() {
        // Host case and an explicit port 443 are normalised, so this still counts as the app's own
        // host.
        assertEquals(Route.INTERNAL, NavigationPolicy.route("https://APP.example:443/me/"));
        assertEquals(Route.TELEPHONE, NavigationPolicy.route("tel:+31612345678"));
        // A wa.me link with a number and at most a text parameter takes the WHATSAPP route.
        assertEquals(Route.WHATSAPP, NavigationPolicy.route("https://wa.me/31612345678"));
        assertEquals(Route.WHATSAPP, NavigationPolicy.route("https://wa.me/31612345678?text=Hallo"));
        // These go to the browser: a foreign site, and wa.me links with an extra parameter, a
        // fragment, a path that is not a number, or a number starting with 0.
        for (String browser : new String[] { "https://example.org/", "https://wa.me/31612345678?text=a&b=c",
                "https://wa.me/31612345678#x", "https://wa.me/channel/news", "https://wa.me/0612345678" }) {
            assertEquals(browser, Route.BROWSER, NavigationPolicy.route(browser));
        }
        // Blocked are: null, an overlong URL, a backslash before @, a space, a DEL character,
        // plain http, user info, another port, tel without + or with +0 or too few digits,
        // javascript:, a broken percent escape and intent:.
        for (String blocked : new String[] { null, "https://app.example/" + "a".repeat(4096),
                "https://app.example\\@evil.example/", "https://app.example/ x", "https://app.example/\u007f",
                "http://app.example/", "https://user@app.example/", "https://app.example:8443/", "tel:0612345678",
                "tel:+0612345678", "tel:+3161", "javascript:alert(1)", "https://app.example/%zz", "intent://x" }) {
            assertEquals(blocked, Route.BLOCK, NavigationPolicy.route(blocked));
        }
        // A host that merely begins with the app's host is not trusted.
        assertFalse(NavigationPolicy.trusted("https://app.example.evil.example/"));

        // Only true, true, false with GET counts as user navigation; flipping any one flag, or
        // using POST, refuses it.
        assertTrue(NavigationPolicy.userNavigation(true, true, false, "GET"));
        assertFalse(NavigationPolicy.userNavigation(false, true, false, "GET"));
        assertFalse(NavigationPolicy.userNavigation(true, false, false, "GET"));
        assertFalse(NavigationPolicy.userNavigation(true, true, true, "GET"));
        assertFalse(NavigationPolicy.userNavigation(true, true, false, "POST"));

        // The APK download must equal the constant exactly, so an added query or another host's
        // .apk is refused.
        assertTrue(NavigationPolicy.apkDownload(NavigationPolicy.APK_DOWNLOAD));
        assertFalse(NavigationPolicy.apkDownload(NavigationPolicy.APK_DOWNLOAD + "?v=2"));
        assertFalse(NavigationPolicy.apkDownload("https://example.org/download/app.apk"));
    }

    @Test
    public void handoverCodesAreCanonicalAppLinks() {
        String canonical = "https://app.example/handover/" + TOKEN + "/";
        // A bare token with spaces around it, a link without the trailing slash, or the canonical
        // link all give the canonical link.
        assertEquals(canonical, NavigationPolicy.handover(" " + TOKEN + " "));
        assertEquals(canonical, NavigationPolicy.handover("https://app.example/handover/" + TOKEN));
        assertEquals(canonical, NavigationPolicy.handover(canonical));
        // null comes back for null, a 31-character token, a query, a fragment, another host or
        // another path.
        assertNull(NavigationPolicy.handover(null));
        assertNull(NavigationPolicy.handover(TOKEN.substring(1)));
        assertNull(NavigationPolicy.handover(canonical + "?next=x"));
        assertNull(NavigationPolicy.handover(canonical + "#x"));
        assertNull(NavigationPolicy.handover("https://example.org/handover/" + TOKEN + "/"));
        assertNull(NavigationPolicy.handover("https://app.example/me/" + TOKEN + "/"));
    }

    @Test
    public void aLoadCompletesOnlyAfterItsOwnCommitAndOlderLoadsAreIgnored() {
        // begin returns a load id. Until a commit for that URL arrives, the load counts as timed
        // out and not committed.
        LoadState state = new LoadState();
        long first = state.begin("https://app.example/me/");
        assertTrue(state.timedOut(first));
        assertFalse(state.committed(first));
        // A commit for another path does not count, but one that differs only by fragment does.
        state.commit("https://app.example/home/");
        assertFalse(state.committed(first));
        state.commit("https://app.example/me/#top");
        assertTrue(state.committed(first));

        // A new begin supersedes the first load, whose id then neither times out nor finishes.
        long second = state.begin("https://app.example/home/");
        assertFalse(state.timedOut(first));
        assertFalse(state.committed(second));
        // finish needs the current id and the loaded document's URL, fragment ignored; it succeeds
        // once and clears loading.
        assertFalse(state.finish(first, "https://app.example/home/"));
        assertFalse(state.finish(second, "https://app.example/me/"));
        assertTrue(state.finish(second, "https://app.example/home/#part"));
        assertFalse(state.loading());
        assertFalse(state.timedOut(second));
        assertFalse(state.finish(second, "https://app.example/home/"));

        // fail after a commit marks the load failed and drops its commit, timeout and finish.
        long third = state.begin("https://app.example/me/");
        state.commit("https://app.example/me/");
        state.fail();
        assertTrue(state.failed());
        assertFalse(state.committed(third));
        assertFalse(state.timedOut(third));
        assertFalse(state.finish(third, "https://app.example/me/"));
        assertFalse(LoadState.sameDocument(null, "https://app.example/me/"));
    }

    @Test
    public void aLoadIsRequestedOnceUnlessRecovering() {
        LoadState state = new LoadState();
        // null is refused, and repeating the current URL is refused unless the third argument is
        // true.
        assertFalse(state.request(null, null, true));
        assertFalse(state.request("https://app.example/me/", "https://app.example/me/", false));
        assertTrue(state.request("https://app.example/me/", "https://app.example/me/", true));
        // After me was requested, it is not asked for again even while home is current; home, not
        // yet pending, is.
        assertFalse(state.request("https://app.example/me/", "https://app.example/home/", false));
        assertTrue(state.request("https://app.example/home/", "https://app.example/me/", false));
        // Beginning and finishing home clears what was pending, so me can be requested again.
        state.begin("https://app.example/home/");
        state.finish("https://app.example/home/");
        assertTrue(state.request("https://app.example/me/", "https://app.example/home/", false));
    }

    @Test
    public void aPopupOpensOnlyTheUsersLinkOnTheSamePageOnce() {
        PopupNavigation popup = new PopupNavigation();
        String page = "https://app.example/me/";
        String link = "https://app.example/home/";
        // begin returns -1 when any of its three flags is false or the page is on another host;
        // otherwise it returns a positive id.
        assertEquals(-1, popup.begin(false, true, true, 4, page, link));
        assertEquals(-1, popup.begin(true, false, true, 4, page, link));
        assertEquals(-1, popup.begin(true, true, false, 4, page, link));
        assertEquals(-1, popup.begin(true, true, true, 4, "https://example.org/", link));

        long request = popup.begin(true, true, true, 4, page, link);
        assertTrue(request > 0);
        // take hands the link out once, and only for the id begin returned; a wrong id or a second
        // take gets null.
        assertNull(popup.take(request + 1, 4, page, true, link));
        assertEquals(link, popup.take(request, 4, page, true, link));
        assertNull(popup.take(request, 4, page, true, link));

        // Each row changes one value that take checks against begin: the number 4, the page, the
        // flag or the link.
        String[][] refused = { { "5", page, "true", link }, { "4", link, "true", link },
                { "4", page, "false", link }, { "4", page, "true", "https://app.example/other/" } };
        for (String[] taken : refused) {
            long next = popup.begin(true, true, true, 4, page, link);
            assertNull(popup.take(next, Long.parseLong(taken[0]), taken[1], Boolean.parseBoolean(taken[2]), taken[3]));
        }

        // Without a link under the finger any link may open, except a blocked one.
        long open = popup.begin(true, true, true, 4, page, null);
        assertEquals("tel:+31612345678", popup.take(open, 4, page, true, "tel:+31612345678"));
        open = popup.begin(true, true, true, 4, page, null);
        assertNull(popup.take(open, 4, page, true, "http://app.example/"));

        // A newer begin replaces the older id. Cancelling that stale id leaves the newer one
        // intact, and cancelling the current id voids it.
        long older = popup.begin(true, true, true, 4, page, link);
        long newer = popup.begin(true, true, true, 4, page, link);
        assertNull(popup.take(older, 4, page, true, link));
        popup.cancel(older);
        assertEquals(link, popup.take(newer, 4, page, true, link));
        newer = popup.begin(true, true, true, 4, page, link);
        popup.cancel(newer);
        assertNull(popup.take(newer, 4, page, true, link));
    }

    @Test
    public void chromeActionsNeedTheCurrentCompleteForegroundDocument() {
        // action needs a navigated, complete, foreground document and needs ready first; the id
        // and path must also match the current document.
        NativeChromePolicy chrome = new NativeChromePolicy();
        String me = "https://app.example/me/";
        chrome.navigate(me);
        long document = chrome.document();
        assertFalse(chrome.action("ready", document, me));
        chrome.complete();
        assertFalse(chrome.action("ready", document, me));
        chrome.foreground(true);
        assertFalse(chrome.action("settings", document, me));
        // A stale id, another path or the unknown action close are refused, while a query and
        // fragment on the same path are allowed.
        assertFalse(chrome.action("ready", document - 1, me));
        assertFalse(chrome.action("ready", document, "https://app.example/home/"));
        assertFalse(chrome.action("close", document, me));
        assertTrue(chrome.action("ready", document, me + "?tab=account#top"));
        // ready hides the native bar; settings and reset then work, and reset shows the bar again.
        assertFalse(chrome.barVisible());
        assertTrue(chrome.action("settings", document, me));
        assertTrue(chrome.action("reset", document, me));
        assertTrue(chrome.barVisible());

        // Fullscreen hides the bar, and leaving the foreground shows it.
        chrome.fullscreen(true);
        assertFalse(chrome.barVisible());
        chrome.fullscreen(false);
        chrome.action("ready", document, me);
        chrome.foreground(false);
        assertTrue(chrome.barVisible());
        // Coming back to the foreground gives a new document id, so the old id is refused and the
        // new one works.
        chrome.foreground(true);
        assertFalse(chrome.action("reset", document, me));
        assertTrue(chrome.action("reset", chrome.document(), me));
        // unavailable switches actions off for the current document.
        chrome.unavailable();
        assertFalse(chrome.action("ready", chrome.document(), me));

        // /admin/ is not a chrome page, so even a complete document there refuses ready.
        chrome.navigate("https://app.example/admin/");
        chrome.complete();
        assertFalse(chrome.action("ready", chrome.document(), "https://app.example/admin/"));
    }

    @Test
    public void bridgesServeOnlyTheirOwnPagesAndTheBareOrigin() {
        // Accepted chrome pages include a user name with lower-case letters and a dot, a full
        // share token, and listed .php files.
        for (String page : new String[] { "/me", "/user/anna.b", "/r/" + TOKEN + "/", "/share", "/emergency/index.php",
                "/home/mijn/proef/index.php", "/wait/screen/bediening.php", "/business/" }) {
            assertTrue(page, NativeChromePolicy.page("https://app.example" + page));
        }
        // Refused are: /admin/, /me/ with an escaped letter, a two-letter name, an upper-case
        // name, and a listed .php page without its extension.
        for (String page : new String[] { "/admin/", "/m%65/", "/user/ab", "/user/Anna", "/wait/screen/bediening" }) {
            assertFalse(page, NativeChromePolicy.page("https://app.example" + page));
        }
        assertFalse(NativeChromePolicy.page("https://example.org/me/"));

        // Doorbell pages are /me with or without the slash, the proef folder or its index.php, a
        // full token, and a user page. /home/, /share, a 31-character token and an escaped /me/
        // are refused.
        for (String page : new String[] { "/me", "/me/", "/home/mijn/proef/", "/home/mijn/proef/index.php",
                "/r/" + TOKEN, "/user/anna" }) {
            assertTrue(page, DoorbellPolicy.page("https://app.example" + page));
        }
        for (String page : new String[] { "/home/", "/share", "/r/" + TOKEN.substring(1), "/m%65/" }) {
            assertFalse(page, DoorbellPolicy.page("https://app.example" + page));
        }

        assertTrue(NativeLocale.page("https://app.example/"));
        assertTrue(NativeLocale.page("https://app.example/planning/afspraak.php"));
        assertFalse(NativeLocale.page("https://app.example/planning/beheer.php"));
        assertFalse(NativeLocale.page("https://example.org/me/"));

        // origin accepts the bare origin with or without a slash; any path, query or fragment
        // fails.
        assertTrue(DoorbellPolicy.origin("https://app.example"));
        assertTrue(DoorbellPolicy.origin("https://app.example/"));
        assertFalse(DoorbellPolicy.origin("https://app.example/me/"));
        assertFalse(DoorbellPolicy.origin("https://app.example/?x=1"));
        assertFalse(DoorbellPolicy.origin("https://app.example/#x"));
        assertFalse(DoorbellPolicy.origin("https://example.org"));
    }

    @Test
    public void aDoorbellRingsForACallOrChatTopicOnceWithinThreeMinutes() {
        // A topic is kind:hex:hex, where the kind must equal the second argument and be call or
        // chat, and the hex must be lower case. duration then gives 12000 for call and 2000 for
        // chat.
        assertTrue(DoorbellPolicy.event("call:" + HEX + ":" + HEX, "call"));
        assertTrue(DoorbellPolicy.event("chat:" + HEX + ":" + HEX, "chat"));
        assertFalse(DoorbellPolicy.event("call:" + HEX + ":" + HEX, "chat"));
        assertFalse(DoorbellPolicy.event("ring:" + HEX + ":" + HEX, "ring"));
        assertFalse(DoorbellPolicy.event("call:" + HEX.toUpperCase() + ":" + HEX, "call"));
        assertFalse(DoorbellPolicy.event(null, "call"));
        assertEquals(12000, DoorbellPolicy.duration("call"));
        assertEquals(2000, DoorbellPolicy.duration("chat"));

        DoorbellPolicy.Recent recent = new DoorbellPolicy.Recent();
        // claim succeeds once per key inside the window. A claim at 1000 still holds at 180_999
        // and lapses at 181_000, a window of 180_000, after which a new claim succeeds.
        assertTrue(recent.claim("a", 1000));
        assertFalse(recent.claim("a", 2000));
        assertTrue(recent.contains("a", 180_999));
        assertFalse(recent.contains("a", 181_000));
        assertTrue(recent.claim("a", 181_000));
        // 128 newer claims push out the oldest key while the first of the burst stays, so the set
        // keeps only recent keys.
        for (int i = 0; i < 128; i++) recent.claim("burst" + i, 181_000);
        assertFalse(recent.contains("a", 181_000));
        assertTrue(recent.contains("burst0", 181_000));
    }

    @Test
    public void aPageTicketHoldsOnlyForTheTrustedVisibleDocumentItWasTakenOn() {
        PageScope scope = new PageScope();
        // navigate returns a ticket that matches its URL; interactive also needs visible(true) and
        // the same trusted URL.
        long ticket = scope.navigate("https://app.example/me/");
        assertTrue(scope.matches(ticket, "https://app.example/me/"));
        assertFalse(scope.interactive(ticket, "https://app.example/me/"));
        scope.visible(true);
        assertTrue(scope.interactive(ticket, "https://app.example/me/"));
        assertFalse(scope.interactive(ticket, "https://example.org/"));
        // Any later navigate, even to a foreign host, voids the older ticket.
        long untrusted = scope.navigate("https://example.org/");
        assertFalse(scope.matches(untrusted, "https://app.example/me/"));
        assertFalse(scope.matches(ticket, "https://app.example/me/"));
        long current = scope.navigate("https://app.example/me/");
        // After destroy, current tickets fail, and new ones stay non-interactive even when
        // visible.
        scope.destroy();
        assertFalse(scope.matches(current, "https://app.example/me/"));
        long after = scope.navigate("https://app.example/me/");
        scope.visible(true);
        assertFalse(scope.interactive(after, "https://app.example/me/"));
    }

    @Test
    public void activityResultsMatchTheirOwnCodeAndDocumentOnce() {
        ScopedResult result = new ScopedResult();
        // With nothing pending, receive refuses any code. begin requires a code between
        // RequestCodes.FIRST and LAST, and allows only one pending result at a time.
        assertFalse(result.receive(-1));
        assertThrows(IllegalArgumentException.class, () -> result.begin(RequestCodes.FIRST - 1, 1));
        assertThrows(IllegalArgumentException.class, () -> result.begin(RequestCodes.LAST + 1, 1));
        result.begin(2000, 7);
        assertThrows(IllegalStateException.class, () -> result.begin(2001, 7));
        // receive accepts only the begun code and only once; ready then needs the same document
        // number, here 7.
        assertFalse(result.ready(7));
        assertFalse(result.receive(2001));
        assertTrue(result.receive(2000));
        assertFalse(result.receive(2000));
        assertFalse(result.ready(8));
        assertTrue(result.ready(7));
        // cancel clears the pending result, so later receives fail.
        result.cancel();
        assertFalse(result.pending());
        assertFalse(result.receive(2000));

        // A starting value below or above the range makes next return FIRST.
        assertEquals(RequestCodes.FIRST, new RequestCodes(12).next());
        assertEquals(RequestCodes.FIRST, new RequestCodes(70000).next());
        // Starting at LAST, next hands out LAST once. The snapshot 65535 then marks exhaustion,
        // and further next calls throw, as do calls on codes rebuilt from that snapshot.
        RequestCodes codes = new RequestCodes(RequestCodes.LAST);
        assertEquals(RequestCodes.LAST, codes.next());
        assertEquals(65535, codes.snapshot());
        assertThrows(IllegalStateException.class, codes::next);
        assertThrows(IllegalStateException.class, new RequestCodes(codes.snapshot())::next);
    }

    @Test
    public void mediaRequestsAskOnlyForAudioAndVideoAndNeedEachGrant() {
        String audio = CapturePolicy.AUDIO, video = CapturePolicy.VIDEO;
        // requested gives back audio and video as asked, each at most once. null, an empty array,
        // duplicates, a null entry, any other resource or a third entry all give an empty array.
        assertArrayEquals(new String[] { video, audio }, CapturePolicy.requested(new String[] { video, audio }));
        for (String[] refused : new String[][] { null, {}, { audio, audio }, { audio, null },
                { audio, "android.webkit.resource.MIDI_SYSEX" }, { audio, video, audio } }) {
            assertEquals(0, CapturePolicy.requested(refused).length);
        }
        // allowed needs a grant for each requested kind, with the first flag for audio and the
        // second for video, and refuses an empty request.
        assertTrue(CapturePolicy.allowed(new String[] { audio, video }, true, true));
        assertFalse(CapturePolicy.allowed(new String[] { audio, video }, true, false));
        assertFalse(CapturePolicy.allowed(new String[] { audio }, false, true));
        assertTrue(CapturePolicy.allowed(new String[] { video }, false, true));
        assertFalse(CapturePolicy.allowed(new String[0], true, true));
    }
}
