/*
 * Runs when the scheduled autoplay alarm fires and reads the stored channel title and repeat flag
 * from the autoplay preferences. When the device is online, it opens ChannelsListActivity with
 * that title; otherwise it posts a missed-autoplay notification. For a one-time schedule it clears
 * the stored switch state in both cases, so the settings screen shows autoplay as off afterwards.
 */
package sikh.studio.punjabiradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class AutoplayReceiver extends BroadcastReceiver {

    public void showMissedAutoplayNotification(Context context){
        Intent intent1=new Intent(context,FirstScreen.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Math.random()*10000 lies in [0, 10000), so the id falls between 1000 and 10999. Separate
        // misses therefore usually get separate notifications rather than replacing one another.
        int notificationId = (int) ((Math.random()*10000)+1000);

        // The same number serves as the request code, so each notification gets its own
        // PendingIntent that reopens FirstScreen.
        PendingIntent p=PendingIntent.getActivity(context,notificationId,intent1,PendingIntent.FLAG_UPDATE_CURRENT);
        String message="You have missed scheduled autoplay because of no internet connectivity";
        NotificationCompat.BigTextStyle bigStyle=new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);
        bigStyle.setSummaryText("Punjabi Radio");
        bigStyle.setBigContentTitle("Missed Scheduled Autoplay");

        Notification notification=new NotificationCompat.Builder(context).setSmallIcon(R.drawable.khanda_white).setTicker("Autoplay Missed").setWhen(0L).setAutoCancel(true)
                .setContentIntent(p).setContentTitle("Missed Scheduled Autoplay").setColor(context.getResources().getColor(R.color.colorAccent))
                .setSubText("Waheguru")
                .setSmallIcon(R.drawable.khanda_white)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
                .setContentText("Reason : No Internet Connection")
                .setStyle(bigStyle)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId,notification);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp=context.getSharedPreferences("autoplay",Context.MODE_PRIVATE);

        // The title is written by AutoplaySettingsActivity.saveSettings. The default applies only
        // when no schedule was ever saved.
        String savedChannelName=sp.getString("title","Sri Harmandir Sahib 16kbps");

        boolean isDaily=sp.getBoolean("daily",false);
        if(savedChannelName!=null){
            if(Utils.isOnline(context)){
                Intent intent2=new Intent(context,ChannelsListActivity.class);
                // A receiver has no activity task of its own, so starting an activity from here
                // needs FLAG_ACTIVITY_NEW_TASK.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra("fromautoplay",true);
                intent2.putExtra("title",savedChannelName);
                if (!isDaily){
                    SharedPreferences.Editor editor=sp.edit();
                    editor.putBoolean("sw",false);
                    editor.commit();
                }
                context.startActivity(intent2);
            }
            else {
                if (!isDaily){
                    SharedPreferences.Editor editor=sp.edit();
                    editor.putBoolean("sw",false);
                    editor.commit();
                }
                showMissedAutoplayNotification(context);
            }
        }
    }
}
