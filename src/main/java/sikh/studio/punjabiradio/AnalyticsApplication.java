/*
 * Sets up app-wide services when the process starts. It keeps one shared Google Analytics instance
 * and builds a single Tracker from it on first request. On Android 8.0 and later it also registers
 * a notification channel.
 */
package sikh.studio.punjabiradio;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private static GoogleAnalytics googleAnalytics;
    private static Tracker tracker;

    private void createServiceChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("liveKirtanServiceChannel","Punjabi Radio Service Channel",NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager=getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Synchronized so concurrent callers share one Tracker. It relies on onCreate having already
     * set googleAnalytics.
     */
    synchronized public Tracker getTracker(){
        if(tracker == null){
            tracker=googleAnalytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        googleAnalytics= GoogleAnalytics.getInstance(this);
        createServiceChannel();
    }
}
