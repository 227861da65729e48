package nl.evsalio.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import nl.evsalio.home.MainActivity;
import nl.evsalio.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start (not a test): runs the app in Robolectric as Android starts it. The host's
 * stand-ins come first (TestEvsalioApplication), then EvsalioApplication and MainActivity through
 * create, start and resume, with the server stand-in listening and the page stand-in loading the
 * start page. It prints the texts on screen and writes a screenshot to target/start.png.
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) {
        // Robolectric's native graphics (a real screenshot) exist for x86-64 Linux and for macOS;
        // elsewhere the window is sketched from its views.
        boolean nativeGraphics = !"Linux".equals(System.getProperty("os.name"))
                || "amd64".equals(System.getProperty("os.arch")) || "x86_64".equals(System.getProperty("os.arch"));
        // Failures are printed, and any failure gives exit code 1.
        Result result = new JUnitCore().run(nativeGraphics ? Run.class : Sketched.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h800dp-xhdpi")
    public static final class Run {
        @Test
        public void start() throws Exception { run(true); }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h800dp-xhdpi")
    public static final class Sketched {
        @Test
        public void start() throws Exception { run(false); }
    }

    private static void run(boolean nativeGraphics) throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        Page page = Page.of(activity).load();
        System.out.println("Evsalio started; the WebView shows " + page.url());
        View screen = activity.getWindow().getDecorView();
        print(screen);
        File file = new File("target/start.png");
        if (nativeGraphics) {
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } else {
            BufferedImage shot = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = shot.createGraphics();
            sketch(screen, graphics);
            graphics.dispose();
            ImageIO.write(shot, "png", file);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** A plain stand-in for the renderer: each view's background, image box and text. */
    private static void sketch(View view, Graphics2D graphics) {
        if (view.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getBackground() instanceof ColorDrawable) {
            graphics.setColor(new Color(((ColorDrawable) view.getBackground()).getColor(), true));
            graphics.fillRect(at[0], at[1], view.getWidth(), view.getHeight());
        }
        if (view instanceof ImageView && ((ImageView) view).getImageTintList() != null) {
            graphics.setColor(new Color(((ImageView) view).getImageTintList().getDefaultColor(), true));
            graphics.drawRect(at[0] + view.getPaddingLeft(), at[1] + view.getPaddingTop(),
                    view.getWidth() - view.getPaddingLeft() - view.getPaddingRight(),
                    view.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            graphics.setColor(new Color(text.getCurrentTextColor(), true));
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.round(text.getTextSize())));
            // Centres the ascent box vertically: in a 100-pixel view with ascent 30, the baseline
            // sits (100 + 30) / 2 = 65 pixels below the top.
            graphics.drawString(text.getText().toString(), at[0] + text.getTotalPaddingLeft(),
                    at[1] + (view.getHeight() + graphics.getFontMetrics().getAscent()) / 2);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sketch(((ViewGroup) view).getChildAt(i), graphics);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
