package sikh.studio.punjabiradio;

import java.util.List;

/**
 * Receives what a PlaybackTask reads from a stream, through MetadataHandler on the thread that
 * started it.
 */
public interface MetadataListener {

    /** A StreamTitle from the stream's metadata blocks. */
    void onNowPlaying(String station, String text);

    /** The icy-name, icy-description, icy-br, icy-genre and ice-audio-info header values. */
    void onTrackInfo(String station, List<String> name, List<String> description, List<String> bitrate, List<String> genre, List<String> audioInfo);
}
