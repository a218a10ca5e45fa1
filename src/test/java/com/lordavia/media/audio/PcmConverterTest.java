/*
 * Tests the PCM helpers: bit-width and channel conversion against hand-computed bytes, resampling
 * on a real temp file checked by length and zero crossings, and clamping in mixSamples.
 */
package com.lordavia.media.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class PcmConverterTest {
    private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

    @Test
    public void convertsBitWidthChannelsAndRate() throws Exception {
        byte[] pcm16 = {0x34, 0x12, (byte) 0xcc, (byte) 0xed};
        // Width 0 counts as 16-bit, so converting from 0 to 2 returns the very same array.
        assertSame(pcm16, PcmConverter.convertBitWidth(0, 2, pcm16));
        // 8-bit is unsigned: 0x80 is silence, 0xFF the loudest positive
        byte[] from8 = PcmConverter.convertBitWidth(1, 2, new byte[]{(byte) 0x80, (byte) 0xff, 0x00});
        // 0xFF gives (255-128)<<8 = 32512, and 0x00 gives -128<<8 = -32768.
        assertArrayEquals(new short[]{0, 32512, -32768}, PcmUtils.bytesToShorts(from8));
        // 24-bit little-endian keeps its top two bytes
        byte[] from24 = PcmConverter.convertBitWidth(3, 2,
                new byte[]{0x11, 0x22, 0x33, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc});
        // The low byte of each 3-byte sample is dropped: 0x332211 keeps 0x22,0x33.
        assertArrayEquals(new byte[]{0x22, 0x33, (byte) 0xbb, (byte) 0xcc}, from24);

        // stereo frames (L, R) averaged to mono
        byte[] stereo = PcmUtils.shortsToBytes(new short[]{1000, 3000, -2000, -4000, 32767, 32767});
        // (1000+3000)/2 = 2000 and (-2000-4000)/2 = -3000; the two 32767 samples are summed as an
        // int, so they halve back to 32767 without overflow.
        assertArrayEquals(new short[]{2000, -3000, 32767},
                PcmUtils.bytesToShorts(PcmConverter.convertChannels(2, 1, 2, stereo)));
        // When the channel count does not drop, the input array itself comes back.
        assertSame(pcm16, PcmConverter.convertChannels(1, 1, 2, pcm16));

        // one second of a 440 Hz tone at 22050 Hz becomes one second at 44100 Hz
        short[] tone = new short[22050];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 22050.0 + 0.1));
        }
        File file = File.createTempFile("tone", ".pcm");
        try {
            Files.write(file.toPath(), PcmUtils.shortsToBytes(tone));
            PcmConverter.resample(22050, file.getPath());
            short[] out = PcmUtils.bytesToShorts(Files.readAllBytes(file.toPath()));
            // 22050*44100/22050 gives 44100 samples, within the tolerance of 2.
            assertEquals(44100, out.length, 2);
            int crossings = 0;
            for (int i = 1; i < out.length; i++) {
                if ((out[i - 1] < 0) != (out[i] < 0)) crossings++;
            }
            // A 440 Hz tone changes sign twice per cycle, so one second should hold about 880
            // crossings, within 4, if the pitch is kept.
            assertEquals(880, crossings, 4);
        } finally {
            assertTrue(file.delete());
        }
    }

    @Test
    public void mixSamplesClampsTo16Bits() {
        byte[] big = PcmUtils.shortToBytes((short) 30000, LE);
        byte[] neg = PcmUtils.shortToBytes((short) -30000, LE);
        // 30000*1.6 + 30000*0.4 = 60000 clamps to 32767, and the negative pair clamps to -32768.
        assertEquals(32767, PcmUtils.mixSamples(big[0], big[1], big[0], big[1], 1.6f, 0.4f, LE));
        assertEquals(-32768, PcmUtils.mixSamples(neg[0], neg[1], neg[0], neg[1], 1.6f, 0.4f, LE));
        // 30000*0.75 - 30000*0.25 = 15000 is within range and comes back unchanged.
        assertEquals(15000, PcmUtils.mixSamples(big[0], big[1], neg[0], neg[1], 0.75f, 0.25f, LE));
    }
}
