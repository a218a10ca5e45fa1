/*
 * Holds one voice effect's settings: sample rate, channel count, pitch shift in semitones, and the
 * percent changes of rate and tempo. Each value is set once in the constructor and only read back
 * through getters.
 */
package com.lordavia.media.audio;

/**
 * Parameters of one voice effect; rate and tempo are percent changes, so -20 plays at 0.8 times.
 */
public class EffectParams {
    private final int sampleRate;
    private final int channels;
    private final int pitchSemiTones;
    private final float rateChange;
    private final float tempoChange;

    /**
     * Stores the arguments exactly as given with no range checks, so a zero sample rate or a
     * negative channel count is kept.
     */
    public EffectParams(int sampleRate, int channels, int pitchSemiTones, float rateChange, float tempoChange) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.pitchSemiTones = pitchSemiTones;
        this.rateChange = rateChange;
        this.tempoChange = tempoChange;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getPitchSemiTones() {
        return pitchSemiTones;
    }

    public float getRateChange() {
        return rateChange;
    }

    public float getTempoChange() {
        return tempoChange;
    }
}
