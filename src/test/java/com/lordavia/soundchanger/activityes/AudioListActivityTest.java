/*
 * Fills the app's audios folder with small files of chosen modification times, launches
 * AudioListActivity and inspects its ListView adapter and the detail dialog that a row tap opens.
 * setUp empties the folder and gives every MediaPlayer source a 5000 ms duration. It also stores
 * the most recently created MediaPlayer in player so a test can check that it plays. launch() and
 * tapFirstRow() each idle the main looper 100 ms so posted loading and dialog work has run before
 * the views are read.
 */
package com.lordavia.soundchanger.activityes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.util.RecorderFiles;
import com.lordavia.soundchanger.widget.AudioDetailDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

/** The list of saved audio files. */
@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {
    private File audios;
    private MediaPlayer player;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        audios = new File(RecorderFiles.getAudiosDir(RuntimeEnvironment.getApplication()));
        // Leftover files would otherwise be counted in the list.
        for (File f : audios.listFiles()) f.delete();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Captures each new MediaPlayer; after a tap it holds the dialog's player.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    @Test
    public void listsSavedFilesNewestFirstWithTimeAndEffectIcon() throws Exception {
        Calendar at15 = Calendar.getInstance();
        // Calendar.set keeps the current milliseconds; the seconds-precision time text ignores
        // them.
        at15.set(2026, Calendar.MARCH, 4, 15, 0, 0);
        file("robot_older.mp3", at15.getTimeInMillis() - 60000);
        file("women_newest.wav", at15.getTimeInMillis());
        // The .txt file is the newest, yet only the two audio files are expected in the list.
        file("notes.txt", at15.getTimeInMillis() + 60000);

        ListView list = launch();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("women_newest.wav", text(row, R.id.fileName));
        // The expected text is the local time set on the calendar, formatted year-month-day
        // hour:minute:second.
        assertEquals(list.getContext().getString(R.string.create_time, "2026-03-04 15:00:00"),
                text(row, R.id.fileCreateTime));
        ImageView icon = row.findViewById(R.id.icon);
        // A name starting with women_ is expected to get the women_head icon.
        assertEquals(R.mipmap.women_head, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("robot_older.mp3", text(list.getAdapter().getView(1, null, list), R.id.fileName));
    }

    @Test
    public void emptyOrUnreadableFolderGivesEmptyList() throws Exception {
        // The folder is empty here, which lets the next delete succeed; createNewFile runs only
        // after that delete, because && short-circuits.
        assertEquals(0, launch().getAdapter().getCount());
        // a plain file where the folder should be: the folder cannot be made or listed
        assertTrue(audios.delete() && audios.createNewFile());
        assertEquals(0, launch().getAdapter().getCount());
        // Removes the plain file so the folder can be made again later.
        audios.delete();
    }

    @Test
    public void tappedRowOpensDetailThatPlaysByItself() throws Exception {
        file("men_a.mp3", 1000);
        // The later modification time puts baby_b first, so it is the row tapped.
        File tapped = file("baby_b.mp3", 2000);
        AudioDetailDialog detail = tapFirstRow(launch());
        // The dialog shows the full path, not just the file name.
        assertEquals(tapped.getPath(), ((TextView) detail.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnDelete).getVisibility());
        // No play button is pressed: opening the dialog starts playback by itself.
        assertTrue(player.isPlaying());
    }

    @Test
    public void deleteInDetailRemovesFileFromList() throws Exception {
        File kept = file("men_a.mp3", 1000);
        File deleted = file("baby_b.mp3", 2000);
        ListView list = launch();
        tapFirstRow(list).findViewById(R.id.btnDelete).performClick();
        assertFalse(deleted.exists());
        assertEquals(1, list.getAdapter().getCount());
        // Adapter items are File objects, so the kept file itself is expected.
        assertEquals(kept, list.getAdapter().getItem(0));
    }

    private AudioDetailDialog tapFirstRow(ListView list) {
        // A freshly built row view for position 0 stands in as the clicked view, with id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idleFor(100);
        return (AudioDetailDialog) ShadowDialog.getLatestDialog();
    }

    private ListView launch() {
        AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        idleFor(100);
        return (ListView) activity.findViewById(R.id.lvAudio);
    }

    private File file(String name, long modified) throws Exception {
        File f = new File(audios, name);
        Files.write(f.toPath(), new byte[16]);
        // Asserted so that a file system ignoring the time cannot silently change the list order.
        assertTrue(f.setLastModified(modified));
        return f;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
