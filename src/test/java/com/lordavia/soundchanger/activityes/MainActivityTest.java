/*
 * Drives MainActivity under Robolectric with a 440 Hz test tone saved as the original recording,
 * and checks what each playback task writes to its AudioTrack. The speaker listener files bytes
 * per track and lists tracks in the order they first write, so track i is the i-th task. played(i)
 * waits until that track is released and returns its samples. Imported and bundled sounds reach
 * MediaExtractor as tracks registered by path or by "raw:" plus the resource offset. A
 * pass-through raw decoder hands their samples back unchanged, and the expected output is computed
 * here with mix, crossings, weight and the preset arithmetic.
 */
package com.lordavia.soundchanger.activityes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.util.RecorderFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The voice changer screen: playback, effect pages, background sounds, import and leaving. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // 2.04 s of a 440 Hz tone: 180000 bytes, not a multiple of the 8820-byte processing buffer.
    private static final int N = 90000;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tracks in order of their first write; each task plays on its own track.
     */
    private final List<AudioTrack> tracks = new ArrayList<>();
    private final Map<AudioTrack, ByteArrayOutputStream> played = new HashMap<>();
    private volatile boolean hold;
    private short[] voice;

    // Collects what each AudioTrack (one per task) is given; while hold is set, the writing task
    // waits inside its write, so it stays "playing".
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> {
        // Called on task threads while played() reads on the test thread, so both sides lock
        // played.
        synchronized (played) {
            if (!played.containsKey(track)) {
                tracks.add(track);
                played.put(track, new ByteArrayOutputStream());
            }
            played.get(track).write(bytes, 0, bytes.length);
        }
        // At most about ten seconds per write while hold stays set.
        for (int i = 0; i < 1000 && hold; i++) {
            pause(10);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Frame callbacks then run only when idle() advances the main looper.
        ShadowChoreographer.setPaused(true);
        ShadowAudioTrack.addAudioDataListener(speaker);
        voice = tone(N, 440, 16000);
        // 180000 bytes are 20 full 8820-byte buffers plus 3600 bytes; a non-zero final sample
        // makes losing that short tail show up in byte comparisons.
        voice[N - 1] = 12345; // a last byte that is not zero
        // MainActivity plays this file as the unchanged recording when it opens.
        Files.write(new File(RecorderFiles.getOriginalPcmPath(app)).toPath(), bytes(voice));
        // The raw decoder copies each input buffer to its output as is, so decoded PCM equals the
        // bytes registered with the extractor.
        ShadowMediaCodec.addDecoder("audio/raw",
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // File-descriptor sources, such as bundled raw resources, get the key "raw:" plus their
        // start offset, the same key addRawTrack registers.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw:" + offset);
    }

    @After
    public void tearDown() {
        // Clearing hold first lets any writer still waiting leave its loop.
        hold = false;
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // These shadows keep static registrations, so each is reset before the next test.
        ShadowMediaExtractor.reset();
        ShadowMediaCodec.clearCodecs();
        DataSource.reset();
    }

    // Job 1, and the short last read of SoundProcessTask2 (fault a).
    @Test
    public void openingPlaysRecordingUnchangedAndPlayButtonRestartsAndStops() {
        // The opening task's first write blocks, so the icon can be checked while it plays.
        hold = true;
        MainActivity activity = open();
        waitFor(() -> tracks.size() == 1);
        ImageView play = playIcon(activity);
        assertEquals(R.mipmap.pause, resId(play));
        hold = false;
        // played(0) waits until that track is released; the whole recording, trailing bytes
        // included, must have been written.
        assertArrayEquals(bytes(voice), bytes(played(0)));
        assertEquals(R.mipmap.play, resId(play));

        // Once playback has ended, play restarts from the beginning on a new track.
        play.performClick();
        assertEquals(R.mipmap.pause, resId(play));
        assertArrayEquals(bytes(voice), bytes(played(1)));

        hold = true;
        // With hold set, this third task stays mid-write until the next click stops it.
        play.performClick();
        waitFor(() -> tracks.size() == 3);
        play.performClick();
        assertEquals(R.mipmap.play, resId(play));
        hold = false;
        // Stopped mid-stream, the third track received fewer than N samples.
        assertTrue(played(2).length < N);
    }

    // Job 2: pitch by zero crossings, length by rate and tempo; terror adds horrible.pcm.
    @Test
    public void eachPagePlaysItsEffectHalfASecondAfterTheSwipe() throws Exception {
        short[] horrible = addRawTrack(R.raw.horrible);
        MainActivity activity = open();
        // Consumes the opening playback so the first swipe's task is track 1.
        played(0);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // semitones, rate %, tempo % of men, women, baby, star_war_ben, robot, tom, terror
        int[][] presets = {{0, -20, 0}, {3, 20, 0}, {12, 2, 5}, {0, -50, 80}, {10, 5, 0},
                {7, 12, 10}, {-15, 0, -5}};
        short[] out = null;
        for (int page = 1; page <= 7; page++) {
            int[] p = presets[page - 1];
            // Page 3 (12, 2, 5): rate 1.02, pitch 2^(12/12) × 1.02 = 2.04, length 90000 / (1.02 ×
            // 1.05) ≈ 84034 samples.
            double rate = 1 + p[1] / 100.0;
            double pitch = Math.pow(2, p[0] / 12.0) * rate;
            // Page 1 (0, -20, 0): rate 0.8, pitch 0.8, length 90000 / 0.8 = 112500 samples.
            double length = N / (rate * (1 + p[2] / 100.0));
            pager.setCurrentItem(page);
            // At 400 ms the track count equals page, meaning the opening task plus one per earlier
            // page, so this page's task has not started.
            idle(400);
            assertEquals("nothing starts before 500 ms", page, tracks.size());
            idle(100);
            out = played(page);
            // The ratio of crossing rates follows the frequency ratio; 5 % tolerance.
            assertEquals("pitch of page " + page, pitch, crossings(out) / crossings(voice), 0.05 * pitch);
            assertEquals("length of page " + page, length, out.length, 0.03 * length);
        }
        // Page 7 needs horrible, which is decoded into the raw-sound cache before mixing.
        assertTrue(new File(RecorderFiles.getRawAudioDecodedCacheDir(app), "horrible.pcm").exists());
        // Projection of the output onto the looped horrible samples: a background gain of about
        // 0.4.
        assertEquals(0.4, weight(out, horrible), 0.02);
    }

    @Test
    public void fastSwipingStartsOneTaskForTheLastPage() {
        MainActivity activity = open();
        played(0);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Each swipe follows the previous one by 200 ms, inside the 500 ms wait, so only page 3 is
        // expected to start.
        pager.setCurrentItem(1);
        idle(200);
        pager.setCurrentItem(2);
        idle(200);
        pager.setCurrentItem(3);
        idle(500);
        // Track 1 is the single task that the three swipes produce.
        short[] baby = played(1);
        idle(1000);
        // Extra looper and real time give any delayed task for pages 1 or 2 a chance to start;
        // none may.
        pause(300);
        assertEquals(2, tracks.size());
        // Page 3's pitch factor is 2.04, 12 semitones times rate 1.02, checked here with a wider
        // tolerance.
        assertEquals(2.04, crossings(baby) / crossings(voice), 0.2);
    }

    // Job 3: looped under the voice at 1.6/0.4; the decoded copy is cached.
    @Test
    public void tappingBundledSoundMixesItIntoThePlayback() throws Exception {
        short[] bg = addRawTrack(R.raw.rap_angry_slay_well);
        MainActivity activity = open();
        played(0);
        // The tap mixes the sound registered above into a new task, track 1.
        clickName(activity, 1);
        assertArrayEquals(mix(voice, bg), played(1));
        File pcm = new File(RecorderFiles.getRawAudioDecodedCacheDir(app), "rap_angry_slay_well.pcm");
        // The cached file holds the PCM after the 44-byte header, byte for byte.
        assertArrayEquals(bytes(bg), Files.readAllBytes(pcm.toPath()));
    }

    @Test
    public void noneIsVoiceAloneBundledSoundDecodesOnceAndOnlyBundledSoundsAreLocked() throws Exception {
        short[] bg = addRawTrack(R.raw.animal_wolf);
        MainActivity activity = open();
        played(0);
        // The first pick of position 12 decodes animal_wolf and caches it.
        clickName(activity, 12);
        played(1);
        ShadowMediaExtractor.reset(); // a second decode would fail now
        // Position 0 is none: the next task plays the voice with no gain and no mix.
        clickName(activity, 0);
        assertArrayEquals(voice, played(2));
        // With the extractor reset, this mix can only come from the cached copy.
        clickName(activity, 12);
        assertArrayEquals(mix(voice, bg), played(3));

        int last = bgList(activity).getAdapter().getItemCount() - 1;
        assertEquals(View.GONE, bgItem(activity, 0).findViewById(R.id.btnLock).getVisibility());
        assertEquals(View.VISIBLE, bgItem(activity, 12).findViewById(R.id.btnLock).getVisibility());
        // The lock shows on bundled item 12 but not on none or on the last item, the add entry.
        assertEquals(View.GONE, bgItem(activity, last).findViewById(R.id.btnLock).getVisibility());
    }

    // Job 4; the song is loud enough for the mix to clamp.
    @Test
    public void addImportsAudioFileAndMixesIt() throws Exception {
        // At peaks 1.6 × 16000 + 0.4 × 30000 = 37600, above 32767, so mix() must clamp.
        short[] song = tone(30000, 300, 30000);
        File file = importable("song.mp3", song);
        MainActivity activity = open();
        played(0);
        int count = bgList(activity).getAdapter().getItemCount();
        clickName(activity, count - 1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("audio/*", request.intent.getType());
        // Returns the picked file as a file URI in the picker's result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));

        assertArrayEquals(mix(voice, song), played(1));
        // Imported files are cached under their own name plus .pcm.
        File pcm = new File(RecorderFiles.getAudioDecodedCacheDir(app), "song.mp3.pcm");
        assertArrayEquals(bytes(song), Files.readAllBytes(pcm.toPath()));
        // One new entry: the imported file takes position count - 1, ahead of add.
        assertEquals(count + 1, bgList(activity).getAdapter().getItemCount());
        TextView name = (TextView) bgItem(activity, count - 1).findViewById(R.id.sound_effects);
        assertEquals("song.mp3", name.getText().toString());
        assertTrue(name.isSelected());
    }

    // A stereo file at another rate is mixed down to mono and brought to 44100 Hz.
    @Test
    public void importedStereoFileAt22050HzIsDecodedToMono44100() throws Exception {
        short[] left = tone(22050, 2000, 20000); // 1000 Hz at 22050 Hz
        short[] right = tone(22050, 600, 10000);
        short[] stereo = new short[2 * 22050];
        short[] mean = new short[22050];
        for (int i = 0; i < 22050; i++) {
            stereo[2 * i] = left[i];
            stereo[2 * i + 1] = right[i];
            // The mono expectation averages the two channels with integer division, truncating
            // toward zero.
            mean[i] = (short) ((left[i] + right[i]) / 2);
        }
        File file = importable("song.wav", stereo, 22050, 2);
        MainActivity activity = open();
        played(0);
        pick(activity, file);
        played(1);

        short[] expected = new short[44100];
        for (int i = 0; i < expected.length; i++) {
            // Even i repeats mean[i/2]; odd i averages its two neighbours, with Math.round taking
            // halves up; for example, i = 3 gives (mean[1] + mean[2]) / 2, and the last, i =
            // 44099, clamps to mean[22049].
            expected[i] = (short) Math.round((mean[i / 2] + mean[Math.min((i + 1) / 2, 22049)]) / 2.0);
        }
        File pcm = new File(RecorderFiles.getAudioDecodedCacheDir(app), "song.wav.pcm");
        assertArrayEquals(expected, shorts(Files.readAllBytes(pcm.toPath())));
    }

    @Test
    public void importedFileIsPickedAgainWithoutDecodingAndUndecodableFileToasts() throws Exception {
        short[] song = tone(30000, 300, 30000);
        File file = importable("song.mp3", song);
        MainActivity activity = open();
        played(0);
        int count = bgList(activity).getAdapter().getItemCount();
        pick(activity, file);
        played(1);
        // Switching to none in between makes the next pick a real change.
        clickName(activity, 0);
        played(2);
        ShadowMediaExtractor.reset(); // a second decode would fail now
        // Picking the same file again must reuse the cache, as the extractor no longer knows the
        // file.
        pick(activity, file);
        assertArrayEquals(mix(voice, song), played(3));
        // No duplicate entry: the list keeps count + 1 and the existing entry is selected.
        assertEquals(count + 1, bgList(activity).getAdapter().getItemCount());
        assertTrue(bgItem(activity, count - 1).findViewById(R.id.sound_effects).isSelected());

        File bad = new File(app.getFilesDir(), "bad.mp3");
        Files.write(bad.toPath(), new byte[100]);
        MediaFormat text = new MediaFormat();
        text.setString(MediaFormat.KEY_MIME, "text/plain");
        // Its only track is text/plain, so no audio can be decoded from it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(bad.getPath()), text, new byte[100]);
        pick(activity, bad);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.decode_audio_faild), ShadowToast.getTextOfLatestToast());
        // The failed import adds nothing to the list and leaves no cache file.
        assertEquals(count + 1, bgList(activity).getAdapter().getItemCount());
        assertFalse(new File(RecorderFiles.getAudioDecodedCacheDir(app), "bad.mp3.pcm").exists());
    }

    // An import whose decode ends after the screen is destroyed starts no playback.
    @Test
    public void importEndingAfterDestroyStartsNothing() throws Exception {
        File file = importable("song.mp3", tone(30000, 300, 30000));
        AtomicBoolean held = new AtomicBoolean(true);
        ShadowMediaCodec.clearCodecs();
        // Each buffer waits until held is cleared, keeping the decode running past destroy.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            for (int i = 0; i < 1000 && held.get(); i++) {
                pause(10);
            }
            out.put(in);
        }));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        played(0);
        pick(controller.get(), file);
        controller.pause().stop().destroy();
        held.set(false);
        File pcm = new File(RecorderFiles.getAudioDecodedCacheDir(app), "song.mp3.pcm");
        // 30000 samples are 60000 bytes, so the decode has run to its end.
        waitFor(() -> pcm.length() == 60000);
        // Real and looper time for any playback the finished import might post.
        pause(300);
        idle(500);
        pause(300);
        // Only the opening task's track may exist.
        assertEquals(1, tracks.size());
    }

    @Test
    public void importedFileIsListedOnNextOpeningAndCanBeDeleted() throws Exception {
        File file = importable("song.mp3", tone(30000, 300, 30000));
        MainActivity first = open();
        played(0);
        pick(first, file);
        played(1);

        MainActivity activity = open();
        int count = bgList(activity).getAdapter().getItemCount();
        // On the next opening the imported file sits just before add, at count - 2.
        View item = bgItem(activity, count - 2);
        assertEquals("song.mp3", ((TextView) item.findViewById(R.id.sound_effects)).getText().toString());
        assertEquals(View.GONE, item.findViewById(R.id.btnLock).getVisibility());
        item.findViewById(R.id.btnDelete).performClick();
        // Delete removes the cached PCM as well as the list entry.
        assertFalse(new File(RecorderFiles.getAudioDecodedCacheDir(app), "song.mp3.pcm").exists());
        assertEquals(count - 1, bgList(activity).getAdapter().getItemCount());
    }

    // Job 5
    @Test
    public void noTipIsRememberedAndBackAsksThenDiscardsRecording() {
        MainActivity first = open();
        assertEquals(View.VISIBLE, first.findViewById(R.id.slide_tip).getVisibility());
        first.findViewById(R.id.no_tip).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.slide_tip).getVisibility());

        MainActivity activity = open();
        // A new instance keeps the tip hidden, so the choice outlives the activity.
        assertEquals(View.GONE, activity.findViewById(R.id.slide_tip).getVisibility());
        File temp = new File(RecorderFiles.getTempDir(app));
        // Back shows a confirm dialog; OK deletes the temp folder and finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.butOK).performClick();
        assertFalse(temp.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFirstHidesTipAndCancelDialogCanBeDeclined() {
        MainActivity activity = open();
        // With the tip showing, the first back only hides it and opens no dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.slide_tip).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.recordCancel).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Declining keeps the screen open and the original recording on disk.
        dialog.findViewById(R.id.butCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(new File(RecorderFiles.getOriginalPcmPath(app)).exists());
    }

    // ---- helpers ----

    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets posted startup work, such as the opening playback task, begin.
        idle(100);
        return activity;
    }

    private void pick(MainActivity activity, File file) {
        RecyclerView list = bgList(activity);
        // The last entry is add, which opens the picker for a result.
        clickName(activity, list.getAdapter().getItemCount() - 1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** A file the user could pick, which the host decodes to the given samples. */
    private File importable(String name, short[] samples) throws Exception {
        return importable(name, samples, 44100, 1);
    }

    /** The same, for interleaved samples at the given rate and channel count. */
    private File importable(String name, short[] samples, int rate, int channels) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        // The 1000 bytes are filler; the extractor shadow supplies the samples for this path.
        Files.write(file.toPath(), new byte[1000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createAudioFormat("audio/raw", rate, channels), bytes(samples));
        return file;
    }

    /** Registers a bundled sound's PCM (after the WAV header) for its raw file descriptor. */
    private short[] addRawTrack(int res) throws Exception {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try (InputStream in = app.getResources().openRawResource(res)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                wav.write(buffer, 0, n);
            }
        }
        // Skips a 44-byte WAV header; the rest is registered as mono 44100 Hz raw audio.
        byte[] pcm = Arrays.copyOfRange(wav.toByteArray(), 44, wav.size());
        // Keyed by the resource's start offset, matching the "raw:" transform set in setUp.
        long offset = app.getResources().openRawResourceFd(res).getStartOffset();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("raw:" + offset),
                MediaFormat.createAudioFormat("audio/raw", 44100, 1), pcm);
        return shorts(pcm);
    }

    private RecyclerView bgList(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rcv_bgmusic);
    }

    private View bgItem(MainActivity activity, int position) {
        RecyclerView list = bgList(activity);
        // Scrolling first makes sure a view holder exists for that position.
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void clickName(MainActivity activity, int position) {
        bgItem(activity, position).findViewById(R.id.sound_effects).performClick();
    }

    private ImageView playIcon(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Children are not kept in page order; the current page is the one whose left edge
            // sits at currentItem × width.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (ImageView) page.findViewById(R.id.play);
            }
        }
        throw new AssertionError("no current page");
    }

    private static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Waits for task number index to finish playing, and gives what it played. */
    private short[] played(int index) {
        waitFor(() -> {
            synchronized (played) {
                // A released track reads STATE_UNINITIALIZED, which marks its task as done.
                return tracks.size() > index
                        && tracks.get(index).getState() == AudioTrack.STATE_UNINITIALIZED;
            }
        });
        // Runs UI updates that the finishing task posted.
        idle(10);
        synchronized (played) {
            return shorts(played.get(tracks.get(index)).toByteArray());
        }
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 1500 rounds of a 10 ms real sleep plus 10 ms of looper time.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            pause(10);
            idle(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static short[] tone(int n, double hz, double amplitude) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            // Sampled at 44100 Hz; at 440 Hz one cycle spans about 100.2 samples.
            s[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / 44100));
        }
        return s;
    }

    /** voice*1.6 + background*0.4, clamped; the background loops. */
    private static short[] mix(short[] voice, short[] bg) {
        short[] out = new short[voice.length];
        for (int i = 0; i < voice.length; i++) {
            // The float sum is clamped first and then cast, truncating toward zero.
            out[i] = (short) Math.max(-32768, Math.min(32767, voice[i] * 1.6F + bg[i % bg.length] * 0.4F));
        }
        return out;
    }

    private static double crossings(short[] s) {
        int count = 0;
        for (int i = 1; i < s.length; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                count++;
            }
        }
        // Sign changes per sample: a 440 Hz tone gives about 880 / 44100 ≈ 0.02.
        return count / (double) s.length;
    }

    /** How much of the looped background the output holds. */
    private static double weight(short[] out, short[] bg) {
        double dot = 0, norm = 0;
        for (int i = 0; i < out.length; i++) {
            dot += out[i] * (double) bg[i % bg.length];
            norm += bg[i % bg.length] * (double) bg[i % bg.length];
        }
        // When the voice does not correlate with the background, this ratio is about the
        // background's gain.
        return dot / norm;
    }

    private static byte[] bytes(short[] s) {
        // 16-bit little-endian, two bytes per sample.
        ByteBuffer b = ByteBuffer.allocate(s.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(s);
        return b.array();
    }

    private static short[] shorts(byte[] b) {
        // An odd trailing byte is dropped.
        short[] s = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }
}
