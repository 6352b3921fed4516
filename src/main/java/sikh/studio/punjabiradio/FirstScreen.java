/*
 * Shows the home list from the home_entries string array and, when an entry is tapped, opens the
 * screen at the same index of SECTIONS. The list position is the only link between the two arrays,
 * so adding, removing or reordering an entry means changing both together. The
 * FacebookPageActivity entry also carries the page address as its "link" extra.
 */
package sikh.studio.punjabiradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: one entry for each section of the app.
 */
public class FirstScreen extends AppCompatActivity {

    /** The screens the entries open, in the order of R.array.home_entries. */
    static final Class<?>[] SECTIONS = {ChannelsListActivity.class, RecordedKirtanActivity.class,
            DailyRoutineGoldenTemple.class, DailyUpdatesActivity.class, VideosListActivity.class,
            FacebookPageActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));

        ListView listView = (ListView) findViewById(R.id.lv);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_entries)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the third entry, position 2, opens DailyRoutineGoldenTemple.
                Intent intent = new Intent(FirstScreen.this, SECTIONS[i]);
                if (SECTIONS[i] == FacebookPageActivity.class) {
                    // FacebookPageActivity reads the page to show from this "link" extra, as
                    // OtherAppsActivity's use of the same extra also shows.
                    intent.putExtra("link", ChannelsListActivity.FACEBOOK_PAGE_URL);
                }
                startActivity(intent);
            }
        });
    }
}
