// Stand-in for ExoPlayer r2's trackselection.TrackSelectionArray (not served in a version that fits
// this code): only the type named in ExoPlayer.EventListener.onTracksChanged; never reported here.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
