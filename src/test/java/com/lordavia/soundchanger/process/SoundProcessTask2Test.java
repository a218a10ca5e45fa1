package com.lordavia.soundchanger.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundProcessTask2Test {
    private final List<Integer> written = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, bytes, format) -> written.add(bytes.length);

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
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
        Files.write(new File(path).toPath(), new byte[88200]);
        List<Integer> progress = new ArrayList<>();
        SoundProcessTask2 task = new SoundProcessTask2(context, path, null, null,
                status -> progress.add(status.getProgress()));

        task.stop();
        task.processAudio();

        assertEquals(1, progress.size());
        assertEquals(6, (int) progress.get(0));
        assertFalse(task.isProcessing());
        assertEquals(0, written.size());
    }
}
