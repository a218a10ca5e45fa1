/*
 * Holds the mutable progress record for processing one SoundProcessTask2: the source to process,
 * plus its progress, status, result path, finished flag and any error. A new record starts at
 * progress 0 and start time 0, with no path and not finished.
 */
package com.lordavia.soundchanger.effect;

import com.lordavia.soundchanger.process.SoundProcessTask2;

public class ChangeTask {
    private int progress;
    private long startTime;
    private int status;
    private String path;
    private boolean finished;
    private Throwable error;
    private SoundProcessTask2 source;// audio data needs processed

    public ChangeTask(SoundProcessTask2 source) {
        this.source = source;
        this.progress = 0;
        this.startTime = 0;
    }

    /**
     * Copies every field one by one. The source is copied as a reference, so the copy and the
     * original point at the same SoundProcessTask2.
     */
    public ChangeTask(ChangeTask task) {
        this.progress = task.progress;
        this.startTime = task.startTime;
        this.status = task.status;
        this.error = task.error;
        this.path = task.path;
        this.finished = task.finished;
        this.source = task.source;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public SoundProcessTask2 getSource() {
        return source;
    }
}
