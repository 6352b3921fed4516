// Stand-in for ExoPlayer r2's upstream.DefaultDataSourceFactory (not served in a version that fits
// this code): android.media.MediaPlayer opens the Uri itself, so it carries nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
    }
}
