/*
 * Shows a list of radio channels that are cached in a local SQLite table and refreshed from a
 * server's JSON list on a background thread. The data lives in GlobalApp's static lists:
 * allChannels holds every channel, categoryChannels holds the subset the RecyclerView adapter
 * shows, and favouriteChannels holds those whose ids appear in fav.txt. onCreate opens the table,
 * builds the adapter and then calls loadChannels, which reads the table, filters, reloads
 * favourites and starts a fetch when the list is stale, never fetched or empty. The fetch task
 * rewrites the table and swaps allChannels on the UI thread, and taps on a row, a favourite or an
 * incoming intent's title start PlayerActivity with the channel's url, name and address. Small
 * preference files hold the daily manual-refresh count, the last fetch time and any pending
 * notification message.
 */
package sikh.studio.punjabiradio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps only per-screen state. The channel lists themselves are static in GlobalApp, so they
 * persist across instances of this activity within the process.
 */
public class ChannelsListActivity extends AppCompatActivity {

    /*********** drawer *******/
    DrawerLayout drawerLayout;
    /**
     * Its menu holds the drawer items handled in onCreate, including a Switch for the daily
     * notification setting.
     */
    NavigationView navigationView;
    /**
     * Built in onCreate and synced in onPostCreate. onOptionsItemSelected asks it first, so the
     * home button opens and closes the drawer.
     */
    ActionBarDrawerToggle drawerToggle;
    /*-------------drawer---*/

    URL channelsUrl;

    /**
     * Picks the toast text in onRequestPermissionsResult. The recordings drawer item sets it to
     * false before asking for storage permission, so that toast says to open recordings.
     */
    boolean isRecordingRequested;
    /**
     * The category picked in showCategoryDialog. loadChannels applies it again on each resume,
     * while a finished fetch shows "All Channels" without changing this field.
     */
    String selectedCategory = "All Channels";

    ArrayList<Object> placeholderItems = new ArrayList<>();

    private RecyclerView  recyclerView;
    /**
     * Wraps GlobalApp.categoryChannels itself, so filterChannels refills that list in place and
     * only has to notify this adapter.
     */
    private RadioStationAdapter channelAdapter;
    TextView errorView ;

    private RecyclerView.LayoutManager layoutManager;
    private Toolbar toolbar;

    /**
     * Set by the favourite click listener. onPause rewrites fav.txt only while this is true and
     * clears it after a successful write, so a failed write is tried again on the next pause.
     */
    boolean favouritesChanged = false;

    /**
     * Volatile because the fetch thread clears it while the UI thread reads it. It is set before
     * each fetch thread starts, so at most one fetch runs at a time.
     */
    volatile boolean isFetching = false;
    /**
     * Web address used when the page's app is not installed.
     */
    static final String FACEBOOK_PAGE_URL = "https://www.facebook.com/Example-Radio-Page-000000000000000/?ref=hl";
    /**
     * getPackageInfo throws NameNotFoundException when the checked package is absent. The catch
     * then returns a plain web intent, and otherwise the intent uses the app's page scheme with
     * the page id.
     */
    public static Intent getFacebookIntent(Context context) {
        try {
            String notification_fb_page_id = "000000000000000" ;
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + notification_fb_page_id));
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_PAGE_URL));
        }
    }

    /**
     * Replaces the default title with a custom view whose TextView uses the asset font. The font
     * is loaded from assets again on every call.
     */
    private void setActionBarTitle(String title){
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(ChannelsListActivity.this);
        // Inflating with a null parent means the layout's root layout params are not applied. The
        // action bar supplies its own when setCustomView is called.
        View customView = inflater.inflate(R.layout.custom_action_bar, null);
        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "WebAkharThick.ttf");
        TextView mTitleTextView = (TextView) customView.findViewById(R.id.tv1);
        mTitleTextView.setTypeface(myCustomFont);
        mTitleTextView.setText(title);
        getSupportActionBar().setCustomView(customView);
    }

    /**
     * Opened in onCreate before the first loadChannels. loadChannels reads it, and the fetch task
     * rewrites it from its own thread.
     */
    SQLiteDatabase database;

    /**
     * Shown for a pending "REFRESH_LIST" message. OK calls handleUpdateRequest with source 2,
     * which does not count against the daily manual-refresh limit.
     */
    void showRefreshDialog(String msg){
        if (Utils.isOnline(ChannelsListActivity.this)) {

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ChannelsListActivity.this);
            dlgAlert.setTitle("Important Message");
            dlgAlert.setMessage(msg + " Press OK to update now.");
            dlgAlert.setIcon(R.drawable.ic_info_green);

            dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Source 2 is the notification path in handleUpdateRequest's switch.
                    handleUpdateRequest(2);
                }
            });

            dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            // Not cancelable, so the user must pick OK or Cancel.
            dlgAlert.setCancelable(false);
            dlgAlert.create().show();
        } else {
            Toast.makeText(ChannelsListActivity.this, "Check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Worked out by handleUpdateRequest. The fetch task saves it to the "rs" preferences together
     * with todayDate, and only after a fetch that yields more than one channel.
     */
    int dailyCount;
    String todayDate;

    /**
     * sourceId 1 is a manual refresh that is limited per day, 2 is a notification refresh that is
     * not counted, and any other value fetches only when no date was ever saved. The count is
     * written back only by a successful fetch, so a press that fails does not use up one of the
     * day's refreshes.
     */
    void handleUpdateRequest(int sourceId){
        if (Utils.isOnline(ChannelsListActivity.this)) {
            Calendar c = Calendar.getInstance();
            int d = c.get(Calendar.DAY_OF_MONTH);
            int m = c.get(Calendar.MONTH);
            int y = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so this string is only compared for equality with the
            // saved one and is never read back as a calendar date.
            todayDate = d + "-" + m + "-" + y;
            SharedPreferences rpr = getSharedPreferences("rs", MODE_PRIVATE);
            dailyCount = rpr.getInt("count", 0);
            String previousDate = rpr.getString("date", "no");

            // A first use with no saved date always fetches, whatever the source.
            boolean shouldFetch = true;
            if(!previousDate.equals("no")){

                switch (sourceId){
                    case 1:{
                        // manual refresh press
                        if(todayDate.equals(previousDate)){
                            // The count caps manual refreshes at five per day. With the saved
                            // count at 4 a press makes it 5 and fetches, and with it at 5 the
                            // press is refused.
                            if(dailyCount < 5){
                                dailyCount++;
                            }else {
                                shouldFetch = false;
                            }
                        }else {
                            // The first manual press on a new day starts the count at 1.
                            dailyCount = 1;
                        }
                        break;
                    }
                    case 2:{
                        // push notification, not counted; on a new day today's count starts at 0
                        if(!todayDate.equals(previousDate)){
                            // On a new day the count restarts at 0, so this uncounted refresh
                            // leaves all five manual refreshes for the day. On the same day the
                            // saved count stays as it is.
                            dailyCount = 0;
                        }
                        break;
                    }
                    default:{
                        // Unknown sources never fetch once a date has been saved.
                        shouldFetch = false;
                        break;
                    }
                }

            }else {
                // No saved date means this is the first refresh, counted as 1.
                dailyCount = 1;
            }

            if(shouldFetch){
                // fetchChannelList shows its own "already fetching" toast when a fetch is still
                // running.
                fetchChannelList();
            }
        } else {
            Toast.makeText(ChannelsListActivity.this, "Check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * categoryChannels is rebuilt from allChannels on the UI thread, where the adapter reads it. "All
     * Channels" copies everything, and any other name keeps only exact category matches. The
     * adapter is then updated.
     */
    void filterChannels(final String category){
        // runOnUiThread runs the action at once when it is already on the UI thread and posts it
        // otherwise. Calls from loadChannels and from the fetch task's UI runnables therefore
        // filter straight away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GlobalApp.categoryChannels.clear();
                if(category.equals("All Channels")){
                    for(int i = 0; i< GlobalApp.allChannels.size() ; i++)
                    {
                        GlobalApp.categoryChannels.add(GlobalApp.allChannels.get(i));
                    }
                }else {
                    for(int i = 0; i< GlobalApp.allChannels.size() ; i++)
                    {
                        if(GlobalApp.allChannels.get(i).category.equals(category)) {
                            GlobalApp.categoryChannels.add(GlobalApp.allChannels.get(i));
                        }
                    }
                }
                channelAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shown for a pending "NEW_VERSION" message. YES opens this package's store listing.
     */
    void showNewVersionDialog(String msg){
        if (Utils.isOnline(ChannelsListActivity.this)) {

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ChannelsListActivity.this);
            dlgAlert.setTitle("New Update Available");
            dlgAlert.setMessage(msg + " Press YES to update now.");
            dlgAlert.setIcon(R.drawable.ic_info_green);

            dlgAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=sikh.studio.punjabiradio"));
                    // SINGLE_TOP keeps a second copy of the target activity from stacking if it is
                    // already on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });

            dlgAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            dlgAlert.setCancelable(false);
            dlgAlert.create().show();
        } else {
            Toast.makeText(ChannelsListActivity.this, "Check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads GlobalApp.favouriteChannels live, so its count and rows follow that list. Item ids are
     * simply the positions.
     */
    class FavouriteStationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return GlobalApp.favouriteChannels.size();
        }

        @Override
        public Object getItem(int position) {
            return GlobalApp.favouriteChannels.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call. The recycled view passed in is overwritten and
            // not reused.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_search_station_layout, viewGroup, false);
            CircleImageView circleImageView = (CircleImageView) view.findViewById(R.id.ivRadioChannelIcon);
            TextView tvChannelName = (TextView) view.findViewById(R.id.tvChannelName);
            TextView tvChannelDescription = (TextView) view.findViewById(R.id.tvChannelDescription);

            // The logo path is appended to the server base. Only the image load is guarded by this
            // range check.
            if(position >= 0 && position < GlobalApp.favouriteChannels.size()){
                Picasso.with(ChannelsListActivity.this.getBaseContext()).load(GlobalApp.channelServerUrl + GlobalApp.favouriteChannels.get(position).logo).error(R.drawable.channel_icon_dummy).into(circleImageView);
            }
            tvChannelName.setText(GlobalApp.favouriteChannels.get(position).name);
            // Description format is the address, two spaces and the type in parentheses.
            tvChannelDescription.setText(GlobalApp.favouriteChannels.get(position).address + "  ("+ GlobalApp.favouriteChannels.get(position).type + ")");
            return view;
        }
    }

    /**
     * An empty favourites list gives only a toast. Otherwise a dialog lists the favourites, and a
     * tap plays that channel and closes the dialog.
     */
    void showFavourites() {
        if (GlobalApp.favouriteChannels.isEmpty()) {
            Toast toast = Toast.makeText(ChannelsListActivity.this, "Favourite list is empty !", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            final Dialog dialog = new Dialog(ChannelsListActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fav_list_layout);
            ListView lvSearch = (ListView) dialog.findViewById(R.id.lvSearch);
            lvSearch.setAdapter(new FavouriteStationAdapter());
            lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


                    // The offline check comes first, so nothing is started and the dialog stays
                    // open.
                    if(!Utils.isOnline(ChannelsListActivity.this))
                    {
                        Snackbar snackbar = Snackbar.make(view, "Check your internet connection.", Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                        snackbar.show();
                        return;
                    }

                    // The "Live Online Kirtan" entry is turned away here just as in the main list
                    // and in onNewIntent.
                    if(GlobalApp.favouriteChannels.get(i).name.equals("Live Online Kirtan")){
                        Toast.makeText(ChannelsListActivity.this, "Can't play this stream.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // These are the same extras the main list click sends, but without the
                    // SINGLE_TOP flag.
                    Intent intent = new Intent(ChannelsListActivity.this.getBaseContext(), PlayerActivity.class);
                    intent.putExtra("url", GlobalApp.favouriteChannels.get(i).url);
                    intent.putExtra("title", GlobalApp.favouriteChannels.get(i).name);
                    intent.putExtra("desc", GlobalApp.favouriteChannels.get(i).address);
                    intent.putExtra("is_live", true);
                    // The channel's logo path goes into a shared static before the player starts,
                    // so it must be set before startActivity.
                    GlobalApp.selectedRaagi = GlobalApp.favouriteChannels.get(i).logo;
                    ChannelsListActivity.this.startActivity(intent);
                    dialog.dismiss();
                }
            });
            // The current window attributes are copied first, so only width and height change. The
            // dialog then fills the screen width.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            dialog.show();
        }
    }

    /**
     * Order matters here. The database is opened and the adapter built before loadChannels,
     * because loadChannels reads the table and filterChannels notifies the adapter. onNewIntent
     * runs after loadChannels so titles can be matched.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_list);

        errorView = (TextView)findViewById(R.id.tvErrorMsg);

        //* recyclerView*//

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        // Fixed size lets RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Add the default ItemDecoration (provides dividers between items)
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // Only marks the favourites as changed so that onPause rewrites fav.txt. This listener
        // does not touch favouriteChannels itself.
        RadioStationAdapter.FavoriteClickListener favoriteClickListener=new RadioStationAdapter.FavoriteClickListener()
        {
            @Override
            public void onFavoriteClick(Channel channel) {
                favouritesChanged = true;
            }
        };

        RadioStationAdapter.LocationClickListener locationClickListener = new RadioStationAdapter.LocationClickListener() {
            @Override
            public void onLocationClick(final Channel channel) {
                if(!Utils.isOnline(ChannelsListActivity.this)){
                    Toast.makeText(ChannelsListActivity.this, "Check your internet connection", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only channels whose trimmed type is exactly "Live" get a map search.
                if(!channel.type.trim().equals("Live")){
                    Toast.makeText(ChannelsListActivity.this, "Location is not available !!", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ChannelsListActivity.this);
                dlgAlert.setTitle("Gurdwara Sahib Location");
                dlgAlert.setMessage("Are you sure want to open this location on Google Maps ?");

                dlgAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Spaces in the name and address become '+', and other characters pass
                        // through unchanged. For a name "A B" and address "C D" the query becomes
                        // "A+B+C+D".
                        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + channel.name.replace(' ', '+') + "+" + channel.address.replace(' ', '+'));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // resolveActivity returns null when the maps package is not installed, so
                        // the toast shows instead of startActivity throwing
                        // ActivityNotFoundException.
                        if (mapIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(mapIntent);
                        } else {
                            Toast.makeText(ChannelsListActivity.this, "Google Maps App is required to use this feature", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dlgAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dlgAlert.setCancelable(false);
                dlgAlert.create().show();
            }
        };

        RadioStationAdapter.ItemClickListener itemClickListener = new RadioStationAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Channel channel) {
                if(!Utils.isOnline(ChannelsListActivity.this))
                {
                    Snackbar snackbar = Snackbar.make(recyclerView, "Check your internet connection.", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                    snackbar.show();
                    return;
                }
                if(channel.name.equals("Live Online Kirtan")){
                    Toast.makeText(ChannelsListActivity.this, "Can't play this stream.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ChannelsListActivity.this.getBaseContext(), PlayerActivity.class);
                // SINGLE_TOP means a tap while the player is already on top goes to that player
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("url", channel.url);
                intent.putExtra("title", channel.name);
                intent.putExtra("desc", channel.address);
                // Set before startActivity so it holds this channel's logo when the player starts.
                GlobalApp.selectedRaagi = channel.logo;
                intent.putExtra("is_live", true);
                ChannelsListActivity.this.startActivity(intent);
            }
        };

        // Inject an Adapter that provides the data to this RecyclerView
        channelAdapter = new RadioStationAdapter(getBaseContext(), GlobalApp.categoryChannels, itemClickListener, favoriteClickListener, locationClickListener);
        recyclerView.setAdapter(channelAdapter);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        setActionBarTitle("pMjwbI ryfIE");

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_opened, R.string.drawer_closed);
        // Registering the toggle as the drawer listener keeps the hamburger icon in step with the
        // drawer's open state.
        drawerLayout.setDrawerListener(drawerToggle);

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        try {
            // If the URL cannot be built, channelsUrl stays null. The fetch task's openConnection
            // then throws, and its catch block shows the fallback list.
            channelsUrl = new URL(GlobalApp.channelServerUrl + GlobalApp.channelListPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Switch is installed as the item's action view and then read back, so the listener is
        // attached to the same instance the menu shows.
        navigationView.getMenu().findItem(R.id.navigation_daily_notifications).setActionView(new Switch(this));
        final Switch notificationSwitch = (Switch)navigationView.getMenu().findItem(R.id.navigation_daily_notifications).getActionView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Notifications default to on when the preference has never been written, and each toggle
        // is committed at once.
        notificationSwitch.setChecked(prefs.getBoolean("receive_notification", true));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ChannelsListActivity.this).edit();
                editor.putBoolean("receive_notification", b);
                editor.commit();
            }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The page opens only when online, and otherwise a red snackbar is shown.
                if (menuItem.getItemId() == R.id.navigation_item_5) {
                    if(!Utils.isOnline(ChannelsListActivity.this))
                    {
                        Snackbar snackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                        snackbar.show();
                    }
                    else {
                        ChannelsListActivity.this.startActivity(ChannelsListActivity.getFacebookIntent(ChannelsListActivity.this));
                    }
                } else if (menuItem.getItemId() == R.id.navigation_fav_list) {
                    showFavourites();
                } else if (menuItem.getItemId() == R.id.navigation_recordings) {

                    // Marks this permission request as coming from the recordings item, so a later
                    // grant toast says to open recordings.
                    isRecordingRequested = false;

                    File directory = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Punjabi Radio");

                    // On API 23 and up without permission this starts a request and returns false.
                    // The item is then not checked, the drawer stays open, and the user taps again
                    // after granting.
                    boolean hasPermission = checkStoragePermission();
                    if(hasPermission){
                        if (!directory.exists()) {
                            // The folder under external storage is created before the recordings
                            // screen opens.
                            directory.mkdirs();
                        }

                        Intent intent = new Intent(ChannelsListActivity.this.getBaseContext(), RecordingsListActivity.class);
                        ChannelsListActivity.this.startActivity(intent);

                        drawerLayout.closeDrawers();
                        return true;
                    }
                    return false;
                }
                else if (menuItem.getItemId() == R.id.navigation_autoplay) {
                    Intent intent = new Intent(ChannelsListActivity.this.getBaseContext(), AutoplaySettingsActivity.class);
                    ChannelsListActivity.this.startActivity(intent);
                } else if (menuItem.getItemId() == R.id.navigation_autostop) {
                    Intent intent = new Intent(ChannelsListActivity.this.getBaseContext(), AutostopSettingsActivity.class);
                    ChannelsListActivity.this.startActivity(intent);
                } else if (menuItem.getItemId() == R.id.navigation_item_6) {
                    Intent intent = new Intent(ChannelsListActivity.this.getBaseContext(), OtherAppsActivity.class);
                    ChannelsListActivity.this.startActivity(intent);
                } else if (menuItem.getItemId() == R.id.navigation_item_7) {
                    showAboutDialog();
                } else if (menuItem.getItemId() == R.id.navigation_item_8) {
                    shareApp();
                } else if (menuItem.getItemId() == R.id.email_us) {
                    sendEmail();
                }

                // Every other item ends up here, checked, with the drawer closed.
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                return true;
            }
        });

        database = openOrCreateDatabase("db", MODE_PRIVATE, null);
        // Seven columns in the order that the fetch task's INSERT supplies them. id is not a key,
        // so each fetch clears the table before inserting.
        database.execSQL("CREATE TABLE IF NOT EXISTS channels(id INTEGER, name VARCHAR, address VARCHAR, url VARCHAR, logo VARCHAR, type VARCHAR, category VARCHAR);");

        // Called here before onResume calls it again. The isFetching flag keeps those two calls
        // from starting two fetches.
        loadChannels();

        // This runs after loadChannels, so allChannels already holds the stored list when the launch
        // intent's title is looked up.
        onNewIntent(getIntent());

        AdView mAdView = (AdView) findViewById(R.id.admob);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        RateAppHelper.rateAppIfNeeded(this);

        // A pending notification is kept in the "mp" preferences under "title" and "message". That
        // file also holds the "a" fetch timestamp.
        SharedPreferences mpr = getSharedPreferences("mp", MODE_PRIVATE);
        String notificationTitle = mpr.getString("title", null);

        if(notificationTitle!=null){

            String notificationMessage = mpr.getString("message", null);

            // Both keys are cleared before the dialog is shown, so each message appears once. A
            // title with no message is left untouched.
            if(notificationMessage!=null){
                SharedPreferences.Editor editor = mpr.edit();
                editor.putString("title", null);
                editor.putString("message", null);
                editor.commit();

                if(notificationTitle.equals("REFRESH_LIST")){
                    showRefreshDialog(notificationMessage);
                }else if(notificationTitle.equals("NEW_VERSION")){
                    showNewVersionDialog(notificationMessage);
                }
            }
        }
    }

    /*------- Toolbar menu-----*/


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search action view filters the adapter on every keystroke and on submit.
        MenuItem myActionMenuItem;
        getMenuInflater().inflate(R.menu.menu_path_list, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        myActionMenuItem = menu.findItem(R.id.search_channel);
        searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Integer.MAX_VALUE lets the expanded search box take the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                channelAdapter.getFilter().filter(query);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                channelAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    /**
     * Assigned when the options menu is created, so it is null until then.
     */
    private SearchView searchView;


    /**
     * Also called directly from onCreate with the launch intent. A title is matched against
     * allChannels by exact name, and the first playable match starts the player.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        String data = intent.getDataString();
        String title = "";

        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            try {
                // The first 48 characters are dropped and the rest is URL-decoded. Shorter data
                // throws StringIndexOutOfBoundsException, which is caught and leaves the title
                // empty, so nothing plays. If decoding fails, the title keeps the undecoded text.
                title = data.substring(48);
                title = URLDecoder.decode(title, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // getStringExtra returns null when the extra is absent, and the null check below
            // handles that.
            title = intent.getStringExtra("title");
        }

        boolean fromAutoplay = intent.getBooleanExtra("fromautoplay", false);

        if (title != null && !title.isEmpty()) {
            for (int p = 0; p < GlobalApp.allChannels.size(); p++) {
                if (GlobalApp.allChannels.get(p).name.equals(title)) {
                    if (!Utils.isOnline(ChannelsListActivity.this)) {
                        Toast toast = Toast.makeText(ChannelsListActivity.this.getBaseContext(), "Please check your internet connection !!", Toast.LENGTH_SHORT);
                        toast.show();
                        // continue goes on to look for later channels with the same name, showing
                        // the toast again for each one.
                        continue;
                    }

                    if(GlobalApp.allChannels.get(p).name.equals("Live Online Kirtan")){
                        Toast.makeText(this, "Can't play this stream.", Toast.LENGTH_SHORT).show();
                        continue;
                    }

                    Intent iPlay = new Intent(ChannelsListActivity.this.getBaseContext(), PlayerActivity.class);
                    iPlay.putExtra("url", GlobalApp.allChannels.get(p).url);
                    iPlay.putExtra("title", GlobalApp.allChannels.get(p).name);
                    iPlay.putExtra("desc", GlobalApp.allChannels.get(p).address);
                    iPlay.putExtra("is_live", true);
                    // The autoplay flag is passed on so the player can tell an autoplay start from
                    // a tap.
                    iPlay.putExtra("fromautoplay", fromAutoplay);
                    GlobalApp.selectedRaagi = GlobalApp.allChannels.get(p).logo;
                    startActivity(iPlay);
                    return;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle gets the first look, so the home button opens the drawer before the
        // switch runs.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {

            case R.id.facebookLike:
                this.startActivity(ChannelsListActivity.getFacebookIntent(ChannelsListActivity.this));
                return true;

            case R.id.email_us:
                sendEmail();
                return true;

            // The search item expands its own action view, so nothing more is done here.
            case R.id.search_channel:
                return true;

            case R.id.categories:
                showCategoryDialog();
                return true;

            case R.id.disclaimer:
                // Uses the same about layout as showAboutDialog, but keeps the dialog's default
                // width.
                final Dialog dialog2 = new Dialog(ChannelsListActivity.this);
                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog2.setContentView(R.layout.about_app);
                Button dialogButton = (Button) dialog2.findViewById(R.id.btdialog);
                TextView tvVersion = (TextView) dialog2.findViewById(R.id.tvVersionName);
                final String appName = "Current Version ";
                try {
                    String version = ChannelsListActivity.this.getBaseContext().getPackageManager().getPackageInfo(ChannelsListActivity.this.getBaseContext().getPackageName(), 0).versionName;
                    tvVersion.setText(appName + version);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.dismiss();
                    }
                });
                dialog2.setCancelable(false);
                dialog2.show();
                return true;

            case R.id.refreshlist:

                // Source 1 is the counted manual refresh.
                handleUpdateRequest(1);
                return true;

            case R.id.other_apps:
                Intent browserIntent = new Intent(ChannelsListActivity.this.getBaseContext(), OtherAppsActivity.class);
                ChannelsListActivity.this.startActivity(browserIntent);
                return true;

            case R.id.starrating:
                Intent rIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=sikh.studio.punjabiradio"));
                ChannelsListActivity.this.startActivity(rIntent);
                return true;

            case R.id.share:
                shareApp();

            default:
                return true;
        }
    }

    /*---Toolbar menu ends here-----*/

    @Override
    protected void onPause() {
        // Writes the favourite ids as one comma-wrapped line, for example ids 3 and 12 as
        // ",3,12,". loadFavourites then looks for ",id,", so id 1 does not match "12". An empty
        // list writes ",".
        super.onPause();
        if(favouritesChanged)
        {
            try {
                // MODE_PRIVATE replaces the file's old contents.
                FileOutputStream fos = openFileOutput("fav.txt", Context.MODE_PRIVATE);
                PrintWriter pw = new PrintWriter(fos);
                String sFavourites = ",";
                for (int i = 0; i < GlobalApp.favouriteChannels.size(); i++) {
                    sFavourites = sFavourites + GlobalApp.favouriteChannels.get(i).id + ",";
                }
                pw.println(sFavourites);
                pw.flush();
                pw.close();
                favouritesChanged = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after restore so the toggle icon matches the drawer's restored state.
        drawerToggle.syncState();
    }


    /**
     * Below API 23 storage permission is granted at install, so it returns true. Otherwise a
     * missing grant starts request code 1, whose answer comes in onRequestPermissionsResult.
     */
    public boolean checkStoragePermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int result = ChannelsListActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(ChannelsListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the request was interrupted, and then no toast is
                // shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(ChannelsListActivity.this, isRecordingRequested ? "Click again to start recording":"Click again to open recordings", Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads from the table on every resume and checks again whether a fetch is due.
        loadChannels();
    }

    /**
     * Rebuilds allChannels from the table, numbering the positions 1, 2, 3 and so on in the order
     * the rows are read. It then applies the current category, reloads favourites and decides
     * whether to fetch.
     */
    void loadChannels() {

        // Cleared first, so an empty table leaves allChannels empty and triggers the fetch check
        // below.
        GlobalApp.allChannels.clear();

        Cursor cursor = database.rawQuery("select * from channels", null);
        int position = 1;

        while (cursor.moveToNext()) {

            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String logo = cursor.getString(cursor.getColumnIndex("logo"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String category = cursor.getString(cursor.getColumnIndex("category"));

            // The "Live Online Kirtan" entry is never played. Its url is kept in liveKirtanPageUrl
            // instead.
            if (name.equals("Live Online Kirtan")) {
                GlobalApp.liveKirtanPageUrl = url;
            }

            GlobalApp.allChannels.add(new Channel(id, name, address, url, logo, type, position, category));

            position++;
        }
        cursor.close();

        // Filtering runs here, on the UI thread, before this method goes on to start a possible
        // fetch.
        filterChannels(selectedCategory);

        // Runs after allChannels is rebuilt, because favourites are matched against the new
        // Channel objects.
        loadFavourites();

        SharedPreferences configPr = getSharedPreferences("mp", MODE_PRIVATE);

        long currentTime = System.currentTimeMillis();

        // a difference of zero means the list was never fetched
        long savedTime = configPr.getLong("a", currentTime);

        // savedTime defaults to currentTime, so the difference is exactly 0 only when "a" has
        // never been written. "a" is stored only after a fetch whose list held at least one channel.
        long receivedDifference = currentTime - savedTime;

        // Five days is 432,000,000 ms, well within int range, so the product does not overflow
        // before widening to long. A fetch is due when that much time has passed, when nothing was
        // ever fetched or when the list is empty.
        if (receivedDifference >= 5 * 24 * 60 * 60 * 1000 || receivedDifference == 0 || GlobalApp.allChannels.isEmpty()) {
            if (Utils.isOnline(ChannelsListActivity.this)) {

                if (receivedDifference == 0) {
                    // This toast appears only on a first-ever fetch.
                    Toast.makeText(ChannelsListActivity.this, "Fetching Channel list from Server.", Toast.LENGTH_SHORT).show();
                }

                // If a fetch is already running, nothing new is started here. The busy flag is set
                // before the thread starts, so onResume right after onCreate starts no second one.
                // allChannels keeps the stored list until the fetch task replaces it.
                if (!isFetching) {
                    isFetching = true;
                    Thread t = new Thread(new ChannelFetchTask());
                    t.start();
                }
            } else if (receivedDifference == 0) {
                // Offline and never fetched: the list shows one fallback channel in memory and the
                // error view. The table is left empty.
                Toast.makeText(ChannelsListActivity.this, "Internet Connection Error / Server Down\nTry Again !!", Toast.LENGTH_SHORT).show();
                GlobalApp.allChannels.clear();
                GlobalApp.allChannels.add(new Channel(1, "XL Gurbani Kirtan 24/7", "Vancouver, Canada", GlobalApp.fallbackStreamUrl, "", "Radio", 1, "Religious"));
                errorView.setVisibility(View.VISIBLE);

                isFetching = false;
                filterChannels("All Channels");
                channelAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Reads the first line of fav.txt and keeps every channel in allChannels whose id appears
     * wrapped in commas.
     */
    void loadFavourites(){

        // When fav.txt does not exist, favouriteChannels is not touched.
        File fileReference = getFileStreamPath("fav.txt");

        if(fileReference.exists()){

            try {
                FileInputStream fis = openFileInput(fileReference.getName());
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String strLine = br.readLine();
                br.close();

                // Cleared only after the read succeeds, so a failed read keeps the old favourites.
                GlobalApp.favouriteChannels.clear();
                for (int p = 0; p < GlobalApp.allChannels.size(); p++) {
                    // Matching relies on the comma-wrapped format written in onPause. A file with
                    // no line makes readLine return null, the exception is caught, and favouriteChannels
                    // is left as it was.
                    if (strLine.contains("," + GlobalApp.allChannels.get(p).id + ",")) {
                        GlobalApp.favouriteChannels.add(GlobalApp.allChannels.get(p));
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * The eight category names are fixed here. filterChannels compares them exactly with each
     * channel's category, so a channel whose category has other spelling shows only under "All
     * Channels".
     */
    void showCategoryDialog(){

        final ArrayList<Category> categories = new ArrayList<>();
        categories.add(new Category(R.drawable.ic_radio_black, "All Channels"));
        categories.add(new Category(R.drawable.ic_radio_black, "Sri Darbar Sahib"));
        categories.add(new Category(R.drawable.ic_radio_black, "Gurdwara Live"));
        categories.add(new Category(R.drawable.ic_radio_black, "Kirtan Radio"));
        categories.add(new Category(R.drawable.ic_radio_black, "Akhand Path"));
        categories.add(new Category(R.drawable.ic_radio_black, "Gurbani Katha"));
        categories.add(new Category(R.drawable.ic_radio_black, "Waheguru Simran"));
        categories.add(new Category(R.drawable.ic_radio_black, "Punjabi Songs"));

        final Dialog dialog = new Dialog(ChannelsListActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_menu);
        GridView gvMenu = (GridView) dialog.findViewById(R.id.gv1);
        gvMenu.setAdapter(new CategoryAdapter(categories));
        gvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stored in the field so loadChannels applies the same filter on later resumes.
                selectedCategory = categories.get(i).getName();
                filterChannels(selectedCategory);
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.show();
    }

    /**
     * Shows the version name from the package manager. If that lookup fails, the TextView keeps
     * its layout text.
     */
    public void showAboutDialog() {
        final Dialog dialog = new Dialog(ChannelsListActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about_app);
        Button dialogButton = (Button) dialog.findViewById(R.id.btdialog);
        TextView tvVersion = (TextView) dialog.findViewById(R.id.tvVersionName);
        final String appName = "Current Version ";
        try {
            String version = ChannelsListActivity.this.getBaseContext().getPackageManager().getPackageInfo(ChannelsListActivity.this.getBaseContext().getPackageName(), 0).versionName;
            tvVersion.setText(appName + version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Only the button closes the dialog, since it is not cancelable.
        dialog.setCancelable(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.show();
    }

    /**
     * The chooser lets the user pick any app that accepts plain text, titled by the send_to
     * string.
     */
    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "*Punjabi Radio Android App (3Mb)*\n\nCollaboration of Punjabi Radio Stations (Gurbani Katha/Kirtan/Simaran, Talk Shows, News, Songs).\n\nClick on this link to install Punjabi Radio App https://play.google.com/store/apps/details?id=sikh.studio.punjabiradio");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Punjabi Radio App");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    /**
     * Used by the manual and notification refreshes. The flag is set on the UI thread before the
     * thread starts, so a second call only gets the "already fetching" toast.
     */
    void fetchChannelList(){
        if (!isFetching) {
            Toast.makeText(ChannelsListActivity.this, "Fetching Channels List, Please wait !!", Toast.LENGTH_SHORT).show();
            isFetching = true;
            Thread t = new Thread(new ChannelFetchTask());
            t.start();
        }else {
            Toast.makeText(ChannelsListActivity.this, "Already fetching channels list. Please wait", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the channel list, rewrites the table when the list holds at least one channel, and
     * swaps allChannels on the UI thread. On failure it shows whatever its copy holds, or the
     * single fallback channel.
     */
    class ChannelFetchTask implements Runnable {

        // The task fills its own copy of allChannels, taken on the UI thread that makes the task.
        // The copy replaces allChannels on the UI thread, so no other thread changes allChannels.
        final ArrayList<Channel> channels = new ArrayList<>(GlobalApp.allChannels);

        @Override
        public void run() {
            try {
                HttpURLConnection connection = (HttpURLConnection) channelsUrl.openConnection();

                // getResponseCode sends the request. Any status but 200 only disconnects and
                // clears the flag, with no UI change and no broadcast.
                int responseCode = connection.getResponseCode();

                if (responseCode == 200) {

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer response = new StringBuffer();
                    String output;

                    // readLine drops the line breaks, which JSON does not need.
                    while ((output = reader.readLine()) != null) {
                        response.append(output);
                    }
                    reader.close();
                    connection.disconnect();

                    String jsonString = response.toString();

                    JSONObject jObject = new JSONObject(jsonString);
                    // A missing "channels" key throws JSONException, and the task goes to the
                    // catch block.
                    JSONArray jArray = jObject.getJSONArray("channels");

                    // An empty "channels" array leaves the list as it was. An empty list then gets
                    // the fallback in the branch below.
                    if (jArray.length() > 0) {

                        channels.clear();

                        int count = 0;
                        // Every field is required. A missing one throws in the middle of the loop,
                        // after the clear above, so the catch block gets only the entries read
                        // before it.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject obj = (JSONObject) jArray.get(i);
                            int id = obj.getInt("id");
                            String name = obj.getString("name");
                            String address = obj.getString("address");
                            String url = obj.getString("url");
                            String logo = obj.getString("logo");
                            String type = obj.getString("type");
                            String category = obj.getString("category");

                            if(name.equals("Live Online Kirtan")){
                                GlobalApp.liveKirtanPageUrl = url;
                            }

                            // Positions count 1 to n in server order, the same numbering
                            // loadChannels gives to the rows it reads.
                            count++;
                            channels.add(new Channel(id, name, address, url, logo, type, count, category));
                        }
                    }

                    // The stored table and the "a" timestamp are replaced only when the list holds at
                    // least one channel. Otherwise the old rows stay, and only the in-memory list
                    // becomes the single fallback entry.
                    final boolean stored = !channels.isEmpty();
                    if(stored){
                        // The old rows are removed before inserting. A row whose insert throws is
                        // skipped and the rest are still stored.
                        database.execSQL("delete from channels");//clear database

                        for(Channel channel : channels)
                        {
                            try {
                                database.execSQL("INSERT INTO channels VALUES(?,?,?,?,?,?,?);", new Object[]{channel.id, channel.name, channel.address, channel.url, channel.logo, channel.type, channel.category});

                            } catch (Exception e) {
                            }
                        }

                        SharedPreferences configPreferences = getSharedPreferences("mp", MODE_PRIVATE);
                        SharedPreferences.Editor ed = configPreferences.edit();
                        // This timestamp is what loadChannels measures against the five-day limit.
                        ed.putLong("a", System.currentTimeMillis());
                        ed.commit();
                    }else {
                        channels.clear();
                        channels.add(new Channel(1, "XL Gurbani Kirtan 24/7", "Vancouver, Canada", GlobalApp.fallbackStreamUrl, "", "Radio", 1, "Religious"));
                    }

                    // allChannels is replaced only here on the UI thread, so the adapter never
                    // sees it change in mid-draw.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            GlobalApp.allChannels.clear();
                            GlobalApp.allChannels.addAll(channels);
                            // Favourites are rebuilt after the new list is in place, so favouriteChannels
                            // refers to the freshly created Channel objects. It matches them by id
                            // against fav.txt.
                            if(stored){
                                loadFavourites();
                            }
                            filterChannels("All Channels");
                            channelAdapter.notifyDataSetChanged();
                            // Cleared only after the new list is in place, so a fetch started
                            // afterwards copies the updated list.
                            isFetching = false;

                            // More than one channel counts as success. A list with just one
                            // channel, even one from the server and stored, shows the error view
                            // and does not save the daily refresh count.
                            if(GlobalApp.allChannels.size()>1){
                                errorView.setVisibility(View.GONE);
                                Toast.makeText(ChannelsListActivity.this, "Done !!", Toast.LENGTH_SHORT).show();
                                SharedPreferences rpr = getSharedPreferences("rs", MODE_PRIVATE);
                                SharedPreferences.Editor edrpr = rpr.edit();
                                edrpr.putString("date", todayDate);
                                edrpr.putInt("count", dailyCount);
                                edrpr.commit();
                            }else {
                                errorView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // Non-200 responses keep the current list and the table as they are.
                    connection.disconnect();
                    isFetching = false;
                }

            } catch (Exception e) {
                // When the list already held channels or an earlier step filled it, those entries
                // are kept. The fallback is added only to an empty list.
                if (channels.isEmpty()) {
                    channels.add(new Channel(1, "XL Gurbani Kirtan 24/7", "Vancouver, Canada", GlobalApp.fallbackStreamUrl, "", "Radio", 1, "Religious"));
                }

                // The caught list, partial or fallback, is shown and the error view follows its
                // size. The table and the timestamp are not changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GlobalApp.allChannels.clear();
                        GlobalApp.allChannels.addAll(channels);
                        filterChannels("All Channels");
                        errorView.setVisibility(GlobalApp.allChannels.size() > 1 ? View.GONE : View.VISIBLE);
                    }
                });

                isFetching = false;
                // Sends a "data_not_fetched" broadcast to any receiver registered for that action.
                Intent intentsend = new Intent("data_not_fetched");
                sendBroadcast(intentsend);
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks first and then opens an email app. ACTION_SENDTO with a mailto URI matches only email
     * apps, and the toast covers the case where none is installed.
     */
    public void sendEmail(){
        if (Utils.isOnline(ChannelsListActivity.this)) {

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ChannelsListActivity.this);
            dlgAlert.setTitle("Send Email");
            dlgAlert.setMessage("Press 'YES' if you want to send an email to developer of this App.");

            dlgAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:developer@radio-app.example"));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Regarding App (Punjabi Radio)");
                        ChannelsListActivity.this.startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(ChannelsListActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            dlgAlert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dlgAlert.setCancelable(false);
            dlgAlert.create().show();

        } else {
            Toast.makeText(ChannelsListActivity.this, "Check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }
}
