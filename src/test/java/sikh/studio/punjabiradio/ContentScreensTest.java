/*
 * Checks the content screens: the daily routine list built from fixed data, the paged
 * daily-updates and videos lists fed by the stub server, the post reader, the player activity and
 * the page WebView. Lists that background work fills are swapped for MainThreadList before setup,
 * through the activity's updates or videos field. That lets each test assert that no change
 * happened off the main thread. tap sends a down and up pair at mid-height, so the ListView
 * handles a touch the way a finger's would and reaches whatever row lies there at that moment.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ContentScreensTest extends ServerTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the middle of the list as a finger would; a tapped row makes the list lay out again. */
    private static void tap(ListView list) {
        long now = SystemClock.uptimeMillis();
        // Half the height lands on a row whenever the list holds any, and x 10 stays just inside
        // the left edge.
        int y = list.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void dailyRoutineShowsEachMonthsTimesUnderTheirHeadings() {
        DailyRoutineGoldenTemple screen = Robolectric.buildActivity(DailyRoutineGoldenTemple.class).setup().get();
        ListView list = screen.findViewById(R.id.lv);
        // One row per month heading. Row 7 holds nine lines, each ending in the separator and a
        // time; for example, tv2 ends with 3:00 AM.
        assertEquals(12, list.getCount());
        String[] months = {"ਚੇਤ", "ਵੈਸਾਖ", "ਜੇਠ", "ਹਾੜ", "ਸਾਵਣ", "ਭਾਦੋਂ", "ਅੱਸੂ", "ਕੱਤਕ", "ਮੱਘਰ", "ਪੋਹ", "ਮਾਘ", "ਫੱਗਣ"};
        for (int i = 0; i < 12; i++) {
            assertEquals(months[i], text(list.getAdapter().getView(i, null, list), R.id.tv1));
        }
        View kattak = list.getAdapter().getView(7, null, list);
        String[] times = {"3:00 AM", "3:50 AM", "5:00 AM", "5:30 AM", "6:00 AM", "7:00 AM", "7:00 AM-7:15 AM", "9:30 PM", "9:45 PM"};
        int[] lines = {R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7, R.id.tv8, R.id.tv9, R.id.tv10};
        for (int i = 0; i < lines.length; i++) {
            assertTrue(text(kattak, lines[i]).endsWith(" : " + times[i]));
        }
        assertEquals("ਕਿਵਾੜ ਖੁੱਲਣ ਅਤੇ ਕੀਰਤਨ ਆਰੰਭ : 3:00 AM", text(kattak, R.id.tv2));
    }

    @Test
    public void dailyUpdatesPageOnAndOpenAPost() throws Exception {
        // Built without setup so updates can be replaced before onCreate starts the first fetch.
        ActivityController<DailyUpdatesActivity> started = Robolectric.buildActivity(DailyUpdatesActivity.class);
        MainThreadList<DailyUpdatesActivity.UpdateItem> updates = new MainThreadList<>();
        started.get().updates = updates;
        DailyUpdatesActivity screen = started.setup().get();
        ListView list = screen.findViewById(R.id.lv);
        // The stub has 25 posts at 20 per page, so next adds a page of 5; a further next stays at
        // 25 and only toasts.
        waitFor(() -> list.getCount() == 20);
        View next = screen.findViewById(R.id.next);
        next.performClick();
        waitFor(() -> list.getCount() == 25);
        assertEquals("Daily Update 25: Hukamnama Sahib", text(list.getAdapter().getView(24, null, list), R.id.tvtitle));
        next.performClick();
        assertEquals("Already at last page", ShadowToast.getTextOfLatestToast());
        assertEquals(25, list.getCount());
        // refresh empties the list; a tap before the first page is back must not meet stale rows
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The tap may meet an empty or refilling list; the test requires only that nothing fails
        // and that the first page of 20 comes back.
        tap(list);
        waitFor(() -> list.getCount() == 20);
        assertFalse(updates.changedOffMain);

        // Row 2 is the third post; its title and post id p3 go to ReadDailyUpdatesActivity, which
        // fetches the post and fills tvContent.
        shadowOf(list).performItemClick(2);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReadDailyUpdatesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Daily Update 3: Hukamnama Sahib", open.getStringExtra("title"));
        assertEquals("p3", open.getStringExtra("postid"));

        ReadDailyUpdatesActivity post = Robolectric.buildActivity(ReadDailyUpdatesActivity.class, open).setup().get();
        TextView content = post.findViewById(R.id.tvContent);
        waitFor(() -> content.getText().length() > 0);
        assertEquals("Daily Update 3: Hukamnama Sahib", text(post.findViewById(android.R.id.content), R.id.tvtitle));
        assertEquals("Hukamnama Sahib for day 3, with the meaning in English.\n\nPosted by the Punjabi Radio team.", content.getText().toString().trim());
    }

    @Test
    public void dailyUpdatesWithABadKeyReportAConnectionProblemAndClose() throws Exception {
        // A wrong postsKey makes the server refuse the first page, so the screen toasts and
        // finishes with an empty list.
        GlobalApp.postsKey = "wrong";
        DailyUpdatesActivity screen = Robolectric.buildActivity(DailyUpdatesActivity.class).setup().get();
        waitFor(screen::isFinishing);
        assertEquals("Connection problem. Please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) screen.findViewById(R.id.lv)).getCount());
    }

    @Test
    public void videosPageBothWaysAndOpenInThePlayer() throws Exception {
        ActivityController<VideosListActivity> started = Robolectric.buildActivity(VideosListActivity.class);
        MainThreadList<VideosListActivity.VideoItem> videos = new MainThreadList<>();
        started.get().videos = videos;
        VideosListActivity screen = started.setup().get();
        ListView list = screen.findViewById(R.id.lvVideos);
        View next = screen.findViewById(R.id.next), prev = screen.findViewById(R.id.prev);
        // Videos come 50 per page and the stub has 60. The second page holds 10 starting at Video
        // 51, and prev returns to Video 01.
        waitFor(() -> list.getCount() == 50);
        prev.performClick();
        assertEquals("Already at first page", ShadowToast.getTextOfLatestToast());
        next.performClick();
        waitFor(() -> list.getCount() == 10);
        assertEquals("Gurbani Kirtan Video 51", text(list.getAdapter().getView(0, null, list), R.id.tvTitle));
        next.performClick();
        assertEquals("Already at last page", ShadowToast.getTextOfLatestToast());
        prev.performClick();
        waitFor(() -> list.getCount() == 50);
        assertEquals("Gurbani Kirtan Video 01", text(list.getAdapter().getView(0, null, list), R.id.tvTitle));

        shadowOf(list).performItemClick(2);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("vid03", open.getStringExtra("video_id"));
        assertEquals("Gurbani Kirtan Video 03", open.getStringExtra("video_title"));

        // listen in on the player the activity sets up, before its init callback runs
        List<String> loaded = new ArrayList<>();
        // Only create runs here, so eventListener can be swapped before start sets up the player;
        // the proxy records the ids passed to onLoaded and returns null for every other listener
        // call.
        ActivityController<YoutubePlayerActivity> player = Robolectric.buildActivity(YoutubePlayerActivity.class, open).create();
        Field listener = YoutubePlayerActivity.class.getDeclaredField("eventListener");
        listener.setAccessible(true);
        listener.set(player.get(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{YouTubePlayer.PlayerStateChangeListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onLoaded")) loaded.add((String) args[0]);
                    return null;
                }));
        player.start().resume().visible();
        ShadowLooper.idleMainLooper();
        assertEquals("vid03", YoutubePlayerActivity.videoId);
        assertEquals(List.of("vid03"), loaded);

        // a page the server refuses leaves the list empty, and a tap on an old row finds none
        screen.baseUrl += "-revoked";
        next.performClick();
        waitFor(videos::isEmpty);
        tap(list);
        assertEquals(0, list.getCount());
        assertFalse(videos.changedOffMain);
    }

    @Test
    public void facebookPageLoadsReloadsAndCloses() {
        String link = server.base() + "/facebook-page";
        FacebookPageActivity screen = Robolectric.buildActivity(FacebookPageActivity.class,
                new Intent().putExtra("link", link)).setup().get();
        WebView web = screen.findViewById(R.id.wvnewsdetails);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // After another URL is loaded, fab reloads the link from the intent.
        web.loadUrl(server.base() + "/elsewhere");
        screen.findViewById(R.id.fab).performClick();
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // a quick page reports 100 at once; the loading dialog still goes
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // fabClose finishes the screen.
        screen.findViewById(R.id.fabClose).performClick();
        assertTrue(screen.isFinishing());
    }
}
