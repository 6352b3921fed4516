/*
 * Connects to a stream asking for inline metadata, posts the wanted ICY headers to MetadataHandler
 * in one Bundle, then reads the body as alternating audio and metadata blocks, posting each stream
 * title it finds. The handler is built in the constructor, on the starting thread, and carries
 * both kinds of message back to that thread's listener. Any failure, an unknown player type
 * included, ends the task quietly.
 */
package sikh.studio.punjabiradio;

import android.os.Bundle;
import android.os.Message;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a stream's ICY headers and metadata blocks and hands them to a MetadataHandler: the
 * headers as message 1, then each StreamTitle as message 0. It ends when its thread is
 * interrupted or the stream ends.
 */
public class PlaybackTask implements Runnable {

    private static final String[] HEADERS = {"icy-name", "icy-description", "icy-br", "icy-genre", "ice-audio-info"};

    private final String url;
    private final String playerType;
    // Made here, on the thread that calls start, as the task's own thread has no Looper.
    private final MetadataHandler handler;

    public PlaybackTask(String url, MetadataListener listener, String playerType) {
        this.url = url;
        this.playerType = playerType;
        this.handler = new MetadataHandler(url, listener);
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A server that honours this request answers with icy-metaint and puts metadata blocks
            // into the body.
            connection.setRequestProperty("Icy-MetaData", "1");
            // valueOf needs an exact constant name such as "VLC"; any other string throws before
            // anything is sent, and the catch below ends the task.
            connection.setRequestProperty("User-Agent", PlayerType.valueOf(playerType).userAgent);
            // A read that waits more than 15 seconds throws, so a stalled stream also ends the
            // task.
            connection.setReadTimeout(15000);

            Bundle headers = new Bundle();
            // Every name is handed on, empty when the stream lacks it: the listener reads each list.
            for (String name : HEADERS) {
                headers.putStringArrayList(name, new ArrayList<String>());
            }
            // Header names are matched ignoring case, as servers write them either way.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                for (String name : HEADERS) {
                    if (name.equalsIgnoreCase(header.getKey())) {
                        headers.putStringArrayList(name, new ArrayList<>(header.getValue()));
                    }
                }
            }
            Message headerMessage = handler.obtainMessage(1);
            headerMessage.setData(headers);
            handler.sendMessage(headerMessage);

            // Without the interval there are no metadata blocks to find, so only the headers are
            // ever sent.
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt == null) {
                return;
            }
            int interval = Integer.parseInt(metaInt.trim());
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] audio = new byte[interval];
            // The interrupt is checked only between blocks, so a blocked read holds the thread
            // until data comes or the timeout fires.
            while (!Thread.currentThread().isInterrupted()) {
                // Skips one interval of audio: with icy-metaint 16000, 16000 bytes are read and
                // dropped before each length byte.
                in.readFully(audio);
                // The length byte counts 16-byte units: 2 means a 32-byte block, 0 an empty block
                // that yields no title; at end of stream read gives -1, so -16.
                int length = in.read() * 16;
                if (length < 0) {
                    return;
                }
                byte[] block = new byte[length];
                in.readFully(block);
                String title = streamTitle(new String(block, StandardCharsets.UTF_8));
                if (title != null) {
                    handler.obtainMessage(0, title).sendToTarget();
                }
            }
        } catch (Exception e) {
            // The stream ended or could not be read.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The value of StreamTitle='...'; in a metadata block, or null when the block has none.
     */
    static String streamTitle(String block) {
        int start = block.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        // For "StreamTitle='Japji';StreamUrl='';" the value runs from just past the quote to the
        // first "';", giving "Japji"; "StreamTitle='';" gives an empty string, not null.
        int end = block.indexOf("';", start);
        return end < 0 ? null : block.substring(start, end);
    }
}
