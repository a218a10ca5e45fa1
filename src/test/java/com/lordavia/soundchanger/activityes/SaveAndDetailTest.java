/*
 * Checks saving the processed recording as an MP3 from MainActivity, and the AudioDetailDialog
 * that shows a saved file. setUp empties the audios directory, writes a 2 s 440 Hz sine as the
 * original recording and grants storage permission. It also makes ShadowMediaPlayer report 65000
 * ms for any source and keeps each created MediaPlayer in player. Save tests poll from the test
 * thread, pumping the paused main looper, until a toast or dialog shows the outcome. They then
 * decode the MP3 with jump3r and measure single frequencies with amplitude. Detail tests open the
 * dialog on an AudioListActivity over a fixed-name file of zero bytes, whose duration comes from
 * the shadow player.
 */
package com.lordavia.soundchanger.activityes;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.util.RecorderFiles;
import com.lordavia.soundchanger.widget.AudioDetailDialog;
import com.lordavia.soundchanger.widget.DefaultDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Saving the processed voice as MP3 from MainActivity, and the audio detail dialog. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndDetailTest {
    /**
     * Sample rate shared by writeSine, amplitude and the sample-count checks; 2 * RATE is 88200
     * samples, or 2 s.
     */
    private static final int RATE = 44100;
    private Application app;
    private File audios;
    /**
     * The MediaPlayer created most recently, set by the create listener. Detail tests take it to
     * be the dialog's player.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        audios = new File(RecorderFiles.getAudiosDir(app));
        // Removes earlier files so that mp3Count only sees files written by the current test.
        for (File f : audios.listFiles()) f.delete();
        writeSine(new File(RecorderFiles.getOriginalPcmPath(app)), 2 * RATE, 440, 6000);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Every data source reports 65000 ms. This yields the -01:05 shown in record mode and the
        // 32500 ms reached at half of the seek bar.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    @Test
    public void saveWritesRobotVoiceWithBackgroundAsMp3AndOpensDetail() throws Exception {
        // One second of 3000 Hz at amplitude 8000, written under the decoded-cache name
        // bg.wav.pcm, which the later click on bg.wav relies on.
        writeSine(new File(RecorderFiles.getAudioDecodedCacheDir(app), "bg.wav.pcm"), RATE, 3000, 8000);
        MainActivity main = launchMain();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(5);
        // Page 5 is shown and given 500 ms of looper time before a background is picked.
        idleFor(500);
        clickBackground(main, "bg.wav");

        // Save shows a ProgressDialog at once; the detail dialog that replaces it arrives later.
        main.findViewById(R.id.save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        AudioDetailDialog detail = waitForDetail();
        assertFalse(progress.isShowing());

        // tvFileName holds the full path. Its parent must be the audios dir, and its name robot_
        // followed by an 8-digit date and a 6-digit time.
        File mp3 = new File(text(detail, R.id.tvFileName));
        assertEquals(audios, mp3.getParentFile());
        assertTrue(mp3.getName(), mp3.getName().matches("robot_\\d{8}_\\d{6}\\.mp3"));
        assertTrue(detail.findViewById(R.id.tvSaveSucceed).isShown() && detail.findViewById(R.id.butBackRecord).isShown());

        byte[] bytes = Files.readAllBytes(mp3.toPath());
        // An MP3 frame sync is eleven set bits, so the file must begin directly with a frame.
        assertTrue((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xE0) == 0xE0);
        short[] pcm = decodeMp3(mp3.getPath());
        // 2 s played 5 % faster by the robot effect: about 84000 samples
        assertTrue("samples " + pcm.length, pcm.length > 82000 && pcm.length < 87000);
        // 440 Hz raised 10 semitones and 5 %: 823 Hz; the 3000 Hz background is mixed in
        assertTrue(amplitude(pcm, 823) > 5000);
        // Little of the 440 Hz source tone may remain, against its amplitude of 6000 in the input.
        assertTrue(amplitude(pcm, 440) < 1000);
        // The mixed-in background must still show a clear 3000 Hz component.
        assertTrue(amplitude(pcm, 3000) > 1500);
    }

    @Test
    public void saveWithoutStoragePermissionOnlyAsks() throws Exception {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity main = launchMain();
        main.findViewById(R.id.save).performClick();
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, save only requests it: no progress or other dialog appears and
        // no MP3 is written.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(0, mp3Count());
    }

    @Test
    public void lockedBackgroundAsksForProAndSavesNothing() throws Exception {
        MainActivity main = launchMain();
        // Picks a background by its string-resource name. Saving with it asks for the pro version
        // instead of saving.
        String name = main.getString(R.string.rap_angry_slay_well);
        clickBackground(main, name);

        main.findViewById(R.id.save).performClick();
        DefaultDialog pro = (DefaultDialog) ShadowDialog.getLatestDialog();
        // The prompt's title has the background name formatted into it.
        assertEquals(main.getString(R.string.use_bg_music_need_pro, name), text(pro, R.id.tvTitle));
        pro.findViewById(R.id.butOK).performClick();
        // OK opens a VIEW intent whose data ends with the pro package id.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.lordavia.voicechanger.pro"));

        // Returning from the store changes nothing: saving again shows the prompt and writes
        // nothing.
        main.findViewById(R.id.save).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DefaultDialog);
        assertEquals(0, mp3Count());
    }

    @Test
    public void cancelledOrFailedSaveLeavesNoMp3() throws Exception {
        // A 30 s recording keeps the save running long enough to cancel the progress dialog
        // partway.
        writeSine(new File(RecorderFiles.getOriginalPcmPath(app)), 30 * RATE, 440, 6000);
        MainActivity main = launchMain();
        main.findViewById(R.id.save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Polls up to 3000 rounds for either outcome, so a save that completes would show up as
        // the detail dialog rather than a timeout.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                || ShadowDialog.getLatestDialog() instanceof AudioDetailDialog, 3000);
        assertEquals(main.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mp3Count());

        // a recording that cannot be read ends the save with the failure toast, no file, no detail
        ShadowToast.reset();
        // With the original PCM deleted, the save has nothing to read and must fail.
        new File(RecorderFiles.getOriginalPcmPath(app)).delete();
        main.findViewById(R.id.save).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
        assertEquals(main.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        // The first progress dialog stays closed. The latest dialog is the second save's
        // ProgressDialog, so no detail dialog followed.
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(0, mp3Count());
    }

    @Test
    public void backDiscardsRecordingAndDeleteHandsPathToCallback() throws Exception {
        String temp = RecorderFiles.getTempDir(app);
        MainActivity main = launchMain();
        main.findViewById(R.id.save).performClick();
        // butBackRecord on the detail shown after a full save deletes the temp dir and finishes
        // MainActivity.
        waitForDetail().findViewById(R.id.butBackRecord).performClick();
        assertFalse(new File(temp).exists());
        assertTrue(main.isFinishing());

        String[] deleted = new String[1];
        // Mode 2 over the saved file, with a callback that records the path passed to onDelete.
        AudioDetailDialog detail = showDetail(2, savedFile().getPath(), new AudioDetailDialog.DialogCallback() {
            public void onBack() { }
            public void onDelete(String path) { deleted[0] = path; }
        });
        detail.findViewById(R.id.btnDelete).performClick();
        assertEquals(savedFile().getPath(), deleted[0]);
    }

    @Test
    public void detailModePlaysByItselfTogglesAndSeeks() throws Exception {
        // In mode 2, playback starts as soon as the dialog shows, and the button carries the pause
        // icon.
        AudioDetailDialog detail = showDetail(2, savedFile().getPath(), null);
        ImageButton play = detail.findViewById(R.id.ibPlay);
        assertTrue(player.isPlaying());
        assertEquals(R.mipmap.pause_detail, icon(play));
        // After 3.5 s of looper time, the elapsed label reads 00:03 and the remaining 61.5 s shows
        // as -01:01 or -01:02, depending on rounding.
        idleFor(3500);
        assertEquals("00:03", text(detail, R.id.tvCurrentTime));
        assertTrue(text(detail, R.id.tvAudioTime).matches("-01:0[12]"));

        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.play_detail, icon(play));
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.mipmap.pause_detail, icon(play));

        SeekBar seek = detail.findViewById(R.id.sbProgress);
        // The bar runs from 0 to 1000 (full at the end, as recordModeShowsDurationAndWaitsForPlay
        // checks). So 500 is half of 65000 ms, expected as 32500 ms within 500 ms.
        seek.setProgress(500);
        // The listener's onStopTrackingTouch is called directly, as a finished touch would call
        // it.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idleFor(50);
        assertEquals(32500, player.getCurrentPosition(), 500);
    }

    @Test
    public void recordModeShowsDurationAndWaitsForPlay() throws Exception {
        // Mode 1 does not start on its own; it shows the full 65000 ms as -01:05 until play is
        // pressed.
        AudioDetailDialog detail = showDetail(1, savedFile().getPath(), null);
        assertFalse(player.isPlaying());
        assertEquals("-01:05", text(detail, R.id.tvAudioTime));
        detail.findViewById(R.id.ibPlay).performClick();
        assertTrue(player.isPlaying());
        // at the end the bar is full and no time remains
        idleFor(70000);
        assertEquals(1000, ((SeekBar) detail.findViewById(R.id.sbProgress)).getProgress());
        assertEquals("-00:00", text(detail, R.id.tvAudioTime));
    }

    @Test
    public void shareSendsFileProviderUri() throws Exception {
        // Share must wrap an ACTION_SEND in a chooser. Its stream must be a content URI from the
        // app's file provider that ends in the file name.
        showDetail(2, savedFile().getPath(), null).findViewById(R.id.butShare).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lordavia.voicechanger.pro.minions.fileProvider", uri.getAuthority());
        assertEquals("robot_20260101_101010.mp3", uri.getLastPathSegment());
    }

    @Test
    public void ringtoneNeedsWriteSettingsThenSetsInsertedFile() throws Exception {
        // Registers MediaProvider under the media store authority so the ringtone insert lands
        // there.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // With write-settings denied, the button must open the manage-write-settings screen and
        // insert nothing.
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        AudioDetailDialog detail = showDetail(2, savedFile().getPath(), null);
        detail.findViewById(R.id.butSetPhoneRinging).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(null, media.inserted);

        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        detail.findViewById(R.id.butSetPhoneRinging).performClick();
        // Once allowed, the inserted title is the file name without .mp3, and the URI returned
        // with id 7 becomes the default ringtone.
        assertEquals("robot_20260101_101010", media.inserted.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(media.uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.set_phone_ringing_succeed), ShadowToast.getTextOfLatestToast());

        // a failed insert keeps the ringtone and claims no success
        ShadowToast.reset();
        // From here on insert returns null, so the ringtone must stay on the previous URI and no
        // success toast may appear.
        media.refuses = true;
        detail.findViewById(R.id.butSetPhoneRinging).performClick();
        assertEquals(media.uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Stands in for the media store: keeps what is inserted. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The values from the last accepted insert; null until one is accepted.
         */
        ContentValues inserted;
        /**
         * The URI from the last accepted insert: the table URI with id 7 appended.
         */
        Uri uri;
        /**
         * When true, insert returns null and leaves inserted and uri as they were.
         */
        boolean refuses;

        @Override public Uri insert(Uri table, ContentValues values) {
            if (refuses) return null;
            inserted = values;
            return uri = ContentUris.withAppendedId(table, 7);
        }
        /**
         * Only insert matters here; the other operations return null, zero or true without doing
         * anything.
         */
        @Override public boolean onCreate() { return true; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Settings.System.canWrite reads this app-op. */
    private void setCanWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Counts the .mp3 names in the audios dir, which setUp emptied.
     */
    private int mp3Count() {
        return audios.list((dir, name) -> name.endsWith(".mp3")).length;
    }

    private File savedFile() throws Exception {
        // Its name follows the robot_date_time pattern of saved files. The file is created once as
        // 4096 zero bytes and then reused.
        File file = new File(audios, "robot_20260101_101010.mp3");
        if (!file.exists()) Files.write(file.toPath(), new byte[4096]);
        return file;
    }

    private AudioDetailDialog showDetail(int mode, String path, AudioDetailDialog.DialogCallback callback) {
        // A set-up AudioListActivity serves as the host the dialog is built on.
        AudioListActivity host = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        AudioDetailDialog dialog = new AudioDetailDialog(host, mode, path, callback);
        dialog.show();
        // 100 ms of looper time lets posted startup work, such as mode 2's autoplay, run before
        // the dialog is returned.
        idleFor(100);
        return dialog;
    }

    private MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
        return main;
    }

    /**
     * RecyclerView only has child views for rows near the visible area. So each position is
     * scrolled into view, and the attached children are searched for a sound_effects label equal
     * to name. The first match is clicked, and the test fails if no row matches.
     */
    private void clickBackground(MainActivity main, String name) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rcv_bgmusic);
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            idleFor(50);
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView item = (TextView) list.getChildAt(c).findViewById(R.id.sound_effects);
                if (name.equals(item.getText().toString())) {
                    item.performClick();
                    idleFor(100);
                    return;
                }
            }
        }
        fail("no background " + name);
    }

    private AudioDetailDialog waitForDetail() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AudioDetailDialog, 3000);
        return (AudioDetailDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each round sleeps 10 ms of wall time and advances the looper 20 ms, so 3000 rounds allow
     * about 30 s of wall time and 60 s of looper time. On timeout it returns silently, and the
     * caller's assertion then fails.
     */
    private static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleFor(20); // a frame passes too, so a pending layout does not hold the queue
        }
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Gives the resource id the button's current drawable was created from, for comparison with
     * the mipmap ids.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Writes 16-bit little-endian samples of amp · sin(2π · hz · i / RATE), truncated toward zero.
     * For example, hz 440 at i = 25 is about 0.2494 cycles, where sin is nearly 1, so the sample
     * is 5999 at amp 6000.
     */
    private static void writeSine(File file, int samples, double hz, int amp) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) buf.putShort((short) (amp * Math.sin(2 * Math.PI * hz * i / RATE)));
        Files.write(file.toPath(), buf.array());
    }

    /** jump3r's LAME decoder, which drops the codec delay. */
    private static short[] decodeMp3(String path) throws Exception {
        File wav = File.createTempFile("decoded", ".wav");
        // jump3r's command line must return 0, and writes the decoded WAV to a temp file.
        assertEquals(0, new de.sciss.jump3r.Main().run(new String[]{"--decode", path, wav.getPath()}));
        byte[] b = Files.readAllBytes(wav.toPath());
        // Treats the first 44 bytes as the WAV header and reads the rest as little-endian 16-bit
        // samples; an odd trailing byte is dropped.
        short[] s = new short[(b.length - 44) / 2];
        ByteBuffer.wrap(b, 44, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** Mean amplitude of one frequency over 2048-sample windows of the middle half. */
    private static double amplitude(short[] s, double hz) {
        int n = 2048, windows = 0;
        double sum = 0;
        // Windows start a quarter of the way in and end before three quarters. With fewer than
        // about 4100 samples no window fits, windows stays 0 and the result is NaN, which fails
        // every comparison.
        for (int from = s.length / 4; from + n < s.length * 3 / 4; from += n, windows++) {
            double re = 0, im = 0;
            for (int i = 0; i < n; i++) {
                double a = 2 * Math.PI * hz * i / RATE;
                re += s[from + i] * Math.cos(a);
                im += s[from + i] * Math.sin(a);
            }
            // Correlating with cosine and sine measures the component regardless of phase. A sine
            // of amplitude A at hz sums to about A·n/2, so 2·hypot/n recovers about A, for example
            // 6000 for the source tone.
            sum += 2 * Math.hypot(re, im) / n;
        }
        return sum / windows;
    }
}
