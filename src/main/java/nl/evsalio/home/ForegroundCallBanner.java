/*
 * Shows the ForegroundCalls view as a banner at the bottom of a FrameLayout. showOpen builds a
 * text line with open and close buttons wired to the supplied runnables, and rings when the ticket
 * has local call data. post, later and remove run tasks through a Handler on the main looper, so
 * scheduled work lands on the UI thread. dismiss stops foreground ringing and removes the banner,
 * and because showOpen calls it first, a new banner replaces the old one.
 */
package nl.evsalio.home;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BiConsumer;

import org.json.JSONObject;

final class ForegroundCallBanner implements ForegroundCalls.View {
    private final Activity activity;
    private final FrameLayout root;
    private final BiConsumer<String, String> ownership;
    private final DoorbellPlayer ringtone;
    /**
     * Bound to the main looper, so tasks posted from the network thread in ForegroundCalls run on
     * the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout banner;
    private TextView text;

    ForegroundCallBanner(Activity activity, FrameLayout root,
            BiConsumer<String, String> ownership) {
        this.activity = activity;
        this.root = root;
        this.ownership = ownership;
        this.ringtone = new DoorbellPlayer(activity);
    }

    @Override public void post(Runnable task) { ui.post(task); }
    @Override public void later(Runnable task, long delay) { ui.postDelayed(task, delay); }
    @Override public void remove(Runnable task) { ui.removeCallbacks(task); }
    /**
     * Both keys are dropped, so the callback only ever receives a pair of nulls.
     */
    @Override public void ownership(String activeKey, String mediaKey) { ownership.accept(null, null); }

    @Override
    public void showOpen(CallTicket ticket, String kind, Runnable open, Runnable ignore) {
        // Removes any earlier banner and stops its ring before the new one is built.
        dismiss();
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // 12dp in pixels, e.g. 36 px at density 3; half of it becomes the gap above and between
        // the buttons.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setBackgroundColor(activity.getColor(R.color.evsalio_surface));
        text = new TextView(activity);
        text.setText(NativeLocale.text(activity, R.string.call_incoming));
        text.setTextColor(activity.getColor(R.color.evsalio_text));
        text.setTextSize(16);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        row.addView(text, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = pad / 2;
        row.addView(actions, actionParams);
        Button show = new Button(activity);
        show.setAllCaps(false);
        show.setText(NativeLocale.text(activity, R.string.native_open));
        show.setOnClickListener(v -> open.run());
        // Zero width with weight 1 on both buttons splits the row evenly.
        LinearLayout.LayoutParams showParams = new LinearLayout.LayoutParams(0, -2, 1);
        showParams.setMarginEnd(pad / 2);
        actions.addView(show, showParams);
        Button close = new Button(activity);
        close.setAllCaps(false);
        close.setText(NativeLocale.text(activity, R.string.native_close));
        close.setOnClickListener(v -> ignore.run());
        actions.addView(close, new LinearLayout.LayoutParams(0, -2, 1));
        banner = row;
        // Full width, anchored to the bottom edge; bringToFront lifts it above siblings added
        // earlier.
        root.addView(row, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        row.bringToFront();
        // Ringing is best effort: a failure reading local data or playing is swallowed, so the
        // banner still shows. Without local data nothing rings.
        try {
            JSONObject local = CallCoordinator.local(activity, ticket);
            if (local != null) {
                NativeEngine.channel(activity);
                ringtone.foreground(true);
                ringtone.play(local.optString("ring_key"), "call");
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void failed() {
        // Only the text changes; the buttons stay, so the user can press open again.
        if (text != null) text.setText(NativeLocale.text(activity, R.string.call_retry_check));
    }

    @Override
    public void dismiss() {
        // Stops foreground ringing even with no banner present; clearing text makes a later failed
        // call do nothing.
        ringtone.foreground(false);
        if (banner != null) root.removeView(banner);
        banner = null;
        text = null;
    }
}
