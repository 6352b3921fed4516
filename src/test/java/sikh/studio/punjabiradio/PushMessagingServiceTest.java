/*
 * Runs PushMessagingService with intents shaped like Firebase messaging events. Each delivery
 * builds a fresh service, starts it once and waits until it stops itself, which marks that its
 * worker has handled the intent. A new token must be written under tagtoken in the FCMSharedPref
 * preferences. REFRESH_LIST and NEW_VERSION messages are stored in the mp preferences without
 * notifying, while other messages post a notification that opens FirstScreen, in big-picture style
 * when an image URL is given. The receive_notification preference set to false suppresses all
 * notifications.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessagingServiceTest extends ServerTestBase {

    /** Delivers one intent to the service and waits until its worker has handled it. */
    private void deliver(Intent intent) throws Exception {
        // A new service instance is built for every delivery, so nothing carries over from one
        // push to the next inside the service object.
        Service service = Robolectric.buildService(PushMessagingService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private void push(String title, String message, String image) throws Exception {
        // Title and message travel as extras; the image extra is added only when non-null, so the
        // plain path sees no image key at all.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", title).putExtra("message", message);
        deliver(image == null ? intent : intent.putExtra("image", image));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void newTokenIsSaved() throws Exception {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-123"));
        // Polled rather than checked once, and the key must equal the token sent.
        waitFor(() -> "token-123".equals(app.getSharedPreferences("FCMSharedPref", Context.MODE_PRIVATE).getString("tagtoken", null)));
    }

    @Test
    public void listAndVersionMessagesAreKeptForTheChannelList() throws Exception {
        SharedPreferences mp = app.getSharedPreferences("mp", 0);
        push("REFRESH_LIST", "New channels added", null);
        assertEquals("REFRESH_LIST", mp.getString("title", null));
        assertEquals("New channels added", mp.getString("message", null));
        // The second message overwrites the first under the same title and message keys, so only
        // the latest list or version message is kept.
        push("NEW_VERSION", "Update the app", null);
        assertEquals("NEW_VERSION", mp.getString("title", null));
        assertEquals("Update the app", mp.getString("message", null));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void otherMessagesAreNotifiedOpeningTheApp() throws Exception {
        push("Gurpurab", "Greetings to all", null);
        assertEquals(1, notifications().size());
        Notification plain = notifications().get(0);
        assertEquals("Gurpurab", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Greetings to all", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(FirstScreen.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());

        push("Hukamnama", "Today's <b>Hukamnama</b>", server.base() + "/logos/1.png");
        assertEquals(2, notifications().size());
        // The order of posted notifications is not relied on; the one that is not the plain
        // notification is the picture one.
        Notification picture = notifications().get(0) == plain ? notifications().get(1) : notifications().get(0);
        assertEquals("android.app.Notification$BigPictureStyle", picture.extras.getString(Notification.EXTRA_TEMPLATE));
        // HTML tags are stripped from the message for the summary: "Today's <b>Hukamnama</b>"
        // becomes "Today's Hukamnama".
        assertEquals("Today's Hukamnama", picture.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(FirstScreen.class.getName(), shadowOf(picture.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nothingIsNotifiedWhileNotificationsAreSwitchedOff() throws Exception {
        // commit writes synchronously, so the switch is off before the first push is delivered.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("receive_notification", false).commit();
        // Both the picture and the plain path must respect the switch.
        push("Gurpurab", "Greetings to all", server.base() + "/logos/1.png");
        push("Gurpurab", "Greetings to all", null);
        assertTrue(notifications().isEmpty());
    }
}
