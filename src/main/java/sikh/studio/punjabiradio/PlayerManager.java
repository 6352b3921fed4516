/*
 * Process-wide single holder that configures and launches one background playback thread. Callers
 * chain setUrl, setListener and optionally setPlayerType on getInstance(), then call start. start
 * refuses to run without a URL, player type and listener, stops any previous thread, and runs a
 * PlaybackTask built from those values on a new thread. The running flag records whether stop
 * still has a thread to interrupt.
 */
package sikh.studio.punjabiradio;

import android.text.TextUtils;
import android.util.Log;

public class PlayerManager {

    public static final String TAG = "sikh.studio.punjabiradio.PlayerManager";
    private static PlayerManager instance = null;
    private String url;
    private MetadataListener listener;
    private Thread thread;
    private boolean running = false;
    /**
     * Defaults to the VLC type, so start needs only a URL and a listener.
     */
    private String playerType = PlayerType.VLC.toString();

    private PlayerManager() {}

    public static PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }

        return instance;
    }

    public PlayerManager setUrl(String url) {
        this.url = url;
        return this;
    }

    public PlayerManager setListener(MetadataListener listener) {
        this.listener = listener;
        return this;
    }

    public PlayerManager setPlayerType(PlayerType type) {
        this.playerType = type.toString();
        return this;
    }

    public void start() {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(playerType) || listener == null) {
            Log.e(TAG, "Error.");
            return;
        }

        // Stopping first means a second start replaces the earlier playback thread rather than
        // running beside it.
        stop();

        thread = new Thread(new PlaybackTask(url, listener, playerType));
        thread.start();
        running = true;
    }

    public void stop() {
        if (running && thread != null && !thread.isInterrupted()) {
            thread.interrupt();
            running = false;
        }
    }
}
