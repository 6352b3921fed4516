/*
 * Exercises the toolbar menu, search box, navigation drawer and pushed-message dialogs of
 * ChannelsListActivity. It reuses open, row and text from ChannelsListActivityTest, so each test
 * starts from the loaded twelve-channel list. Dialogs are reached as ShadowDialog's latest dialog.
 * press clicks a button and then idles the main looper, so the handler's intents, toasts or
 * reloads exist before the assertions run. Several tests open the activity more than once because
 * the prompts depend on preferences that the previous start wrote, such as the pushed message in
 * mp and the launch count in rate_app.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sikh.studio.punjabiradio.ChannelsListActivityTest.open;
import static sikh.studio.punjabiradio.ChannelsListActivityTest.row;
import static sikh.studio.punjabiradio.ChannelsListActivityTest.text;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChannelsListMenuTest extends ServerTestBase {

    /**
     * The app's own store listing; both the new-version dialog and the share text must point to
     * it.
     */
    static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=sikh.studio.punjabiradio";

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest alert; its handler runs on the main looper. */
    private static void press(int button) {
        latestAlert().getButton(button).performClick();
        // The button handler's work is posted to the main looper, so idling here makes a started
        // activity or toast readable as soon as press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Menu drawer(ChannelsListActivity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void categoryDialogFiltersTheListAndAllChannelsRestoresIt() throws Exception {
        ChannelsListActivity a = open(null, 12).get();
        RecyclerView list = a.findViewById(R.id.rv);
        // The categories grid holds eight entries with All Channels at position 0; position 2,
        // Gurdwara Live, narrows the twelve rows to the three in that category.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.categories));
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv1);
        assertEquals(8, grid.getCount());
        assertEquals("Gurdwara Live", text(grid.getAdapter().getView(2, null, grid), R.id.tvCategoryName));
        shadowOf(grid).performItemClick(2);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals("Gurdwara Live", text(row(a, i), R.id.tvCategory));
        }

        a.onOptionsItemSelected(new RoboMenuItem(R.id.categories));
        grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv1);
        assertEquals("All Channels", text(grid.getAdapter().getView(0, null, grid), R.id.tvCategoryName));
        // Choosing All Channels brings the list back to all twelve rows.
        shadowOf(grid).performItemClick(0);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void searchFiltersByNameOrAddressIgnoringCase() throws Exception {
        ChannelsListActivity a = open(null, 12).get();
        RecyclerView list = a.findViewById(R.id.rv);
        Toolbar toolbar = a.findViewById(R.id.app_bar);
        // The search box is the action view of the toolbar's search_channel item.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_channel).getActionView();
        // Filtering on its worker thread leaves the shown rows to publishResults on the main thread.
        Filter filter = ((RadioStationAdapter) list.getAdapter()).getFilter();
        // getMethod finds performFiltering on the filter's own class, so that class declares it
        // public; the unchanged count of 12 shows it leaves the adapter's rows alone.
        filter.getClass().getMethod("performFiltering", CharSequence.class).invoke(filter, "KIRTAN");
        assertEquals(12, list.getAdapter().getItemCount());

        // Matching ignores case and checks both name and address: KIRTAN finds two names, and
        // canada finds three rows by their address text.
        search.setQuery("KIRTAN", false);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Kirtan Radio One", text(row(a, 0), R.id.tvChannelName));
        assertEquals("Gurbani Kirtan Radio", text(row(a, 1), R.id.tvChannelName));

        search.setQuery("canada", false);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Surrey, Canada  (Live)", text(row(a, 0), R.id.tvChannelDescription));

        search.setQuery("", false);
        // An empty query restores all twelve rows.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void pushedRefreshAndNewVersionMessagesShowTheirDialogOnce() throws Exception {
        open(null, 12);
        SharedPreferences mp = app.getSharedPreferences("mp", 0);
        // A pushed message sits in mp under title and message. The next start shows the message
        // with a prompt added, REFRESH_LIST asking to reload and NEW_VERSION to update, and
        // removes both keys so it shows once.
        mp.edit().putString("title", "REFRESH_LIST").putString("message", "New channels.").commit();
        open(null, 12);
        assertEquals("New channels. Press OK to update now.", message(latestAlert()));
        assertNull(mp.getString("title", null));
        assertNull(mp.getString("message", null));
        // The reset keeps an earlier Done !! toast from satisfying the wait below.
        ShadowToast.reset();
        // OK on the refresh dialog starts a fetch that ends in the Done !! toast.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Done !!".equals(ShadowToast.getTextOfLatestToast()));

        mp.edit().putString("title", "NEW_VERSION").putString("message", "Version 2 is out.").commit();
        ChannelsListActivity a = open(null, 12).get();
        assertEquals("Version 2 is out. Press YES to update now.", message(latestAlert()));
        // YES on the new-version dialog opens the store listing with a VIEW intent.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());

        // With both keys gone, a further start shows no dialog; the reset keeps an earlier dialog
        // from being read as the latest.
        ShadowDialog.reset();
        open(null, 12);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutShareAndEmailFromTheDrawer() throws Exception {
        ChannelsListActivity a = open(null, 12).get();
        // navigation_item_7 opens the about dialog with the version name; navigation_item_8 shares
        // through a chooser whose text contains the store listing.
        drawer(a).performIdentifierAction(R.id.navigation_item_7, 0);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.tvVersionName);
        assertEquals("Current Version 1.0", version.getText().toString());

        drawer(a).performIdentifierAction(R.id.navigation_item_8, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_PAGE));

        drawer(a).performIdentifierAction(R.id.email_us, 0);
        // The email item asks first; only the positive button starts the SENDTO mail intent.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@radio-app.example", mail.getDataString());
    }

    @Test
    public void locationOpensMapsOnlyForLiveChannels() throws Exception {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // Registering a maps activity with a VIEW filter for https lets the package manager
        // resolve the intent that the location button aims at that package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
        ChannelsListActivity a = open(null, 12).get();

        // Row 0 is a live channel with a coloured icon. After confirming, the map query is the
        // channel name and place with spaces turned into plus signs.
        ImageView live = row(a, 0).findViewById(R.id.ibt_loc);
        assertEquals(R.drawable.ic_location, shadowOf(live.getDrawable()).getCreatedFromResId());
        live.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertEquals("https://www.google.com/maps/search/?api=1&query=Sri+Harmandir+Sahib+16kbps+Amritsar,+India", map.getDataString());

        ShadowDialog.reset();
        // Row 5 is not live: it has the grey icon, only toasts, and shows no dialog.
        ImageView radio = row(a, 5).findViewById(R.id.ibt_loc);
        assertEquals(R.drawable.ic_location_grey, shadowOf(radio.getDrawable()).getCreatedFromResId());
        radio.performClick();
        assertEquals("Location is not available !!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherAppsShowsTheStoreAndFacebookOpensThePage() throws Exception {
        ChannelsListActivity a = open(null, 12).get();
        // navigation_item_6 starts OtherAppsActivity, which loads the developer's store page in
        // its WebView; navigation_item_5 opens FACEBOOK_PAGE_URL with a VIEW intent.
        drawer(a).performIdentifierAction(R.id.navigation_item_6, 0);
        Intent other = shadowOf(a).getNextStartedActivity();
        assertEquals(OtherAppsActivity.class.getName(), other.getComponent().getClassName());
        OtherAppsActivity store = Robolectric.buildActivity(OtherAppsActivity.class, other).setup().get();
        WebView page = store.findViewById(R.id.wvnewsdetails);
        assertEquals("https://play.google.com/store/apps/developer?id=Sikh+Studio", shadowOf(page).getLastLoadedUrl());

        drawer(a).performIdentifierAction(R.id.navigation_item_5, 0);
        Intent facebook = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals(ChannelsListActivity.FACEBOOK_PAGE_URL, facebook.getDataString());
    }

    @Test
    public void ratePromptFromTheFifthLaunchUntilNoThanks() throws Exception {
        SharedPreferences rate = app.getSharedPreferences("rate_app", 0);
        // launch_count rises by one per start. From 3, the first open makes 4 and shows nothing,
        // and the next makes 5 and shows the rate prompt.
        rate.edit().putLong("launch_count", 3).commit();
        open(null, 12);
        assertEquals(4, rate.getLong("launch_count", 0));
        assertNull(ShadowDialog.getLatestDialog());

        open(null, 12);
        assertEquals("If you enjoy using Punjabi Radio, Please take a moment to rate this app.", message(latestAlert()));
        // The negative button stops the prompt for every later start, as the third open shows.
        press(DialogInterface.BUTTON_NEGATIVE);

        ShadowDialog.reset();
        open(null, 12);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
