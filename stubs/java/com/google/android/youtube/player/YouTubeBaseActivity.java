// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (not served in a version that
// fits this code): a plain Activity, since the stand-in player view needs no lifecycle wiring.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
