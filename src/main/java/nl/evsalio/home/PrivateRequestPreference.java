/*
 * Stores the on/off setting for contact request notifications in a private SharedPreferences file,
 * defaulting to on.
 */
package nl.evsalio.home;

import android.content.Context;

final class PrivateRequestPreference {
    private PrivateRequestPreference() {}

    /**
     * A read failure counts as off.
     */
    static boolean enabled(final Context context) {
        try {
            return context.getSharedPreferences("evsalio-private-notifications", Context.MODE_PRIVATE)
                    .getBoolean("contact_requests", true);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Writes synchronously and returns whether the commit succeeded, so setEnabled stops on
     * failure.
     */
    static boolean set(final Context context, final boolean enabled) {
        try {
            return context.getSharedPreferences("evsalio-private-notifications", Context.MODE_PRIVATE)
                    .edit().putBoolean("contact_requests", enabled).commit();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
