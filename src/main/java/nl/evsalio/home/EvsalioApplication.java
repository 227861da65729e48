/*
 * Restores the home native engine's saved state each time the application process starts.
 */
package nl.evsalio.home;

import android.app.Application;

public final class EvsalioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NativeEngine.restore(this);
    }
}
