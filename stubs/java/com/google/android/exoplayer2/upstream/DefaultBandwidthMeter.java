// Stand-in for ExoPlayer r2's upstream.DefaultBandwidthMeter (not served in a version that fits this
// code): loading is done by android.media.MediaPlayer, so there is nothing to measure.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {

    public DefaultBandwidthMeter() {
    }
}
