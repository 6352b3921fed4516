// Stand-in for ExoPlayer r2's DefaultLoadControl (not served in a version that fits this code):
// buffering is left to android.media.MediaPlayer, so there is nothing to configure.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {

    public DefaultLoadControl() {
    }
}
