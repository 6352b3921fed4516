// Stand-in for ExoPlayer r2's Timeline (not served in a version that fits this code): only the type
// named in ExoPlayer.EventListener.onTimelineChanged; this stand-in never reports a timeline.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
