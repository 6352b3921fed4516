// Stand-in for ExoPlayer r2's ExoPlaybackException (not served in a version that fits this code):
// the error SimpleExoPlayer reports when android.media.MediaPlayer fails.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
