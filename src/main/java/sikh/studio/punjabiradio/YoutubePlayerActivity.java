/*
 * Plays one video full screen in the YouTube player and may show an interstitial ad on leaving.
 * onCreate reads the video id from the launching intent into a static field and starts
 * initializing the player view with GlobalApp.apiKey. onInitializationSuccess then attaches the
 * listeners and loads that id. The interstitial is requested in onCreate and is shown on back only
 * if it has finished loading by then.
 */
package sikh.studio.punjabiradio;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class YoutubePlayerActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener{

    YouTubePlayer youTubePlayer;
    /**
     * Static, so it is shared by every instance; each onCreate overwrites it with its own intent's
     * video_id.
     */
    public static String videoId;

    /**
     * The playback, state-change and fullscreen listeners are attached in onInitializationSuccess
     * but do nothing; add any handling in their bodies.
     */
    private YouTubePlayer.PlaybackEventListener controlListener = new YouTubePlayer.PlaybackEventListener() {

        @Override
        public void onPlaying() {
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
        }

        @Override
        public void onBuffering(boolean isBuffering) {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }
    };

    private YouTubePlayer.PlayerStateChangeListener eventListener = new YouTubePlayer.PlayerStateChangeListener() {

        @Override
        public void onLoading() {
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
        }

        @Override
        public void onLoaded(String loadedVideoId) {
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
        }
    };

    private YouTubePlayer.OnFullscreenListener fullscreenListener = new YouTubePlayer.OnFullscreenListener() {

        @Override
        public void onFullscreen(boolean isFullscreen) {
        }
    };

    private InterstitialAd interstitialAd;

    /**
     * An ad that has not loaded yet is neither shown nor retried.
     */
    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * On failure nothing is shown or reported, and the screen keeps the empty player view.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        // The player opens straight into full screen rather than embedded in the layout.
        player.setFullscreen(true);
        this.youTubePlayer = player;
        player.setPlayerStateChangeListener(eventListener);
        player.setPlaybackEventListener(controlListener);
        player.setOnFullscreenListener(fullscreenListener);
        // A restored player already holds its earlier video, so loading again would restart it.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The status and navigation bar colour setters exist from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.player);
        youTubeView.initialize(GlobalApp.apiKey, this);

        // onInitializationSuccess passes this value to loadVideo.
        videoId = this.getIntent().getStringExtra("video_id");

        // Prepare the interstitial ad
        interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from the live_kirtan_interstitial string resource, and the request
        // registers the same test device id as the list screen.
        interstitialAd.setAdUnitId(getString(R.string.live_kirtan_interstitial));
        AdRequest interstitialRequest = new AdRequest.Builder().addTestDevice("056F63EAD8EA5376DAD3918D327D825C").build();
        interstitialAd.loadAd(interstitialRequest);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished first, so a loaded ad appears as this screen closes.
        super.onBackPressed();
        showInterstitial();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
