package com.lordavia.media.audio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Brings PCM data to the app's format: 16-bit, mono, 44100 Hz.
 */
public class PcmConverter {
    private static final int SAMPLE_RATE = 44100;

    /**
     * Bytes of the first count samples, 16-bit in the given order.
     */
    public static byte[] convert(short[] samples, int count, ByteOrder order) {
        // count must not exceed samples.length. Each sample takes two bytes.
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            byte[] b = PcmUtils.shortToBytes(samples[i], order);
            bytes[i * 2] = b[0];
            bytes[i * 2 + 1] = b[1];
        }
        return bytes;
    }

    /**
     * Changes the bytes per little-endian sample; 0 means unknown and is taken as 16-bit. 8-bit
     * samples are unsigned, wider ones keep their most significant bytes.
     */
    public static byte[] convertBitWidth(int fromBytes, int toBytes, byte[] data) {
        if (fromBytes == 0) {
            fromBytes = 2;
        }
        // The same array comes back, not a copy.
        if (fromBytes == toBytes) {
            return data;
        }
        // A trailing partial sample is dropped.
        int count = data.length / fromBytes;
        byte[] out = new byte[count * toBytes];
        for (int i = 0; i < count; i++) {
            int value = 0;
            for (int b = 0; b < fromBytes; b++) {
                value |= (data[i * fromBytes + b] & 0xff) << (8 * b);
            }
            // left-aligns the sample in 32 bits
            value = fromBytes == 1 ? (value - 128) << 24 : value << (8 * (4 - fromBytes));
            for (int b = 0; b < toBytes; b++) {
                // Keeps the top toBytes bytes, low byte first. Going from 24-bit to 16-bit keeps
                // the upper two bytes, so 0x123456 becomes 0x1234.
                out[i * toBytes + b] = (byte) (value >> (8 * (4 - toBytes + b)));
            }
        }
        return out;
    }

    /**
     * Mixes interleaved 16-bit frames of from channels down to mono by averaging them.
     */
    public static byte[] convertChannels(int from, int to, int bytesPerSample, byte[] data) {
        // Nothing is mixed when the source has no more channels than wanted.
        if (from <= to) {
            return data;
        }
        int frameSize = from * bytesPerSample;
        int frames = data.length / frameSize;
        short[] mono = new short[frames];
        for (int i = 0; i < frames; i++) {
            // The sum is an int, so adding a handful of 16-bit channels cannot overflow it.
            int sum = 0;
            for (int c = 0; c < from; c++) {
                int at = i * frameSize + c * bytesPerSample;
                sum += PcmUtils.bytesToShort(data[at], data[at + 1], AudioConfig.BYTE_ORDER);
            }
            // Integer division truncates toward zero, so samples 3 and -4 average to 0.
            mono[i] = (short) (sum / from);
        }
        return PcmUtils.shortsToBytes(mono);
    }

    /**
     * Rewrites the mono 16-bit file at pcmPath from fromRate to 44100 Hz by linear interpolation.
     */
    public static void resample(int fromRate, String pcmPath) throws IOException {
        File file = new File(pcmPath);
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        short[] input = PcmUtils.bytesToShorts(bytes);
        // Computed in long so that length times 44100 cannot overflow. For example, 22050 samples
        // at 22050 Hz give 44100. An empty file stays empty.
        short[] output = new short[(int) ((long) input.length * SAMPLE_RATE / fromRate)];
        for (int i = 0; i < output.length; i++) {
            // This is the input position of output sample i. For example, i = 3 at 22050 Hz gives
            // 1.5, halfway between samples 1 and 2.
            double position = (double) i * fromRate / SAMPLE_RATE;
            int index = (int) position;
            // Clamped so the last input sample is blended with itself.
            int next = Math.min(index + 1, input.length - 1);
            double fraction = position - index;
            output[i] = (short) Math.round(input[index] * (1 - fraction) + input[next] * fraction);
        }
        // The file is overwritten in place.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(PcmUtils.shortsToBytes(output));
        } finally {
            out.close();
        }
    }
}
