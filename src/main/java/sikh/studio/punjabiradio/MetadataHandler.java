/*
 * Passes metadata messages, which may be posted from other threads, to a listener on the thread
 * whose looper this handler was built on. Each is tagged with the station name fixed at
 * construction.
 */
package sikh.studio.punjabiradio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class MetadataHandler extends Handler {
    /**
     * Held weakly so the handler does not keep the listener alive. Once the listener is collected,
     * every message is dropped.
     */
    private WeakReference<MetadataListener> listenerRef;
    private String stationName;

    public MetadataHandler(String stationName, MetadataListener listener) {
        this.stationName = stationName;
        this.listenerRef = new WeakReference<>(listener);
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        MetadataListener listener = this.listenerRef.get();
        if (listener != null) {
            switch (msg.what) {
                // For what 0, obj holds the now-playing text as a String.
                case 0:
                    listener.onNowPlaying(this.stationName, (String) msg.obj);
                    return;
                case 1:
                    // For what 1, stream header values arrive as string lists under their header
                    // names; PlaybackTask puts every name, empty when the stream lacks it.
                    Bundle b = msg.getData();
                    listener.onTrackInfo(this.stationName, b.getStringArrayList("icy-name"), b.getStringArrayList("icy-description"), b.getStringArrayList("icy-br"), b.getStringArrayList("icy-genre"), b.getStringArrayList("ice-audio-info"));
                    return;
                // Any other what value is ignored.
                default:
                    return;
            }
        }
    }
}
