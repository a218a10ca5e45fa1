/*
 * Implements Player over one of two backends chosen when a source is set: MediaPlayer by default,
 * or AudioTrackPlayTask for raw PCM. Setting a source builds a fresh state and prepares the
 * backend at once, so setSource must precede start, pause, seekTo and getDuration. In MediaPlayer
 * mode this class sets the states itself, and its notifyState also drives a progress loop. In that
 * loop, handler message 1 reads the position, calls the progress listener and reposts itself; it
 * starts on PREPARED or start and ends on FINISHED, ERROR, release or a null progress listener. In
 * AudioTrack mode the task reports states to the listener directly.
 */
package com.lordavia.media.player.impl;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.lordavia.media.player.Player;
import com.lordavia.media.player.state.PlayerState;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SystemPlayer implements Player {
    /**
     * Created with the constructing thread's looper, so progress callbacks run on that thread.
     */
    private Handler handler = new ProgressHandler(this);
    private MediaPlayer mediaPlayer;
    private AudioTrackPlayTask trackPlayer;
    private boolean useAudioTrack;
    private String path;
    private StateListener stateListener;
    private PlayerState state;
    private ProgressListener progressListener;

    public void setSource(String filePath) {
        this.setSourceWithMode(filePath, false);
    }

    public void setSourceWithMode(String filePath, boolean useAudioTrack) {
        this.path = filePath;
        this.useAudioTrack = useAudioTrack;
        // A new state for each source, so statuses of an earlier source are not carried over.
        state = new PlayerState();
        startPlayback();
    }

    @Override
    public void setStateListener(StateListener stateListener) {
        // Before a source is set this only stores the listener, which startPlayback then hands to
        // a new task; in MediaPlayer mode a listener set after setSource misses PREPARING or ERROR
        // from the synchronous prepare.
        this.stateListener = stateListener;
        if (this.usesAudioTrack()) {
            trackPlayer.setStateListener(this.stateListener);
        }
    }

    public void start() {
        if (usesAudioTrack()) {
            // The task keeps its own state and notifies the listener itself; the progress loop is
            // not started here.
            trackPlayer.play();
        } else {
            // One progress loop at a time: a loop that PREPARED or an earlier start began is
            // replaced.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);        // start progress query
            mediaPlayer.start();
            state.setStatus(PlayerState.STATE_PLAYING);
            notifyState();
        }
    }

    /**
     * Nulls the backend, so isPlaying returns false afterwards. Other calls throw
     * NullPointerException until a new source is set. The progress loop ends here too.
     */
    public void release() {
        handler.removeMessages(1);
        if (usesAudioTrack()) {
            trackPlayer.release();
            trackPlayer = null;
        } else {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void pause() {
        if (usesAudioTrack()) {
            // The task reports PAUSED itself.
            trackPlayer.pause();
        } else {
            mediaPlayer.pause();
            state.setStatus(PlayerState.STATE_PAUSED);
            notifyState();
        }
    }

    public boolean isPlaying() {
        if (usesAudioTrack()) {
            return (trackPlayer == null) ? false : trackPlayer.isPlaying();
        } else {
            return (mediaPlayer == null) ? false : mediaPlayer.isPlaying();
        }
    }

    public int getDuration() {
        // The AudioTrack task returns 0; MediaPlayer reports milliseconds.
        return usesAudioTrack() ? trackPlayer.getDuration() : mediaPlayer.getDuration();
    }

    public void seekTo(int position) {
        if (usesAudioTrack()) {
            trackPlayer.seekTo(position);
        } else {
            mediaPlayer.seekTo(position);
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        // A null listener stops the loop; setting a listener again does not restart it until the
        // next start or PREPARED.
        if (this.progressListener == null) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
        }
    }

    private void startPlayback() {
        if (usesAudioTrack()) {
            // The listener set so far is passed before prepare, so the task's INITIAL state
            // reaches it.
            trackPlayer = new AudioTrackPlayTask(path);
            trackPlayer.setStateListener(stateListener);
            trackPlayer.prepare();
        } else {
            prepareMediaPlayer();
        }
    }

    private void prepareMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            // An IOException here or from prepare leads to the ERROR report below.
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    state.setStatus(PlayerState.STATE_PREPARED);
                    notifyState();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    state.setStatus(PlayerState.STATE_FINISHED);
                    notifyState();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    state.setStatus(PlayerState.STATE_ERROR);
                    notifyState();
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // Synchronous prepare. On IOException, mediaPlayer stays assigned but unprepared, and
            // the error state is reported.
            mediaPlayer.prepare();
            state.setStatus(PlayerState.STATE_PREPARING);
            notifyState();
        } catch (IOException e) {
            e.printStackTrace();
            state.setStatus(PlayerState.STATE_ERROR);
            notifyState();
        }

    }

    private boolean usesAudioTrack() {
        return useAudioTrack;
    }

    private void notifyState() {
        if (state.getStatus() == PlayerState.STATE_PREPARED) {
            // PREPARED may arrive after start(): the loop that start() began is replaced.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        } else if (state.getStatus() == PlayerState.STATE_FINISHED || state.getStatus() == PlayerState.STATE_ERROR) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
        }
        if (this.stateListener != null) {
            // Each listener call gets a copy of state.
            stateListener.onStateChanged(new PlayerState(state));
        }
    }

    /**
     * Holds its owner only weakly, so pending messages do not keep the player alive; once it is
     * collected, nothing is reposted.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<SystemPlayer> owner;

        public ProgressHandler(SystemPlayer owner) {
            this.owner = new WeakReference<SystemPlayer>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (owner.get() != null) {
                        SystemPlayer sp = owner.get();
                        int position = 0;
                        if (sp.usesAudioTrack()) {
                            position = sp.trackPlayer.getCurrentPosition();
                        } else {
                            position = sp.mediaPlayer.getCurrentPosition();
                        }
                        if (sp.progressListener != null) {
                            sp.progressListener.onProgress(position);
                        }
                        // Reposts for the next whole second of playback: at 2350 ms the delay is
                        // 650 ms, at 0 it is 1000 ms.
                        sendEmptyMessageDelayed(1, 1000 - position % 1000);
                    }
                default:
                    break;
            }
        }
    }
}
