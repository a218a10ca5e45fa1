package com.lordavia.media.audio;

import java.nio.ByteOrder;

/**
 * PCM format shared by recording, processing and playback: 44100 Hz, mono, 16-bit.
 */
public class AudioConfig {
    /**
     * PcmConverter and AudioDecoder each use their own 44100, so all three values must change
     * together.
     */
    private static final int SAMPLE_RATE = 44100;

    /**
     * Byte order of every 16-bit sample written or played; AudioTrack expects little-endian.
     */
    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * What PcmConverter.convert writes: 16-bit samples in BYTE_ORDER.
     */
    public static final ByteOrder outputFormat = BYTE_ORDER;

    /**
     * Bytes of one PCM buffer: 100 ms of mono 16-bit audio, 8820 bytes.
     */
    public static int getBufferSize() {
        return SAMPLE_RATE * AudioFormat.getBytesPerSample() / 10;
    }

    /**
     * getBytesPerSample must stay 2 to match ENCODING_PCM_16BIT and the two-byte conversions in
     * PcmUtils.
     */
    public static class AudioFormat {
        public static int getEncoding() {
            return android.media.AudioFormat.ENCODING_PCM_16BIT;
        }

        public static int getBytesPerSample() {
            return 2;
        }
    }
}
