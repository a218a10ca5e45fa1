package com.czt.mp3recorder.util;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Thin wrapper handing on to the jump3r MP3 encoder (a Java port of LAME) in place of the
 * native LAME binding. Like the native one it keeps a single global encoder.
 */
public class LameUtil {

    private static LameEncoder encoder;
    private static int channels;
    private static byte[] pcm = new byte[0];

    public static void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(LameEncoder.P_BITRATE, outBitrate);
        params.put(LameEncoder.P_QUALITY, quality);
        params.put(LameEncoder.P_VBR, false);
        params.put(LameEncoder.P_CHMODE, inChannel == 1 ? "mono" : "jointstereo");
        AudioFormat source = new AudioFormat(inSamplerate, 16, inChannel, true, false);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outSamplerate, AudioSystem.NOT_SPECIFIED,
                inChannel, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, params);
        encoder = new LameEncoder(source, target);
        channels = inChannel;
    }

    /** Encodes 'samples' samples per channel; returns the number of MP3 bytes written to mp3buf. */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        int size = samples * channels * 2;
        if (pcm.length < size) {
            pcm = new byte[size];
        }
        int j = 0;
        for (int i = 0; i < samples; i++) {
            pcm[j++] = (byte) bufferLeft[i];
            pcm[j++] = (byte) (bufferLeft[i] >> 8);
            if (channels == 2) {
                pcm[j++] = (byte) bufferRight[i];
                pcm[j++] = (byte) (bufferRight[i] >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, size, mp3buf);
    }

    /** Writes the encoder's remaining frames; returns the number of bytes written. */
    public static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }
}
