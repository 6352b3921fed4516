/*
 * Maps each constant to the User-Agent string PlaybackTask sends; the task looks constants up by
 * their exact name.
 */
package sikh.studio.punjabiradio;

/**
 * The player a PlaybackTask presents itself as to the stream server.
 */
public enum PlayerType {
    VLC("VLC/3.0.18 LibVLC/3.0.18"),
    WINDOWS_MEDIA_PLAYER("Windows-Media-Player/12.0.19041.1");

    final String userAgent;

    PlayerType(String userAgent) {
        this.userAgent = userAgent;
    }
}
