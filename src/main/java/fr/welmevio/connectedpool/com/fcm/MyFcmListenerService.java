package fr.welmevio.connectedpool.com.fcm;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification;

/**
 * Push messaging of the application. checkNewToken registers the current push token of the
 * device with the server when it differs from the one registered last.
 */
public class MyFcmListenerService extends Service {

    /**
     * The stored token (App.fcmToken) is only replaced once the server has accepted the new one,
     * so a failed registration is tried again on the next check. The activity is the screen that
     * asked for the check; nothing is shown on it.
     */
    public static void checkNewToken(String token, Activity activity) {
        if (token == null || token.isEmpty())
            return;
        if (!token.equals(NetworkingAuthentification.INSTANCE.getInternalRegistrationId())) {
            Networking.registerFCMToken(token);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
