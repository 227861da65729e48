package nl.evsalio.home;

import org.json.JSONObject;

final class AutoReceivingPolicy {
    private AutoReceivingPolicy() {}

    /**
     * Both stores must be idle in the ReceivingRenewal sense: no unexpired launch, answer handoff
     * or call.
     */
    static boolean idle(JSONObject home, JSONObject privateState, long nowSeconds) {
        return ReceivingRenewal.idle(home, nowSeconds) && ReceivingRenewal.idle(privateState, nowSeconds);
    }

    /**
     * Only a store that never held a link: no active link and generation still 0. Linking keeps the
     * generation, while every disconnect (unlink, logout, clear) raises it and nothing lowers it,
     * so a removed link is never set up again automatically. A missing generation reads as -1.
     */
    static boolean mayCreate(JSONObject state) {
        return state.optJSONObject("active") == null && state.optLong("generation", -1L) == 0;
    }
}
