/*
 * Lists one playlist's videos fifty at a time and opens a tapped video in YoutubePlayerActivity.
 * onCreate builds a playlist-items request URL from GlobalApp's keys and loads the first page.
 * loadVideos fetches requestUrl on a worker thread, parses the JSON items into VideoItems and
 * swaps them into the videos list on the UI thread. VideosAdapter and the item click handler both
 * read that list. The worker also stores the next and previous page tokens, which the two floating
 * buttons append to the base URL. The adapter must be attached before loadVideos runs, because
 * loadVideos notifies it at once.
 */
package sikh.studio.punjabiradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideosListActivity extends AppCompatActivity {

    ListView listView;
    VideosAdapter adapter;
    /**
     * Shared by the adapter, the item click handler and loadVideos; it is changed only on the UI
     * thread.
     */
    ArrayList<VideoItem> videos = new ArrayList<>();
    ProgressBar progressBar;
    String playlistId;
    FloatingActionButton nextButton;
    FloatingActionButton prevButton;
    /**
     * baseUrl holds the first-page query; requestUrl is the URL the next loadVideos call fetches.
     */
    String baseUrl;
    String requestUrl;
    /**
     * NO_TOKEN marks that no page exists in that direction, and the buttons check for it before
     * loading. Both tokens are written from the worker thread.
     */
    String nextPageToken = "NO_TOKEN";
    String prevPageToken = "NO_TOKEN";
    private Toolbar toolbar;

    /**
     * One playlist entry: the high thumbnail URL, the video id passed to the player, and the title
     * shown in the row.
     */
    class VideoItem {
        String thumbnailUrl;
        String videoId;
        String title;

        public VideoItem(String thumbnailUrl, String videoId, String title) {
            this.thumbnailUrl = thumbnailUrl;
            this.videoId = videoId;
            this.title = title;
        }
    }

    class VideosAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they refer to different videos once another page is loaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoItem item = (VideoItem) getItem(position);
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.single_item_video, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.tvTitle);
            ImageView imageView = (ImageView) view.findViewById(R.id.ivThumbnail);
            textView.setText(item.title);
            // Picasso fills the thumbnail asynchronously after the row is returned.
            Picasso.with(parent.getContext()).load(item.thumbnailUrl).into(imageView);
            return view;
        }

    }

    /**
     * Fetches requestUrl on a background thread, replaces videos with the parsed page and updates
     * both page tokens. The list is emptied at once; the progress bar is hidden and the page shown
     * only after a 200 response. On any other status, or an exception before parsing, the bar
     * stays visible.
     */
    public void loadVideos() {
        // Emptying the list first means the screen shows no rows while the request is in flight.
        videos.clear();
        adapter.notifyDataSetChanged();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page is gathered here and replaces videos on the UI thread, so of two
                    // quick loads the later one to finish is shown whole.
                    final ArrayList<VideoItem> page = new ArrayList<>();
                    final URL url = new URL(requestUrl);
                    HttpURLConnection httpClient = (HttpURLConnection) url.openConnection();
                    // getResponseCode sends the request and waits for the status. A network
                    // failure throws here into the outer catch, which leaves the progress bar
                    // shown.
                    int status = httpClient.getResponseCode();
                    System.out.println("res code : " + status);
                    if (status == 200) {
                        // Everything works fine, let's read the stream now
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpClient.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        try {
                            // readLine drops line terminators, so one newline is appended per
                            // line. A read error keeps the text gathered so far and still parses
                            // it.
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append('\n');
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        String response = sb.toString();

                        // Parse the json object to get the playlist items
                        if (response != null) {
                            try {
                                JSONObject parentObject = new JSONObject(response);
                                try {
                                    // getString throws when the key is absent, so a missing token
                                    // becomes NO_TOKEN. A response without prevPageToken therefore
                                    // makes Prev report the first page.
                                    nextPageToken = parentObject.getString("nextPageToken");
                                } catch (Exception e) {
                                    nextPageToken = "NO_TOKEN";
                                }
                                try {
                                    prevPageToken = parentObject.getString("prevPageToken");
                                } catch (Exception e) {
                                    prevPageToken = "NO_TOKEN";
                                }
                                // A missing items array throws into the catch below and leaves
                                // page empty.
                                JSONArray parentArray = parentObject.getJSONArray("items");
                                for (int i = 0; i < parentArray.length(); i++) {
                                    // Each item is parsed in its own try, so an entry lacking any
                                    // field is skipped and the rest still appear.
                                    try {

                                        JSONObject finalObject = parentArray.getJSONObject(i);
                                        // id is only printed; the player uses
                                        // snippet.resourceId.videoId instead.
                                        String id = finalObject.getString("id");
                                        JSONObject snippet = finalObject.getJSONObject("snippet");
                                        String title = snippet.getString("title");
                                        JSONObject resourceId = snippet.getJSONObject("resourceId");
                                        String videoId = resourceId.getString("videoId");
                                        JSONObject thumbnail = snippet.getJSONObject("thumbnails");
                                        // Only the high thumbnail is used, so an item without it
                                        // is skipped.
                                        JSONObject high = thumbnail.getJSONObject("high");
                                        String thumbnailUrl = high.getString("url");
                                        page.add(new VideoItem(thumbnailUrl, videoId, title));
                                        System.out.println(title);
                                        System.out.println(id);
                                        System.out.println(thumbnailUrl);
                                        System.out.println();
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Views and the adapter's list may only be touched on the UI thread,
                            // so the swap happens there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    videos.clear();
                                    videos.addAll(page);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    // Reached for any status code, but skipped when an exception is thrown earlier
                    // in the try.
                    httpClient.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos_list);
        listView = (ListView) findViewById(R.id.lvVideos);
        adapter = new VideosAdapter();
        listView.setAdapter(adapter);
        progressBar = (ProgressBar) findViewById(R.id.pbvideoslist);
        GlobalApp.loadKeys();
        // GlobalApp.playlistId is read once loadKeys has run.
        playlistId = GlobalApp.playlistId;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Utils.isOnline(VideosListActivity.this)) {
                    Intent intent = new Intent(VideosListActivity.this, YoutubePlayerActivity.class);
                    // position indexes videos, the same list the adapter draws, so the extras
                    // match the tapped row.
                    intent.putExtra("video_id", videos.get(position).videoId);
                    intent.putExtra("video_title", videos.get(position).title);
                    startActivity(intent);
                } else {
                    Toast.makeText(VideosListActivity.this, "Check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The toolbar must be installed first, because setupActionBar and the calls below use
        // getSupportActionBar.
        setSupportActionBar(toolbar);
        // isPunjabi is true and isBold false, so the title uses the slim Punjabi asset font with a
        // bold style.
        Utils.setupActionBar(VideosListActivity.this,"rozwnw vIfIE kIrqn, s`cKMf SRI hirmMdr swihb jI",true,false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        GlobalApp.loadKeys();
        // maxResults=50 caps each page at fifty items; playlistId was taken from GlobalApp after
        // loadKeys.
        this.baseUrl = GlobalApp.playlistItemsUrl + "?part=snippet&maxResults=50&playlistId=" + playlistId + "&key=" + GlobalApp.apiKey;
        requestUrl = this.baseUrl;
        if (Utils.isOnline(this)) {
            progressBar.setVisibility(View.VISIBLE);
            loadVideos();
        } else {
            Toast.makeText(this, "Check your internet connection", Toast.LENGTH_SHORT).show();
        }

        nextButton = (FloatingActionButton) findViewById(R.id.next);
        prevButton = (FloatingActionButton) findViewById(R.id.prev);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A token is known only after a page has loaded.
                if (nextPageToken.equals("NO_TOKEN")) {
                    Toast.makeText(VideosListActivity.this, "Already at last page", Toast.LENGTH_SHORT).show();
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                // Built from baseUrl each time, so tokens never pile up: with a stored token T the
                // request is baseUrl + "&pageToken=T".
                requestUrl = baseUrl + "&pageToken=" + nextPageToken;
                loadVideos();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prevPageToken.equals("NO_TOKEN")) {
                    Toast.makeText(VideosListActivity.this, "Already at first page", Toast.LENGTH_SHORT).show();
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                requestUrl = baseUrl + "&pageToken=" + prevPageToken;
                loadVideos();
            }
        });

        AdView mAdView = (AdView) findViewById(R.id.admob);
        // The request registers a test device id before the banner is loaded.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("056F63EAD8EA5376DAD3918D327D825C").build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //handling some special actions for actionbar item click
        int id = item.getItemId();

        switch(id) {
            // Home is the up arrow enabled in onCreate; pressing it closes this screen.
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

}
