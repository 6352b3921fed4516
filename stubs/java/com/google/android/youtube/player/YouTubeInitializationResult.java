// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served in a version
// that fits this code): the outcome handed to onInitializationFailure.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR
}
