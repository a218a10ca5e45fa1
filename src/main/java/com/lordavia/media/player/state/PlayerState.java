/*
 * Playback snapshot of a status code plus position and extra values; SystemPlayer and
 * AudioTrackPlayTask each mutate a shared instance and give listeners copies made by the copy
 * constructor.
 */
package com.lordavia.media.player.state;

public class PlayerState {
    public static final int STATE_INITIAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    // 以下2个状态进行转换
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;

    public static final int STATE_FINISHED = 5;
    public static final int STATE_ERROR = 6;
    private int status = STATE_INITIAL;
    /**
     * Only the copy constructor reads or writes position and extra.
     */
    private long position = 0l;
    private int extra;

    public PlayerState() {

    }

    public PlayerState(PlayerState state) {
        this.status = state.status;
        this.position = state.position;
        this.extra = state.extra;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
