package com.bbjia.soundtouch;

import java.util.Arrays;

/**
 * Pure-Java stand-in for the native SoundTouch binding, which does not run here.
 * Mono 16-bit only. The input is first time-stretched (WSOLA: Hann windows, 50% overlap,
 * each window placed where it best matches the previous one), then resampled by linear
 * interpolation. Unused input is kept for the next putSamples; there is no flush.
 */
public class JNISoundTouch {

    private int pitchSemiTones;
    private float rateChange;
    private float tempoChange;

    private double pitch = 1.0;   // resampling step: frequency factor 2^(semitones/12) * rate
    private double stretch = 1.0; // input advance per stretched output sample: rate * tempo / pitch

    private int hop;              // half window, in samples
    private int seek;             // how far a window may move from its nominal place
    private float[] fadeIn;       // rising half of the Hann window; the falling half is 1 - fadeIn
    private float[] tail;         // windowed second half of the last window, still to be added

    private float[] in = new float[0];
    private int inLen;
    private double inPos;         // nominal start of the next window in 'in'
    private int lastStart = -1;   // start of the last window used, -1 before the first

    private float[] mid = new float[0];
    private int midLen;
    private double midPos;        // fractional read position of the resampler in 'mid'

    private short[] out = new short[0];
    private int outLen;

    public JNISoundTouch() {
        setSampleRate(44100);
    }

    public void setSampleRate(int sampleRate) {
        hop = Math.max(32, sampleRate / 80); // 25 ms windows
        seek = hop / 2;
        fadeIn = new float[hop];
        for (int i = 0; i < hop; i++) {
            fadeIn[i] = (float) (0.5 - 0.5 * Math.cos(Math.PI * i / hop));
        }
        tail = new float[hop];
    }

    public void setChannels(int channels) {
        // Only mono is accepted here, while the SoundTouch library also processes stereo.
        if (channels != 1) {
            throw new UnsupportedOperationException("only mono is supported");
        }
    }

    public void setPitchSemiTones(int semiTones) {
        pitchSemiTones = semiTones;
        update();
    }

    public void setRateChange(float rate) {
        rateChange = rate;
        update();
    }

    public void setTempoChange(float tempo) {
        tempoChange = tempo;
        update();
    }

    private void update() {
        double rate = Math.max(0.1, 1 + rateChange / 100.0);
        double tempo = Math.max(0.1, 1 + tempoChange / 100.0);
        pitch = Math.pow(2, pitchSemiTones / 12.0) * rate;
        stretch = rate * tempo / pitch;
    }

    public void putSamples(short[] samples, int count) {
        if (in.length < inLen + count) {
            in = Arrays.copyOf(in, Math.max(inLen + count, 2 * in.length));
        }
        for (int i = 0; i < count; i++) {
            in[inLen++] = samples[i];
        }
        timeStretch();
        resample();
    }

    /**
     * There is no flush here, unlike SoundTouch, whose flush outputs the samples still buffered.
     * The last part of a stream, shorter than a window, is never returned.
     */
    public short[] receiveSamples() {
        short[] result = Arrays.copyOf(out, outLen);
        outLen = 0;
        return result;
    }

    private void timeStretch() {
        while ((int) inPos + seek + 2 * hop <= inLen) {
            int start = (int) inPos;
            if (lastStart < 0) {
                // first window: pretend the previous one ended seamlessly
                for (int i = 0; i < hop; i++) {
                    tail[i] = in[start + i] * (1 - fadeIn[i]);
                }
            } else {
                start = bestStart(start);
            }
            if (mid.length < midLen + hop) {
                mid = Arrays.copyOf(mid, Math.max(midLen + hop, 2 * mid.length));
            }
            for (int i = 0; i < hop; i++) {
                mid[midLen++] = tail[i] + in[start + i] * fadeIn[i];
                tail[i] = in[start + hop + i] * (1 - fadeIn[i]);
            }
            lastStart = start;
            inPos += hop * stretch;
        }
        // drop input no later window can reach (keeping lastStart >= 0 once started)
        int drop = Math.min((int) inPos - seek, lastStart);
        if (drop > 0) {
            System.arraycopy(in, drop, in, 0, inLen - drop);
            inLen -= drop;
            inPos -= drop;
            lastStart -= drop;
        }
    }

    /** Start near 'nominal' whose first half best continues the last window (nearest wins ties). */
    private int bestStart(int nominal) {
        int ref = lastStart + hop;
        int best = nominal;
        double bestScore = -Double.MAX_VALUE;
        for (int k = 0; k <= 2 * seek; k++) {
            int start = nominal + ((k & 1) == 0 ? k / 2 : -(k + 1) / 2);
            if (start < 0) {
                continue;
            }
            float corr = 0;
            float norm = 1e-6f;
            for (int i = 0; i < hop; i += 2) {
                float x = in[start + i];
                corr += x * in[ref + i];
                norm += x * x;
            }
            double score = corr / Math.sqrt(norm);
            if (score > bestScore) {
                bestScore = score;
                best = start;
            }
        }
        return best;
    }

    private void resample() {
        int need = outLen + (int) ((midLen - midPos) / pitch) + 2;
        if (out.length < need) {
            out = Arrays.copyOf(out, Math.max(need, 2 * out.length));
        }
        while (midPos + 1 < midLen) {
            int i = (int) midPos;
            float v = mid[i] + (mid[i + 1] - mid[i]) * (float) (midPos - i);
            out[outLen++] = (short) Math.max(-32768, Math.min(32767, Math.round(v)));
            midPos += pitch;
        }
        int drop = Math.min((int) midPos, midLen);
        System.arraycopy(mid, drop, mid, 0, midLen - drop);
        midLen -= drop;
        midPos -= drop;
    }
}
