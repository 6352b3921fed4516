// Stand-in for ExoPlayer r2's SimpleExoPlayer (not served in a version that fits this code): hands
// the work to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements ExoPlayer {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<ExoPlayer.EventListener> listeners = new ArrayList<ExoPlayer.EventListener>();
    // MediaPlayer calls back on the creating thread's looper (or the main one); errors found in
    // prepare() are posted there too, so listeners added after prepare() still hear about them.
    private final Handler handler;

    private boolean playWhenReady;
    private boolean preparing;
    private boolean prepared;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (!preparing)
                    return; // stopped or released while preparing
                preparing = false;
                prepared = true;
                if (playWhenReady)
                    mediaPlayer.start();
                reportState(STATE_READY);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                reportState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                preparing = false;
                prepared = false;
                reportError(new ExoPlaybackException("MediaPlayer error " + what + " (extra " + extra + ")", null));
                return true; // handled: no onCompletion after an error
            }
        });
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        prepared = false;
        try {
            mediaPlayer.reset(); // back to idle, so a player can be prepared again after stop()
            mediaPlayer.setDataSource(mediaSource.getUri().toString());
            mediaPlayer.prepareAsync();
            preparing = true;
        } catch (IOException e) {
            postError(e);
        } catch (IllegalStateException e) {
            postError(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!prepared)
            return; // onPrepared starts it if still wanted
        if (playWhenReady && !mediaPlayer.isPlaying())
            mediaPlayer.start();
        else if (!playWhenReady && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void stop() {
        if (prepared)
            mediaPlayer.stop();
        preparing = false;
        prepared = false;
    }

    public void release() {
        preparing = false;
        prepared = false;
        listeners.clear();
        mediaPlayer.release();
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(long positionMs) {
        if (prepared)
            mediaPlayer.seekTo((int) positionMs);
    }

    public void addListener(ExoPlayer.EventListener listener) {
        listeners.add(listener);
    }

    // Listeners may stop or release the player from inside a callback, so each report walks a copy.
    private void reportState(int playbackState) {
        for (ExoPlayer.EventListener listener : new ArrayList<ExoPlayer.EventListener>(listeners))
            listener.onPlayerStateChanged(playWhenReady, playbackState);
    }

    private void reportError(ExoPlaybackException error) {
        for (ExoPlayer.EventListener listener : new ArrayList<ExoPlayer.EventListener>(listeners))
            listener.onPlayerError(error);
    }

    private void postError(final Exception cause) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportError(new ExoPlaybackException("Could not open the media source", cause));
            }
        });
    }
}
