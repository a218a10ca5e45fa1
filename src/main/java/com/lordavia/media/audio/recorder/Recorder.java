/*
 * Declares a recorder type whose listener receives each recording state change.
 */
package com.lordavia.media.audio.recorder;

import com.lordavia.media.audio.recorder.state.RecordState;

/**
 * 录音机
 *
 */
public interface Recorder {

    interface RecordListener {
        void onRecordState(RecordState state);
    }
}
