// Stand-in for ExoPlayer r2's source.TrackGroupArray (not served in a version that fits this code):
// only the type named in ExoPlayer.EventListener.onTracksChanged; never reported by this stand-in.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
