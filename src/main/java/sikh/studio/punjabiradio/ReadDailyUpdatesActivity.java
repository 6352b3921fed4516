/*
 * Fetches one post as JSON on a worker thread and shows its title and HTML content; until the
 * reply comes, the title from the launching intent is shown. Network work stays off the main
 * thread, and each view change is posted back with runOnUiThread, since views may only be touched
 * on the main thread.
 */
package sikh.studio.punjabiradio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Shows one daily-update post: the title from the "title" extra, and the post's HTML content
 * fetched by its "postid".
 */
public class ReadDailyUpdatesActivity extends AppCompatActivity {

    TextView titleView, contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_daily_updates);

        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.setupActionBar(this, "Daily Updates", false, false);

        titleView = (TextView) findViewById(R.id.tvtitle);
        contentView = (TextView) findViewById(R.id.tvContent);
        titleView.setText(getIntent().getStringExtra("title"));

        // Must run before postsUrl and postsKey are read, as both start null and string joining
        // would put "null" into the address.
        GlobalApp.loadKeys();
        // With postid "42" and key "local" this is postsUrl + "/42?key=local".
        final String postUrl = GlobalApp.postsUrl + "/" + getIntent().getStringExtra("postid") + "?key=" + GlobalApp.postsKey;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(postUrl).openConnection();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder buffer = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops the line breaks; putting '\n' back keeps the tokens on
                        // either side apart for the JSON parser.
                        buffer.append(line).append('\n');
                    }
                    final JSONObject post = new JSONObject(buffer.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // optString gives "" for a missing field, so a post without a title
                            // replaces the intent's title with an empty one.
                            titleView.setText(post.optString("title"));
                            contentView.setText(Html.fromHtml(post.optString("content")));
                        }
                    });
                } catch (Exception e) {
                    // Failing to connect, read or parse all end here with the same toast, and the
                    // views keep what they showed.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ReadDailyUpdatesActivity.this, "Connection problem. Please try again later", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes this screen and returns to the one below it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
