/*
 * Receives Firebase Cloud Messaging callbacks and hands them to the native engines. A new token
 * goes to all five engines. A data-only message is routed by its "domain" entry to the wait,
 * service, business or private engine, and any other domain falls through to the home engine. The
 * private and home paths first read their persisted state. They schedule work only when an enabled
 * active record exists and the policy accepts the message for that record's native_id. When the
 * server reports dropped messages, every engine is asked to schedule a catch-up run.
 */
package nl.evsalio.home;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public final class EvsalioMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        NativeEngine.updateToken(this, token);
        PrivateNativeEngine.updateToken(this, token);
        WaitNativeEngine.updateToken(this, token);
        ServiceNativeEngine.updateToken(this, token);
        BusinessNativeEngine.updateToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages that carry a notification payload are left to the system, so only data-only
        // messages reach the engines.
        if (message.getNotification() != null) return;
        if ("wait".equals(message.getData().get("domain"))) {
            WaitNativeEngine.wake(this, message.getData(), message.getPriority() == RemoteMessage.PRIORITY_HIGH);
            return;
        }
        if ("service".equals(message.getData().get("domain"))) {
            ServiceNativeEngine.wake(this, message.getData(), message.getPriority() == RemoteMessage.PRIORITY_HIGH);
            return;
        }
        if ("business".equals(message.getData().get("domain"))) {
            BusinessNativeEngine.wake(this, message.getData(), message.getPriority() == RemoteMessage.PRIORITY_HIGH);
            return;
        }
        if ("private".equals(message.getData().get("domain"))) {
            // Any exception here is swallowed and the message is dropped. This includes a failed
            // state read, or getString throwing because native_id is missing.
            try {
                JSONObject state = new PrivateNativeState(this).read();
                JSONObject active = state.optJSONObject("active");
                if (active != null
                        && active.optBoolean("enabled")
                        && CallPolicy.wake(message.getData(), active.optString("native_id"))) {
                    ReceptionDiagnostics.fcm(this, "private", state.optLong("generation", -1),
                            active.optString("native_id"), message.getPriority() == RemoteMessage.PRIORITY_HIGH);
                    // The event name comes from the data map and is null when the key is absent.
                    // The high-priority flag tells the engine how urgently the message was sent.
                    PrivateNativeEngine.schedule(this, active.getString("native_id"), message.getData().get("event"),
                            message.getPriority() == RemoteMessage.PRIORITY_HIGH);
                }
            } catch (Exception ignored) {}
            return;
        }
        try {
            JSONObject state = new NativeState(this).read();
            JSONObject active = state.optJSONObject("active");
            if (active == null || !active.optBoolean("enabled") || message.getNotification() != null) return;
            if (NativePolicy.wake(message.getData(), active.optString("native_id"))) {
                ReceptionDiagnostics.fcm(this, "home", state.optLong("generation", -1),
                        active.optString("native_id"), message.getPriority() == RemoteMessage.PRIORITY_HIGH);
                NativeEngine.schedule(this, active.getString("native_id"), message.getData().get("event"),
                        message.getPriority() == RemoteMessage.PRIORITY_HIGH);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDeletedMessages() {
        // Empty ids and events mean no specific message is known, so each engine does a general
        // catch-up without the high-priority flag. The home call passes no flag at all.
        NativeEngine.schedule(this, "", "");
        PrivateNativeEngine.schedule(this, "", "", false);
        WaitNativeEngine.schedule(this, false);
        ServiceNativeEngine.schedule(this, false);
        BusinessNativeEngine.schedule(this, false);
    }
}
