/*
 * Drives ChannelsListActivity against the stub server from ServerTestBase. It checks that the
 * channel list is fetched, drawn, stored in a table and reread, and that a single fallback channel
 * appears when no list can be had. It also covers stars, the favourites drawer item, row clicks,
 * links and daily-limited manual refresh. The static helpers open, row and text are shared with
 * ChannelsListMenuTest. open blocks until the adapter holds the expected count, so every test sees
 * a loaded list before touching rows. Tests change GlobalApp statics, and the After method puts
 * channelListPath back so later tests fetch the real list.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChannelsListActivityTest extends ServerTestBase {

    /**
     * Runs after every test, failed ones included, because channelListPath is a static on
     * GlobalApp; a test that left it at /missing or a non-JSON path would break the next test's
     * fetch.
     */
    @After
    public void restoreListPath() {
        GlobalApp.channelListPath = "/channels";
    }

    /** Starts the screen and waits until the list shows the given number of channels. */
    static ActivityController<ChannelsListActivity> open(Intent intent, int channels) throws Exception {
        // setup drives the activity through create, start and resume, so the fetch has been
        // started by the time the adapter is read; the rows may arrive later, hence the wait
        // rather than an assertion.
        ActivityController<ChannelsListActivity> c = Robolectric.buildActivity(ChannelsListActivity.class, intent).setup();
        RecyclerView rv = c.get().findViewById(R.id.rv);
        // Waits for an exact count, so passing 1 waits for the single fallback channel and 12 for
        // the whole stub list.
        waitFor(() -> rv.getAdapter().getItemCount() == channels);
        return c;
    }

    /** The row shown at the given list position. */
    static View row(ChannelsListActivity a, int position) throws Exception {
        RecyclerView rv = a.findViewById(R.id.rv);
        // RecyclerView binds holders only for rows that are laid out, so scrolling first lets a
        // far position such as 9 get a holder; it appears after the next layout pass, which the
        // wait covers.
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void goOffline() {
        // With no active network info, the app's connectivity checks see no connection for the
        // rest of the test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void channelListIsFetchedShownStoredAndReloaded() throws Exception {
        // The stub serves twelve channels; position 2 is the third, with id 3, so it shows Channel
        // No. 3 and is stored with stream URL /stream/3.
        ChannelsListActivity first = open(null, 12).get();
        View row = row(first, 2);
        assertEquals("Gurdwara Sahib Surrey", text(row, R.id.tvChannelName));
        assertEquals("Surrey, Canada  (Live)", text(row, R.id.tvChannelDescription));
        assertEquals("Channel No. 3", text(row, R.id.tvChannelNo));
        assertEquals("Gurdwara Live", text(row, R.id.tvCategory));
        ImageView logo = row.findViewById(R.id.ivRadioChannelIcon);
        // The stub's logo is 16 px wide; the error image (the launcher icon) is larger.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 16);
        assertEquals(View.GONE, first.findViewById(R.id.tvErrorMsg).getVisibility());

        // The fetched list is persisted in table channels of database db; column 0 holds the id
        // and column 3 the stream URL, as the reads below show.
        Cursor stored = app.openOrCreateDatabase("db", 0, null).rawQuery("select * from channels", null);
        assertEquals(12, stored.getCount());
        stored.moveToPosition(2);
        assertEquals(3, stored.getInt(0));
        assertEquals(server.base() + "/stream/3", stored.getString(3));
        stored.close();

        // The next start reads the table, even when the list can't be fetched.
        GlobalApp.allChannels.clear();
        GlobalApp.categoryChannels.clear();
        GlobalApp.channelListPath = "/missing";
        ActivityController<ChannelsListActivity> second = open(null, 12);
        assertEquals("Gurdwara Sahib Surrey", text(row(second.get(), 2), R.id.tvChannelName));

        // A refresh that falls due on resume and is refused by the server keeps the stored list.
        app.getSharedPreferences("mp", 0).edit().putLong("a", 1).commit();
        second.pause().resume();
        // isFetching turns false once the refresh attempt ends, so the counts below are read after
        // the failure has been handled.
        waitFor(() -> !second.get().isFetching);
        assertEquals(12, GlobalApp.allChannels.size());
        assertEquals(12, ((RecyclerView) second.get().findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    @Test
    public void fetchAndFilterChangeTheListsOnTheMainThread() throws Exception {
        // MainThreadList records any change made off the main thread; installing both before open
        // means the fetch and the category filter fill these very instances.
        MainThreadList<Channel> all = new MainThreadList<>(), shown = new MainThreadList<>();
        GlobalApp.allChannels = all;
        GlobalApp.categoryChannels = shown;
        ChannelsListActivity a = open(null, 12).get();
        waitFor(() -> !a.isFetching);
        assertFalse(all.changedOffMain);
        assertFalse(shown.changedOffMain);
    }

    @Test
    public void withoutStoredListServerErrorOrOfflineShowsTheFallback() throws Exception {
        GlobalApp.channelListPath = "/logos/1.png"; // answers 200, but not JSON
        // With nothing stored and an unparsable body, the activity falls back to one built-in
        // channel with id 1 and shows the error message.
        ChannelsListActivity broken = open(null, 1).get();
        assertEquals("XL Gurbani Kirtan 24/7", text(row(broken, 0), R.id.tvChannelName));
        waitFor(() -> broken.findViewById(R.id.tvErrorMsg).getVisibility() == View.VISIBLE);
        // Clicking ll1 of a row starts playback; the fallback channel plays from the stub's
        // /stream/1.
        row(broken, 0).findViewById(R.id.ll1).performClick();
        assertPlays(shadowOf(broken).getNextStartedActivity(), 1, "XL Gurbani Kirtan 24/7", "Vancouver, Canada");

        goOffline();
        ChannelsListActivity offline = open(null, 1).get();
        // Offline, the fallback row and the error message are both there as soon as the list holds
        // its one row, with no extra wait.
        assertEquals("XL Gurbani Kirtan 24/7", text(row(offline, 0), R.id.tvChannelName));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tvErrorMsg).getVisibility());
    }

    @Test
    public void starTogglesFavouritesWhichAreSavedAndReloaded() throws Exception {
        ActivityController<ChannelsListActivity> first = open(null, 12);
        // Row 2 holds id 3 and row 0 the first channel; starring both and then unstarring row 0
        // leaves one favourite, showing that a second click removes rather than duplicates.
        ImageView surrey = row(first.get(), 2).findViewById(R.id.ibt_fav);
        ImageView amritsar = row(first.get(), 0).findViewById(R.id.ibt_fav);
        assertEquals(R.drawable.ic_star_gray, shadowOf(surrey.getDrawable()).getCreatedFromResId());
        surrey.performClick();
        amritsar.performClick();
        assertEquals(R.drawable.ic_star_filled, shadowOf(amritsar.getDrawable()).getCreatedFromResId());
        amritsar.performClick();
        assertEquals(R.drawable.ic_star_gray, shadowOf(amritsar.getDrawable()).getCreatedFromResId());
        assertEquals(1, GlobalApp.favouriteChannels.size());
        assertEquals(3, GlobalApp.favouriteChannels.get(0).id);

        // Pausing writes the favourites to fav.txt as ids wrapped in commas, so a single favourite
        // with id 3 gives ,3,.
        first.pause();
        assertEquals(",3,", Files.readAllLines(new File(app.getFilesDir(), "fav.txt").toPath()).get(0));

        // Clearing the in-memory favourites makes the filled star on the second start depend on
        // rereading fav.txt.
        GlobalApp.favouriteChannels.clear();
        ChannelsListActivity second = open(null, 12).get();
        ImageView star = row(second, 2).findViewById(R.id.ibt_fav);
        assertEquals(R.drawable.ic_star_filled, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(3, GlobalApp.favouriteChannels.get(0).id);
    }

    @Test
    public void favouritesDrawerItemShowsToastOrDialogThatPlays() throws Exception {
        ChannelsListActivity a = open(null, 12).get();
        NavigationView drawer = a.findViewById(R.id.nav_view);
        // With no favourites the drawer item only toasts and builds no dialog.
        drawer.getMenu().performIdentifierAction(R.id.navigation_fav_list, 0);
        assertEquals("Favourite list is empty !", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        row(a, 2).findViewById(R.id.ibt_fav).performClick();
        drawer.getMenu().performIdentifierAction(R.id.navigation_fav_list, 0);
        // The favourites dialog holds its list under id lvSearch, and its getView binds the same
        // name and description fields as the main rows.
        ListView favourites = ShadowDialog.getLatestDialog().findViewById(R.id.lvSearch);
        assertEquals(1, favourites.getCount());
        View item = favourites.getAdapter().getView(0, null, favourites);
        assertEquals("Gurdwara Sahib Surrey", text(item, R.id.tvChannelName));
        assertEquals("Surrey, Canada  (Live)", text(item, R.id.tvChannelDescription));
        shadowOf(favourites).performItemClick(0);
        assertPlays(shadowOf(a).getNextStartedActivity(), 3, "Gurdwara Sahib Surrey", "Surrey, Canada");
    }

    /**
     * Checks an intent for PlayerActivity. The URL is the stub base plus /stream/ and the channel
     * id, and desc is the bare location: row text Surrey, Canada  (Live) gives Surrey, Canada.
     */
    private void assertPlays(Intent play, int id, String title, String desc) {
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(server.base() + "/stream/" + id, play.getStringExtra("url"));
        assertEquals(title, play.getStringExtra("title"));
        assertEquals(desc, play.getStringExtra("desc"));
        assertTrue(play.getBooleanExtra("is_live", false));
    }

    @Test
    public void clickingAChannelPlaysItOnlyWhenOnline() throws Exception {
        ChannelsListActivity a = open(null, 12).get();
        // Row 9 is the tenth channel, id 10.
        row(a, 9).findViewById(R.id.ll1).performClick();
        assertPlays(shadowOf(a).getNextStartedActivity(), 10, "Simran Radio", "Melbourne, Australia");

        goOffline();
        // Offline, the same click starts nothing.
        row(a, 9).findViewById(R.id.ll1).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void channelLinkAndAutoplayIntentOpenThePlayer() throws Exception {
        open(null, 12);
        // The link's last segment is the URL-encoded channel title, matched against the list the
        // earlier open left loaded; Gurbani Katha Radio resolves to id 9.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("punjabiradio://sikh.studio.punjabiradio/channel/"
                + URLEncoder.encode("Gurbani Katha Radio", "UTF-8")));
        ActivityController<ChannelsListActivity> c = Robolectric.buildActivity(ChannelsListActivity.class, link).setup();
        Intent play = shadowOf(c.get()).getNextStartedActivity();
        assertPlays(play, 9, "Gurbani Katha Radio", "Ludhiana, India");
        // A link start marks the player intent fromautoplay false, while the autoplay intent below
        // passes true through.
        assertFalse(play.getBooleanExtra("fromautoplay", true));

        Intent autoplay = new Intent(app, ChannelsListActivity.class).putExtra("title", "Simran Radio").putExtra("fromautoplay", true);
        // newIntent hands the autoplay request to the already running activity instead of creating
        // a new one.
        c.newIntent(autoplay);
        play = shadowOf(c.get()).getNextStartedActivity();
        assertPlays(play, 10, "Simran Radio", "Melbourne, Australia");
        assertTrue(play.getBooleanExtra("fromautoplay", false));

        goOffline();
        // Offline, an autoplay request starts no player and toasts the connection message instead.
        c.newIntent(autoplay);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertEquals("Please check your internet connection !!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualRefreshIsLimitedToFiveADay() throws Exception {
        ChannelsListActivity a = open(null, 12).get();
        // Preferences rs hold the number of manual refreshes under count and the date that number
        // belongs to under date.
        SharedPreferences rs = app.getSharedPreferences("rs", 0);
        for (int i = 1; i <= 5; i++) {
            a.onOptionsItemSelected(new RoboMenuItem(R.id.refreshlist));
            int count = i;
            // Each refresh raises count by one and ends with a Done !! toast; the reset lets the
            // next pass wait for a fresh toast instead of matching the previous one.
            waitFor(() -> rs.getInt("count", 0) == count && "Done !!".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
        }
        String today = rs.getString("date", null);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.refreshlist));
        // Idling the main looper runs any posted work, so a toast from a sixth refresh would
        // already be counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount()); // no "Fetching Channels List" toast
        assertEquals(5, rs.getInt("count", 0));

        // A stored date other than today resets the limit: the next refresh writes count 1 and
        // today's date back.
        rs.edit().putString("date", "1-0-2000").commit();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.refreshlist));
        waitFor(() -> rs.getInt("count", 0) == 1 && today.equals(rs.getString("date", null)));
    }
}
