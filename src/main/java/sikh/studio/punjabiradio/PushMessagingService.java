/*
 * Receives push tokens and data messages: new tokens go to FcmTokenStore, the two control titles
 * are stored for ChannelsListActivity, and every other message becomes a notification that opens
 * FirstScreen.
 */
package sikh.studio.punjabiradio;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Pushed messages: REFRESH_LIST and NEW_VERSION are kept as the "mp" title and message that
 * ChannelsListActivity turns into its dialog; any other message is shown as a notification while
 * the drawer's "receive_notification" switch is on.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        FcmTokenStore.getInstance(this).saveToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");
        String image = data.get("image");

        if ("REFRESH_LIST".equals(title) || "NEW_VERSION".equals(title)) {
            // commit writes before returning, so the values are stored when the method ends; a
            // later message of either kind replaces the stored pair.
            getSharedPreferences("mp", MODE_PRIVATE).edit().putString("title", title).putString("message", message).commit();
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("receive_notification", true)) {
            Intent intent = new Intent(this, FirstScreen.class);
            if (image != null) {
                new NotificationHelper(this).showBigPictureNotification(title, message, image, intent);
            } else {
                new NotificationHelper(this).showNotification(title, message, intent);
            }
        }
    }
}
