/*
 * Drives PlayerService through Robolectric's ServiceController. start builds the service with a
 * start intent whose url points at the test server, and returns once player_started has been
 * broadcast. Every later command goes through send, which clears recorded broadcasts, delivers the
 * intent as a new start command and returns the last broadcast of the expected reply action. The
 * controller field is shared by start, send and the @After hook, so start must run before any
 * send. After each test the service is stopped, and the hook waits until no thread is still inside
 * PlaybackTask or RecordingTask, so threads reading endless streams cannot leak into the next
 * test.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class PlayerServiceTest extends ServerTestBase {

    /**
     * Also the expected prefix of recording file names; it is pasted straight into a regex further
     * down, which works only because it holds no regex metacharacters.
     */
    static final String LIVE = "Sri Harmandir Sahib 16kbps";
    /**
     * Set only by start; stays null in a test that never starts the service, which is why
     * stopPlayer checks it before sending stop.
     */
    ServiceController<PlayerService> controller;

    /**
     * The url is the server base plus path, so the service fetches from the test server; the start
     * id is 1, and the method returns only after player_started has been broadcast, so callers can
     * rely on a running player.
     */
    PlayerService start(String path, String title, boolean live) throws Exception {
        Intent intent = new Intent("start").putExtra("url", server.base() + path).putExtra("title", title)
                .putExtra("desc", "Amritsar, India").putExtra("is_live", live);
        controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        waitFor(() -> last("player_started") != null);
        return controller.get();
    }

    /** Sends the intent to the service and returns the last broadcast of the reply action it caused. */
    Intent send(Intent intent, String reply) {
        // Clearing first means last(reply) sees only broadcasts caused by this intent; a
        // player_pause left over from an earlier step would otherwise satisfy a later check, and a
        // null result could not show that a command was refused.
        shadowOf(app).clearBroadcastIntents();
        // Every later command reuses start id 2; withIntent swaps the intent the controller
        // delivers to the same service instance.
        controller.withIntent(intent).startCommand(0, 2);
        return last(reply);
    }

    Intent send(String action, String reply) {
        return send(new Intent(action), reply);
    }

    Intent last(String action) {
        // Keeps the latest match while scanning in order; null when nothing matched, which tests
        // use to assert that no broadcast was sent.
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction())) last = i;
        return last;
    }

    /** Whether a thread is still inside the class (PlaybackTask and RecordingTask read endless streams). */
    static boolean running(String className) {
        // Scans every live thread's stack for a frame with exactly this class name; getName gives
        // nested classes in the Outer$Inner form that stack frames also use.
        return Thread.getAllStackTraces().values().stream()
                .anyMatch(trace -> Arrays.stream(trace).anyMatch(f -> f.getClassName().equals(className)));
    }

    @After
    public void stopPlayer() throws Exception {
        if (controller != null) send("stop", "player_stop");
        // Both task threads must have left before the next test, or they would keep reading the
        // stream and writing files.
        waitFor(() -> !running(PlaybackTask.class.getName()) && !running(PlayerService.RecordingTask.class.getName()));
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void liveChannelPlaysAndShowsStreamTitle() throws Exception {
        PlayerService service = start("/stream/1", LIVE, true);
        assertEquals(LIVE, last("player_started").getStringExtra("title"));
        // 25 is the id of the service's foreground notification; later checks look the
        // notification up by this id.
        assertEquals(25, shadowOf(service).getLastForegroundNotificationId());
        // Stream metadata arrives after player_started, so it is polled for.
        waitFor(() -> last("meta") != null);
        String nowPlaying = last("meta").getStringExtra("meta_data");
        // The message argument shows the actual title if it does not match "Shabad" followed by
        // digits.
        assertTrue(nowPlaying, nowPlaying.matches("Shabad \\d+"));
        Notification n = shadowOf(notifications()).getNotification(25);
        assertEquals(LIVE, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(nowPlaying, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Finds the notification's Share button by title; get() throws if it is absent.
        Notification.Action share = Arrays.stream(n.actions).filter(a -> "Share".contentEquals(a.title)).findFirst().get();
        // Feeds the button's saved intent back into the service as a command, as a tap on it would
        // deliver.
        controller.withIntent(shadowOf(share.actionIntent).getSavedIntent()).startCommand(0, 2);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and its text must mention the app
        // name.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Punjabi Radio"));
    }

    @Test
    public void playPauseTogglesAndStopEndsService() throws Exception {
        PlayerService service = start("/stream/3", "Gurdwara Sahib Surrey", true);
        assertNotNull(send("playpause", "player_pause"));
        // The default true makes a missing state extra fail the check, since a paused player must
        // report false.
        assertFalse(send("player_state", "player_state").getBooleanExtra("state", true));
        assertNotNull(send("playpause", "player_play"));

        assertNotNull(send("stop", "player_stop"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // After stop, the same instance still answers send_meta, but with player_not_working
        // instead of meta.
        assertNotNull(send("send_meta", "player_not_working"));
    }

    @Test
    public void audioFocusPausesResumesAndStops() throws Exception {
        PlayerService service = start("/stream/1", LIVE, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the focus request the service made when it started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNotNull(last("player_pause"));
        // While focus is lost for a while, playpause must not resume, so no player_play is sent
        // and send returns null.
        assertNull("refused while another app holds focus", send("playpause", "player_play"));
        // Cleared so the next check sees only the reaction to regaining focus.
        shadowOf(app).clearBroadcastIntents();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNotNull("was playing, so resumes", last("player_play"));

        // Second case: the user pauses before focus is lost, so regaining focus must leave the
        // player paused and broadcast player_pause again.
        send("playpause", "player_pause");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(app).clearBroadcastIntents();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNotNull("was paused, so stays paused", last("player_pause"));

        send("playpause", "player_play");
        shadowOf(app).clearBroadcastIntents();
        // A duckable loss also pauses, but unlike a plain transient loss it leaves the play button
        // working.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertNotNull(last("player_pause"));
        assertNotNull("ducking does not block the button", send("playpause", "player_play"));

        // A permanent loss stops the whole service rather than pausing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNotNull(last("player_stop"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void streamErrorKeepsPlayerOfflineAndStopsOnline() throws Exception {
        ShadowMediaPlayer[] media = new ShadowMediaPlayer[1];
        // The one-element array is a holder the lambda can write to; it keeps the shadow of the
        // most recent MediaPlayer the service creates, so the test can fire its error listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media[0] = shadow);
        PlayerService service = start("/stream/4", "Gurdwara Sahib Southall", true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();

        // A null active network makes the service see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        media[0].invokeErrorListener(1, 0);
        // Offline, an error is not reported and the service keeps running, still answering
        // send_meta with meta.
        assertNull(last("player_error"));
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertNotNull("the player is kept", send("send_meta", "meta"));

        // Once the network is back, the same error gives exactly one player_error, counted since
        // the send above cleared the broadcasts, and the service stops and removes its
        // notification.
        shadowOf(cm).setActiveNetworkInfo(network);
        media[0].invokeErrorListener(1, 0);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "player_error".equals(i.getAction())).count());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void recordedFileReportsTimeAndSeeks() throws Exception {
        // is_live false selects the recorded-file path of the service.
        PlayerService service = start("/kirtan-rec/bhai-gurpreet-singh/recorded05032019.mp3", "Bhai Gurpreet Singh - recorded05032019", false);
        Notification n = shadowOf(notifications()).getNotification(25);
        // For a recorded file the notification text is a fixed line instead of stream metadata.
        assertEquals("Hazoori Raagis Recorded Kirtan", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent time = send("player_time", "player_time");
        // Defaults of 0 and -1 make missing extras fail; the file is 60000 ms long and playback
        // starts at 0.
        assertEquals(60000, time.getLongExtra("duration", 0));
        assertEquals(0, time.getLongExtra("current_duration", -1));

        // The seek value acts as a percentage: 50 of 60000 ms gives the 30000 ms position checked
        // next.
        send(new Intent("player_seek").putExtra("seek", 50), "player_time");
        assertEquals(30000, send("player_time", "player_time").getLongExtra("current_duration", 0));
    }

    @Test
    public void recordingWritesStreamToFileUntilStopped() throws Exception {
        start("/stream/1", LIVE, true);
        File folder = new File(Environment.getExternalStorageDirectory(), "Punjabi Radio");
        // mkdirs must return true, so the folder is new and empty, which the single-file count
        // below relies on.
        assertTrue(folder.mkdirs());
        assertNotNull(send("start_rec", "rec_is_on_now"));
        assertEquals("Recording Started", ShadowToast.getTextOfLatestToast());
        // Waits for more than 8192 bytes so a full 8192-byte prefix can be compared.
        waitFor(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() > 8192);
        File file = folder.listFiles()[0];
        // The recording is named after the title, a space, digits and .mp3.
        assertTrue(file.getName(), file.getName().matches(LIVE + " \\d+\\.mp3"));
        byte[] tone = Files.readAllBytes(Paths.get("stubs/data/tone.mp3"));
        // The first 8192 bytes equal the start of tone.mp3, read relative to the working
        // directory, so the stream bytes are written unchanged.
        assertArrayEquals(Arrays.copyOf(tone, 8192), Arrays.copyOf(Files.readAllBytes(file.toPath()), 8192));

        // Stopping the player also ends the recording and shows its toast.
        send("stop", "player_stop");
        assertEquals("Recording Stopped", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !running(PlayerService.RecordingTask.class.getName()));
    }

    @Test
    public void stopRecEndsTheRecordingAndKeepsPlaying() throws Exception {
        start("/stream/2", LIVE, true);
        File folder = new File(Environment.getExternalStorageDirectory(), "Punjabi Radio");
        assertTrue(folder.mkdirs());
        send("start_rec", "rec_is_on_now");
        // Any bytes on disk mean recording has really begun before stop_rec is sent.
        waitFor(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);
        assertNotNull(send("stop_rec", "rec_is_off_now"));
        waitFor(() -> !running(PlayerService.RecordingTask.class.getName()));
        // stop_rec ends only the recording thread; the player still answers send_meta.
        assertNotNull("the player plays on", send("send_meta", "meta"));
    }
}
