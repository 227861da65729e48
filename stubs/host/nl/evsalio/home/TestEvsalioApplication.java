package nl.evsalio.home;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;

import nl.evsalio.stubs.Host;

/**
 * Stand-in for the phone's start-up order, which Robolectric uses in place of EvsalioApplication
 * (tests and the start): the host parts a phone has before any app code runs (WebView package,
 * keystore, NFC, WorkManager's startup provider) are set up first, then the app's own
 * EvsalioApplication.onCreate runs on this application's context.
 */
public final class TestEvsalioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Host.install(this);
        startApp(this);
    }

    /** The app's own EvsalioApplication.onCreate, on this application's context. */
    static void startApp(Context context) {
        try {
            EvsalioApplication application = new EvsalioApplication();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(application, context);
            application.onCreate();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
