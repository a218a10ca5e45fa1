/*
 * Plays files through SystemPlayer under Robolectric and checks what reaches the shadow AudioTrack
 * and which state codes the listener receives, in order. The speaker listener copies every written
 * byte into played. While hold is set, it keeps the writing thread inside its write so a test can
 * pause mid-stream. listened() builds a player whose listener appends each status to states and
 * clears allOnMain if any call comes off the main looper. waitFor alternates real sleeps, which
 * let background work run, with zero-length main-looper idles, which deliver posted callbacks.
 */
package com.lordavia.media.player.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lordavia.media.player.Player;
import com.lordavia.media.player.state.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SystemPlayerTest {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private volatile boolean hold;
    // While hold is set, the writing task waits inside its write, as on a full track.
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, bytes, format) -> {
                // played is written here on the writing thread and read by the test thread, so
                // both sides lock on it.
                synchronized (played) {
                    played.write(bytes, 0, bytes.length);
                }
                // Bounded at 1000 rounds of 10 ms, so a set hold stalls one write for at most
                // about ten seconds.
                for (int i = 0; i < 1000 && hold; i++) {
                    sleep(10);
                }
            };
    private final List<Integer> states = new ArrayList<>();
    private boolean allOnMain = true;

    @Before
    public void setUp() {
        // Frame callbacks then wait for the main looper clock, which moves only through idle().
        ShadowChoreographer.setPaused(true);
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        hold = false;
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private SystemPlayer listened() {
        SystemPlayer player = new SystemPlayer();
        player.setStateListener(new Player.StateListener() {
            @Override public void onStateChanged(PlayerState state) {
                // &= makes the flag stick: one call from another thread leaves it false for the
                // rest of the test.
                allOnMain &= Looper.myLooper() == Looper.getMainLooper();
                states.add(state.getStatus());
            }
        });
        return player;
    }

    /** Plays path through the AudioTrack mode and waits for FINISHED. */
    private SystemPlayer play(String path) {
        SystemPlayer player = listened();
        player.setSourceWithMode(path, true);
        player.start();
        waitFor(() -> states.contains(PlayerState.STATE_FINISHED));
        return player;
    }

    private static byte[] pcm() {
        byte[] pcm = new byte[200000];
        for (int i = 0; i < pcm.length; i++) {
            // (byte) (i * 7) alone repeats every 256 bytes; the i / 251 term shifts it every 251
            // bytes, so a dropped, doubled or reordered chunk changes the compared bytes.
            pcm[i] = (byte) (i * 7 + i / 251);
        }
        return pcm;
    }

    private static File pcmFile(byte[] pcm) throws IOException {
        File file = File.createTempFile("voice", ".pcm");
        file.deleteOnExit();
        Files.write(file.toPath(), pcm);
        return file;
    }

    @Test
    public void streamsPcmFileToAudioTrack() throws Exception {
        byte[] pcm = pcm();
        File file = pcmFile(pcm);

        // play() returns only after FINISHED, so the player must no longer report playing.
        assertFalse(play(file.getPath()).isPlaying());

        assertEquals(List.of(PlayerState.STATE_INITIAL, PlayerState.STATE_PREPARING,
                PlayerState.STATE_PLAYING, PlayerState.STATE_FINISHED), states);
        assertTrue(allOnMain);
        synchronized (played) {
            // Byte-for-byte equality means nothing was skipped, repeated or padded on the way to
            // the track.
            assertArrayEquals(pcm, played.toByteArray());
        }
    }

    @Test
    public void missingFileFinishesWithoutPlaying() throws Exception {
        // No PLAYING is expected: an unopenable file goes from PREPARING straight to FINISHED with
        // nothing written.
        play(new File("/nonexistent/dir/none.pcm").getPath());

        assertEquals(List.of(PlayerState.STATE_INITIAL, PlayerState.STATE_PREPARING,
                PlayerState.STATE_FINISHED), states);
        assertTrue(allOnMain);
        synchronized (played) {
            assertEquals(0, played.size());
        }
    }

    // A pause keeps the track for play() to resume from where it stopped; a seek moves the start.
    @Test
    public void trackModeResumesAfterPauseAndStartsAtTheSeekPosition() throws Exception {
        byte[] pcm = pcm();
        File file = pcmFile(pcm);
        // Holding the first write makes sure the pause lands while the task is still mid-stream.
        hold = true;
        SystemPlayer player = listened();
        player.setSourceWithMode(file.getPath(), true);
        player.start();
        // played.size() > 0 proves a write has begun before pause() is called.
        waitFor(() -> played.size() > 0 && states.contains(PlayerState.STATE_PLAYING));
        player.pause();
        // Releasing the held write lets the paused task return from it and notice the pause.
        hold = false;
        sleep(300); // the paused task leaves its write loop
        // Delivers the PAUSED state the task posted to the main looper.
        idle(10);
        player.start();
        waitFor(() -> states.contains(PlayerState.STATE_FINISHED));
        // The resume runs PREPARING and PLAYING again, and the full byte comparison shows the
        // pause neither lost nor repeated any data.
        assertEquals(List.of(PlayerState.STATE_INITIAL, PlayerState.STATE_PREPARING,
                PlayerState.STATE_PLAYING, PlayerState.STATE_PAUSED, PlayerState.STATE_PREPARING,
                PlayerState.STATE_PLAYING, PlayerState.STATE_FINISHED), states);
        synchronized (played) {
            assertArrayEquals(pcm, played.toByteArray());
            // Reset under the lock so the next run's bytes are compared on their own.
            played.reset();
        }

        states.clear();
        // The source is set again before seeking; the seek position applies to the next start.
        player.setSourceWithMode(file.getPath(), true);
        player.seekTo(1000);
        player.start();
        waitFor(() -> states.contains(PlayerState.STATE_FINISHED));
        synchronized (played) {
            // A 1000 ms seek skips 88200 bytes here, 88.2 bytes per millisecond.
            assertArrayEquals(Arrays.copyOfRange(pcm, 88200, pcm.length), played.toByteArray());
        }
    }

    // One progress report a second, from prepare through start, and none after release.
    @Test
    public void mediaPlayerProgressRunsOnceAndEndsAtRelease() {
        String path = "/sdcard/voice.mp3";
        // The shadow reports a 10000 ms duration and no preparation delay for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<Integer> positions = new ArrayList<>();
        SystemPlayer player = listened();
        player.setProgressListener(positions::add);
        player.setSource(path);
        player.start();
        idle(3500);
        // 3500 ms of looper time holds reports at 0, 1000, 2000 and 3000; the next, at 4000, is
        // not due yet.
        assertEquals(List.of(0, 1000, 2000, 3000), positions);

        player.release();
        idle(3000);
        // Three more seconds after release add nothing, so release stops the reporting.
        assertEquals(4, positions.size());
    }

    @Test
    public void unreadableFileReportsError() {
        String path = "/sdcard/unreadable.mp3";
        // setDataSource on this path throws the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        listened().setSource(path);
        // Checked with no looper idling after setSource, and ERROR must be the only state: no
        // INITIAL comes before it.
        assertEquals(List.of(PlayerState.STATE_ERROR), states);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of 10 ms; idle(0) runs main-looper tasks already due without moving
        // its clock.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            sleep(10);
            idle(0);
        }
        // Checked once more so a condition met on the final round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward, running each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
