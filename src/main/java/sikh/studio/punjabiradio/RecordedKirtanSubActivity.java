/*
 * Lists the kirtan recordings linked from one server directory page and opens the chosen one in
 * PlayerActivity. onCreate shows a blocking progress dialog and calls loadRecordings with the
 * "link" extra. A background thread then fetches the page with Jsoup and collects its .mp3
 * anchors. Back on the UI thread it dismisses the dialog, swaps the results into entries in
 * reverse order and refreshes the adapter. getView derives each row's display title and stores it
 * in the entry's title, which the click handler later passes to the player. An interstitial is
 * requested at startup and shown on back or home navigation only if it has loaded by then.
 */
package sikh.studio.punjabiradio;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RecordedKirtanSubActivity extends AppCompatActivity {

    ListView listView;
    KirtanAdapter adapter;

    ProgressDialog progressDialog;

    /**
     * Shared by the adapter, the click handler and the loader, but only changed on the UI thread:
     * in the runOnUiThread block and in getView.
     */
    ArrayList<KirtanEntry> entries = new ArrayList<>();
    /**
     * Path segment from the "link" intent extra, appended after serverUrl + "/kirtan-rec/" when
     * the page is fetched.
     */
    String link;

    private Toolbar toolbar;

    InterstitialAd interstitialAd;

    /**
     * Does nothing when no interstitial has been created or its isLoaded() check returns false, so back
     * and home navigation go ahead either way.
     */
    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Jsoup's get() blocks on the network, so the fetch runs on a plain thread. On IOException
     * found stays empty, so the list is cleared rather than left stale, and the progress dialog is
     * still dismissed because the UI step runs either way.
     */
    void loadRecordings(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Links are gathered here and handed to entries on the UI thread.
                final ArrayList<KirtanEntry> found = new ArrayList<>();
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    Document document = Jsoup.connect(GlobalApp.serverUrl + "/kirtan-rec/" + path).get();
                    String title = document.title();
                    Elements links = document.select("a[href]");
                    stringBuilder.append(title + "\n");
                    for (Element link : links) {
                        String href = link.attr("href");
                        String filename = link.text();
                        // An anchor is kept only when its visible text is not blank and its href
                        // ends in ".mp3", so a link such as "../" is skipped.
                        if (!filename.trim().isEmpty() && href.endsWith(".mp3"))
                            found.add(new KirtanEntry(href, filename, ""));
                    }
                } catch (IOException ioe) {
                    stringBuilder.append("Error : ").append(ioe.getMessage()).append("\n");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        entries.clear();
                        entries.addAll(found);
                        // The list shows the page's links from last to first.
                        Collections.reverse(entries);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Inflates a new row on every getView call and ignores the recycled view passed in.
     */
    class KirtanAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View itemView = inflater.inflate(R.layout.layout2, viewGroup, false);
            TextView textView = (TextView) itemView.findViewById(R.id.tv2);
            TextView textView1 = (TextView) itemView.findViewById(R.id.tv3);
            // For link text beginning "recorded", the 8-character prefix is dropped and anything
            // from "(" on is cut. Characters 0-1 of what remains become the day, 2-3 the month
            // number and 4 onward the year. A month of "08" indexes monthName to "Aug".
            if (entries.get(i).fileName.startsWith("recorded")) {
                String filename = entries.get(i).fileName.substring(8);
                if (filename.contains("("))
                    filename = filename.substring(0, filename.indexOf("("));
                String day = filename.substring(0, 2);
                String year = filename.substring(4);
                int mon = Integer.parseInt(filename.substring(2, 4));
                // Index 0 is blank so month numbers 1 to 12 index the array directly.
                String[] monthName = {"", "Jan", "Feb", "Mar", "Apr",
                        "May", "Jun", "Jul", "Aug", "Sep",
                        "Oct", "Nov", "Dec"};
                textView.setText("Recording - " + monthName[mon] + " " + day + ", " + year);
                // Written back because the click handler reads title from the entry. Until a row
                // has been drawn, its title is the empty string given by loadRecordings.
                entries.get(i).title = "Recording - " + monthName[mon] + " " + day + ", " + year;
            } else {
                textView.setText(entries.get(i).fileName);
                entries.get(i).title = entries.get(i).fileName;
            }
            textView1.setText("Sri Harmandir Sahib, Amritsar");
            return itemView;
        }
    }

    /**
     * Sends the fixed promotional text through the system chooser as plain text, with the send_to
     * string as the chooser label.
     */
    public void shareApp() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        String shareBody = "*Punjabi Radio Android App (3Mb)*\n\nCollaboration of 150 Gurbani Stations. Listen/Record Live Gurbani Kirtan from different Gurdwaras around the world.\n\n*Sri Harmandir Sahib LIVE*\n\nClick on this link to install Punjabi Radio App https://play.google.com/store/apps/details?id=sikh.studio.punjabiradio";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Punjabi Radio App");
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_to)));
    }

    /**
     * Called at the end of onCreate. Until the ad finishes loading, showInterstitial does nothing.
     */
    public void loadAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.live_kirtan_interstitial));
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("056F63EAD8EA5376DAD3918D327D825C").build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // The interstitial is shown first; the activity still closes through super.onBackPressed.
        showInterstitial();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_kirtan_sub);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Utils.setupActionBar(this, "Recorded Kirtan Sri Harmandir  Sahib", false, false);

        AdView admob = (AdView) findViewById(R.id.admob);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("056F63EAD8EA5376DAD3918D327D825C")
                .build();
        admob.loadAd(adRequest);

        listView = (ListView) findViewById(R.id.lv1);

        adapter = new KirtanAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getBaseContext(), PlayerActivity.class);
                // The stored href is a path on the server.
                intent.putExtra("url", GlobalApp.serverUrl + entries.get(i).url);
                // Title as last set by getView for this row.
                intent.putExtra("title", entries.get(i).title);
                intent.putExtra("desc", "Sri Harmandir Sahib Ji, Amritsar");
                intent.putExtra("is_live", false);
                startActivity(intent);
            }
        });

        link = getIntent().getStringExtra("link");

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Fetching Data");
        progressDialog.setMessage("Please wait...");
        // The dialog can't be dismissed by back or an outside touch. Its only exits are the loader
        // finishing or the Cancel button, which also closes the activity.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressDialog.dismiss();
                        RecordedKirtanSubActivity.this.finish();
                    }
                });
        // Shown before the load starts so that the loader's later dismiss always follows show.
        progressDialog.show();
        loadRecordings(link);

        loadAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation shows the interstitial if ready and finishes directly, then still falls
        // through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            showInterstitial();
            this.finish();
        } else if (item.getItemId() == R.id.share) {
            shareApp();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * url holds the raw href, fileName the anchor text, and title starts empty until the adapter
     * fills it.
     */
    class KirtanEntry {
        String url;
        String fileName;
        String title;

        public KirtanEntry(String url, String fileName, String title) {
            this.url = url;
            this.fileName = fileName;
            this.title = title;
        }
    }
}
