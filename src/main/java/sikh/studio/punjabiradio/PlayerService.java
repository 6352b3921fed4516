/*
 * Plays an audio stream as a started Android service that is driven by the action strings of
 * intents sent to onStartCommand, and it answers the rest of the app through broadcasts such as
 * player_started, meta, player_state and player_time. A start intent stores the URL, title,
 * description and live flag in fields. startPlayback then requests audio focus, builds an
 * ExoPlayer and a PlayerManager, and the PlayerManager's metadata reaches onNowPlaying. Once the
 * player is ready, a media-style notification is posted in the foreground under id 25 and posted
 * again whenever metadata or artwork changes. Only stopPlayback releases the player, and its
 * argument decides whether the service also leaves the foreground and stops. A RecordingTask
 * thread copies the raw stream to a file for as long as the shared Utils.connected flag stays
 * true.
 */
package sikh.studio.punjabiradio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, MetadataListener{

    /**
     * Set from the "url" extra of a start intent and read by startPlayback and RecordingTask, so a
     * recording follows whichever stream was started last.
     */
    String streamUrl;

    /**
     * Shown as the notification text and sent in meta broadcasts. stopPlayback clears it,
     * onNowPlaying replaces it, and buildNotification overrides it for recorded titles.
     */
    String metadata="Information not available for this track/stream";

    AudioManager audioManager;

    SimpleExoPlayer player;

    String title;

    String description;

    /**
     * The playWhenReady value saved on a transient focus loss, so that regaining focus restores
     * play or pause as it was before.
     */
    boolean resumeOnFocus;

    /**
     * True only while focus is transiently lost. In that state playpause and restart intents are
     * ignored until focus comes back.
     */
    boolean focusLost=false;

    /**
     * Created anew by each startPlayback and stopped by stopPlayback alongside the ExoPlayer.
     */
    PlayerManager playbackHandle;

    /**
     * Decides the artwork source, the metadata override, the number of compact notification
     * actions and whether a Share action exists.
     */
    boolean isLive;

    MediaSessionCompat mediaSession;

    /**
     * Kept in a field so the artwork target can add the large icon after the build and post the
     * same notification again.
     */
    NotificationCompat.Builder notificationBuilder;

    /**
     * Starts an asynchronous Picasso load whose result arrives later in artworkTarget. It is
     * called at the end of every buildNotification.
     */
    private void loadArtwork() {

        RequestCreator requestCreator;

        // The live artwork URL is channelServerUrl followed directly by the selected raagi. The
        // recorded case adds a path and ".jpg", with a default image on error.
        if(isLive)
            requestCreator=Picasso.with(PlayerService.this).load(GlobalApp.channelServerUrl+GlobalApp.selectedRaagi);
        else
        {
            // Titles with the "Recording - " prefix get a bundled image, titles beginning with
            // "Bhai" get a per-raagi server image, and anything else gets the generic channel
            // icon.
            if(title!=null && title.startsWith("Recording - "))
                requestCreator=Picasso.with(PlayerService.this).load(R.drawable.sgpc);
            else if(title!=null && title.startsWith("Bhai") && !isLive)
                requestCreator=Picasso.with(PlayerService.this).load(GlobalApp.channelServerUrl+"/raagi_pics/"+ GlobalApp.selectedRaagi+".jpg")
                        .error(R.drawable.raagi_default);
            else
                requestCreator=Picasso.with(PlayerService.this).load(R.drawable.channel_icon_dummy);
        }

        // Picasso delivers the bitmap to the target later, after buildNotification has already
        // returned its notification.
        requestCreator.into(artworkTarget);

    }

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, and an anonymous
     * target with no other reference could be collected before the load finishes.
     */
    private Target artworkTarget=new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            notificationBuilder.setLargeIcon(bitmap);
            // The notification may already be posted without the artwork, so it is posted again,
            // unless playback has stopped meanwhile.
            if(player!=null)
                startForeground(25,notificationBuilder.build());

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Clients reach this service only through startService intents, and binding throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        // The session token is attached to the MediaStyle in buildNotification.
        mediaSession=new MediaSessionCompat(PlayerService.this,"Punjabi Radio");

    }

    /**
     * Asks for permanent focus on the music stream. Any answer other than granted makes
     * startPlayback do nothing, which leaves player null.
     */
    private boolean requestAudioFocus(){
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if(result==AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return true;
        else return false;
    }

    /**
     * The duration is truncated to whole seconds before scaling, and the result is truncated
     * again. For example, 25 percent of 200500 ms gives 200 s, then 0.25 × 200 = 50, then 50000
     * ms.
     */
    public int toSeekPosition(int percentage, int totalDuration ) {
        return (int) ( (percentage/100.0) * (totalDuration/1000) )*1000;
    }

    /**
     * Builds the notification the service posts in the foreground, with its actions pointing back
     * to this service through PendingIntents. The actions are play/pause, stop and, for live
     * streams, share.
     */
    Notification buildNotification(String title)
    {
        Intent stopPlayerIntent=new Intent(PlayerService.this,PlayerService.class);
        stopPlayerIntent.setAction("stop");

        PendingIntent stopPlayerPendingIntent=PendingIntent.getService(PlayerService.this,0,stopPlayerIntent,0);

        Intent playPauseIntentOne=new Intent(PlayerService.this,PlayerService.class);
        playPauseIntentOne.setAction("playpause");

        PendingIntent playPauseOnePendingIntent=PendingIntent.getService(PlayerService.this,0,playPauseIntentOne,0);

        Intent playPauseIntent=new Intent(PlayerService.this,PlayerService.class);
        playPauseIntent.setAction("playpause");

        PendingIntent playPausePendingIntent=PendingIntent.getService(PlayerService.this,0,playPauseIntent,0);


        Intent shareAppIntent=new Intent(PlayerService.this,PlayerService.class);
        shareAppIntent.setAction("share_channel");

        PendingIntent shareAppPendingIntent=PendingIntent.getService(PlayerService.this,0,shareAppIntent,0);

        // The random data URI makes each activity intent distinct under Intent.filterEquals.
        // FLAG_UPDATE_CURRENT then refreshes the extras of any PendingIntent that does match.
        Intent activityIntent=new Intent(null,
                Uri.parse("hello : "+Math.random()),PlayerService.this,PlayerActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityIntent.putExtra("meta_data",metadata);
        activityIntent.putExtra("title",title);
        activityIntent.putExtra("desc",description);
        activityIntent.putExtra("is_live",isLive);

        // The activity intent has already copied metadata, so it carries the value from before the
        // overrides below.
        PendingIntent activityPendingIntent=PendingIntent.getActivity(PlayerService.this,0,
                activityIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        // Live streams keep the metadata from onNowPlaying, while recorded titles get fixed text
        // chosen by their prefix.
        if(title!=null && title.startsWith("Recording - "))
            metadata="Sri Harmandir Sahib Ji, Amritsar";
        else if(title!=null && title.startsWith("Bhai") && !isLive)
            metadata="Hazoori Raagis Recorded Kirtan";
        else if(title!=null && !title.startsWith("Recording - ") && !title.startsWith("Bhai") && !isLive)
        {
            metadata="My Recordings";
        }
        notificationBuilder=new NotificationCompat.Builder(PlayerService.this,"liveKirtanServiceChannel")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentIntent(activityPendingIntent)
                .setDeleteIntent(stopPlayerPendingIntent)
                .setContentText(metadata);

        // The compact view indices follow the order the actions are added below: play/pause is 0,
        // stop is 1 and, on live streams, share is 2.
        if(isLive)
            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowCancelButton(true)
                    .setCancelButtonIntent(stopPlayerPendingIntent).setShowActionsInCompactView(0,1,2).setMediaSession(mediaSession.getSessionToken()));

        else
            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowCancelButton(true)
                    .setCancelButtonIntent(stopPlayerPendingIntent).setShowActionsInCompactView(0,1).setMediaSession(mediaSession.getSessionToken()));


        // The play/pause action is chosen from playWhenReady at build time, so it only changes
        // when the notification is rebuilt.
        if(player!=null && player.getPlayWhenReady()){

            notificationBuilder.addAction(R.drawable.ic_pause,"Pause",playPausePendingIntent);
        }
        else{

            notificationBuilder.addAction(R.drawable.ic_play,"Previous",playPauseOnePendingIntent);

        }

        notificationBuilder.addAction(R.drawable.ic_stop,"Stop",stopPlayerPendingIntent);

        if(isLive)
            notificationBuilder.addAction(R.drawable.ic_share_black,"Share",shareAppPendingIntent);

        // The artwork arrives later and is applied to the same notificationBuilder, which makes
        // the notification post twice.
        loadArtwork();

        return notificationBuilder.build();

    }

    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "*Punjabi Radio Android App (3Mb)*\n\n" +
                "Collaboration of Punjabi Radio Stations (Gurbani Katha/Kirtan/Simaran, Talk Shows, News, Songs).\n\n" +
                "Click on this link to install Punjabi Radio App" +
                " https://play.google.com/store/apps/details?id=sikh.studio.punjabiradio");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Punjabi Radio App");
        sendIntent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from a service context
        // instead of an activity.
        this.startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // which: 1 stops the service, 2 only releases the player, 3 reports an error and stops the service
    public void stopPlayback(int which)
    {
        // Each step checks for null, so repeated calls are harmless: the ExoPlayer and the
        // PlayerManager are stopped only if they are present.
        if(player!=null)
        {
            player.stop();
            player.release();
            player=null;
        }

        if(playbackHandle!=null){
            playbackHandle.stop();
            playbackHandle=null;
        }
        // The empty meta broadcast tells listeners that there is no current track information.
        metadata="";

        sendBroadcast(new Intent("meta").putExtra("meta_data","").putExtra("is_live",isLive));

        if(which==1)
        {
            stopForeground(true);
            stopSelf();
            Intent playerIntent=new Intent("player_stop");
            sendBroadcast(playerIntent);
        }
        else if(which==2)
        {

        }
        else if(which==3)
        {
            Intent errorIntent=new Intent("player_error");
            sendBroadcast(errorIntent);
            stopForeground(true);
            stopSelf();
        }

        // Focus is given up for every value of which, including 2. startPlayback requests it again
        // when it rebuilds the player.
        audioManager.abandonAudioFocus(this);



    }


    /**
     * Builds a new ExoPlayer for streamUrl, but only after focus is granted. The play argument
     * becomes its playWhenReady, so a restart can keep a paused player paused.
     */
    void startPlayback(boolean play)
    {

        if(requestAudioFocus())
        {
            DefaultBandwidthMeter trackBandwidthMeter=new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory factory=new AdaptiveTrackSelection.Factory(trackBandwidthMeter);
            DefaultTrackSelector trackSelector=new DefaultTrackSelector(factory);
            DefaultLoadControl loadControl=new DefaultLoadControl();
            player= ExoPlayerFactory.newSimpleInstance(getBaseContext(),trackSelector,loadControl);
            DefaultBandwidthMeter bandwidthMeter=new DefaultBandwidthMeter();
            DefaultDataSourceFactory dataSource=new DefaultDataSourceFactory(PlayerService.this,
                    Util.getUserAgent(PlayerService.this, "yourApplicationName"), bandwidthMeter);
            DefaultExtractorsFactory extractorsFactory=new DefaultExtractorsFactory();
            // The two null arguments supply no event handler or listener for this media source, so
            // load errors are reported only through the player listener below.
            ExtractorMediaSource radioSource=new ExtractorMediaSource(Uri.parse(streamUrl),
                    dataSource,extractorsFactory,null,null);
            player.prepare(radioSource);
            player.setPlayWhenReady(play);

            // The listener is attached to this player instance only. A rebuild after a restart
            // adds a new one to the new player.
            player.addListener(new ExoPlayer.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    // The notification and the started broadcast go out only once the stream is
                    // ready.
                    if(playbackState==ExoPlayer.STATE_READY)
                    {

                        // The player reaches READY again after each rebuffer, and each time the
                        // notification is rebuilt, the artwork is reloaded and player_started is
                        // broadcast again.
                        startForeground(25,buildNotification(title));

                        Intent playerIntent=new Intent("player_started");
                        playerIntent.putExtra("meta_data",metadata);
                        playerIntent.putExtra("title",title);
                        playerIntent.putExtra("desc",description);
                        playerIntent.putExtra("is_live",isLive);
                        sendBroadcast(playerIntent);
                    }
                    else if(playbackState==ExoPlayer.STATE_ENDED)
                    {

                        // stopPlayback(1) at the end of the stream tears the service down
                        // completely.
                        if(player!=null)
                            stopPlayback(1);
                        focusLost=false;

                    }


                }

                @Override
                public void onPositionDiscontinuity() {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Errors stop the service only when the connection code is not 0. With a code
                    // of 0 the player is left in place.
                    if(Utils.getConnectionCode(PlayerService.this.getBaseContext())!=0) {
                        stopPlayback(3);
                    }
                }
            });
            // This service is passed as the MetadataListener, whose callbacks are onNowPlaying and
            // onTrackInfo below. The URL is given in decoded form.
            playbackHandle=PlayerManager.getInstance().setUrl(Uri.decode(streamUrl))
                    .setListener(this).setPlayerType(PlayerType.WINDOWS_MEDIA_PLAYER);

            playbackHandle.start();
        }

    }

    /**
     * Transient losses pause the player and remember its state, gain restores that state, and a
     * permanent loss ends the service.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            // Ducking is handled like a pause instead of by lowering the volume. Unlike a
            // transient loss, it leaves focusLost false, so the user can still toggle play.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusLost=false;
                Intent duckIntent;
                if (player != null) {
                    resumeOnFocus = player.getPlayWhenReady();
                    player.setPlayWhenReady(false);
                    duckIntent=new Intent("player_pause");
                    sendBroadcast(duckIntent);
                }
                break;
            // If no player exists when focus returns, nothing changes and resumeOnFocus is not
            // used.
            case AudioManager.AUDIOFOCUS_GAIN:
                focusLost=false;
                Intent intent1;
                if (player != null) {
                    player.setPlayWhenReady(resumeOnFocus);
                    if(resumeOnFocus)
                        intent1=new Intent("player_play");
                    else
                        intent1=new Intent("player_pause");
                    sendBroadcast(intent1);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusLost=true;
                Intent intent2;
                if (player != null) {
                    resumeOnFocus = player.getPlayWhenReady();
                    player.setPlayWhenReady(false);
                    intent2=new Intent("player_pause");
                    sendBroadcast(intent2);
                }
                break;
            // stopPlayback(1) stops the service and also abandons focus.
            case AudioManager.AUDIOFOCUS_LOSS:
                stopPlayback(1);
                focusLost=false;
                break;
        }

    }

    /**
     * Dispatches on the intent action. Every path returns START_STICKY, so the system recreates
     * the service after it is killed and calls this with a null intent, which falls through doing
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent!=null)
        {
            // Titles with the "Recording - " prefix have their description replaced, so the
            // notification and broadcasts show the fixed place name.
            if(intent.getAction().equals("start"))
            {
                streamUrl=intent.getStringExtra("url");
                title=intent.getStringExtra("title");
                description=intent.getStringExtra("desc");
                if(title!=null && title.startsWith("Recording - "))
                    description="Sri Harmandir Sahib Ji, Amritsar";
                isLive=intent.getBooleanExtra("is_live",false);
                // Mode 2 releases the previous player without leaving the foreground or stopping
                // the service, because a new stream follows at once.
                if(player!=null)
                    stopPlayback(2);
                // Clearing the flag ends any RecordingTask of the previous stream before a new URL
                // is set.
                if(Utils.connected)
                {
                    Utils.connected=false;
                    sendBroadcast(new Intent("rec_is_off_now"));
                    Toast.makeText(PlayerService.this,"Previous recording process is stopped",Toast.LENGTH_SHORT).show();


                }
                startPlayback(true);
                return START_STICKY;

            }
            else if(intent.getAction().equals("restart"))
            {
                // Rebuilds the player on the same URL and keeps its play or pause state. It is
                // skipped while focus is transiently lost, so a paused-for-focus player stays
                // paused.
                if(player!=null && !focusLost)
                {
                    boolean play=player.getPlayWhenReady();
                    stopPlayback(2);
                    startPlayback(play);
                }
            }
            else if(intent.getAction().equals("playpause"))
            {
                // During a transient focus loss the toggle is refused, because the focus gain
                // handler will restore the state.
                if(focusLost)
                    return START_STICKY;

                // The toggle needs both a player and a non-zero connection code. Otherwise the
                // intent is ignored and nothing is broadcast.
                if(player!=null && Utils.getConnectionCode(getBaseContext())!=0)
                {
                    boolean play=!player.getPlayWhenReady();
                    player.setPlayWhenReady(play);
                    Intent intent1;
                    if(play)
                       intent1=new Intent("player_play");
                    else
                        intent1=new Intent("player_pause");
                    sendBroadcast(intent1);

                }


            }
            else if(intent.getAction().equals("stop"))
            {
                // The recording flag is cleared even when no player exists, so a stop from the
                // notification ends recording too.
                if(player!=null)
                    stopPlayback(1);
                if(Utils.connected)
                {
                    Utils.connected=false;
                    Toast.makeText(PlayerService.this,"Recording Stopped",Toast.LENGTH_SHORT).show();


                }
                focusLost=false;
            }
            else if(intent.getAction().equals("send_meta"))
            {
                Intent metaIntent;
                // player_not_working tells the requester that there is nothing to report.
                if(player==null)
                {
                    metaIntent=new Intent("player_not_working");

                }
                else
                {

                    metaIntent = new Intent("meta");
                    metaIntent.putExtra("meta_data", metadata);
                    metaIntent.putExtra("title", title);
                    metaIntent.putExtra("desc",description);
                    metaIntent.putExtra("is_live",isLive);

                }
                sendBroadcast(metaIntent);


            }
            else if(intent.getAction().equals("player_state"))
            {
                Intent stateIntent;

                stateIntent=new Intent("player_state");
                // With no player, no player_state reply is sent at all.
                if(player==null)
                    return START_STICKY;


                stateIntent.putExtra("state",player.getPlayWhenReady());
                sendBroadcast(stateIntent);
            }

            else if(intent.getAction().equals("player_in_memory"))
            {
                Intent intentInMemory;
                // Reports only whether a player object exists, not whether it is playing.
                if(player==null)
                {

                    intentInMemory=new Intent("player_in_memory").putExtra("state",false);
                    sendBroadcast(intentInMemory);

                }
                else
                {
                    intentInMemory=new Intent("player_in_memory").putExtra("state",true);
                    sendBroadcast(intentInMemory);
                }
            }
            else if(intent.getAction().equals("start_rec"))
            {
                Toast.makeText(PlayerService.this,"Recording Started",Toast.LENGTH_SHORT).show();
                // The recording thread copies the stream on its own network connection, separate
                // from the player. The rec_is_on_now broadcast goes out before the thread has
                // opened the file and stream.
                new Thread(new RecordingTask()).start();
                Intent recIntent=new Intent("rec_is_on_now");
                sendBroadcast(recIntent);

            }
            else if(intent.getAction().equals("stop_rec"))
            {
                // Clearing the shared flag is what ends the running RecordingTask.
                Utils.connected=false;
                Toast.makeText(PlayerService.this,"Recording Stopped",Toast.LENGTH_SHORT).show();
                Intent intent2=new Intent("rec_is_off_now");
                sendBroadcast(intent2);
            }

            else if(intent.getAction().equals("player_time"))
            {


                if(player==null)
                    return START_STICKY;
                // Both values are in milliseconds. For a stream of unknown length ExoPlayer
                // reports C.TIME_UNSET as the duration.
                long dur=player.getDuration();
                long cur=player.getCurrentPosition();

                Intent intent1=new Intent("player_time");
                intent1.putExtra("duration",dur);
                intent1.putExtra("current_duration",cur);
                sendBroadcast(intent1);


            }
            else if(intent.getAction().equals("player_seek")) {

                if(player!=null)
                {
                    // The seek extra is a percentage from 0 to 100 that toSeekPosition turns into
                    // whole-second milliseconds. A missing extra gives 0, the start.
                    int posit = intent.getIntExtra("seek", 0);
                    int max = (int) player.getDuration();
                    int actualDur = toSeekPosition(posit, max);
                    player.seekTo(actualDur);
                }
            }
            else if(intent.getAction().equals("share_channel")) {

                // Failures in starting the share chooser are only logged.
                try {
                    shareApp();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            else if(intent.getAction().equals("restart") && isLive && player!=null)
            {
                boolean play=player.getPlayWhenReady();
                stopPlayback(2);
                startPlayback(play);
            }

        }
        return START_STICKY;

    }

    /**
     * Called by the PlayerManager with now-playing text. Blank or null text keeps the previous
     * metadata, but the notification and the meta broadcast are still refreshed.
     */
    @Override
    public void onNowPlaying(String station, String text) {

        if(text!=null && !text.trim().isEmpty()) {
            metadata = text;

        }

        Intent intent = new Intent("meta");
        intent.putExtra("meta_data", metadata);
        intent.putExtra("title",title);
        intent.putExtra("desc",description);
        intent.putExtra("is_live",isLive);

        // Posting under the same id replaces the current notification, and building it also
        // restarts the artwork load.
        startForeground(25,buildNotification(title));

        sendBroadcast(intent);


    }

    @Override
    public void onTrackInfo(String station, List<String> name, List<String> description, List<String> bitrate, List<String> genre, List<String> audioInfo) {
        // Each list is joined with a space after every entry. For example, the list a, b becomes
        // "a b ".
        StringBuilder nameText = new StringBuilder();
        for (String n : name) {
            nameText.append(n).append(" ");
        }
        StringBuilder descriptionText = new StringBuilder();
        for (String d : description) {
            descriptionText.append(d).append(" ");
        }
        StringBuilder bitrateText = new StringBuilder();
        for (String b : bitrate) {
            bitrateText.append(b).append(" ");
        }
        StringBuilder genreText = new StringBuilder();
        for (String g : genre) {
            genreText.append(g).append(" ");
        }
        StringBuilder audioInfoText = new StringBuilder();
        for (String a : audioInfo) {
            audioInfoText.append(a).append(" ");
        }
    }

    /**
     * Copies the raw bytes of streamUrl into a file until the stream ends, an exception is thrown
     * or Utils.connected is cleared. It runs on its own thread started by start_rec.
     */
    class RecordingTask implements Runnable {
        @Override
        public void run() {

            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            try {


                // The file name is the title, a space, the current time in milliseconds and
                // ".mp3", inside a "Punjabi Radio" folder on external storage. If that folder does
                // not exist, the open throws into the catch below.
                File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Punjabi Radio" +
                        File.separator + title + " " + new Date().getTime() + ".mp3");
                fileOutputStream = new FileOutputStream(file);
                URL url = new URL(streamUrl);
                inputStream = url.openStream();
                int len1;
                // Each read returns between 1 and 10000 bytes, or -1 at the end of the stream.
                int MAX_BUFFER_SIZE = 10000;
                byte[] buffer = new byte[MAX_BUFFER_SIZE];
                Utils.connected = true;


                // copy the stream into the file until recording is switched off
                while (Utils.connected) {

                    // The read blocks until data arrives, so clearing the flag takes effect only
                    // after the current read returns.
                    len1 = inputStream.read(buffer, 0, buffer.length);

                    if (len1 == -1)
                        break;

                    fileOutputStream.write(buffer, 0, len1);

                    // Checking again after each write lets a stop request close the file straight
                    // away instead of at the top of the loop.
                    if (!Utils.connected) {
                        fileOutputStream.close();
                        inputStream.close();
                        return;
                    }

                }
                fileOutputStream.close();
                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
                // A failed open, read or write leaves the streams open, so they are closed here.
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }


        }
    }
}
