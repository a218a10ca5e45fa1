/*
 * Plays a raw PCM file through a streaming AudioTrack. prepare creates the track. Each play starts
 * the track and a new worker that, on an IO thread, skips to the saved byte offset and writes the
 * file in chunks until end of file or until pause or release clears playing. The byte offset
 * survives pause, so the next play resumes where writing stopped, and seekTo hands a new offset to
 * the worker through a volatile field. States go to the listener as copies, those from the worker
 * via the main scheduler.
 */
package com.lordavia.media.player.impl;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lordavia.media.audio.AudioConfig;
import com.lordavia.media.player.Player;
import com.lordavia.media.player.state.PlayerState;
import com.lordavia.task.scheduler.MainScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * AudioTrack 播放音频
 */
public class AudioTrackPlayTask {
    /**
     * 160000 bytes is 80000 16-bit samples, about 1.8 s of mono 44100 Hz audio per write.
     */
    private byte[] buffer = new byte[BUFFER_LEN];

    private static final int BUFFER_LEN = 160000;
    private String path;
    private AudioTrack track;
    private volatile boolean playing = true;
    /**
     * Byte position in the file of the next chunk to read; kept across pause.
     */
    private long offset = 0l;
    /**
     * A pending seek in bytes; -1 means none.
     */
    private volatile long seekOffset = -1;
    private Player.StateListener listener;
    private PlayerState state = new PlayerState();

    public AudioTrackPlayTask(String path) {
        this.path = path;
    }

    public void pause() {
        Log.d("AudioTrackPlayTask", "pause");
        playing = false;
        // The worker sees playing false after its current write and leaves its loop without
        // releasing track.
        track.pause();
        state.setStatus(PlayerState.STATE_PAUSED);
        notifyState();
    }

    public void release() {
        Log.d("AudioTrackPlayTask", "release");
        playing = false;
        track.release();
    }

    public void play() {
        Log.d("AudioTrackPlayTask", "play");
        playing = true;
        track.play();
        startTask();
    }


    public boolean isPlaying() {
        return playing;
    }

    public void setStateListener(Player.StateListener stateListener) {
        listener = stateListener;
    }

    public void prepare() {
        state.setStatus(PlayerState.STATE_INITIAL);
        notifyState();
        // Must run before play, pause or release, which all use track.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioConfig.getBufferSize(), AudioTrack.MODE_STREAM);
        track.setStereoVolume(1f, 1f);
    }

    public int getDuration() {
        return 0;
    }

    public int getCurrentPosition() {
        return 0;
    }

    /**
     * Moves to position ms of the 44100 Hz mono 16-bit file: the write loop takes it before its
     * next chunk, or the next play() when none runs.
     */
    public void seekTo(int position) {
        // E.g. 1500 ms: 1500 * 44100 / 1000 = 66150 samples, times 2 = 132300 bytes; dividing
        // before doubling keeps the offset on a whole sample.
        seekOffset = (long) position * 44100 / 1000 * 2;
    }

    public void startTask() {
        state.setStatus(PlayerState.STATE_PREPARING);
        notifyState();
        Observable.create(new Observable.OnSubscribe<PlayerState>() {
            @Override
            public void call(final Subscriber<? super PlayerState> subscriber) {
                final File file = new File(path);
                System.out.println(file.length());
                // 从本地文件读取PCM数据
                FileInputStream inp = null;
                try {
                    inp = new FileInputStream(file);
                    // Starts where the previous run stopped; a pending seek is applied just below.
                    inp.skip(offset);

                    state.setStatus(PlayerState.STATE_PLAYING);
                    // Emits the shared state itself; the Observer copies only its status.
                    subscriber.onNext(state);
                    while (true) {
                        // The seek is taken on the worker thread before the next read, then
                        // cleared so it applies once.
                        if (seekOffset >= 0) {
                            offset = seekOffset;
                            seekOffset = -1;
                            inp.getChannel().position(offset);
                        }
                        int read = inp.read(buffer);
                        // A pause or release between chunks stops the loop before anything more is
                        // written.
                        if (read >= 0 && playing) {
                            System.out.println("write pcm data");
                            track.write(buffer, 0, read);
                            offset += read;
                        } else {
                            break;
                        }
                    }
                    // This point is reached both at end of file and after playing is cleared. Only
                    // the end of file releases track: after pause, play() resumes on it.
                    if (playing) {
                        track.release();
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Log.w("LordaViaMediaPlayer", e);
                    subscriber.onError(e);
                } finally {
                    if (inp != null) {
                        try {
                            inp.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(MainScheduler.getMainScheduler()).subscribe(new Observer<PlayerState>() {
            @Override
            public void onCompleted() {
                // After pause or release the task ends without finishing the audio.
                if (playing) {
                    playing = false;
                    state.setStatus(PlayerState.STATE_FINISHED);
                    notifyState();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Errors end the run and are reported as FINISHED, not as an error state.
                state.setStatus(PlayerState.STATE_FINISHED);
                notifyState();
            }

            @Override
            public void onNext(PlayerState playerState) {
                state.setStatus(playerState.getStatus());
                notifyState();
            }
        });
    }

    private void notifyState() {
        if (this.listener != null) {
            // Listeners get a copy, so later changes to state do not reach them.
            listener.onStateChanged(new PlayerState(state));
        }
    }

}
