/*
 * Checks the first screen after MainActivity is built and set up. Once Host.idle() has run, the
 * Page for the activity must report the start URL and a visible web view. Exactly one visible
 * ImageButton must carry the settings content description.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;

import nl.evsalio.stubs.Host;
import nl.evsalio.stubs.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsWebViewAppBarAndRequestsStartPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        Page page = Page.of(activity);
        assertEquals("https://app.example/me/", page.url());
        assertEquals(View.VISIBLE, page.web().getVisibility());
        ArrayList<View> settings = new ArrayList<>();
        // The search goes by content description across the whole decor view, so a duplicate
        // settings control anywhere would fail the count of one.
        activity.getWindow().getDecorView().findViewsWithText(settings,
                activity.getString(R.string.native_settings), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, settings.size());
        assertTrue(settings.get(0) instanceof ImageButton);
        assertEquals(View.VISIBLE, settings.get(0).getVisibility());
    }
}
