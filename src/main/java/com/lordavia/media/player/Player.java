/*
 * Playback interface: a source path, transport controls, duration, and listeners for state changes
 * and progress positions.
 */
package com.lordavia.media.player;

import com.lordavia.media.player.state.PlayerState;

/**
 * 播放接口
 *
 */
public interface Player {
    void setSource(String filePath);

    void start();

    void release();

    void pause();

    boolean isPlaying();

    /**
     * SystemPlayer and AudioTrackPlayTask both take the position in milliseconds.
     */
    void seekTo(int position);

    void setProgressListener(ProgressListener progressListener);

    int getDuration();

    void setStateListener(StateListener stateListener);

    interface StateListener {
        void onStateChanged(PlayerState playerState);
    }

    interface ProgressListener {
        void onProgress(int position);
    }
}
