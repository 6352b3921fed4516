package sikh.studio.punjabiradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.z;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationHelper {
    private Context context;
    public int notificationId;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Blocks on the network, so it must run off the main thread. Any IOException, including a
     * malformed URL, gives null.
     */
    private Bitmap downloadBitmap(String url) {
        try {
            URL url2 = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public void showNotification(String title, String body, Intent intent) {

        // Gives an id in [1000, 11000), e.g. a random value of 0.5 gives 6000. It is used as both
        // the request code and the notification id. If two calls draw the same id, the later one
        // replaces the earlier notification and its intent extras.
        this.notificationId = (int) (Math.random() * 10000 + 1000);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Text style holding the body and the title
        z.c style = new z.c();
        style.c(body);
        style.a(title);

        // Notification built with the support library's shrunk builder
        z.d builder = new z.d(context)
                .a(R.drawable.khanda_white)
                .d(title)
                .a(0L)
                .a(true)
                .a(contentIntent)
                .a((CharSequence) title)
                .b(context.getResources().getColor(R.color.colorAccent))
                .a(R.drawable.ic_notification_small)
                .a(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .b(body)
                .a("liveKirtanServiceChannel")
                .a(style);

        Notification notification = builder.a();

        // Added after building so that tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    public void showBigPictureNotification(String title, String body, String img, Intent in) {

        // Same id scheme and collision behaviour as showNotification.
        this.notificationId = (int) (Math.random() * 10000 + 1000);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, in, PendingIntent.FLAG_UPDATE_CURRENT);

        // Picture style with the title, the plain-text body and the downloaded image
        z.b bigPictureStyle = new z.b();
        bigPictureStyle.a(title);
        // The body may contain HTML. Only its plain text is used here.
        bigPictureStyle.b(Html.fromHtml(body).toString());
        // The download happens here and blocks. A failed download passes null on.
        bigPictureStyle.a(downloadBitmap(img));

        z.d builder = new z.d(context)
                .a(R.drawable.khanda_white)
                .d(title)
                .a(0L)
                .a(true)
                .a(contentIntent)
                .b(context.getResources().getColor(R.color.colorAccent))
                .a((CharSequence) title)
                .a(bigPictureStyle)
                .a("liveKirtanServiceChannel")
                .a(R.drawable.ic_notification_small)
                .a(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .b(body);

        Notification notification = builder.a();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

}
