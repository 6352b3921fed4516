/*
 * Exercises the recorded-kirtan screens against the test server. RecordedKirtanActivity loads
 * raagis into a RecyclerView whose RaagiAdapter can filter them, and a row click stores the raagi
 * in GlobalApp.selectedRaagi and opens RecordedKirtanSubActivity with the raagi's link. That
 * screen lists the raagi's recordings in a ListView, and a click opens PlayerActivity with the
 * file URL and is_live false. GlobalApp's static fields are shared by the screens and the player,
 * so tests set them before building activities. A missing raagi page gives an empty list, and an
 * unreachable list URL gives a connection-problem toast.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class RecordedKirtanTest extends ServerTestBase {

    @Test
    public void raagiListFiltersAndOpensARaagi() throws Exception {
        RecordedKirtanActivity screen = Robolectric.buildActivity(RecordedKirtanActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv);
        // The server's list holds five raagis.
        waitFor(() -> list.getChildCount() == 5);
        // filtering runs on a worker thread; the shown list changes only when results are published
        Filter filter = ((RaagiAdapter) list.getAdapter()).getFilter();
        // performFiltering is protected, so it is reached by reflection; calling it only computes
        // results and leaves the adapter untouched.
        Method perform = filter.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
        perform.setAccessible(true);
        // Mixed case and a fragment spanning two words still match "Bhai Jagtar Singh", since
        // "jagtar singh" contains "tar si".
        perform.invoke(filter, "tAR si");
        assertEquals(5, list.getAdapter().getItemCount());

        SearchView search = screen.findViewById(R.id.sv);
        // Going through the SearchView runs the full path, including publishing results to the
        // list.
        search.setQuery("tAR si", false);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Bhai Jagtar Singh", ((TextView) list.getChildAt(0).findViewById(R.id.tv2)).getText().toString());

        list.getChildAt(0).findViewById(R.id.ll1).performClick();
        assertEquals("Bhai Jagtar Singh", GlobalApp.selectedRaagi);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(RecordedKirtanSubActivity.class.getName(), open.getComponent().getClassName());
        // The link is the raagi's path segment with a trailing slash, relative to the recordings
        // folder.
        assertEquals("bhai-jagtar-singh/", open.getStringExtra("link"));

        // An empty query restores all five rows.
        search.setQuery("", false);
        waitFor(() -> list.getChildCount() == 5);
    }

    @Test
    public void missingPagesGiveAnEmptyListAndAConnectionProblem() throws Exception {
        RecordedKirtanSubActivity unknown = Robolectric.buildActivity(RecordedKirtanSubActivity.class,
                new Intent().putExtra("link", "nobody/")).setup().get();
        // The progress dialog closing marks that loading has finished, even when nothing was
        // found.
        waitFor(() -> !unknown.progressDialog.isShowing());
        assertEquals(0, ((ListView) unknown.findViewById(R.id.lv1)).getCount());

        // Points the shared server URL at a path that fails, so the list screen built next shows
        // the toast.
        GlobalApp.serverUrl = server.base() + "/gone";
        Robolectric.buildActivity(RecordedKirtanActivity.class).setup();
        waitFor(() -> "Connection problem. Please try again later".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void raagiRecordingsAreListedAndPlayedWithTheRaagisPicture() throws Exception {
        // Set before the screens are built, since they read the raagi from GlobalApp.
        GlobalApp.selectedRaagi = "Bhai Gurpreet Singh";
        ActivityController<RecordedKirtanSubActivity> started = Robolectric.buildActivity(RecordedKirtanSubActivity.class,
                new Intent().putExtra("link", "bhai-gurpreet-singh/"));
        MainThreadList<RecordedKirtanSubActivity.KirtanEntry> entries = new MainThreadList<>();
        // Installed before setup so loading fills this list; the check below requires its
        // changedOffMain flag to stay false after loading.
        started.get().entries = entries;
        RecordedKirtanSubActivity screen = started.setup().get();
        ListView list = screen.findViewById(R.id.lv1);
        waitFor(() -> list.getCount() == 3);
        assertFalse(entries.changedOffMain);
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            titles[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv2)).getText().toString();
        }
        // The named recording comes first, then the newer dated one; dated titles come from file
        // names such as recorded05032019, which yields "Recording - Mar 05, 2019".
        assertArrayEquals(new String[]{"Bhai Gurpreet Singh - Asa Di Vaar", "Recording - Nov 12, 2020", "Recording - Mar 05, 2019"}, titles);

        shadowOf(list).performItemClick(2);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The URL joins the server base, the kirtan-rec folder, the raagi link and the file name.
        assertEquals(server.base() + "/kirtan-rec/bhai-gurpreet-singh/recorded05032019.mp3", play.getStringExtra("url"));
        assertEquals("Recording - Mar 05, 2019", play.getStringExtra("title"));
        assertFalse(play.getBooleanExtra("is_live", true));

        // a "Bhai ..." recording plays with the raagi's picture
        shadowOf(list).performItemClick(0);
        play = shadowOf(screen).getNextStartedActivity();
        assertEquals("Bhai Gurpreet Singh - Asa Di Vaar", play.getStringExtra("title"));
        // The player screen and the service are both built from the same play intent, the service
        // with action start added.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class,
                new Intent(app, PlayerService.class).setAction("start").putExtras(play)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Bhai Gurpreet Singh - Asa Di Vaar", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hazoori Raagis Recorded Kirtan", shown.extras.getString(Notification.EXTRA_TEXT));
        // send_meta makes the service send its metadata, which the player screen uses to load the
        // raagi's picture.
        service.withIntent(new Intent("send_meta")).startCommand(0, 2);
        // the stub's raagi picture is 16 px wide; the raagi_default placeholder is larger
        waitFor(() -> player.artworkView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) player.artworkView.getDrawable()).getBitmap().getWidth() == 16);
        // Stops the service so its playback thread ends before the next test.
        service.withIntent(new Intent("stop")).startCommand(0, 3);
    }
}
