/*
 * Tests for the sound processing tasks: stopping before processing starts, the header of a WAV
 * output file, and whether SoundProcessTask instances add thread pools. Every test writes silent
 * PCM to the recorder's original path first. A ShadowAudioTrack listener records the size of each
 * buffer written to any AudioTrack, so a test can tell whether anything was played.
 */
package com.lordavia.soundchanger.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lordavia.soundchanger.util.RecorderFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SoundProcessTask2Test {
    private final List<Integer> written = new ArrayList<>();
    /**
     * Stores the byte count of each write, not the data.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, bytes, format) -> written.add(bytes.length);

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        // The listener is registered statically, so tearDown must remove it or it would keep
        // collecting in later tests.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    // stop() before processAudio() has begun used to throw NullPointerException.
    @Test
    public void stopBeforeProcessingReportsStopAndPlaysNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = RecorderFiles.getOriginalPcmPath(context);
        // 88200 zero bytes are one second of 44100 Hz 16-bit mono silence (44100 × 2).
        Files.write(new File(path).toPath(), new byte[88200]);
        List<Integer> progress = new ArrayList<>();
        SoundProcessTask2 task = new SoundProcessTask2(context, path, null, null,
                status -> progress.add(status.getProgress()));

        // stop() comes before processAudio() on purpose; processing must then report once and
        // return.
        task.stop();
        task.processAudio();

        // Exactly one status report is expected, with a progress value of 6.
        assertEquals(1, progress.size());
        assertEquals(6, (int) progress.get(0));
        assertFalse(task.isProcessing());
        assertEquals(0, written.size());
    }

    // A WAV output run writes a mono header that matches its 44100 Hz 16-bit data.
    @Test
    public void wavOutputHasAMonoHeader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = RecorderFiles.getOriginalPcmPath(context);
        // 8820 bytes are 0.1 s of 44100 Hz 16-bit mono audio.
        Files.write(new File(path).toPath(), new byte[8820]);
        List<String> saved = new ArrayList<>();
        new SoundProcessTask2(context, path, null, null, status -> saved.add(status.getPath()), 2).processAudio();

        // The last reported path is the output file; WAV fields are little-endian.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(new File(saved.get(saved.size() - 1)).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The file is the 44-byte header followed by the raw data unchanged.
        assertEquals(8820 + 44, header.capacity());
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        // Byte rate is 44100 × 1 channel × 2 bytes = 88200, and block align at 32 is 1 × 2 = 2.
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(8820, header.getInt(40));
    }

    // Each screen's SoundProcessTask runs on one shared pool, so screens add no threads.
    @Test
    public void processorsShareOnePool() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = RecorderFiles.getOriginalPcmPath(context);
        Files.write(new File(path).toPath(), new byte[8820]);
        // Pools that already exist, for instance from earlier tests, are noted first and excluded.
        Set<String> before = pools();
        for (int i = 0; i < 8; i++) {
            new SoundProcessTask(path, context).start().stop();
        }
        Set<String> added = pools();
        added.removeAll(before);
        // Eight start/stop cycles may create at most one new pool.
        assertTrue(added.toString(), added.size() <= 1);
    }

    private static Set<String> pools() {
        Set<String> pools = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads from Executors' default factory are named pool-N-thread-M; removing the
            // thread part leaves one entry per pool, so "pool-3-thread-2" becomes "pool-3".
            if (thread.getName().matches("pool-\\d+-thread-\\d+")) {
                pools.add(thread.getName().replaceAll("-thread-\\d+", ""));
            }
        }
        return pools;
    }
}
