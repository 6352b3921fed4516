/*
 * Tests PlayerActivity together with a PlayerService that the test creates itself. Robolectric
 * captures the screen's startService requests, next picks out the one with the wanted action, and
 * deliver hands it to the service. service is built from the first delivered request and reused.
 * The After method stops it and waits until no PlaybackTask is running, so playback from one test
 * can't spill into the next. open builds the same intent that the channel list and recorded kirtan
 * screens send.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayerActivityTest extends ServerTestBase {

    static final String LIVE = "Sri Harmandir Sahib 64kbps";
    static final String FILE = "Bhai Gurpreet Singh - recorded05032019";
    /**
     * Null until deliver or a test builds it, so stopPlayer sends stop only when a service exists.
     */
    ServiceController<PlayerService> service;

    /** Opens the player as ChannelsListActivity and RecordedKirtanSubActivity do. */
    ActivityController<PlayerActivity> open(String title, String path, boolean live) {
        Intent intent = new Intent(app, PlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("url", server.base() + path).putExtra("title", title)
                .putExtra("desc", "Amritsar, India").putExtra("is_live", live);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** The next intent the screen sent to PlayerService with this action, skipping others. */
    Intent next(String action) {
        // Skipped requests are consumed too, so a later call can't find them; only requests sent
        // after this call remain.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (action.equals(i.getAction())) return i;
        return null;
    }

    /** Hands the screen's next request with this action to the running service. */
    void deliver(String action) throws Exception {
        Intent request = next(action);
        // The first request both builds the service and is delivered by startCommand, and every
        // delivery passes startId 1.
        if (service == null) service = Robolectric.buildService(PlayerService.class, request).create();
        service.withIntent(request).startCommand(0, 1);
    }

    @After
    public void stopPlayer() throws Exception {
        if (service != null) service.withIntent(new Intent("stop")).startCommand(0, 9);
        // Waits until PlayerServiceTest.running no longer reports PlaybackTask, even when no
        // service was built.
        waitFor(() -> !PlayerServiceTest.running(PlaybackTask.class.getName()));
    }

    String text(PlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startsStationAndShowsItsTitles() throws Exception {
        ActivityController<PlayerActivity> controller = open(LIVE, "/stream/2", true);
        PlayerActivity player = controller.get();
        Intent start = next("start");
        assertEquals(PlayerService.class.getName(), start.getComponent().getClassName());
        assertEquals(server.base() + "/stream/2", start.getStringExtra("url"));
        assertEquals(LIVE, start.getStringExtra("title"));
        assertTrue(start.getBooleanExtra("is_live", false));
        // The buffering dialog shows as soon as the start request is sent, and hides once the
        // created service is playing.
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());

        service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        waitFor(() -> !buffering.isShowing());
        assertEquals(LIVE, text(player, R.id.tv3));
        assertEquals("Amritsar, India", text(player, R.id.tv4));
        // tv2 receives the now-playing text from the stub stream, which begins with Shabad.
        waitFor(() -> text(player, R.id.tv2).startsWith("Shabad "));
        assertEquals(View.VISIBLE, player.findViewById(R.id.tv2).getVisibility());
        // The tracker's &cd field holds the screen name that was reported.
        assertEquals("PlayerActivity", ((AnalyticsApplication) app).getTracker().get("&cd"));

        // Redelivering the same intent to the single-top screen must not send another start
        // request.
        controller.newIntent(player.getIntent());
        assertNull("the same station is not restarted", next("start"));
        assertEquals(LIVE, text(player, R.id.tv3));
    }

    @Test
    public void playPauseAndStopButtonsDriveTheService() throws Exception {
        PlayerActivity player = open(LIVE, "/stream/2", true).get();
        deliver("start");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ImageButton playPause = player.findViewById(R.id.btn_play_pause);

        // A click only sends playpause; the icon flips after the service handles it and reports
        // back, so each wait follows deliver.
        playPause.performClick();
        deliver("playpause");
        waitFor(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.btn_play);
        playPause.performClick();
        deliver("playpause");
        waitFor(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.btn_pause);

        player.findViewById(R.id.btn_stop).performClick();
        deliver("stop");
        waitFor(player::isFinishing);
    }

    @Test
    public void streamErrorShowsWhatFailedAndOkCloses() throws Exception {
        // The message depends on title and is_live. A live stream is called offline, a title like
        // Recording - Asa Di Vaar gets the recorded-file message, and another file is called
        // corrupted.
        String[][] cases = {
                {LIVE, "true", "This channel is offline now. Please try later."},
                {"Recording - Asa Di Vaar", "false", "This recorded file is having some problem. Please try with different one."},
                {FILE, "false", "File is corrupted. Please try with different file."}};
        for (String[] c : cases) {
            ActivityController<PlayerActivity> controller = open(c[0], "/kirtan-rec/x.mp3", Boolean.parseBoolean(c[1]));
            // player_error is the broadcast the screen listens for, and idling the looper delivers
            // it.
            app.sendBroadcast(new Intent("player_error"));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(c[2], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(controller.get()::isFinishing);
            controller.pause();
        }
    }

    @Test
    public void recordedFileShowsTimeAndSeeks() throws Exception {
        PlayerActivity player = open(FILE, "/kirtan-rec/bhai-gurpreet-singh/recorded05032019.mp3", false).get();
        deliver("start");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The 100 ms lets playback start before the time query.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        deliver("player_time");
        waitFor(() -> text(player, R.id.songTotalDurationLabel).equals("1:00"));
        assertEquals("0:00", text(player, R.id.songCurrentDurationLabel));

        SeekBar bar = player.findViewById(R.id.songProgressBar);
        // Progress is a percentage of the 60 s file. Releasing at 50 seeks to 0:30, and six
        // seconds of looper time later the position is 0:36, which is 60 percent.
        bar.setProgress(50);
        player.onStopTrackingTouch(bar);
        deliver("player_seek");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        deliver("player_time");
        waitFor(() -> text(player, R.id.songCurrentDurationLabel).equals("0:36"));
        assertEquals(60, bar.getProgress());
    }

    @Test
    public void recordButtonRecordsLiveStreamsOnly() throws Exception {
        PlayerActivity player = open(LIVE, "/stream/2", true).get();
        View record = player.findViewById(R.id.btn_rec);
        record.performClick();
        // Without the storage permission the first click only requests it and sends nothing to the
        // service.
        assertNull("asks for storage first", next("start_rec"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player.onRequestPermissionsResult(shadowOf(player).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the screen asks for another click instead of starting to record right
        // away.
        assertEquals("Click again to start recording", ShadowToast.getTextOfLatestToast());
        record.performClick();
        assertNotNull(next("start_rec"));
        // Starting a recording creates the Punjabi Radio folder in external storage, and a second
        // click sends stop_rec.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Punjabi Radio").isDirectory());
        record.performClick();
        assertNotNull(next("stop_rec"));

        PlayerActivity file = open(FILE, "/kirtan-rec/bhai-gurpreet-singh/recorded05032019.mp3", false).get();
        // Recorded files refuse to record, with a toast and no request to the service.
        file.findViewById(R.id.btn_rec).performClick();
        assertEquals("Recording feature works with radio streams only, not with recorded files or recordings",
                ShadowToast.getTextOfLatestToast());
        assertNull(next("start_rec"));
    }
}
