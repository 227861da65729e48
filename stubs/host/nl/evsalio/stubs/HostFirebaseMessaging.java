package nl.evsalio.stubs;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.inject.Provider;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Constructor;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the phone's push client (Google Play services behind FirebaseMessaging), which
 * Robolectric has not: getInstance hands out one FirebaseMessaging, and getToken answers the
 * device's current push token, which Push makes and rotates.
 */
@Implements(FirebaseMessaging.class)
public final class HostFirebaseMessaging {
    private static FirebaseMessaging instance;
    static String token;
    static boolean autoInit;

    /**
     * The one FirebaseMessaging of the default FirebaseApp (which the app initializes), built
     * without Play services: its background start-up tasks are not run.
     */
    @Implementation
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            try {
                FirebaseApp app = FirebaseApp.getInstance();
                Class<?> metadata = Class.forName("com.google.firebase.messaging.Metadata");
                Constructor<?> made = metadata.getDeclaredConstructor(Context.class);
                made.setAccessible(true);
                Constructor<FirebaseMessaging> constructor = FirebaseMessaging.class.getDeclaredConstructor(
                        FirebaseApp.class, FirebaseInstanceIdInternal.class, Provider.class, Subscriber.class,
                        metadata, Class.forName("com.google.firebase.messaging.GmsRpc"),
                        Executor.class, Executor.class, Executor.class);
                constructor.setAccessible(true);
                Executor none = task -> {};
                instance = constructor.newInstance(app, null, (Provider<Object>) () -> null, null,
                        made.newInstance(app.getApplicationContext()), null, none, none, none);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
        return instance;
    }

    @Implementation
    public Task<String> getToken() { return Tasks.forResult(Push.token()); }

    @Implementation
    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    @Implementation
    public boolean isAutoInitEnabled() { return autoInit; }

    @Resetter
    public static synchronized void reset() { instance = null; token = null; autoInit = false; }
}
