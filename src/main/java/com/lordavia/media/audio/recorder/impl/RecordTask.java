/*
 * Records 44100 Hz mono microphone audio into a file and reports progress as RecordState copies.
 * start reports READY on the caller's thread, then subscribes an Observable whose body runs
 * record() on an IO thread, with events delivered to the listener on the main scheduler. record()
 * reads chunks, quarters their amplitude, converts and appends them, and emits the elapsed time
 * after each one until stop changes the volatile flags. It then releases the recorder and emits
 * FINISHED or INTERRUPTED. Both threads share one mutable RecordState.
 */
package com.lordavia.media.audio.recorder.impl;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lordavia.media.audio.AudioConfig;
import com.lordavia.media.audio.PcmConverter;
import com.lordavia.media.audio.recorder.Recorder;
import com.lordavia.media.audio.recorder.state.RecordState;
import com.lordavia.task.scheduler.MainScheduler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音任务
 */
public class RecordTask {
    private String outputPath;
    private AudioRecord audioRecord = null;
    private int bufferSize;
    private int frameDurationMs;
    private int samplesPerFrame;
    private short[] buffer;

    /**
     * Wall-clock time of the previous progress step; each chunk adds the gap since then to the
     * state's time.
     */
    private long lastTimestamp = 0l;

    private Recorder.RecordListener listener;
    private RecordState state;
    /**
     * Set on the IO thread just before record() runs; record() and failWith emit every state and
     * the error through it.
     */
    private Subscriber<? super RecordState> emitter;
    /**
     * Written by stop on the caller's thread and read by the worker loop, hence volatile like
     * finished.
     */
    private volatile boolean recording = false;
    private volatile boolean finished;

    public RecordTask(String outputFile, Recorder.RecordListener listener) {
        // An existing file is removed because record() opens it in append mode.
        File f = new File(outputFile);
        if (f.exists()) {
            f.delete();
        }
        this.outputPath = outputFile;
        this.listener = listener;
        state = new RecordState();
        recording = true;
        initBuffers();
    }

    private void startEmitter() {
        Observable.create(new Observable.OnSubscribe<RecordState>() {
            @Override
            public void call(Subscriber<? super RecordState> subscriber) {
                emitter = subscriber;
                record();
            }
        }).subscribeOn(Schedulers.io()).observeOn(MainScheduler.getMainScheduler()).subscribe(new Observer<RecordState>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                // Any error from record(), including one passed by failWith, is reported as ERROR
                // with extra set to 1.
                state.setStatus(RecordState.RECORD_ERROR);
                state.setExtra(1);
                notifyState(new RecordState(state));
            }

            @Override
            public void onNext(RecordState recordState) {
                // Reports the snapshot that was emitted, not the shared state the worker keeps
                // changing.
                notifyState(recordState);
            }
        });
    }

    public void start() {
        state.setStatus(RecordState.RECORD_READY);
        notifyState(new RecordState(state));
        startEmitter();
    }

    public void stop() {
        // A stop after an earlier stop or after failWith reports INTERRUPTED straight to the
        // listener on the calling thread.
        if (finished) {
            state.setStatus(RecordState.RECORD_INTERRUPTED);
            notifyState(new RecordState(state));
        }
        // Set before recording is cleared, so the loop that ends reports the recording finished.
        finished = true;
        recording = false;
    }

    private void notifyState(RecordState state) {
        if (listener != null) {
            listener.onRecordState(state);
        }
    }

    private void failWith(Exception e) {
        // stop first ends the read loop in record(), then the error goes to the Observer.
        stop();
        emitter.onError(e);
    }

    private void record() {
        // bufferSize goes to AudioRecord as its internal buffer size in bytes.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioConfig.AudioFormat.getEncoding(), bufferSize);
        BufferedOutputStream bos = null;
        try {
            // Taking the timestamp before startRecording lets the first chunk's time include the
            // start-up delay.
            lastTimestamp = System.currentTimeMillis();
            state.setStatus(RecordState.RECORD_RECORDING);
            emitter.onNext(new RecordState(state));
            audioRecord.startRecording();

            File f = new File(outputPath);
            if (!f.exists()) {
                f.createNewFile();
            }
            bos = new BufferedOutputStream(new FileOutputStream(f, true));
        } catch (Exception e) {
            e.printStackTrace();
            failWith(e);
        }
        while (recording && !finished) {
            // Non-positive counts, which include AudioRecord's negative error codes, skip writing
            // and timing.
            int audioRecordReadDataSize = audioRecord.read(buffer, 0, bufferSize);
            Log.d("RecordTask", "audioRecordReadDataSize:" + audioRecordReadDataSize + "  audioRecordBufferSize:" + bufferSize);
            if (audioRecordReadDataSize > 0) {
                attenuate(buffer, 0, bufferSize);
                if (bos != null) {
                    try {
                        // PcmConverter.convert receives only the count actually read.
                        bos.write(PcmConverter.convert(buffer, audioRecordReadDataSize, AudioConfig.outputFormat));
                    } catch (IOException e) {
                        e.printStackTrace();
                        failWith(e);
                    }
                }
                long curr = System.currentTimeMillis();
                state.setStatus(RecordState.RECORD_RECORDING);
                // E.g. with the state at 400 ms, lastTimestamp 1000 and curr 1040, time becomes
                // 440.
                state.setTime(state.getTime() + curr - lastTimestamp);
                lastTimestamp = curr;
                emitter.onNext(new RecordState(state));
            }
        }
        if (bos != null) {
            try {
                bos.close();
            } catch (Exception e) {
                Log.w("RecordTask", "关闭录音输出数据流异常", e);
            }
        }
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            // A recorder that never started cannot stop; it is still released.
            Log.w("RecordTask", e);
        }
        audioRecord.release();
        audioRecord = null;

        if (finished) {
            state.setStatus(RecordState.RECORD_FINISHED);
            emitter.onNext(new RecordState(state));
        } else {
            state.setStatus(RecordState.RECORD_INTERRUPTED);
            emitter.onNext(new RecordState(state));
        }
        emitter.onCompleted();
    }

    private void initBuffers() {
        bufferSize = AudioConfig.getBufferSize();
        buffer = new short[bufferSize];
        // E.g. a buffer of 3528 with 2 bytes per sample gives 3528000 / 88200 = 40 ms.
        frameDurationMs = bufferSize * 1000 / (44100 * AudioConfig.AudioFormat.getBytesPerSample());
        // 44.1 samples per millisecond at 44100 Hz, so 40 ms gives 1764 samples.
        samplesPerFrame = (int) (44.1 * frameDurationMs);
    }

    // Lowers each sample to a quarter of its amplitude
    void attenuate(short[] arr, int offset, int length) {
        for (int i = 0; i < length; i++) {
            // Arithmetic shift keeps the sign and rounds down: 100 becomes 25 and -7 becomes -2.
            arr[i + offset] = (short) (arr[i + offset] >> 2);
        }
    }
}
