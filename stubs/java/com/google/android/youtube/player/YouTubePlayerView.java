// Stand-in for the YouTube Android Player API's YouTubePlayerView (not served in a version that
// fits this code): draws nothing; initialize() posts a small YouTubePlayer that reports its events.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The success callback comes later on the main looper, never from inside this call. */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    private static final class Player implements YouTubePlayer {

        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private OnFullscreenListener fullscreenListener;
        private String videoId;
        private boolean fullscreen;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(this.videoId);
                stateListener.onVideoStarted();
            }
            if (playbackListener != null)
                playbackListener.onPlaying();
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (this.fullscreen == fullscreen)
                return;
            this.fullscreen = fullscreen;
            if (fullscreenListener != null)
                fullscreenListener.onFullscreen(fullscreen);
        }
    }
}
