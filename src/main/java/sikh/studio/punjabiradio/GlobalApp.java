/*
 * Holds static fields that every screen reads directly, so values last for the life of the process
 * and any screen may replace them. The server fields are joined into request addresses, and
 * loadKeys derives the posts address and the keys from them the first time it runs.
 */
package sikh.studio.punjabiradio;

import java.util.ArrayList;

/**
 * Process-wide state shared by the screens and the player, and the server settings. The defaults
 * point at the stub server on this machine (stubs/server); a run can point them elsewhere before
 * the screens read them.
 */
public class GlobalApp {

    /** Favourites, matched by id against fav.txt. */
    static ArrayList<Channel> favouriteChannels = new ArrayList<>();
    /** Every channel, as fetched or as stored in the channels table. */
    static ArrayList<Channel> allChannels = new ArrayList<>();
    /** The channels of the selected category, which the list shows. */
    static ArrayList<Channel> categoryChannels = new ArrayList<>();

    /** A live channel's logo path, or a raagi's name for a recorded file. */
    static String selectedRaagi = "";
    /** The page address that the "Live Online Kirtan" entry carries. */
    static String liveKirtanPageUrl = "";
    static int splashShown = 0;

    /** Server base; + channelListPath the channel list, + metadataPath + query + "&" + metadataKey the metadata query. */
    static String channelServerUrl = "http://localhost:8765";
    static String metadataPath = "/metadata?q=";
    static String metadataKey = "key=local";
    static String channelListPath = "/channels";
    /** Base of /raagi_pics/ and /kirtan-rec/. */
    static String serverUrl = channelServerUrl;
    /** Base of the playlist items that VideosListActivity pages through. */
    static String playlistItemsUrl = "https://www.googleapis.com/youtube/v3/playlistItems";
    /** The stream of the one entry that the channel list shows when it can't be fetched. */
    static String fallbackStreamUrl = "http://203.0.113.10:8459/Live";

    /** The daily-updates posts address and its key. */
    static String postsUrl;
    static String postsKey;
    /** The video key and playlist id. */
    static String apiKey;
    static String playlistId;

    /**
     * Fills each key that is not set yet from the server settings above.
     */
    static void loadKeys() {
        // serverUrl took channelServerUrl's value when the class loaded, so changing
        // channelServerUrl later does not move postsUrl; serverUrl itself has to be set.
        if (postsUrl == null) postsUrl = serverUrl + "/posts";
        // The key is the text after the first '=': "key=local" gives index 3 and so "local"; with
        // no '=' indexOf gives -1 and the whole string is kept.
        if (postsKey == null) postsKey = metadataKey.substring(metadataKey.indexOf('=') + 1);
        // Each field is filled only while null, so a value set by a run or an earlier call stays,
        // and a second call changes nothing.
        if (apiKey == null) apiKey = postsKey;
        if (playlistId == null) playlistId = "kirtan";
    }
}
