/*
 * Both callbacks reach the app only through local broadcasts: registrationComplete with the extra
 * token, and pushNotification with the extra message. The token is written to the ah_firebase
 * preferences under regId before it is announced.
 */
package de.calvivio.push;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push service's token and messages and hands them to MainActivity, whose receiver is
 * registered while it is in front.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("ah_firebase", MODE_PRIVATE).edit().putString("regId", token).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete").putExtra("token", token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read, so a message without a message key passes null on to the
        // broadcast or the notification.
        String message = remoteMessage.getData().get("message");
        Intent pushNotification = new Intent("pushNotification").putExtra("message", message);
        // No receiver means the app is not in front: the message becomes a notification.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)) {
            NotificationUtils.showNotification(this, message);
        }
    }
}
