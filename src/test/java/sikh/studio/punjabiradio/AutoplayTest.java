/*
 * Checks the autoplay feature under Robolectric: AutoplaySettingsActivity saves its choices in the
 * "autoplay" preferences and sets an AlarmManager alarm for AutoplayReceiver, which opens
 * ChannelsListActivity or, with no network, posts a missed notification. Each test seeds the
 * preferences, drives the screen's views, then reads the shadow alarm manager, the preferences and
 * the started activities. The two channels in GlobalApp.allChannels give the screen's list its
 * entries.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class AutoplayTest extends ServerTestBase {

    AlarmManager alarms;
    SharedPreferences prefs;

    /**
     * Adds two channels whose streams point at the test server; the list shows them in this order,
     * so position 1 is Surrey.
     */
    @Before
    public void twoChannels() {
        GlobalApp.allChannels.add(new Channel(1, "Sri Harmandir Sahib 16kbps", "Amritsar, India", server.base() + "/stream/1", "/logos/1.png", "Live", 1, "Sri Darbar Sahib"));
        GlobalApp.allChannels.add(new Channel(3, "Gurdwara Sahib Surrey", "Surrey, Canada", server.base() + "/stream/3", "/logos/3.png", "Live", 2, "Gurdwara Live"));
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The same preferences file the screen writes, read back to check what it saved.
        prefs = app.getSharedPreferences("autoplay", Context.MODE_PRIVATE);
    }

    private static String text(AutoplaySettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void switchingOnSchedulesTheChosenChannelAndTheAlarmOpensIt() {
        AutoplaySettingsActivity screen = Robolectric.buildActivity(AutoplaySettingsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv1);
        assertEquals(2, list.getCount());

        shadowOf(list).performItemClick(1);
        assertEquals("Gurdwara Sahib Surrey", text(screen, R.id.tvSelectedChannel));
        // Choosing a channel alone schedules nothing while the switch is off.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        long now = System.currentTimeMillis();
        screen.findViewById(R.id.sw).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // An interval of 0 marks a one-shot alarm; compare INTERVAL_DAY once repeat is on.
        assertEquals(0, alarm.getIntervalMs());
        assertEquals(AutoplayReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // nothing saved yet, so the time is 00:00, which has passed today: it fires at tomorrow's midnight
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals("Gurdwara Sahib Surrey", prefs.getString("title", null));
        // Each read default is the opposite of the expected value, so these asserts prove the keys
        // were written, not just absent.
        assertTrue(prefs.getBoolean("sw", false));
        assertFalse(prefs.getBoolean("daily", true));

        shadowOf(alarms).fireAlarm(alarm);
        // Runs the receiver, which Robolectric delivers through the main looper.
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChannelsListActivity.class.getName(), open.getComponent().getClassName());
        // A receiver has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Gurdwara Sahib Surrey", open.getStringExtra("title"));
        assertTrue(open.getBooleanExtra("fromautoplay", false));
        assertFalse("a one-shot autoplay is used up", prefs.getBoolean("sw", true));
    }

    @Test
    public void savedSettingsShowAndRepeatMakesTheAlarmDailyAndSwitchingOffCancelsIt() {
        prefs.edit().putInt("hour", 13).putInt("min", 5).putBoolean("sw", true).commit();
        AutoplaySettingsActivity screen = Robolectric.buildActivity(AutoplaySettingsActivity.class).setup().get();
        // Hour 13 is shown on a 12-hour clock: 13 - 12 = 1, so "01:05" with "PM".
        assertEquals("01:05", text(screen, R.id.tvTime));
        assertEquals("PM", text(screen, R.id.tvAMPM));
        // No title is saved, so the first channel is the default.
        assertEquals("Sri Harmandir Sahib 16kbps", text(screen, R.id.tvSelectedChannel));
        Switch onOff = screen.findViewById(R.id.sw);
        assertTrue(onOff.isChecked());
        // Opening with the switch already on restores its state without scheduling an alarm.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        ((CheckBox) screen.findViewById(R.id.cb1)).performClick();
        // Ticking repeat while the switch is on sets the alarm at once, as a daily one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(prefs.getBoolean("daily", false));
        assertEquals("Sri Harmandir Sahib 16kbps", prefs.getString("title", null));

        onOff.performClick();
        // Switching off cancels the alarm and clears sw but leaves daily as it was.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(prefs.getBoolean("sw", true));
        assertTrue(prefs.getBoolean("daily", false));
    }

    @Test
    public void cancellingThePickerKeepsTheShownTimeForTheAlarm() {
        Calendar saved = Calendar.getInstance();
        // Twelve hours from now: at 09:30 the saved time is 21:30, which the alarm must keep.
        saved.add(Calendar.HOUR_OF_DAY, 12);
        prefs.edit().putInt("hour", saved.get(Calendar.HOUR_OF_DAY)).putInt("min", saved.get(Calendar.MINUTE)).commit();
        AutoplaySettingsActivity screen = Robolectric.buildActivity(AutoplaySettingsActivity.class).setup().get();
        screen.findViewById(R.id.tvTime).performClick();
        // Cancelling the time picker must not change the time shown or stored.
        ShadowDialog.getLatestDialog().cancel();
        screen.findViewById(R.id.sw).performClick();

        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(saved.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(saved.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
        assertEquals(saved.get(Calendar.HOUR_OF_DAY), prefs.getInt("hour", -1));
    }

    @Test
    public void offlineAutoplayPostsAMissedNotification() {
        prefs.edit().putString("title", "Gurdwara Sahib Surrey").putBoolean("daily", true).putBoolean("sw", true).commit();
        // A null active network makes the device look offline to the receiver.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Broadcasts straight to AutoplayReceiver, as if the alarm had fired.
        app.sendBroadcast(new Intent(app, AutoplayReceiver.class));
        ShadowLooper.idleMainLooper();

        // Offline, no channel screen is opened.
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification missed = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Missed Scheduled Autoplay", missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(FirstScreen.class.getName(), shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue("a daily autoplay stays on", prefs.getBoolean("sw", false));
    }
}
