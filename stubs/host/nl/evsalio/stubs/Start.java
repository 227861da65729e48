package nl.evsalio.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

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
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h800dp-xhdpi")
    public static final class Run {
        @Test
        public void start() throws Exception {
            StubServer.start();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.idle();
            Page page = Page.of(activity).load();
            System.out.println("Evsalio started; the WebView shows " + page.url());
            View screen = activity.getWindow().getDecorView();
            print(screen);
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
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
}
