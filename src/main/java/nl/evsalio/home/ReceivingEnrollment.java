/*
 * Builds an enrollment plan in two stages: first the private link kept in PrivateNativeState, then
 * the home link kept in NativeState. A failure inside either stage is stored on the plan as a
 * problem string and is not thrown. Only the configuration check and the interactivity check
 * between the stages throw Failure(409). If an existing current home link is found, the plan is
 * returned right after requesting a token and scheduling. Otherwise native_status supplies the
 * account and the list of homes. current() ties later requests to the generation and cookies
 * captured in the plan.
 */
package nl.evsalio.home;

import android.content.Context;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceivingEnrollment {
    private ReceivingEnrollment() {}

    /**
     * Its defaults mean that nothing was found. A generation of -1 or null cookies make current()
     * return false.
     */
    static final class Plan {
        JSONArray homes = new JSONArray();
        String account = "";
        boolean privateLinked;
        String privateProblem = "";
        boolean homeExisting;
        String homeProblem = "";
        long generation = -1;
        NativeSession.Cookies cookies;
    }

    /**
     * A retry reason maps to "retry", an authorization failure maps to "login", and every other
     * error, including exceptions that are not Failure, maps to "unavailable".
     */
    private static String problem(Exception error) {
        if (error instanceof NativeApi.Failure) {
            NativeApi.Failure failure = (NativeApi.Failure) error;
            if ("private_grant_retry".equals(failure.reason)) return "retry";
            if (failure.authorization()) return "login";
        }
        return "unavailable";
    }

    static Plan prepare(Context context, BooleanSupplier interactive) throws Exception {
        return prepare(context, interactive, false);
    }

    /**
     * When automatic is true, creating a new private or home link also requires
     * AutoReceivingPolicy.mayCreate. A refused private link is recorded as "manual".
     */
    static Plan prepare(Context context, BooleanSupplier interactive, boolean automatic) throws Exception {
        if (!NativeEngine.configured() || !NativeEngine.notificationsAllowed(context)) {
            throw new NativeApi.Failure(409);
        }
        Plan plan = new Plan();
        try {
            PrivateNativeState state = new PrivateNativeState(context);
            JSONObject live = state.read();
            JSONObject local = live.optJSONObject("active");
            // If the stored link is not current for the stored generation, state is read again,
            // and local may become null, which leads to the link path.
            if (local != null && !PrivateNativeEngine.current(
                    context, local, live.optLong("generation"))) { local = state.read().optJSONObject("active"); }
            if (local == null && automatic && !AutoReceivingPolicy.mayCreate(state.read())) {
                plan.privateProblem = "manual";
            } else {
                if (local == null) {
                    JSONObject result = PrivateNativeEngine.link(context, interactive);
                    plan.privateLinked = PrivateNativeEngine.currentResult(context, result);
                } else if (PrivateNativeEngine.current(context, local, state.generation())) {
                    plan.privateLinked = true;
                    PrivateNativeEngine.requestToken(context, state.generation(), local.getString("native_id"));
                    PrivateNativeEngine.schedule(context, local.getString("native_id"), "", false);
                } else { plan.privateProblem = "unavailable"; }
            }
        } catch (Exception error) { plan.privateProblem = problem(error); }
        // Checked again after the private stage, which may have taken time. A failure here is
        // thrown rather than stored on the plan.
        if (!interactive.getAsBoolean()) throw new NativeApi.Failure(409);
        try {
            NativeState store = new NativeState(context);
            JSONObject active = store.read().optJSONObject("active");
            // This snapshot of cookies and generation is what current() compares against later.
            plan.cookies = NativeApi.cookies(); plan.generation = store.generation();
            if (active != null && NativeEngine.localCurrent(context, active, plan.generation, plan.cookies)) {
                plan.homeExisting = true;
                if (NativeSession.legacy(active)) {
                    // A legacy link stays in use; it is upgraded when the server offers it.
                    try {
                        JSONObject proof = NativeEngine.health(context, false, interactive);
                        if (proof != null && proof.optBoolean("_upgrade_available")) {
                            // The generation is refreshed after the upgrade so that the token
                            // request below uses the new value.
                            NativeEngine.upgrade(context, interactive); plan.generation = store.generation();
                        } else plan.homeProblem = "legacy";
                    } catch (Exception ignored) { plan.homeProblem = "legacy"; }
                }
                NativeEngine.requestToken(context, plan.generation, active.getString("native_id"));
                NativeEngine.schedule(context, active.getString("native_id"), "");
                return plan;
            } else if (store.read().optJSONObject("active") != null) {
                throw new NativeApi.Failure(409);
            }
            if (automatic && !AutoReceivingPolicy.mayCreate(store.read())) throw new NativeApi.Failure(409);
            // The policy is checked again while holding NativeState.LOCK, and the state read under
            // the lock is written back.
            if (automatic) synchronized (NativeState.LOCK) {
                JSONObject exclusive = store.read();
                if (!AutoReceivingPolicy.mayCreate(exclusive)) throw new NativeApi.Failure(409);
                store.write(exclusive);
            }
            // Re-read after the write so that current() matches the stored generation.
            plan.generation = store.generation();
            // Each request made through this API is guarded by current() and carries the plan's
            // cookies.
            NativeApi direct = new NativeApi(() -> current(context, plan, interactive), () -> plan.cookies);
            JSONObject discovered = direct.web("native_status", new JSONObject());
            Object account = discovered.opt("login_id"); JSONArray homes = discovered.optJSONArray("homes");
            if (!(account instanceof String) ||
                    !NativeSession.strictLogin(discovered, (String) account, plan.cookies)) throw new NativeApi.Failure(401);
            // A missing list or a list with more than 30 homes is rejected with 503, so 0 to 30
            // homes are allowed.
            if (homes == null || homes.length() > 30) throw new NativeApi.Failure(503);
            for (int index = 0; index < homes.length(); index++) {
                if (!NativePolicy.id(homes.getJSONObject(index).optString("id"))) throw new NativeApi.Failure(503);
            }
            // Assigned only after every check has passed, so a rejected response leaves the plan's
            // default account and homes.
            plan.account = (String) account; plan.homes = homes;
        } catch (Exception error) { plan.homeProblem = problem(error); }
        return plan;
    }

    /**
     * Returns true only while the view is interactive, failClosed is off, the stored generation
     * still equals the plan's non-negative generation, and the current cookies match the plan's
     * non-null cookies.
     */
    static boolean current(Context context, Plan plan, BooleanSupplier interactive) {
        return interactive.getAsBoolean() && !NativeState.failClosed && plan.generation >= 0 &&
                new NativeState(context).generation() == plan.generation && plan.cookies != null &&
                plan.cookies.same(NativeApi.cookies());
    }
}
