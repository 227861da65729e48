package nl.evsalio.stubs;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import nl.evsalio.home.EvsalioMessagingService;
import nl.evsalio.stubs.server.StubServer;

import org.robolectric.Robolectric;

/**
 * Stand-in for the push service's delivery to this phone (tests and the start): it gives the
 * device a push token, rotates it, and hands data messages, token changes and dropped-message
 * notices to the app's EvsalioMessagingService the way Firebase calls it on a phone.
 */
public final class Push {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Push() {}

    /** The device's current push token, made on first use. */
    public static synchronized String token() {
        if (HostFirebaseMessaging.token == null) HostFirebaseMessaging.token = fresh();
        return HostFirebaseMessaging.token;
    }

    private static String fresh() {
        StringBuilder token = new StringBuilder("stub:");
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        for (int i = 0; i < 140; i++) token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return token.toString();
    }

    private static EvsalioMessagingService service() {
        return Robolectric.buildService(EvsalioMessagingService.class).create().get();
    }

    /** The push service rotates the token: getToken answers the new one and onNewToken is called. */
    public static String rotate(Context context) {
        String token;
        synchronized (Push.class) { token = HostFirebaseMessaging.token = fresh(); }
        service().onNewToken(token);
        Host.idle();
        return token;
    }

    /** A data-only message as the server sent it. */
    public static void deliver(Map<String, String> data, boolean high) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) bundle.putString(entry.getKey(), entry.getValue());
        bundle.putString("google.delivered_priority", high ? "high" : "normal");
        bundle.putString("google.original_priority", high ? "high" : "normal");
        service().onMessageReceived(new RemoteMessage(bundle));
        Host.idle();
    }

    /** Delivers every wake the server stand-in queued for this device's token; returns how many. */
    public static int deliver(StubServer server) throws Exception {
        int delivered = 0;
        List<StubServer.Push> pushes = server.takePushes();
        for (StubServer.Push push : pushes) {
            if (!push.token.equals(token())) continue;
            deliver(push.data, push.high);
            delivered++;
        }
        return delivered;
    }

    /** The push service dropped pending messages. */
    public static void deletedMessages() {
        service().onDeletedMessages();
        Host.idle();
    }
}
