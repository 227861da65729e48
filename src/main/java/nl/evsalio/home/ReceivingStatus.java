/*
 * Builds a version-1 status JSON for native receiving on the home and private channels.
 * Per-channel server_ready and token_registered values come only from a live channel record and
 * are otherwise JSON null.
 */
package nl.evsalio.home;

import org.json.JSONObject;

final class ReceivingStatus {
    private ReceivingStatus() {}
    /**
     * Returns the Boolean stored at key only when active and enabled are exactly Boolean true,
     * expires is an integer after now, and the value itself is a Boolean. Otherwise it returns
     * JSONObject.NULL, so a string "true" also yields NULL.
     */
    private static Object field(JSONObject channel, String key, long now) {
        if (channel == null || !Boolean.TRUE.equals(channel.opt("active"))
            || !Boolean.TRUE.equals(channel.opt("enabled"))
            || !NativeSession.integer(channel.opt("expires"))
            || channel.optLong("expires") <= now
            || !(channel.opt(key) instanceof Boolean)) return JSONObject.NULL;
        return channel.opt(key);
    }

    static JSONObject value(boolean configured, boolean permission, boolean home, boolean personal,
            boolean home_channel_enabled, boolean personal_channel_enabled, boolean setup_pending,
            JSONObject home_channel, JSONObject personal_channel, long now,
            Boolean home_trusted) throws Exception {
        // home_trusted is null unless home is linked and a value was passed; the channel fields
        // are null when that side is not linked.
        return new JSONObject()
            .put("v", 1).put("native_receiving", true)
            .put("configured", configured)
            .put("permission", permission)
            .put("home_linked", home).put("private_linked", personal)
            .put("home_trusted", home && home_trusted != null ? home_trusted : JSONObject.NULL)
            .put("home_channel_enabled", home_channel_enabled)
            .put("private_channel_enabled", personal_channel_enabled)
            .put("setup_pending", setup_pending)
            .put("home_server_ready", home ? field(home_channel, "server_ready", now) : JSONObject.NULL)
            .put("private_server_ready", personal ? field(personal_channel, "server_ready", now) : JSONObject.NULL)
            .put("home_token_registered", home ? field(home_channel, "token_registered", now) : JSONObject.NULL)
            .put("private_token_registered", personal ? field(personal_channel, "token_registered", now) : JSONObject.NULL);
    }
}
