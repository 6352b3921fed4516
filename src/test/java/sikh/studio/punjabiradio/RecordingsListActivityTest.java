/*
 * Tests RecordingsListActivity on a "Punjabi Radio" folder in external storage, seeded before each
 * test with three empty .mp3 files with fixed modification times and one .txt file. The screen
 * lists only the mp3 files, newest first, each row showing a duration from media metadata and the
 * modified date. Tapping a row plays its file, and a long-press menu offers Rename, Delete and
 * Share. contextItem stands in for the system menu by building an item whose menu info points at a
 * row, so the screen's onContextItemSelected decides by item title and row position.
 */
package sikh.studio.punjabiradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class RecordingsListActivityTest extends ServerTestBase {

    File dir;
    RecordingsListActivity screen;
    ListView list;

    @Before
    public void recordingsOnDisk() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "Punjabi Radio");
        dir.mkdirs();
        // The times give the order new, middle, old; notes.txt is the most recently modified yet
        // must not appear, so files are filtered by extension.
        file("old.mp3", new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 7).getTimeInMillis());
        file("new.mp3", new GregorianCalendar(2024, Calendar.DECEMBER, 31, 21, 30).getTimeInMillis());
        file("middle.mp3", new GregorianCalendar(2024, Calendar.JUNE, 1, 6, 0).getTimeInMillis());
        file("notes.txt", System.currentTimeMillis());
        // Only new.mp3 gets a duration, 3725000 ms; the other files have no metadata.
        ShadowMediaMetadataRetriever.addMetadata(new File(dir, "new.mp3").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        // Built after the files exist, so setup lists them.
        screen = Robolectric.buildActivity(RecordingsListActivity.class).setup().get();
        list = screen.findViewById(R.id.listViewRecordings);
    }

    private void file(String name, long modified) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified);
    }

    /** The long-press menu item with the given title for the row at position. */
    private void contextItem(String title, int position) {
        // The row position is used both as position and as id.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
        // getMenuInfo is overridden so the screen can read which row was long-pressed.
        RoboMenuItem item = new RoboMenuItem(list.getId()) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        item.setTitle(title);
        screen.onContextItemSelected(item);
        // Runs pending main-thread work, so dialogs and list refreshes are in place before the
        // caller checks them.
        ShadowLooper.idleMainLooper();
    }

    private String[] shownNames() {
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            // Builds each row view fresh from the adapter instead of reading on-screen children.
            names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_file_name)).getText().toString();
        }
        return names;
    }

    @Test
    public void tappingARecordingPlaysItsFile() {
        assertArrayEquals(new String[]{"new.mp3", "middle.mp3", "old.mp3"}, shownNames());
        View newest = list.getAdapter().getView(0, null, list);
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, shown as "1:2:05": hours and minutes
        // unpadded, seconds two digits.
        assertEquals("1:2:05", ((TextView) newest.findViewById(R.id.tvduration)).getText().toString());
        assertEquals("Dec 31, 2024 21:30", ((TextView) newest.findViewById(R.id.tv_date_time)).getText().toString());
        View unreadable = list.getAdapter().getView(1, null, list);
        // middle.mp3 has no duration metadata, so its date field reads "File Corrupted !!".
        assertEquals("File Corrupted !!", ((TextView) unreadable.findViewById(R.id.tv_date_time)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The url is the local file path, not a server URL.
        assertEquals(new File(dir, "new.mp3").getPath(), play.getStringExtra("url"));
        assertEquals("new.mp3", play.getStringExtra("title"));
        assertFalse(play.getBooleanExtra("is_live", true));
    }

    private void rename(int position, String newName) {
        contextItem("Rename", position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_rename)).setText(newName);
        dialog.findViewById(R.id.bt_rename).performClick();
        // The dialog closes after the button even when renaming fails.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameAddsMp3OnlyWhenMissing() {
        // A name without an extension gets .mp3 appended, and the old file is gone.
        rename(0, "kirtan");
        assertTrue(new File(dir, "kirtan.mp3").exists());
        assertFalse(new File(dir, "new.mp3").exists());
        // A name already ending in .mp3 is not given a second extension.
        rename(1, "asa di vaar.mp3");
        assertTrue(new File(dir, "asa di vaar.mp3").exists());
        // Renamed rows keep their positions in the list.
        assertArrayEquals(new String[]{"kirtan.mp3", "asa di vaar.mp3", "old.mp3"}, shownNames());

        // An empty name leaves old.mp3 in place and creates no file; the four entries include
        // notes.txt.
        rename(2, "");
        assertTrue(new File(dir, "old.mp3").exists());
        assertEquals(4, dir.list().length);
        assertArrayEquals(new String[]{"kirtan.mp3", "asa di vaar.mp3", "old.mp3"}, shownNames());
    }

    @Test
    public void renameKeepsOtherRecordingsAndReportsFailure() {
        // A name taken by another recording is refused: new.mp3 stays and the toast names the
        // clash.
        rename(0, "middle");
        assertTrue(new File(dir, "new.mp3").exists());
        assertEquals("middle.mp3 already exists", ShadowToast.getTextOfLatestToast());
        // A name with a folder that does not exist fails to rename, and the toast shows only the
        // last part with .mp3 added.
        rename(1, "missing/kirtan");
        assertEquals("Could not rename to kirtan.mp3", ShadowToast.getTextOfLatestToast());
        assertEquals(4, dir.list().length);
        assertArrayEquals(new String[]{"new.mp3", "middle.mp3", "old.mp3"}, shownNames());
    }

    @Test
    public void deleteRemovesTheFileOnlyAfterYes() {
        // Row 1 is middle.mp3; answering no keeps it.
        contextItem("Delete", 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(dir, "middle.mp3").exists());

        contextItem("Delete", 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the list refresh queued after deletion run before checking the rows.
        ShadowLooper.idleMainLooper();
        assertFalse(new File(dir, "middle.mp3").exists());
        assertArrayEquals(new String[]{"new.mp3", "old.mp3"}, shownNames());
    }

    @Test
    public void shareSendsTheFile() {
        contextItem("Share", 2);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a content URI; querying it through the resolver gives the display
        // name, and row 2 is the oldest file.
        android.database.Cursor shared = app.getContentResolver().query(send.getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null);
        assertTrue(shared.moveToFirst());
        assertEquals("old.mp3", shared.getString(shared.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
    }
}
