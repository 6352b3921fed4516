/*
 * Lists post titles fetched as JSON from a paged web endpoint, and opens ReadDailyUpdatesActivity
 * with the chosen post's id and title. loadUpdates records the page mode, shows a blocking
 * progress dialog and starts FetchUpdatesTask on a new thread. That task reads currentUrl, stores
 * the next page token, and posts the parsed items to the UI thread, which appends them to updates,
 * refreshes UpdatesAdapter and dismisses the dialog. currentUrl, nextPageToken, pageMode and
 * progressDialog are shared between the UI thread and the worker. onCreate loads the first page,
 * the floating button fetches the next page, and the refresh item starts again from the first
 * page.
 */
package sikh.studio.punjabiradio;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyUpdatesActivity extends AppCompatActivity {

    FloatingActionButton nextButton;
    ArrayList<UpdateItem> updates = new ArrayList<>();
    ProgressDialog progressDialog;

    UpdatesAdapter adapter;
    ListView listView;

    String baseUrl;
    String currentUrl;
    /**
     * "NO_TOKEN" is a sentinel meaning there is no further page. Because it is also the starting
     * value, the next button refuses to page until a response has supplied a real token.
     */
    String nextPageToken = "NO_TOKEN";
    /**
     * Read on the UI thread after a fetch: 1 scrolls toward the end of the list, and any other
     * value scrolls to the top.
     */
    int pageMode; //0 current page 1 next page
    private Toolbar toolbar;

    /**
     * Mode 0 replaces the list and mode 1 appends to it. pageMode is set even when offline, in
     * which case only a toast appears and no request is made.
     */
    public void loadUpdates(int mode) {

        /*1. Fetch data from server (Json)
          2. Parse Json list
          3. adapter.notifyDataSetChanged();*/

        pageMode = mode;

        if (Utils.isOnline(getBaseContext())) {

            // Clearing and notifying here empties the visible list before the request starts, so a
            // refresh never shows old rows mixed in with the new page.
            if (mode == 0) {
                updates.clear();
                adapter.notifyDataSetChanged();
            }

            // The request runs off the UI thread and reads currentUrl when it starts, so callers
            // set currentUrl before calling this method.
            Thread thread = new Thread(new FetchUpdatesTask());
            thread.start();
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Fetching Data");
            progressDialog.setMessage("Please wait...");
            // The back key cannot close the dialog. Apart from a finished fetch, its only exit is
            // the Cancel button, which closes the whole screen and does not stop the worker
            // thread.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    progressDialog.dismiss();
                    finish();
                }
            });
            progressDialog.show();
        } else {
            Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends plain text through the system chooser; it does not touch the list or the fetch state.
     */
    public void shareApp() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Listen Punjabi Radio from Sri Harmandir Sahib and 100+ Online Gurbani Kirtan Radios. " +
                "Click this link to download Punjabi Radio App " +
                "https://play.google.com/store/apps/details?id=sikh.studio.punjabiradio");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Punjabi Radio Android App");
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_to)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_updates);

        listView = findViewById(R.id.lv);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Utils.setupActionBar(this, "Daily Updates", false, false);

        AdView mAdView = (AdView) findViewById(R.id.admob);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("0514F25920964ABC0B810E77EC5B53F2").build();
        mAdView.loadAd(adRequest);
        adapter = new UpdatesAdapter();
        listView.setAdapter(adapter);
        // Position i indexes updates directly, which works because the adapter maps each position
        // to the same index with no header rows. The extras are keyed "title" and "postid".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getBaseContext(), ReadDailyUpdatesActivity.class);
                intent.putExtra("title", updates.get(i).title);
                intent.putExtra("postid", updates.get(i).id);
                startActivity(intent);
            }
        });

        // loadKeys runs before postsUrl and postsKey are read on the next line.
        GlobalApp.loadKeys();
        // For example, with postsUrl U and postsKey K, baseUrl is U?key=K&maxResults=20, asking
        // for up to 20 items per page. The adapter is attached above and the URL is built here,
        // before loadUpdates(0), because loadUpdates notifies the adapter and the worker reads
        // currentUrl.
        baseUrl = GlobalApp.postsUrl + "?key=" + GlobalApp.postsKey + "&maxResults=20";
        currentUrl = baseUrl;
        nextButton = (FloatingActionButton) findViewById(R.id.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Compared with equals, so any response without nextPageToken, which resets the
                // field to the sentinel, also ends paging.
                if (nextPageToken.equals("NO_TOKEN")) {
                    Toast.makeText(DailyUpdatesActivity.this, "Already at last page", Toast.LENGTH_SHORT).show();
                } else {

                    // For example, token T gives baseUrl followed by &pageToken=T. baseUrl itself
                    // stays unchanged, so refresh can return to the first page.
                    currentUrl = baseUrl + "&pageToken=" + nextPageToken;
                    loadUpdates(1);
                }
            }
        });

        loadUpdates(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.motivational_stories, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.refresh) {
            // The reset is needed because after paging currentUrl still points at a later page;
            // mode 0 then clears the list before fetching.
            currentUrl = baseUrl;
            loadUpdates(0);
        } else if (item.getItemId() == R.id.share) {
            shareApp();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * id is passed on as the "postid" extra; title is both the row text and the "title" extra.
     */
    class UpdateItem {

        String id;
        String title;

        public UpdateItem(String id, String title) {
            this.id = id;
            this.title = title;
        }


    }

    /**
     * Reads the activity's updates list live, so its size and order are exactly what the worker's
     * UI-thread callbacks appended.
     */
    class UpdatesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return updates.size();
        }

        @Override
        public Object getItem(int i) {
            return updates.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_item_motivational_story, viewGroup, false);

            TextView tv = (TextView) view.findViewById(R.id.tvtitle);
            tv.setText(updates.get(i).title);

            return view;
        }
    }

    /**
     * Runs on a background thread, so every list and view change it makes goes through
     * runOnUiThread. nextPageToken is the one shared field it writes directly from this thread.
     */
    class FetchUpdatesTask implements Runnable {

        @Override
        public void run() {

            try {

                URL url = new URL(currentUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line = "";

                // Any status other than 200 leaves the buffer empty. An empty string fails to
                // parse as a JSONObject, which lands in the outer catch and closes the screen.
                if (connection.getResponseCode() == 200) {
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }

                }
                reader.close();
                connection.disconnect();

                JSONObject object = new JSONObject(buffer.toString());

                try {
                    // getString throws when the key is absent, so a response without a token
                    // resets nextPageToken to the sentinel. The token is updated before the items
                    // are parsed, so it changes even if the item parsing below fails.
                    nextPageToken = object.getString("nextPageToken");
                } catch (Exception e) {
                    e.printStackTrace();
                    nextPageToken = "NO_TOKEN";
                }
                final ArrayList<UpdateItem> page = new ArrayList<>();
                try {
                    JSONArray array = object.getJSONArray("items");

                    // If an item lacks title or id, getString throws partway through the loop. The
                    // items parsed before it stay in page and are still appended by the catch
                    // below; for example, a failure at index 3 keeps items 0 to 2.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject singleItem = array.getJSONObject(i);

                        String title = singleItem.getString("title");
                        String id = singleItem.getString("id");

                        // Items are gathered on this worker thread and handed to updates on the
                        // UI thread, right before the adapter is told.
                        page.add(new UpdateItem(id, title));
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updates.addAll(page);
                            adapter.notifyDataSetChanged();

                            if (pageMode == 1) {
                                // updates.size() is the index just past the last row. For example,
                                // 20 existing rows plus 20 appended gives 40, so the scroll aims
                                // at the end of the newly added page.
                                listView.smoothScrollToPosition(updates.size());
                            } else {
                                listView.smoothScrollToPosition(0);
                            }

                            progressDialog.dismiss();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any partial page is still shown alongside the toast rather than
                            // discarded.
                            updates.addAll(page);
                            adapter.notifyDataSetChanged();
                            progressDialog.dismiss();
                            Toast.makeText(DailyUpdatesActivity.this, "No data found !!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Every failure that reaches here, such as a malformed URL, a network error or a
                // body that is not a JSON object, dismisses the dialog and closes the screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DailyUpdatesActivity.this, "Connection problem. Please try again later", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        finish();
                    }
                });
                e.printStackTrace();
            }
        }

    }
}
