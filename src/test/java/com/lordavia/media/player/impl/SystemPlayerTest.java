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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemPlayerTest {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
            (track, bytes, format) -> {
                synchronized (played) {
                    played.write(bytes, 0, bytes.length);
                }
            };
    private final List<Integer> states = new ArrayList<>();
    private boolean allOnMain = true;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /** Plays path through the AudioTrack mode and waits for FINISHED. */
    private SystemPlayer play(String path) throws InterruptedException {
        SystemPlayer player = new SystemPlayer();
        player.setStateListener(new Player.StateListener() {
            @Override public void onStateChanged(PlayerState state) {
                allOnMain &= Looper.myLooper() == Looper.getMainLooper();
                states.add(state.getStatus());
            }
        });
        player.setSourceWithMode(path, true);
        player.start();
        for (int i = 0; i < 1000 && !states.contains(PlayerState.STATE_FINISHED); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return player;
    }

    @Test
    public void streamsPcmFileToAudioTrack() throws Exception {
        byte[] pcm = new byte[200000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7 + i / 251);
        }
        File file = File.createTempFile("voice", ".pcm");
        file.deleteOnExit();
        Files.write(file.toPath(), pcm);

        assertFalse(play(file.getPath()).isPlaying());

        assertEquals(List.of(PlayerState.STATE_INITIAL, PlayerState.STATE_PREPARING,
                PlayerState.STATE_PLAYING, PlayerState.STATE_FINISHED), states);
        assertTrue(allOnMain);
        synchronized (played) {
            assertArrayEquals(pcm, played.toByteArray());
        }
    }

    @Test
    public void missingFileFinishesWithoutPlaying() throws Exception {
        play(new File("/nonexistent/dir/none.pcm").getPath());

        assertEquals(List.of(PlayerState.STATE_INITIAL, PlayerState.STATE_PREPARING,
                PlayerState.STATE_FINISHED), states);
        assertTrue(allOnMain);
        synchronized (played) {
            assertEquals(0, played.size());
        }
    }
}
