/*
 * Drives MessagingService through Robolectric's service controller while MainActivity is in
 * different lifecycle states. The tests check how the token is stored and the topic subscribed.
 * They check the in-app toast for a message that arrives while the activity is resumed, and the
 * notification for one that arrives while it is stopped, which resuming clears.
 */
package de.calvivio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import de.calvivio.ui.MainActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Activities of earlier tests in this JVM stay registered with the manager of their app. */
    @Before
    public void freshBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // A null singleton makes the next getInstance create a manager with no receivers left
        // over.
        instance.set(null, null);
    }

    private static void deliver(Intent intent) {
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper must
        // idle before any receiver has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTokenIsStoredAndTheAppSubscribesToGlobal() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        deliver(new Intent().putExtra("token", "token-1"));
        // The token is read back from the same preferences name and key that MessagingService
        // writes.
        assertEquals("token-1", main.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", null));
        // The activity built first must answer the token broadcast by subscribing to the global
        // topic.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("global"));
    }

    @Test
    public void messageWhileTheAppIsInFrontIsShownAsToast() {
        Robolectric.buildActivity(MainActivity.class).setup();
        deliver(new Intent().putExtra("message", "Ihr Gebot wurde überboten"));
        // The broadcast reached a receiver, so no notification was posted; the activity adds the
        // prefix to the toast text.
        assertEquals("Push notification: Ihr Gebot wurde überboten", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageWhileTheAppIsNotInFrontIsANotificationClearedOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Once the activity is paused and stopped, no receiver answers, so the service falls back
        // to a notification.
        controller.pause().stop();
        deliver(new Intent().putExtra("message", "Auktion beendet"));
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Auktion beendet", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());

        // Resuming clears every notification, so the count drops back to zero.
        controller.start().resume();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
