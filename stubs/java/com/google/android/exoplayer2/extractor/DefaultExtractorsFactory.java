// Stand-in for ExoPlayer r2's extractor.DefaultExtractorsFactory (not served in a version that fits
// this code): container parsing is left to android.media.MediaPlayer, so it carries nothing.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {

    public DefaultExtractorsFactory() {
    }
}
