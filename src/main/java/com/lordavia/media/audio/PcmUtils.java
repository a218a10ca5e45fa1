/*
 * Packs and unpacks 16-bit samples in either byte order and mixes two samples with weights and
 * clamping. The whole-array conversions always use AudioConfig.BYTE_ORDER and hand packing to
 * PcmConverter.convert.
 */
package com.lordavia.media.audio;

import java.nio.ByteOrder;

/**
 * Conversions between 16-bit samples and their bytes.
 */
public class PcmUtils {
    public static short bytesToShort(byte b0, byte b1, ByteOrder order) {
        if (order == ByteOrder.LITTLE_ENDIAN) {
            // The low byte is masked so it stays unsigned while the high byte keeps its sign, so
            // 0x34,0x12 gives 0x1234 and 0xcc,0xed gives -4660.
            return (short) ((b0 & 0xff) | (b1 << 8));
        }
        return (short) ((b1 & 0xff) | (b0 << 8));
    }

    public static byte[] shortToBytes(short s, ByteOrder order) {
        if (order == ByteOrder.LITTLE_ENDIAN) {
            return new byte[]{(byte) s, (byte) (s >> 8)};
        }
        return new byte[]{(byte) (s >> 8), (byte) s};
    }

    /**
     * Weighted sum of two samples, clamped to the 16-bit range.
     */
    public static short mixSamples(byte a0, byte a1, byte b0, byte b1, float weightA, float weightB, ByteOrder order) {
        float mixed = bytesToShort(a0, a1, order) * weightA + bytesToShort(b0, b1, order) * weightB;
        // The float sum is clamped before the cast, so 30000*1.6 + 30000*0.4 = 60000 becomes 32767
        // instead of wrapping.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
    }

    /**
     * Samples in AudioConfig.BYTE_ORDER; an odd trailing byte is dropped.
     */
    public static short[] bytesToShorts(byte[] bytes) {
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = bytesToShort(bytes[i * 2], bytes[i * 2 + 1], AudioConfig.BYTE_ORDER);
        }
        return samples;
    }

    public static byte[] shortsToBytes(short[] samples) {
        return PcmConverter.convert(samples, samples.length, AudioConfig.BYTE_ORDER);
    }
}
