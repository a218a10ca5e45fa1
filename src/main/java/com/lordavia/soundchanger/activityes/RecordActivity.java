/*
 * Runs the recording screen: the record button starts an AudioRecorder writing to
 * RecorderFiles.getOriginalPcmPath and switches the views into a recording state with a pulsing
 * progress view and looping note animations. Tapping the recording icon or progress view stops the
 * recorder, resets the views and opens MainActivity. Cancel, after confirmation or on a recorder
 * error, stops recording and deletes the temp directory. The recording flag is shared by
 * noteHandler and noteAnimationListener so note animations stop chaining once recording ends. Back
 * opens BottomExitDialogFragment, and onDestroy stops the recorder.
 */
package com.lordavia.soundchanger.activityes;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordavia.media.audio.AudioUtils;
import com.lordavia.media.audio.FileHelper;
import com.lordavia.media.audio.recorder.Recorder;
import com.lordavia.media.audio.recorder.impl.AudioRecorder;
import com.lordavia.media.audio.recorder.state.RecordState;
import com.lordavia.common.store.StoreLauncher;
import com.lordavia.core.ads.analytics.Analytics;
import com.lordavia.core.ads.youtube.YoutubeLauncher;
import com.lordavia.soundchanger.MyApp;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.act.BaseActivity;
import com.lordavia.soundchanger.util.PermissionHelper;
import com.lordavia.soundchanger.util.RecorderFiles;
import com.lordavia.soundchanger.widget.DefaultDialog;

import java.lang.ref.WeakReference;

/**
 * 录音页面
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener {

    private View cancelButton;
    private View recordButton;
    private View recordingIcon;
    private View recordingLayout;
    private View recordingProgress;

    private Animation recordingAnimation;
    /**
     * Holds the activity only through a weak reference, so queued messages do not keep a destroyed
     * activity alive.
     */
    private RecordActivityHandler activityHandler;

    /**
     * Created once in onCreate and stopped on every stop, cancel and destroy path.
     */
    private AudioRecorder recorder;
    /**
     * True from startNoteAnimations until stopNoteAnimations. Delayed note messages and
     * animation-end callbacks check it, so they do nothing after recording stops.
     */
    private boolean recording = false;
    private TextView timeText;
    private long startTime = 0L;

    private PopupWindow exitDialog;
    private ImageView linkImage;
    /**
     * Set in onDestroy and read by RecordActivityHandler to ignore messages that arrive
     * afterwards.
     */
    private boolean isDestroyed = false;

    /**
     * Callback from the recorder. An error state ends the recording; any other state is a
     * progress update carrying the elapsed time in milliseconds.
     */
    private Recorder.RecordListener recorderListener = new Recorder.RecordListener() {

        @Override
        public void onRecordState(RecordState status) {
            if (status.getStatus() == RecordState.RECORD_ERROR) {
                cancelRecording();
                // The stop and temp cleanup run first. An extra of 1 additionally shows the
                // record-permission tip.
                if (status.getExtra() == 1) {
                    PermissionHelper.showRecordPermissionTip(RecordActivity.this);
                }
            } else {
                // Integer division truncates, so 65400 ms becomes 65 seconds before
                // AudioUtils.formatTime formats it.
                int time = (int) (status.getTime() / 1000);
                timeText.setText(AudioUtils.formatTime(time));
            }
        }
    };


    /**
     * Staggers the note animations. Messages 1, 2 and 3, sent 1, 2 and 3 seconds after recording
     * starts, launch the second double note, the second single note and the first double note.
     * Each message is ignored if recording has ended.
     */
    private Handler noteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (recording) {
                if (msg.what == 1) {
                    doubleNote2View.setVisibility(View.VISIBLE);
                    doubleNote2View.startAnimation(doubleNoteMove2Anim);
                }
                if (msg.what == 2) {
                    singleNote2View.setVisibility(View.VISIBLE);
                    singleNote2View.startAnimation(singleNoteMoveAnim);
                }
                if (msg.what == 3) {
                    doubleNoteView.setVisibility(View.VISIBLE);
                    doubleNoteView.startAnimation(doubleNoteMoveAnim);
                }
            }
        }
    };

    private View singleNoteView;
    private View singleNote2View;
    private View doubleNoteView;
    private View doubleNote2View;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        cancelButton = findViewById(R.id.recordCancel);
        recordButton = findViewById(R.id.recordIv);
        timeText = (TextView) findViewById(R.id.recordTime);
        recordingIcon = findViewById(R.id.recordingIv);
        recordingProgress = findViewById(R.id.recordingProgressView);
        recordingLayout = findViewById(R.id.recordingRl);
        singleNoteView = findViewById(R.id.single_note);
        singleNote2View = findViewById(R.id.single_note2);
        doubleNoteView = findViewById(R.id.double_note);
        doubleNote2View = findViewById(R.id.double_note2);
        linkImage = (ImageView) findViewById(R.id.audio_link);
        linkImage.setOnClickListener(this);
        // Outside the free edition, the link is shown and this listener, which opens a video,
        // replaces the one set just above.
        if (!MyApp.isFreeEdition()) {
            linkImage.setVisibility(View.VISIBLE);
            linkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YoutubeLauncher.openVideo(RecordActivity.this, "qBR-bzP8IZ8");
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the link's space in the layout.
            linkImage.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.audio_list).setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        recordingIcon.setOnClickListener(this);
        recordingProgress.setOnClickListener(this);
        activityHandler = new RecordActivityHandler(this);
        recorder = new AudioRecorder();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen("录音界面");
    }

    /**
     * Keeps only a weak reference to the activity. handleMessage returns early when that activity
     * has been collected or has passed onDestroy.
     */
    private static class RecordActivityHandler extends Handler {
        private WeakReference<RecordActivity> activityRef;

        public RecordActivityHandler(RecordActivity activity) {
            activityRef = new WeakReference<RecordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            if (activityRef.get().isDestroyed) {
                return;
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.audio_list) {
            // On Android M and later, reading storage needs a runtime grant. Without it the list
            // is not opened here; the request uses code 20, and its result goes to
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 20);
                } else {
                    startActivity(new Intent(this, AudioListActivity.class));
                }
            } else {
                startActivity(new Intent(this, AudioListActivity.class));
            }
        } else if (view.getId() == R.id.recordCancel) {
            showCancelRecordDialog();
        } else if (view.getId() == R.id.btn_sureexit) {
            exitDialog.dismiss();
            exitActivity();
        } else if (view.getId() == R.id.btn_gotorate) {
            exitDialog.dismiss();
            StoreLauncher.rateApp(RecordActivity.this);
        } else if (view.getId() == R.id.recordIv) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later, recording starts only when PermissionHelper reports the record
                // permission. Otherwise this tap does nothing here.
                if (PermissionHelper.hasRecordPermission(this)) {
                    startRecording();
                }
            } else {
                startRecording();
            }
        } else if (view.getId() == R.id.recordingIv || view.getId() == R.id.recordingProgressView) {
            stopRecordingAndOpenMain();
        }
    }

    /**
     * OK cancels the recording. The cancel button gets a null listener, so it only closes the
     * dialog.
     */
    private void showCancelRecordDialog() {
        DefaultDialog dialog = new DefaultDialog(this);
        dialog.setTitle(R.string.cancel_record_tip);
        dialog.setOkButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelRecording();
            }
        });
        dialog.setCancelButton(R.string.cancel, null);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        // Stops any recording still running when the screen is destroyed.
        recorder.stop();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 opens one dialog per press, not one per auto-repeat. Returning true
        // consumes the key, so Back does not finish the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示退出对话框
     */
    private void showExitDialog() {
        // The fragment's exit button calls finish on this activity.
        new BottomExitDialogFragment().show(getFragmentManager(), "BottomExitDialogFragment");
    }


    private void exitActivity() {
        finish();
    }

    private void startRecording() {
        // The recorder starts before the views switch, and recorderListener then updates timeText
        // from its progress states.
        recorder.start(RecorderFiles.getOriginalPcmPath(this), recorderListener);
        recordButton.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        recordingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.recording);
        recordingProgress.startAnimation(recordingAnimation);
        startNoteAnimations();
    }

    private void stopRecordingAndOpenMain() {
        // After the stop and view reset, MainActivity is started without finishing this activity.
        recorder.stop();
        cancelButton.setVisibility(View.GONE);
        if (recordingAnimation != null) {
            recordingAnimation.cancel();
            recordingAnimation = null;
        }
        recordingProgress.clearAnimation();
        recordingLayout.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.GONE);
        stopNoteAnimations();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void cancelRecording() {
        recorder.stop();
        // Deleting the whole temp directory discards the partial recording. This path also runs on
        // a recorder error.
        FileHelper.delete(RecorderFiles.getTempDir(this));
        cancelButton.setVisibility(View.GONE);
        if (recordingAnimation != null) {
            recordingAnimation.cancel();
            recordingAnimation = null;
        }
        recordingProgress.clearAnimation();
        recordingLayout.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.GONE);
        stopNoteAnimations();
    }


    private Animation singleNoteMoveAnim;
    private Animation doubleNoteMoveAnim;
    private Animation singleNoteMove2Anim;
    private Animation doubleNoteMove2Anim;

    /**
     * Loads the four note animations once and reuses them on later recordings, giving each the
     * shared listener. singleNoteView starts immediately with singleNoteMove2Anim, and the other
     * views follow from noteHandler at 1, 2 and 3 seconds.
     */
    private void startNoteAnimations() {
        // Must be true before the delayed messages arrive, or noteHandler ignores them.
        recording = true;
        if (singleNoteMoveAnim == null) {
            singleNoteMoveAnim = AnimationUtils.loadAnimation(this, R.anim.single_note_move);
        }
        if (doubleNoteMoveAnim == null) {
            doubleNoteMoveAnim = AnimationUtils.loadAnimation(this, R.anim.double_note_move);
        }
        if (singleNoteMove2Anim == null) {
            singleNoteMove2Anim = AnimationUtils.loadAnimation(this, R.anim.single_note_move2);
        }
        if (doubleNoteMove2Anim == null) {
            doubleNoteMove2Anim = AnimationUtils.loadAnimation(this, R.anim.double_note_move2);
        }
        singleNoteMoveAnim.setAnimationListener(noteAnimationListener);
        doubleNoteMoveAnim.setAnimationListener(noteAnimationListener);
        singleNoteMove2Anim.setAnimationListener(noteAnimationListener);
        doubleNoteMove2Anim.setAnimationListener(noteAnimationListener);
        singleNoteView.setVisibility(View.VISIBLE);
        singleNoteView.startAnimation(singleNoteMove2Anim);
        noteHandler.sendEmptyMessageDelayed(1, 1000);
        noteHandler.sendEmptyMessageDelayed(2, 2000);
        noteHandler.sendEmptyMessageDelayed(3, 3000);

    }

    private void stopNoteAnimations() {
        singleNoteView.setVisibility(View.GONE);
        singleNote2View.setVisibility(View.GONE);
        doubleNoteView.setVisibility(View.GONE);
        doubleNote2View.setVisibility(View.GONE);
        // The flag is cleared before clearAnimation, so any end callback from then on does not
        // restart an animation.
        recording = false;
        // Drops pending staggered starts, for example if recording stops at 1.5 s, before the 2 s
        // and 3 s messages fire.
        if (noteHandler.hasMessages(1)) noteHandler.removeMessages(1);
        if (noteHandler.hasMessages(2)) noteHandler.removeMessages(2);
        if (noteHandler.hasMessages(3)) noteHandler.removeMessages(3);
        singleNoteView.clearAnimation();
        singleNote2View.clearAnimation();
        doubleNoteView.clearAnimation();
        doubleNote2View.clearAnimation();
    }

    /**
     * Loops each note while recording. When an animation ends, it is restarted on the same view
     * that first ran it, such as singleNoteMoveAnim on singleNote2View.
     */
    private Animation.AnimationListener noteAnimationListener
            = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.d("liujun", "onAnimationEnd animation:" + animation);
            if (recording) {
                if (animation == singleNoteMove2Anim) {
                    singleNoteView.startAnimation(singleNoteMove2Anim);
                }
                if (animation == doubleNoteMove2Anim) {
                    doubleNote2View.startAnimation(doubleNoteMove2Anim);
                }
                if (animation == singleNoteMoveAnim) {
                    singleNote2View.startAnimation(singleNoteMoveAnim);
                }
                if (animation == doubleNoteMoveAnim) {
                    doubleNoteView.startAnimation(doubleNoteMoveAnim);
                }
            }

        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Hands every permission result, including storage request code 20, to PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(requestCode,
                permissions, grantResults, this);
    }
}
