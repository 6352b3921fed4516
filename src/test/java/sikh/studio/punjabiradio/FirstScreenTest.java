/*
 * Checks that the six entries of the first screen each start their own activity in list order, and
 * that the last passes ChannelsListActivity.FACEBOOK_PAGE_URL as extra link.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstScreenTest extends ServerTestBase {

    @Test
    public void eachEntryOpensItsSection() {
        FirstScreen screen = Robolectric.buildActivity(FirstScreen.class).setup().get();
        ListView list = screen.findViewById(R.id.lv);
        Class<?>[] expected = {ChannelsListActivity.class, RecordedKirtanActivity.class, DailyRoutineGoldenTemple.class,
                DailyUpdatesActivity.class, VideosListActivity.class, FacebookPageActivity.class};
        assertEquals(expected.length, list.getCount());
        for (int i = 0; i < expected.length; i++) {
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity consumes the intent, so each pass reads only the one its own
            // click started.
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(expected[i].getName(), next.getComponent().getClassName());
            if (i == expected.length - 1) {
                assertEquals(ChannelsListActivity.FACEBOOK_PAGE_URL, next.getStringExtra("link"));
            }
        }
    }
}
