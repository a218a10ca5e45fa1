/*
 * Keeps at most one RecordTask: start builds a task for the output file and listener and starts
 * it, and stop stops that task and drops it, so a second stop does nothing.
 */
package com.lordavia.media.audio.recorder.impl;

import com.lordavia.media.audio.recorder.Recorder;

/**
 * 录音
 *
 */
public class AudioRecorder implements Recorder {

    private RecordTask task;

    /**
     * 开始录音
     *
     * @param outputFile
     * @param listener
     */
    public void start(String outputFile, RecordListener listener) {
        task = new RecordTask(outputFile, listener);
        task.start();
    }

    public void stop() {
        if (task != null) {
            task.stop();
            task = null;
        }
    }

}
