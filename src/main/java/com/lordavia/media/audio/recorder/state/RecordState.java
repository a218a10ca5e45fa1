/*
 * Mutable recording snapshot of a status code, elapsed time and an extra value; RecordTask updates
 * one instance and hands copies to listeners.
 */
package com.lordavia.media.audio.recorder.state;

/**
 * 录音状态
 *
 */
public class RecordState {
    public static final int RECORD_INITIAL = 0;
    public static final int RECORD_READY = 1;
    public static final int RECORD_RECORDING = 2;
    public static final int RECORD_FINISHED = 3;
    public static final int RECORD_INTERRUPTED = 4;
    public static final int RECORD_ERROR = 5;
    private int status = RECORD_INITIAL;
    /**
     * Milliseconds recorded, summed from wall-clock gaps between chunks.
     */
    private long time = 0l;
    /**
     * RecordTask sets it to 1 when reporting an error.
     */
    private int extra;

    public RecordState() {

    }

    /**
     * Field-by-field copy, so a listener's snapshot stays fixed while the original keeps changing.
     */
    public RecordState(RecordState state) {
        this.status = state.status;
        this.time = state.time;
        this.extra = state.extra;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }
}
