/*
 * Lists the .mp3 files in the "Punjabi Radio" folder on external storage, newest first, with each
 * file's duration and last-modified time. Tapping a row plays the file in PlayerActivity. A long
 * press offers Rename, Delete or Share, and each acts on the recordings entry at the pressed
 * position. onResume rebuilds the adapter and click listener and rescans the folder, so the list
 * reflects the folder each time the screen comes back to the foreground. A banner ad loads in
 * onCreate, and an interstitial is shown on back or home navigation if it has loaded.
 */
package sikh.studio.punjabiradio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class RecordingsListActivity extends AppCompatActivity {

    ListView listView;
    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11, so no offset is needed.
     */
    String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    private RecordingsAdapter adapter;
    /**
     * Rows map one to one to indexes here, and the context-menu and click handlers rely on that.
     */
    private List<RecordingEntry> recordings = new ArrayList<>();

    InterstitialAd interstitialAd;

    /**
     * Hides the standard title and shows the given text in a custom action-bar view set in the
     * WebAkharThick.ttf asset font.
     */
    private void showCustomTitle(String customTitle) {
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // inflate the custom view layout
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.custom_action_bar, null);
        // Set custom Gurbani Font
        Typeface tf = Typeface.createFromAsset(getAssets(), "WebAkharThick.ttf");
        TextView titleView = (TextView) view.findViewById(R.id.tv1);
        titleView.setTypeface(tf);
        titleView.setText(customTitle);
        // set the custom view as action bar
        getSupportActionBar().setCustomView(view);
    }

    /**
     * Shows the interstitial only if one has been created and reports loaded; otherwise navigation
     * goes ahead without it.
     */
    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.live_kirtan_interstitial));
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("056F63EAD8EA5376DAD3918D327D825C").build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Clears the list and rescans the folder. Only names ending in ".mp3" are kept. adapter must
     * already exist, which onResume arranges by creating it before this call.
     */
    void loadRecordings() {
        recordings.clear();
        File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Punjabi Radio");
        File[] files = directory.listFiles();
        // listFiles() returns null when the folder is missing or unreadable
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".mp3")) {
                    recordings.add(new RecordingEntry(file.getName(), file.getPath(), file.lastModified()));
                }
            }
        }
        // compareTo puts the larger lastModified first, so the newest file ends up at the top.
        Collections.sort(recordings); // Sort based on last modified date
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        showInterstitial();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // Index into recordings of the long-pressed row; adapter positions equal list indexes.
        final int position = info.position;
        final File recordedFile;
        // Branches by the item titles added in onCreateContextMenu, since all three items share
        // the same id.
        if (menuItem.getTitle() == "Rename") {
            final String fpath = recordings.get(position).filePath;
            recordedFile = new File(fpath);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.rename_recorded_file_layout);
            dialog.setCancelable(false);
            final EditText editText = (EditText) dialog.findViewById(R.id.et_rename);
            Button rename = (Button) dialog.findViewById(R.id.bt_rename);
            Button cancel = (Button) dialog.findViewById(R.id.bt_cancel);
            editText.setText(recordings.get(position).fileName);
            rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String newname = editText.getText().toString();
                    if (!newname.equals("")) {
                        File file;
                        String temp = recordedFile.getParent();
                        // ".mp3" is appended only when missing, so "kirtan" and "kirtan.mp3" both
                        // become kirtan.mp3 in the same folder. An empty name just closes the
                        // dialog.
                        if (newname.endsWith(".mp3"))
                            file = new File(temp + File.separator + newname);
                        else
                            file = new File(temp + File.separator + newname + ".mp3");
                        // Another recording of that name is kept, and a failed rename leaves
                        // the entry as it was.
                        if (file.exists() && !file.equals(recordedFile))
                            Toast.makeText(RecordingsListActivity.this, file.getName() + " already exists", Toast.LENGTH_SHORT).show();
                        else if (!recordedFile.renameTo(file))
                            Toast.makeText(RecordingsListActivity.this, "Could not rename to " + file.getName(), Toast.LENGTH_SHORT).show();
                        else {
                            // Updates the entry in place without re-sorting; lastModified keeps
                            // its old value.
                            recordings.get(position).fileName = file.getName();
                            recordings.get(position).filePath = file.getPath();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    dialog.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // Stretches the dialog to the full screen width, with its height fitting the content.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            dialog.show();
            return true;
        } else if (menuItem.getTitle() == "Delete") {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Delete Confirmation");
            alertDialogBuilder.setMessage("Are you sure want to delete this file ?");
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Deletes the file and removes the row at the same index, so the list
                            // and the adapter stay aligned.
                            new File(recordings.get(position).filePath).delete();
                            recordings.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
            );
            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }
            );
            alertDialogBuilder.setCancelable(false);
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
            return true;
        } else if (menuItem.getTitle() == "Share") {
            // A content:// Uri that the receiving app may read, as a file:// one would throw from
            // Android 7 on.
            Uri fileUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", new File(recordings.get(position).filePath));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(shareIntent, "Share Punjabi Radio recorded file"));
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the toolbar, custom title and ads are set up here. The list, its adapter and the
        // folder scan are left to onResume so they are redone on every return.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        showCustomTitle("irkwifMg");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        AdView admob = (AdView) findViewById(R.id.admob);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("056F63EAD8EA5376DAD3918D327D825C")
                .build();
        admob.loadAd(adRequest);

        loadInterstitial();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // All three items share group 0 and the view's id, so onContextItemSelected tells them
        // apart by title alone.
        menu.add(0, v.getId(), 0, "Rename");
        menu.add(0, v.getId(), 0, "Delete");
        menu.add(0, v.getId(), 0, "Share");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showInterstitial();
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh adapter and rescan on each resume pick up files added, renamed or removed while
        // the activity was in the background.
        adapter = new RecordingsAdapter();

        listView = (ListView) findViewById(R.id.listViewRecordings);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent = new Intent(getBaseContext(), PlayerActivity.class);
                // The local file path is passed as the "url" extra, with is_live false as for
                // server recordings.
                intent.putExtra("url", recordings.get(i).filePath);
                intent.putExtra("title", recordings.get(i).fileName);
                intent.putExtra("desc", "Recorded File");
                intent.putExtra("is_live", false);
                startActivity(intent);
            }
        });

        listView.setAdapter(adapter);
        loadRecordings();
    }

    /**
     * Implements raw Comparable, so compareTo casts its argument. Collections.sort in
     * loadRecordings only ever compares RecordingEntry objects.
     */
    class RecordingEntry implements Comparable {
        String fileName;
        String filePath;
        long lastModified;


        public RecordingEntry(String fileName, String filePath, long lastmodified) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.lastModified = lastmodified;
        }

        /**
         * Newer first: for timestamps 2000 and 1000, the 2000 entry returns -1 and sorts ahead;
         * equal times return 0.
         */
        public int compareByDate(RecordingEntry e1) {
            if (this.lastModified == e1.lastModified)
                return 0;
            return this.lastModified > e1.lastModified ? -1 : 1;
        }


        @Override
        public int compareTo(Object o) {
            return this.compareByDate((RecordingEntry) o);
        }
    }

    public class RecordingsAdapter extends BaseAdapter {

        /**
         * Example: 3725000 ms gives hour 1, remainder 125000, min 2, remainder 5000, sec 5, so
         * "1:2:05". Under an hour the hour part is omitted, so 65000 ms gives "1:05". Only seconds
         * are zero-padded.
         */
        public String formatDuration(long millis) {
            String sHour = "";
            int hour, min, sec;
            hour = (int) (millis / (3600 * 1000));
            long rem = millis % (3600 * 1000);
            min = (int) (rem / (60 * 1000));
            rem = rem % (60 * 1000);
            sec = (int) (rem / 1000);
            if (hour > 0) {
                sHour = hour + ":";
            }
            return sHour + min + ":" + ((sec < 10) ? "0" + sec : sec);
        }

        @Override
        public int getCount() {
            return recordings.size();
        }

        @Override
        public Object getItem(int i) {
            return recordings.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View listItem = inflater.inflate(R.layout.single_list_item_for_recording, viewGroup, false);

            TextView tvTitle = (TextView) listItem.findViewById(R.id.tv_file_name);
            TextView tvDateTime = (TextView) listItem.findViewById(R.id.tv_date_time);
            TextView tvDuration = (TextView) listItem.findViewById(R.id.tvduration);

            // Every row draw opens the file on the UI thread to read its duration.
            MediaMetadataRetriever retrieverInfo = new MediaMetadataRetriever();
            try {
                retrieverInfo.setDataSource(recordings.get(i).filePath);
                String durationStr = retrieverInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.v("time", durationStr);
                // If the retriever cannot open the file, or the duration is missing or won't
                // parse, control goes to the catch block, which marks the row as corrupted.
                final long millSecond = Long.parseLong(durationStr);
                tvDuration.setText(formatDuration(millSecond));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(recordings.get(i).lastModified);
                // Minutes are not zero-padded, so 9 hours 5 minutes shows as "9:5" after the date.
                tvDateTime.setText(monthNames[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
            } catch (Exception e) {
                tvDuration.setText("00:00");
                tvDateTime.setText("File Corrupted !!");
                tvDateTime.setTextColor(Color.RED);
            } finally {
                // Frees the retriever's native side for every drawn row.
                try {
                    // Wrapped in its own try so that a failing release() cannot stop the row from
                    // being returned.
                    retrieverInfo.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set outside the try so the file name shows even on a row marked corrupted.
            tvTitle.setText(recordings.get(i).fileName);
            return listItem;
        }
    }
}
