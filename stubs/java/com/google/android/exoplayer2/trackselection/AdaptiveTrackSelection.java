// Stand-in for ExoPlayer r2's trackselection.AdaptiveTrackSelection (not served in a version that
// fits this code): only its Factory, which DefaultTrackSelector takes; MediaPlayer picks the tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
