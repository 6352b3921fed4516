/*
 * Sends one HTTP GET for station metadata when run. The URL joins the server base, the metadata
 * path, the caller's query, an ampersand and the metadata key, so a query "id=7" gives base + path
 * + "id=7&" + key.
 */
package sikh.studio.punjabiradio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MetadataFetchTask implements Runnable {
    String query;

    public MetadataFetchTask(String query) {
        this.query = query;
    }

    public void run() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(GlobalApp.channelServerUrl+ GlobalApp.metadataPath+ this.query + "&" + GlobalApp.metadataKey);
            conn = (HttpURLConnection) url.openConnection();
            int responseCode = conn.getResponseCode();
            // Only a 200 response is read; any other code returns without touching the body.
            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                while (true) {
                    String inputLine = in.readLine();
                    // readLine gives null at end of stream, which is the loop's only way out.
                    if (inputLine == null) {
                        return;
                    }
                    sb.append(inputLine);
                }
            }
        } catch (Exception e) {
            // Any failure, from a malformed URL to a dropped connection, is printed and not passed
            // on to the caller.
            e.printStackTrace();
        } finally {
            // Frees the connection and the stream the reader wraps, on every way out.
            if (conn != null)
                conn.disconnect();
        }
    }
}
