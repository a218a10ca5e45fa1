/*
 * Shows one audio file in a dialog with play and pause, a seek bar, and buttons to make it the
 * phone ringtone, share it, go back, or delete it. The constructor builds the views and a player,
 * sets up the listeners and hands the file path to the player. State callbacks swap the play icon
 * and fill in the duration once the file is prepared. Progress callbacks move the seek bar on a 0
 * to 1000 scale and update the elapsed and remaining labels. The mode picks which buttons show and
 * whether playback starts by itself; onStop releases the player.
 */
package com.lordavia.soundchanger.widget;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.core.ads.analytics.Analytics;
import com.lordavia.media.player.Player;
import com.lordavia.media.player.impl.SystemPlayer;
import com.lordavia.media.player.state.PlayerState;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.act.BaseActivity;
import com.lordavia.soundchanger.util.TimeFormatter;

import java.io.File;

/**
 * 音频详细界面对话框
 */
public class AudioDetailDialog extends Dialog implements View.OnClickListener, BaseActivity.PermissionListener {

    private final static int MODE_RECORD = 1; // 录制的音频
    private final static int MODE_DETAIL = 2; // 详细界面的音频
    private ImageButton playButton;
    private TextView saveSucceedLabel;
    private TextView fileNameView;
    private TextView audioTimeView;
    private TextView currentTimeView;
    private Button setRingingButton;
    private Button shareButton;
    private Button backRecordButton;
    private Button deleteButton;
    private SeekBar progressBar;

    private Player player;
    /**
     * Overwritten by the constructor; any value other than MODE_DETAIL is laid out and behaves as
     * record mode, since the checks below only test for MODE_DETAIL.
     */
    private int mode = MODE_RECORD;
    /**
     * Stays -1 until the prepared state or the first progress callback reads it from the player;
     * setAsRingtone stores whatever value it holds at that moment as the media DURATION.
     */
    private int durationMs = -1;
    private String filePath;
    private DialogCallback callback;
    /**
     * Assigned only by the four-argument constructor; the set-ringtone click uses it to open the
     * write-settings screen.
     */
    private BaseActivity activity;

    /**
     * Both methods run after the dialog is dismissed; onDelete receives the path, and the dialog
     * itself never removes the file.
     */
    public interface DialogCallback {
        void onBack();
        void onDelete(String filePath);
    }

    /**
     * initViews runs here, so the views and the player exist before the delegating constructor
     * sets the activity and registers the permission listener.
     */
    public AudioDetailDialog(BaseActivity activity, int theme, int mode, String filePath, DialogCallback callback) {
        super(activity, theme);
        this.mode = mode;
        this.filePath = filePath;
        this.callback = callback;
        initViews();
    }

    /**
     * Uses the default dialog style and registers this dialog with the activity, so the activity's
     * permission results reach onPermissionsResult.
     */
    public AudioDetailDialog(BaseActivity activity,int mode, String filePath, DialogCallback callback) {
        this(activity, R.style.default_dialog, mode, filePath, callback);
        this.activity = activity;
        activity.setPermissionListener(this);
    }

    /**
     * The progress listener is cleared before release so no further position updates touch the
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        player.setProgressListener(null);
        player.release();
    }

    /**
     * setContentView must come before the findViewById calls, and the player listeners are
     * attached before setSource so they are in place when the file is handed over.
     */
    private void initViews(){
        setContentView(R.layout.dialog_audio_detail_layout);
        saveSucceedLabel = findViewById(R.id.tvSaveSucceed);
        fileNameView = findViewById(R.id.tvFileName);
        audioTimeView = findViewById(R.id.tvAudioTime);
        currentTimeView = findViewById(R.id.tvCurrentTime);
        playButton = findViewById(R.id.ibPlay);
        setRingingButton = findViewById(R.id.butSetPhoneRinging);
        shareButton = findViewById(R.id.butShare);
        backRecordButton = findViewById(R.id.butBackRecord);
        deleteButton = findViewById(R.id.btnDelete);
        progressBar = findViewById(R.id.sbProgress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only letting go of the thumb seeks; dragging does nothing. For example, a 180000 ms
            // file with progress 250 seeks to 180000 * 250 / 1000 = 45000 ms. The long cast keeps
            // duration times progress from overflowing an int.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // progress runs from 0 to 1000
                int msec = (int) ((long) player.getDuration() * seekBar.getProgress() / 1000L);
                player.seekTo(msec);
            }
        });
        playButton.setOnClickListener(this);
        setRingingButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        backRecordButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        player = new SystemPlayer();
        // The icon shows pause only in the PLAYING state; every other state, including prepared
        // and finished, shows play.
        player.setStateListener(new Player.StateListener() {
            @Override
            public void onStateChanged(PlayerState status) {
                Log.d("AudioDetailDialog", "status.getStatus():" + status.getStatus());
                if (status.getStatus() == PlayerState.STATE_PLAYING){
                    playButton.setImageResource(R.mipmap.pause_detail);
                    Log.d("AudioDetailDialog", "R.mipmap.pause:" + status.getStatus());
                } else {
                    Log.d("AudioDetailDialog", "R.mipmap.pause:" + status.getStatus());
                    playButton.setImageResource(R.mipmap.play_detail);
                }

                if(status.getStatus() == PlayerState.STATE_PREPARED){  // duration known
                    durationMs = player.getDuration();
                    // The duration shows as mm:ss until the first progress callback replaces it.
                    audioTimeView.setText("-" + TimeFormatter.formatDuration(durationMs));

                    // Detail mode starts playing as soon as the file is prepared; record mode
                    // waits for the play button.
                    if(mode == MODE_DETAIL){
                        player.start();   // 自动播放
                    }
                }

                // At the end the bar is pinned to 1000 and the labels show the full duration
                // elapsed and zero remaining, whatever the last reported position was.
                if(status.getStatus() == PlayerState.STATE_FINISHED){
                    Log.d("AudioDetailDialog", "STATUS_END");
                    progressBar.setProgress(1000);
                    currentTimeView.setText(TimeFormatter.formatDuration(durationMs));
                    audioTimeView.setText("-00:00");
                }
            }
        });

        player.setProgressListener(new Player.ProgressListener() {
            @Override
            public void onProgress(int currentPlayPosition) {
                // The duration is read once it is known; -1 means not yet read.
                if(durationMs == -1){
                    durationMs = player.getDuration();
                }
                Log.d("AudioDetailDialog", "currentPlayPosition:" + currentPlayPosition);
                // Float division keeps the ratio from truncating to 0. For example, position 15000
                // of 60000 ms gives 0.25 * 1000 = 250, elapsed 00:15 and remaining -00:45.
                progressBar.setProgress((int)((float)currentPlayPosition/(float)durationMs*1000));
                currentTimeView.setText(TimeFormatter.formatDuration(currentPlayPosition));
                audioTimeView.setText("-" + TimeFormatter.formatDuration(durationMs-currentPlayPosition));
            }
        });

        player.setSource(filePath);

        // Detail mode shows delete and hides the saved label and the back button; record mode does
        // the reverse. Both show the full path as the file name.
        if(mode == MODE_DETAIL){
            saveSucceedLabel.setVisibility(View.GONE);
            backRecordButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            fileNameView.setText(filePath);
        }else {
            saveSucceedLabel.setVisibility(View.VISIBLE);
            backRecordButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            fileNameView.setText(filePath);
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.ibPlay){  // play
            // The icon is changed here right away as well as by the state listener.
            if(player.isPlaying()){
                player.pause();
                playButton.setImageResource(R.mipmap.play_detail);
            } else {
                player.start();
                playButton.setImageResource(R.mipmap.pause_detail);
            }
        } else if(view.getId() == R.id.butSetPhoneRinging){  // set phone ringing
            // On API 23 and above without write-settings permission, this tap only opens the
            // system settings page for this package and sets nothing. Otherwise it logs the event,
            // dismisses, then sets the ringtone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } else {
                Analytics.getInstance().trackEvent("点击", "音频详情-设置为铃声", "");
                this.dismiss();
                setAsRingtone(filePath);
            }
        } else if(view.getId() == R.id.butShare){  // share
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            File file = new File(filePath);
            String name = new File(filePath).getName();
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.lordavia.voicechanger.pro.minions.fileProvider", new File(filePath)));    //采用流的方式传输文件
                getContext().startActivity(Intent.createChooser(intent, name));   //跳转到分享界面
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                getContext().startActivity(Intent.createChooser(intent, file.getName()));
            }
            Analytics.getInstance().trackEvent("点击","音频详情-分享","");
        } else if(view.getId() == R.id.butBackRecord){  // back to recording
            // Dismisses first, then reports back if a callback was given.
            this.dismiss();
            if (callback != null) {
                callback.onBack();
            }

        } else if(view.getId() == R.id.btnDelete){  // delete
            // Logs the event, dismisses, then passes the path to the callback; nothing happens to
            // the file when there is no callback.
            Analytics.getInstance().trackEvent("点击","音频详情-删除","");
            this.dismiss();
            if (callback != null) {
                callback.onDelete(filePath);
            }
        }
    }

    /**
     * Registers the audio file in the media store and sets it as the default phone ringtone.
     * @param filePath path of the audio file
     */
    public void setAsRingtone(String filePath) {
        File file = new File(filePath);
        String mimeType = null;
        String fileExtension = null;
        // Only paths ending exactly in .m4a, .wav or .mp3 (case-sensitive) are handled; any other
        // file returns with no change and no message. For example, "voice_01.m4a" yields the MIME
        // type audio/mp4a-latm and the title "voice_01".
        if (filePath.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
            fileExtension = ".m4a";
        } else if (filePath.endsWith(".wav")) {
            mimeType = "audio/wav";
            fileExtension = ".wav";
        } else if (filePath.endsWith(".mp3")){
            mimeType = "audio/mp3";
            fileExtension = ".mp3";
        } else {
            return;
        }
        // The artist column is filled with the app's name string.
        String artist = ""+getContext().getResources().getText(R.string.app_name_common);
        // The title is the file's name without its folder and extension.
        String title = file.getName().substring(0, file.getName().length() - fileExtension.length());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        // The entry is flagged as a ringtone only, not as a notification, alarm or music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The content URI is chosen from the file's path, so the row goes to the matching media
        // store volume.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Any existing row with the same path is removed first, so setting the same file again
        // does not leave two entries for it.
        getContext().getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA
                        + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = getContext().getContentResolver().insert(contentUri, values);
        // newUri is null if the insert failed: the ringtone is left as it was.
        if (newUri == null) {
            return;
        }
        // The toast only shows after a successful insert and default-ringtone change.
        RingtoneManager.setActualDefaultRingtoneUri(getContext(),
                RingtoneManager.TYPE_RINGTONE, newUri);

        Toast.makeText(getContext(), R.string.set_phone_ringing_succeed, Toast.LENGTH_SHORT).show();

    }

    @Override
    public boolean onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasConsumed = false;
        // Only request code 30 is handled, and it counts as consumed whether or not it was
        // granted; any other code returns false. Only the first permission entry is checked, and
        // on a grant the ringtone is set before the dialog is dismissed.
        if(requestCode == 30){

            if (permissions[0].equals(android.Manifest.permission.WRITE_SETTINGS) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(filePath);
                this.dismiss();
            }
            hasConsumed = true;
        }
        return hasConsumed;
    }
}
