// Stand-in for ExoPlayer r2's trackselection.DefaultTrackSelector (not served in a version that fits
// this code): track selection is left to android.media.MediaPlayer, so it carries nothing.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
