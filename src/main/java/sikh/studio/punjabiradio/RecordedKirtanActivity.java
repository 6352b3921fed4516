/*
 * Lists raagis from the links on the server's recordings index, fetched with Jsoup on a worker
 * thread, and filters them as the search text changes. The list object is shared with RaagiAdapter
 * and is only rewritten on the main thread, after which the adapter is told to redraw. Choosing a
 * raagi stores its name in GlobalApp.selectedRaagi and opens RecordedKirtanSubActivity with the
 * raagi's id as the "link" extra.
 */
package sikh.studio.punjabiradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * The Hazoori raagis, one per link on the server's recordings index. Tapping one opens its
 * recordings in RecordedKirtanSubActivity.
 */
public class RecordedKirtanActivity extends AppCompatActivity {

    /**
     * The same list object the adapter holds, so it is changed in place rather than replaced.
     */
    ArrayList<Raagi> raagis = new ArrayList<>();
    RaagiAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_kirtan);

        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.setupActionBar(this, "Hazoori Raagis", false, false);

        adapter = new RaagiAdapter(this, raagis, new RaagiAdapter.RaagiClickListener() {
            @Override
            public void onRaagiClick(Raagi raagi) {
                // The name travels through GlobalApp, not the intent; only the id goes into the
                // intent.
                GlobalApp.selectedRaagi = raagi.name;
                Intent intent = new Intent(RecordedKirtanActivity.this, RecordedKirtanSubActivity.class);
                intent.putExtra("link", raagi.id);
                startActivity(intent);
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        ((SearchView) findViewById(R.id.sv)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering runs on submit and on every change, so the list narrows while typing;
                // returning false leaves the SearchView's own handling in place.
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        loadRaagis();
    }

    /**
     * Reads the index page on a worker thread: each link with text is a raagi, its href the path
     * of the raagi's page.
     */
    void loadRaagis() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Results gather in a local list so the adapter's list is never touched off the
                // main thread.
                final ArrayList<Raagi> found = new ArrayList<>();
                try {
                    for (Element link : Jsoup.connect(GlobalApp.serverUrl + "/kirtan-rec/").get().select("a[href]")) {
                        // Links with blank text, such as image-only links, are skipped.
                        if (!link.text().trim().isEmpty()) {
                            found.add(new Raagi(link.attr("href"), link.text()));
                        }
                    }
                } catch (IOException e) {
                    // A failed fetch leaves found empty, which the toast below reports.
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An index with no text links also gives an empty list and the same toast;
                        // either way the old entries are cleared.
                        if (found.isEmpty()) {
                            Toast.makeText(RecordedKirtanActivity.this, "Connection problem. Please try again later", Toast.LENGTH_SHORT).show();
                        }
                        raagis.clear();
                        raagis.addAll(found);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
