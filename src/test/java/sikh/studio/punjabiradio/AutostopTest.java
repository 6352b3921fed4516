/*
 * Checks the autostop timer: AutostopSettingsActivity keeps its time and switch in the "autostop"
 * preferences and sets an alarm for AutostopReceiver, which sends PlayerService a "stop" intent.
 * Helpers save a time relative to now, open the screen, and check that the alarm lands on that
 * hour and minute within the next day.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AutostopTest extends ServerTestBase {

    /** Saves a stop time this many minutes from now, opens the settings and turns the switch on. */
    AutostopSettingsActivity switchOnAt(int minutesFromNow, Calendar time) {
        // Moves the caller's Calendar, so after the call it holds the saved time for the caller's
        // asserts.
        time.add(Calendar.MINUTE, minutesFromNow);
        // Only hour and minute are saved, so the asserts compare just those.
        prefs().edit().putInt("hour", time.get(Calendar.HOUR_OF_DAY)).putInt("min", time.get(Calendar.MINUTE)).commit();
        AutostopSettingsActivity settings = Robolectric.buildActivity(AutostopSettingsActivity.class).setup().get();
        settings.findViewById(R.id.sw).performClick();
        return settings;
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("autostop", Context.MODE_PRIVATE);
    }

    AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarm wakes AutostopReceiver at the saved hour and minute, within the next day. */
    void assertFiresAt(Calendar saved) {
        ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AutostopReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(saved.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(saved.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
        long fromNow = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // A time earlier today must move to tomorrow: one minute ago gives about 23 h 59 m ahead,
        // still within the 24-hour bound, while a later time today stays today.
        assertTrue(fromNow + " ms", fromNow > 0 && fromNow <= 24 * 3600 * 1000L);
    }

    @Test
    public void switchSchedulesAlarmThatStopsThePlayer() throws Exception {
        // Starts a player on stream 3 with start id 1; the stop later reaches the same service as
        // start id 2.
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, new Intent("start")
                .putExtra("url", server.base() + "/stream/3").putExtra("title", "Gurdwara Sahib Surrey")
                .putExtra("is_live", true)).create().startCommand(0, 1);
        // Waits until the player reports it has started, so the stop acts on a running player.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "player_started".equals(i.getAction())));

        Calendar saved = Calendar.getInstance();
        switchOnAt(60, saved);
        assertFiresAt(saved);
        assertTrue(prefs().getBoolean("sw", false));
        assertEquals(saved.get(Calendar.HOUR_OF_DAY), prefs().getInt("hour", -1));

        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        // sw turning false shows the receiver has run.
        waitFor(() -> !prefs().getBoolean("sw", true));
        // Robolectric records started services instead of running them, so the test hands the
        // recorded stop intent to the player itself.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop", stop.getAction());
        assertEquals(PlayerService.class.getName(), stop.getComponent().getClassName());
        player.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(player.get()).isStoppedBySelf());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "player_stop".equals(i.getAction())));
    }

    @Test
    public void pastTimeMovesToTomorrowAndSwitchingOffCancels() {
        Calendar saved = Calendar.getInstance();
        // One minute in the past, which must roll over to the same minute tomorrow.
        AutostopSettingsActivity settings = switchOnAt(-1, saved);
        assertFiresAt(saved);

        settings.findViewById(R.id.sw).performClick();
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertEquals("Autostop Timer Cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("sw", true));
        // Switching off keeps the saved minute, so the shown time survives.
        assertEquals(saved.get(Calendar.MINUTE), prefs().getInt("min", -1));
    }

    @Test
    public void cancellingThePickerKeepsTheShownTimeForTheAlarm() {
        Calendar saved = Calendar.getInstance();
        saved.add(Calendar.HOUR_OF_DAY, 12);
        prefs().edit().putInt("hour", saved.get(Calendar.HOUR_OF_DAY)).putInt("min", saved.get(Calendar.MINUTE)).commit();
        AutostopSettingsActivity settings = Robolectric.buildActivity(AutostopSettingsActivity.class).setup().get();
        settings.findViewById(R.id.tvTime).performClick();
        // Cancelling the picker must leave both the alarm time and the stored hour as saved.
        ShadowDialog.getLatestDialog().cancel();
        settings.findViewById(R.id.sw).performClick();
        assertFiresAt(saved);
        assertEquals(saved.get(Calendar.HOUR_OF_DAY), prefs().getInt("hour", -1));
    }
}
