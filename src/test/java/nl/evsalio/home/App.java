package nl.evsalio.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Page;
import nl.evsalio.stubs.server.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's side in job tests: starts the app against the server stand-in, logs in on the site,
 * answers Android's prompts, and presses what the screen shows.
 */
final class App {
    final StubServer server = StubServer.start();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Page page;
    StubServer.Account account;

    private App() {
        server.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.idle();
        page = Page.of(activity).load();
    }

    static App start() { return new App(); }

    /** The site's login: its Set-Cookie lands in the WebView's store, and /me/ loads again. */
    App login() {
        account = server.account();
        CookieManager.getInstance().setCookie("https://app.example/", "WUPPAGOOGLE=" + account.login + "; Path=/");
        page.load();
        return this;
    }

    App allowNotifications() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return this;
    }

    /** The app bar's settings button. */
    void settings() {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.native_settings), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Host.idle();
    }

    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Presses the button with this text in the dialog on top. */
    void press(String text) {
        View button = find(dialog().getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("No button " + text);
        button.performClick();
        Host.idle();
    }

    void press(int text) { press(activity.getString(text)); }

    static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Waits, running the main looper, for background work to reach the screen. */
    void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            Host.idle();
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    void untilToast(int text) {
        String expected = activity.getString(text);
        until(() -> expected.equals(toast()));
    }

    /** The settings dialog's home link, with notifications allowed; returns the link's id. */
    String linkHome() throws Exception {
        settings();
        press(R.string.compact_home_link);
        untilToast(R.string.native_linked);
        return new NativeState(activity).read().getJSONObject("active").getString("native_id");
    }

    /** The settings dialog's private link; returns the link's id. */
    String linkPrivate() throws Exception {
        settings();
        press(R.string.compact_private_link);
        untilToast(R.string.private_calls_linked);
        return new PrivateNativeState(activity).read().getJSONObject("active").getString("native_id");
    }

    /** The page posts to a bridge and waits for the bridge's next reply. */
    JSONObject ask(String object, String json) throws Exception {
        int before = page.replies(object).size();
        page.post(object, json);
        until(() -> page.replies(object).size() > before);
        return new JSONObject(page.replies(object).get(before));
    }

    /** The notification showing with this title, or null. */
    Notification notification(String title) {
        for (Notification shown : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(shown.extras.getString(Notification.EXTRA_TITLE))) return shown;
        }
        return null;
    }

    /** Android's tap: the content intent goes to the running singleTop MainActivity, then the page loads. */
    void tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        String before = page.url();
        controller.newIntent(intent);
        until(() -> !before.equals(page.url()));
        page.load();
    }

    /** Whether a text on screen in this dialog reads so. */
    static boolean text(AlertDialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The texts of the dialog on top, one a line. */
    String shown() {
        StringBuilder out = new StringBuilder();
        texts(dialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private ShadowActivity.PermissionsRequest answered;

    /** Android's answer to the app's last permission prompt; returns the permission it asked for. */
    String answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) throw new AssertionError("No permission prompt");
        answered = request;
        if (granted) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The permission screen's result, handed to the activity the way the system delivers it.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        Host.idle();
        return request.requestedPermissions[0];
    }

    /**
     * The app's first process after install, as Android starts it: the stores' generation floors,
     * kept in memory for the process's life, begin at 0 (the test JVM keeps them between tests).
     */
    static void newProcess() throws Exception {
        for (Class<?> store : new Class<?>[] {NativeState.class, PrivateNativeState.class}) {
            Field floor = store.getDeclaredField("generationFloor");
            floor.setAccessible(true);
            floor.setLong(null, 0);
        }
    }

    /** The home (or else the private) store's record as the app keeps it. */
    JSONObject state(boolean home) {
        try {
            return home ? new NativeState(activity).read() : new PrivateNativeState(activity).read();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /** The first view of this kind in the dialog on top. */
    <T extends View> T view(Class<T> type) { return first(dialog().getWindow().getDecorView(), type); }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The last intent the app started for this activity class (others it started are passed over). */
    static Intent started(Class<?> target) {
        Intent found = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) found = next;
        }
        return found;
    }

    /** The app's process starts again: EvsalioApplication.onCreate runs, as the phone runs it at start. */
    static void restart() {
        TestEvsalioApplication.startApp(RuntimeEnvironment.getApplication());
        Host.idle();
    }
}
