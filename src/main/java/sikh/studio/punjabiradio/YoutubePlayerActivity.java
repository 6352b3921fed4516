package sikh.studio.punjabiradio;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.ads.c_2;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays one video whose id comes from the "video_id" intent extra. The player view is initialised
 * with GlobalApp.apiKey, and this activity receives its callbacks.
 */
public class YoutubePlayerActivity extends com.google.android.youtube.player.b
        implements com.google.android.youtube.player.d.c{

    com.google.android.youtube.player.d youTubePlayer;
    /**
     * Static, so the id last set by any instance is the one the init callback loads.
     */
    public static String videoId;

    private com.google.android.youtube.player.d.d_2 controlListener = new com.google.android.youtube.player.d.d_2() {

        @Override
        public void a() {
        }

        @Override
        public void a(int arg0) {
        }

        @Override
        public void a(boolean arg0) {
        }

        @Override
        public void b() {
        }

        @Override
        public void c() {
        }
    };

    private com.google.android.youtube.player.d.e eventListener = new com.google.android.youtube.player.d.e() {

        @Override
        public void a() {
        }

        @Override
        public void a(com.google.android.youtube.player.d.a_2 arg0) {
        }

        @Override
        public void a(String arg0) {
        }

        @Override
        public void b() {
        }

        @Override
        public void c() {
        }

        @Override
        public void d() {
        }
    };

    private com.google.android.youtube.player.d.b fullscreenListener = new com.google.android.youtube.player.d.b() {

        @Override
        public void a(boolean arg0) {
        }
    };

    private com.google.android.gms.ads.g interstitialAd;

    private void showInterstitial() {
        // The ad is shown only if it exists and reports ready. Otherwise back just finishes the
        // activity.
        if (interstitialAd != null && interstitialAd.a()) {
            interstitialAd.b();
        }
    }

    @Override
    public void a(com.google.android.youtube.player.d.f arg0, com.google.android.youtube.player.c arg1) {
    }

    @Override
    public void a(com.google.android.youtube.player.d.f provider,
                                        com.google.android.youtube.player.d player, boolean wasRestored) {
        player.a(true);
        this.youTubePlayer = player;
        player.a(eventListener);
        player.a(controlListener);
        player.a(fullscreenListener);
        // A restored player keeps its own state, so the video is loaded only on a fresh start.
        if (!wasRestored) {
            player.a(videoId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Above 20 means API 21 or later, where the status and navigation bar colour setters
        // exist.
        if (Build.VERSION.SDK_INT > 20) {
            getWindow().setStatusBarColor(Color.BLACK);
            getWindow().setNavigationBarColor((Color.BLACK));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.player);
        youTubeView.a(GlobalApp.apiKey, this);

        videoId = this.getIntent().getStringExtra("video_id");

        // Prepare the interstitial ad
        interstitialAd = new com.google.android.gms.ads.g(this);
        interstitialAd.a(getString(R.string.live_kirtan_interstitial));
        c_2 interstitialRequest = new c_2.a_2().b("05BBAAD57F309EE7703680484A607864").a();
        interstitialAd.a(interstitialRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has begun finishing the activity.
        showInterstitial();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
