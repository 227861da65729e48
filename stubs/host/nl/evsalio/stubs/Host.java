package nl.evsalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the parts of a phone that Robolectric lacks as the app's host: the WebView package,
 * the device keystore, NFC hardware (switched on), the manifest's content providers (created
 * before the Application, as Android does), the camera app and document picker, the media player's
 * knowledge of each bundled sound's length, and WorkManager's
 * startup provider (with a real background executor, since the app's network calls refuse the
 * main looper). runWork plays the device letting queued work meet its network constraint;
 * started and back play another app the app started for a result.
 */
public final class Host {
    private static final ExecutorService WORK = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "host-work");
        thread.setDaemon(true);
        return thread;
    });

    /** Activities of the running test; see install. */
    private static final List<Activity> OPEN = new ArrayList<>();
    private static final Instrumentation CLOSE = new Instrumentation();

    private Host() {}

    public static void install(Application application) {
        closeEarlier(application);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        DeviceKeyStore.install();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true);
        try {
            for (ProviderInfo info : application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
        sounds(application);
        CameraApp.install(application);
        DocumentPicker.install(application);
        WorkManagerTestInitHelper.initializeTestWorkManager(application, new Configuration.Builder()
                .setExecutor(WORK).setMinimumLoggingLevel(Log.ERROR).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    /** The phone's media player knows each bundled sound's length, read from its WAV header. */
    private static void sounds(Application application) {
        try {
            for (Field field : Class.forName(application.getPackageName() + ".R$raw").getFields()) {
                int id = field.getInt(null);
                byte[] header = new byte[44];
                try (DataInputStream in = new DataInputStream(application.getResources().openRawResource(id))) {
                    in.readFully(header);
                }
                // Data size over byte rate.
                ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + application.getPackageName() + "/" + id),
                        new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0));
            }
        } catch (ReflectiveOperationException | IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next, so activities an
     * earlier test left open would stay registered in the app's static state (call presenters,
     * visible hosts), where on a phone they would have gone with the earlier process. They are
     * taken down here, and this test's activities are noted for the next one.
     */
    private static void closeEarlier(Application application) {
        for (Activity activity : new ArrayList<>(OPEN)) {
            try {
                Lifecycle.State state = ((ComponentActivity) activity).getLifecycle().getCurrentState();
                if (state.isAtLeast(Lifecycle.State.RESUMED)) CLOSE.callActivityOnPause(activity);
                if (state.isAtLeast(Lifecycle.State.STARTED)) CLOSE.callActivityOnStop(activity);
                CLOSE.callActivityOnDestroy(activity);
            } catch (RuntimeException ignored) {
                // Its test's host is gone; what could be undone was.
            }
        }
        OPEN.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, android.os.Bundle saved) { OPEN.add(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle out) {}
            @Override public void onActivityDestroyed(Activity activity) { OPEN.remove(activity); }
        });
    }

    /** Runs what the main looper holds now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets every queued one-time job meet its constraints (and a retried one its back-off), and
     * waits, idling the main looper, until none is left running or waiting. Jobs with a first
     * delay (claim expiry) and periodic ones after their first run keep waiting, as they would
     * on a phone; a job that has run five times is left waiting.
     */
    public static void runWork(Context context) {
        WorkManager manager = WorkManager.getInstance(context);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        Map<UUID, Long> armed = new HashMap<>();
        long deadline = System.currentTimeMillis() + 60000;
        try {
            while (System.currentTimeMillis() < deadline) {
                idle();
                boolean busy = false;
                List<WorkInfo> infos = manager.getWorkInfos(WorkQuery.fromStates(
                        WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get();
                for (WorkInfo info : infos) {
                    if (info.getState() == WorkInfo.State.RUNNING) { busy = true; continue; }
                    int attempts = info.getRunAttemptCount();
                    boolean delayed = info.getInitialDelayMillis() > 0 && attempts == 0;
                    boolean periodic = info.getPeriodicityInfo() != null;
                    if (delayed || attempts >= 5 || periodic && armed.containsKey(info.getId())) continue;
                    busy = true;
                    // Armed again if the scheduler has not taken it up yet (a retry reschedules later).
                    Long last = armed.get(info.getId());
                    if (last != null && System.currentTimeMillis() - last < 200) continue;
                    armed.put(info.getId(), System.currentTimeMillis());
                    driver.setAllConstraintsMet(info.getId());
                    if (attempts > 0) driver.setInitialDelayMet(info.getId());
                }
                if (!busy) { idle(); return; }
                Thread.sleep(10);
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        throw new IllegalStateException("Work still running after 60 s");
    }

    /** Lets a job that waits for its first delay (such as a claim expiry) run now. */
    public static void elapse(Context context, UUID id) {
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(id);
        runWork(context);
    }

    /** The request the app last started for a result, which must be this action. */
    static Intent started(Activity activity, String action) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || !action.equals(started.intent.getAction())) throw new IllegalStateException("No " + action + " started");
        return started.intent;
    }

    /**
     * The other app returns: the app's activity, paused and stopped while that app was in front,
     * restarts, gets the result and resumes.
     */
    static void back(ActivityController<? extends Activity> controller, Intent request, int result, Intent data) {
        controller.pause().stop().restart();
        shadowOf(controller.get()).receiveResult(request, result, data);
        controller.resume();
        idle();
    }
}
