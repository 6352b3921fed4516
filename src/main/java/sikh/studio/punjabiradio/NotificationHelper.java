/*
 * Posts notifications that open a given Intent when tapped, either a text one or one with a
 * picture fetched from a URL. Both public methods draw a random id, use it as the PendingIntent
 * request code, build on the "liveKirtanServiceChannel" channel and notify under that id. They
 * leave the id in notificationId for the caller. downloadBitmap serves only the picture variant
 * and blocks on the network.
 */
package sikh.studio.punjabiradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationHelper {
    private Context context;
    /**
     * Id of the last notification posted, usable for cancelling it; 0 until one is shown.
     */
    public int notificationId;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the decoded image, or null when the request fails or the data is not an image.
     * Decoding finishes before the finally block disconnects.
     */
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            URL url2 = new URL(url);
            connection = (HttpURLConnection) url2.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            // Frees the connection and its input stream, on every way out.
            if (connection != null)
                connection.disconnect();
        }
    }

    public void showNotification(String title, String body, Intent intent) {

        // Math.random() is in [0, 1), so the id falls in 1000 to 10999; a draw of 0.25 gives 3500.
        // A repeated id replaces the notification shown under it.
        this.notificationId = (int) (Math.random() * 10000 + 1000);
        // If a matching PendingIntent with this request code already exists, FLAG_UPDATE_CURRENT
        // gives it this intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Text style holding the body and the title
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        style.setBigContentTitle(title);

        // Notification built with the support library's builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.khanda_white)
                .setTicker(title)
                .setWhen(0L)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentText(body)
                .setChannelId("liveKirtanServiceChannel")
                .setStyle(style);

        // setSmallIcon is called twice, and the second value, ic_notification_small, is the one
        // built in.
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // On Android 8 and later the channel named above must exist, or the system drops the
        // notification.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Downloads img on the calling thread before posting, so this must run off the main thread,
     * where Android forbids network access.
     */
    public void showBigPictureNotification(String title, String body, String img, Intent in) {

        this.notificationId = (int) (Math.random() * 10000 + 1000);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, in, PendingIntent.FLAG_UPDATE_CURRENT);

        // Picture style with the title, the plain-text body and the downloaded image
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        // The summary gets the body with HTML markup stripped, while setContentText below gets it
        // unchanged.
        bigPictureStyle.setSummaryText(Html.fromHtml(body).toString());
        // A failed download or undecodable image passes null here.
        bigPictureStyle.bigPicture(downloadBitmap(img));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.khanda_white)
                .setTicker(title)
                .setWhen(0L)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentTitle(title)
                .setStyle(bigPictureStyle)
                .setChannelId("liveKirtanServiceChannel")
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentText(body);

        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

}
