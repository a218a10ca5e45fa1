/*
 * Runs the screen where a recorded voice is previewed through a chosen voice changer and an
 * optional background sound, and is then saved or discarded. One SoundProcessTask, built on the
 * original PCM recording, is reused throughout. Paging the ViewPager picks the changer, and the
 * horizontal list picks the background sound; each change stops the running SoundProcessTask2 and
 * starts a new one, kept in currentSoundProcessTask. Status callbacks from that task switch the
 * page's play icon and the looping note animations on or off, and for output runs either show the
 * saved file or report failure. Picked audio files are decoded to PCM on a background thread
 * before they join the list.
 */
package com.lordavia.soundchanger.activityes;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordavia.common.store.StoreLauncher;
import com.lordavia.core.ads.NativeAdCreator;
import com.lordavia.core.ads.analytics.Analytics;
import com.lordavia.media.audio.FileHelper;
import com.lordavia.media.audio.codec.decoder.AudioDecoder;
import com.lordavia.media.error.MediaException;
import com.lordavia.soundchanger.PrefKeys;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.act.BaseActivity;
import com.lordavia.soundchanger.adapter.SoundEffectAdapter;
import com.lordavia.soundchanger.adapter.SoundIconPagerAdapter;
import com.lordavia.soundchanger.ads.BannerAdManager;
import com.lordavia.soundchanger.ads.PageSwitchAdManager;
import com.lordavia.soundchanger.effect.ChangeTask;
import com.lordavia.soundchanger.effect.SoundSource;
import com.lordavia.soundchanger.effect.VoiceChanger;
import com.lordavia.soundchanger.process.SoundProcessTask;
import com.lordavia.soundchanger.process.SoundProcessTask2;
import com.lordavia.soundchanger.util.PermissionHelper;
import com.lordavia.soundchanger.util.RecorderFiles;
import com.lordavia.soundchanger.util.StorageUtils;
import com.lordavia.soundchanger.widget.AudioDetailDialog;
import com.lordavia.soundchanger.widget.CustomViewPager;
import com.lordavia.soundchanger.widget.DefaultDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private CustomViewPager viewPager;
    private SoundIconPagerAdapter pagerAdapter;
    /**
     * One item per VoiceChanger.Changer constant, in enum order, so a pager position indexes
     * straight into this list.
     */
    private List<SoundIconPagerAdapter.PageItem> pageItems;

    /**
     * The single processor whose sound and effect are swapped; each start call hands back a new
     * SoundProcessTask2.
     */
    private SoundProcessTask soundProcessor;
    /**
     * The most recently started task; most paths stop it before starting another, so a single
     * preview plays at a time.
     */
    private SoundProcessTask2 currentSoundProcessTask;
    /**
     * saveDialog is built on the first save and reused; loadingDialog is built lazily by
     * getLoadingDialog.
     */
    private ProgressDialog saveDialog, loadingDialog;
    private View voiceTube, singleNote, singleNote2, doubleNote, doubleNote2, slideTip;
    private Animation singleNoteMoveAnim, doubleNoteMoveAnim, singleNoteMove2Anim, doubleNoteMove2Anim;
    private MainActivityHandler handler;
    private SoundEffectAdapter bgMusicAdapter;

    /**
     * Page whose icon shows the play state; it is also compared against delayed messages so that
     * stale page switches are dropped.
     */
    private int currentPosition;
    /**
     * animating guards against starting or stopping the note loops twice, and it stops animHandler
     * and the listener from restarting them; isDestroyed is set in onDestroy and checked by the
     * handler and the decode task.
     */
    private boolean animating, isDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animating = false;
        isDestroyed = false;
        setContentView(R.layout.activity_main);
        View recordCancel = findViewById(R.id.recordCancel);
        voiceTube = findViewById(R.id.voice_tube);
        singleNote = findViewById(R.id.single_note);
        singleNote2 = findViewById(R.id.single_note2);
        doubleNote = findViewById(R.id.double_note);
        doubleNote2 = findViewById(R.id.double_note2);
        slideTip = findViewById(R.id.slide_tip);
        SharedPreferences settingPrefs = getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);
        // The preference defaults to false, so the tip shows until the user taps no_tip, which
        // stores true.
        boolean isShowSlideTip = settingPrefs.getBoolean(PrefKeys.keyIsShowSlideTip, false);
        if (!isShowSlideTip) {
            slideTip.setVisibility(View.VISIBLE);
        } else {
            slideTip.setVisibility(View.GONE);
        }
        findViewById(R.id.no_tip).setOnClickListener(this);
        handler = new MainActivityHandler(this);

        findViewById(R.id.audio_list).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        recordCancel.setOnClickListener(this);

        // The processor reads the original PCM recording, and every preview and save below is
        // derived from it.
        soundProcessor = new SoundProcessTask(RecorderFiles.getOriginalPcmPath(this), this);
        soundProcessor.setCallback(new SoundProcessTask2.ProcessCallback() {
            @Override
            public void onStatusChanged(ChangeTask status) {
                // Output-enabled sources: progress 4 shows the detail dialog for the produced
                // path, and 5 or 6 show a failure toast; both dismiss saveDialog. For any progress
                // in this branch the page icon and the notes are then reset.
                if (status.getSource().isOutputEnabled()) {
                    if (status.getProgress() == 4) {
                        Log.d("MainActivity", status.getPath() + "");
                        showAudioDetailDialog(status.getPath());
                        saveDialog.dismiss();
                    } else if (status.getProgress() == 5
                            || status.getProgress() == 6) {
                        Log.d("MainActivity", "status.getProgress():" + status.getProgress());
                        Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        saveDialog.dismiss();
                    }
                    pagerAdapter.setPlaying(currentPosition, false);
                    stopNoteAnimations();
                } else {

                    // Preview sources: progress 2 starts the notes, 1 or 2 mark the page as
                    // playing, and any other value, for example 3, clears the icon and stops the
                    // notes.
                    if (status.getProgress() == 2) {
                        startNoteAnimations();
                    }
                    if (status.getProgress() == 1 ||
                            status.getProgress() == 2) {
                        pagerAdapter.setPlaying(currentPosition, true);
                    } else {
                        pagerAdapter.setPlaying(currentPosition, false);
                        stopNoteAnimations();
                    }
                }
            }
        });

        pageItems = createPageItems();
        pagerAdapter = new SoundIconPagerAdapter(pageItems, this, new SoundIconPagerAdapter.OnPlayClickListener() {
            @Override
            public void onPlayClick(ImageView playImage) {
                // Toggle: start a fresh task when none exists or the last one has stopped
                // processing; otherwise stop it. The icon on the tapped ImageView is swapped
                // directly.
                if (currentSoundProcessTask == null || !currentSoundProcessTask.isProcessing()) {
                    currentSoundProcessTask = soundProcessor.start();
                    Log.d("MainActivity", "onClickPlayPause mCurrentSoundProcessTask:" + currentSoundProcessTask);
                    playImage.setImageResource(R.mipmap.pause);
                } else {
                    currentSoundProcessTask.stop();
                    playImage.setImageResource(R.mipmap.play);
                }
            }
        });

        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        currentPosition = 0;
        // Preview starts at once on page 0, without waiting for a swipe.
        currentSoundProcessTask = soundProcessor.start();
        Log.d("MainActivity", "onCreate mCurrentSoundProcessTask:" + currentSoundProcessTask);
        pagerAdapter.setPlaying(0, true);
        voiceTube.setVisibility(View.GONE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the current page again does nothing. Otherwise the running task stops,
                // and message 1 carrying the new position is posted after 500 ms. The handler
                // restarts only if arg1 still equals currentPosition, so a quick swipe from page 2
                // to 3 to 4 starts only page 4.
                if (position != currentPosition) {
                    SoundIconPagerAdapter.PageItem item = pageItems.get(position);
                    if (item.getSound() != null) {
                        if (currentSoundProcessTask != null) {
                            currentSoundProcessTask.stop();
                        }
                        pagerAdapter.setPlaying(currentPosition, false);
                        currentPosition = position;
                        Message message = new Message();
                        message.what = 1;
                        message.arg1 = currentPosition;
                        handler.sendMessageDelayed(message, 500);
                        // The voice tube shows for every changer except CHANGER_ORIGINAL.
                        if (item.getSound().getChanger() == VoiceChanger.Changer.CHANGER_ORIGINAL) {
                            hideVoiceTube();
                        } else {
                            showVoiceTube();
                        }
                    } else {
                        // A page without a sound only hides the tube and leaves currentPosition
                        // and the current task as they are.
                        hideVoiceTube();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        RecyclerView rcvBgMusic = (RecyclerView) findViewById(R.id.rcv_bgmusic);
        // The background sounds scroll horizontally in a single row.
        rcvBgMusic.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bgMusicAdapter = new SoundEffectAdapter(this, createBgMusicList());
        bgMusicAdapter.setOnItemActionListener(new SoundEffectAdapter.OnItemActionListener() {
            @Override
            public void onItemSelected(SoundSource effect) {
                // -1 marks the "pick an audio file" entry
                if (effect.getResId() == -1) {
                    // The picked file comes back in onActivityResult under request code 1.
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 1);
                } else {
                    reProcess(effect);
                }
            }

            @Override
            public void onItemDeleted(SoundSource effect) {
                // Only type 2 entries can be deleted: their decoded PCM file is removed from disk
                // along with the list entry.
                if (effect.getType() == 2) {
                    FileHelper.delete(effect.getPcmPath(MainActivity.this));
                    bgMusicAdapter.removeItem(effect);
                }
            }

            @Override
            public void onSelectedItemRemoved(SoundSource effect) {
                // When the selected entry is removed, preview restarts with the SoundSource that
                // the adapter passes back.
                reProcess(effect);
            }
        });

        rcvBgMusic.setAdapter(bgMusicAdapter);

        // Requests a banner view with the option defaults, since the options object overrides
        // nothing.
        BannerAdManager.getInstance().createView(BannerAdManager.facebookBannerType, new NativeAdCreator.NativeAdOptions() {

        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen("主界面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is stopped and the callback cleared so that late statuses no longer reach
        // views; isDestroyed then makes pending handler messages and decode results into no-ops.
        if (currentSoundProcessTask != null) {
            currentSoundProcessTask.stop();
        }
        soundProcessor.clearCallback();
        isDestroyed = true;
        PageSwitchAdManager.getInstance().showAd(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.audio_list) {
            startActivity(new Intent(this, AudioListActivity.class));
            return;
        }
        if (v.getId() == R.id.save) {
            // On API 23 and above without write permission, the request goes out with code 11 and
            // the save ends; the user has to tap save again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                return;
            } else if (!PermissionHelper.hasStoragePermission(this)) {
                return;
            } else if (!RecorderFiles.isUnlocked(soundProcessor.getSound())) {
                DefaultDialog dialog = new DefaultDialog(this);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(getString(R.string.use_bg_music_need_pro, soundProcessor.getSound().getDisplayName(this)));
                dialog.setOkButton(R.string.goto_now, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().trackEvent("点击", "背景音效-Pro下载", "");
                        StoreLauncher.openProVersion(MainActivity.this);
                    }
                });
                dialog.setCancelButton(R.string.no_thanks, null);
                dialog.show();
                return;
            }

            if (saveDialog == null) {
                saveDialog = new ProgressDialog(this);
                saveDialog.setMessage(getString(R.string.saveing));
                saveDialog.setCanceledOnTouchOutside(false);
                // Cancelling the progress dialog, for example with back, stops the save task.
                saveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d("MainActivity", "mCurrentSoundProcessTask:" + currentSoundProcessTask);
                        if (currentSoundProcessTask != null) {
                            currentSoundProcessTask.stop();
                        }
                    }
                });
            }
            saveDialog.show();
            // The preview is stopped before the save run starts with startWithOffset(1); the
            // status callback later dismisses saveDialog on progress 4, 5 or 6.
            if (currentSoundProcessTask != null) {
                currentSoundProcessTask.stop();
            }
            currentSoundProcessTask = soundProcessor.startWithOffset(1);
            Log.d("MainActivity", "mCurrentSoundProcessTask:" + currentSoundProcessTask);
        } else if (v.getId() == R.id.recordCancel) {
            showCancelDialog();
        } else if (v.getId() == R.id.no_tip) {
            slideTip.setVisibility(View.GONE);
            SharedPreferences settingPrefs = getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);
            // Storing true keeps the tip hidden on later launches, as checked in onCreate.
            settingPrefs.edit().putBoolean(PrefKeys.keyIsShowSlideTip, true).apply();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key held down repeats with a nonzero count and is ignored. The first press hides
        // the slide tip if it is showing; otherwise it asks whether to discard. The event is
        // always consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (slideTip.getVisibility() == View.VISIBLE) {
                slideTip.setVisibility(View.GONE);
            } else {
                showCancelDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A file that is already in the list, matched by findByFileName, is just selected
            // again; a new file is decoded first.
            String path = StorageUtils.getPathFromUri(this, data.getData());
            SoundSource sound = bgMusicAdapter.findByFileName(path);
            if (sound == null) {
                importAudioFile(new SoundSource(path));
            } else {
                reProcess(sound);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The result of the code 11 request raised from the save button is handed to
        // PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Swaps only the background sound, keeps the current changer effect, and restarts the preview.
     * The page icon is cleared and then set again so that the current page shows as playing.
     */
    private void reProcess(SoundSource effect) {
        bgMusicAdapter.selectItem(effect);
        if (currentSoundProcessTask != null) {
            currentSoundProcessTask.stop();
        }
        pagerAdapter.setPlaying(currentPosition, false);
        soundProcessor.setSound(effect);
        currentSoundProcessTask = soundProcessor.start();
        Log.d("MainActivity", "reProcess mCurrentSoundProcessTask:" + currentSoundProcessTask);
        pagerAdapter.setPlaying(currentPosition, true);
    }

    /**
     * Order: SoundSource(0) first, then the bundled raw clips, then every .pcm file in the decoded
     * cache directory (built with the true flag), and finally the -1 picker entry.
     */
    private List<SoundSource> createBgMusicList() {
        List<SoundSource> effects = new ArrayList<>();
        effects.add(new SoundSource(0));
        effects.add(new SoundSource(R.raw.rap_angry_slay_well));
        effects.add(new SoundSource(R.raw.rap_calm_howling));
        effects.add(new SoundSource(R.raw.rap_dark_leavin));
        effects.add(new SoundSource(R.raw.rap_dark_livin_up));
        effects.add(new SoundSource(R.raw.rap_dramatic_operator_error));
        effects.add(new SoundSource(R.raw.rap_dramatic_the_simplest));
        effects.add(new SoundSource(R.raw.rap_funky_otis_mcmusic));
        effects.add(new SoundSource(R.raw.rap_funky_scarlet_fire));
        effects.add(new SoundSource(R.raw.rap_happy_stay));
        effects.add(new SoundSource(R.raw.animal_crow));
        effects.add(new SoundSource(R.raw.animal_cuckoo));
        effects.add(new SoundSource(R.raw.animal_wolf));
        effects.add(new SoundSource(R.raw.jingdi));
        effects.add(new SoundSource(R.raw.happy_new_year));
        effects.add(new SoundSource(R.raw.jiezou1));
        effects.add(new SoundSource(R.raw.jiezou2));
        effects.add(new SoundSource(R.raw.qingkuai));
        effects.add(new SoundSource(R.raw.rural));
        effects.add(new SoundSource(R.raw.spirit));
        effects.add(new SoundSource(R.raw.laugh_man_and_knee_slap));
        effects.add(new SoundSource(R.raw.laugh));
        effects.add(new SoundSource(R.raw.light_rain));
        effects.add(new SoundSource(R.raw.strong_wind));
        effects.add(new SoundSource(R.raw.thunder_crack));
        effects.add(new SoundSource(R.raw.water_drop));
        effects.add(new SoundSource(R.raw.time));
        File bgPath = RecorderFiles.getAudioDecodedCacheDir(this);
        // Cached decodes from earlier imports are found again by their .pcm extension, so they
        // stay in the list across launches.
        for (File file : bgPath.listFiles()) {
            if (file.getPath().endsWith(".pcm")) {
                effects.add(new SoundSource(file.getPath(), true));
            }
        }
        effects.add(new SoundSource(-1));
        return effects;
    }

    /**
     * Confirming deletes the temporary recording directory and closes the screen; cancelling only
     * closes the dialog.
     */
    private void showCancelDialog() {
        DefaultDialog dialog = new DefaultDialog(this);
        dialog.setTitle(R.string.cancel_proccess_record_tip);
        dialog.setOkButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discardAndFinish();
            }
        });
        dialog.setCancelButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Used both by the cancel dialog and by the detail dialog's back action, so leaving either way
     * drops the temp files.
     */
    private void discardAndFinish() {
        FileHelper.delete(RecorderFiles.getTempDir(this));
        finish();
    }

    private List<SoundIconPagerAdapter.PageItem> createPageItems() {
        List<SoundIconPagerAdapter.PageItem> items = new ArrayList<>();
        // Page index equals the enum ordinal, and the handler relies on this when it reads
        // pageItems by currentPosition.
        for (VoiceChanger.Changer changer : VoiceChanger.Changer.values()) {
            SoundIconPagerAdapter.PageItem pageItem = new SoundIconPagerAdapter.PageItem();
            pageItem.setSound(new VoiceChanger(changer));
            items.add(pageItem);
        }
        return items;
    }

    private void showAudioDetailDialog(String path) {
        // The delete callback does nothing here; back discards the temp files and finishes.
        final AudioDetailDialog dialog = new AudioDetailDialog(this, 1, path, new AudioDetailDialog.DialogCallback() {
            @Override
            public void onDelete(String path) {

            }

            @Override
            public void onBack() {
                discardAndFinish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void hideVoiceTube() {
        // Acts only when the tube is not already gone, and clears any enter animation still
        // running.
        if (voiceTube.getVisibility() != View.GONE) {
            voiceTube.clearAnimation();
            voiceTube.setVisibility(View.GONE);
        }
    }

    private void showVoiceTube() {
        // The enter animation plays only when the tube becomes visible; it is cleared when it
        // ends, so a second call while visible does nothing.
        if (voiceTube.getVisibility() != View.VISIBLE) {
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.voice_tube_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    voiceTube.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            voiceTube.startAnimation(animation);
            voiceTube.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The four animations are loaded once and share one listener that loops each of them.
     * singleNote starts at once, and animHandler messages 1, 2 and 3 start the other three notes
     * at 1, 2 and 3 seconds, staggering the loops.
     */
    private void startNoteAnimations() {
        if (!animating) {
            animating = true;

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
            singleNoteMoveAnim.setAnimationListener(animationListener);
            doubleNoteMoveAnim.setAnimationListener(animationListener);
            singleNoteMove2Anim.setAnimationListener(animationListener);
            doubleNoteMove2Anim.setAnimationListener(animationListener);

            singleNote.setVisibility(View.VISIBLE);
            singleNote.startAnimation(singleNoteMove2Anim);

            animHandler.sendEmptyMessageDelayed(1, 1000);
            animHandler.sendEmptyMessageDelayed(2, 2000);
            animHandler.sendEmptyMessageDelayed(3, 3000);
        }
    }

    /**
     * animating is cleared first, so any end callback raised while the animations are cleared does
     * not restart a loop. Pending stagger messages are removed so that no note reappears after
     * stopping.
     */
    private void stopNoteAnimations() {
        if (animating) {
            animating = false;
            singleNote.setVisibility(View.GONE);
            singleNote2.setVisibility(View.GONE);
            doubleNote.setVisibility(View.GONE);
            doubleNote2.setVisibility(View.GONE);

            if (animHandler.hasMessages(1)) {
                animHandler.removeMessages(1);
            }
            if (animHandler.hasMessages(2)) {
                animHandler.removeMessages(2);
            }
            if (animHandler.hasMessages(3)) {
                animHandler.removeMessages(3);
            }

            singleNote.clearAnimation();
            singleNote2.clearAnimation();
            doubleNote.clearAnimation();
            doubleNote2.clearAnimation();
        }
    }

    /**
     * Messages 1, 2 and 3 start doubleNote2, singleNote2 and doubleNote respectively; they are
     * ignored once animating is false.
     */
    private Handler animHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (animating) {
                if (msg.what == 1) {
                    doubleNote2.setVisibility(View.VISIBLE);
                    doubleNote2.startAnimation(doubleNoteMove2Anim);
                }
                if (msg.what == 2) {
                    singleNote2.setVisibility(View.VISIBLE);
                    singleNote2.startAnimation(singleNoteMoveAnim);
                }
                if (msg.what == 3) {
                    doubleNote.setVisibility(View.VISIBLE);
                    doubleNote.startAnimation(doubleNoteMoveAnim);
                }
            }
        }
    };

    /**
     * Restarts each finished animation on the view it belongs to, so each note loops until
     * stopNoteAnimations clears animating.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animating) {
                if (animation == singleNoteMove2Anim) {
                    singleNote.startAnimation(singleNoteMove2Anim);
                }
                if (animation == doubleNoteMove2Anim) {
                    doubleNote2.startAnimation(doubleNoteMove2Anim);
                }
                if (animation == singleNoteMoveAnim) {
                    singleNote2.startAnimation(singleNoteMoveAnim);
                }
                if (animation == doubleNoteMoveAnim) {
                    doubleNote.startAnimation(doubleNoteMoveAnim);
                }
            }
        }
    };

    /**
     * Static, holding only a weak reference, so the delayed page-switch message does not keep the
     * activity strongly reachable.
     */
    private static class MainActivityHandler extends Handler {

        private WeakReference<MainActivity> mActivity;

        public MainActivityHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops messages once the activity has been collected or has passed onDestroy.
            if (mActivity.get() == null || mActivity.get().isDestroyed) {
                return;
            }
            switch (msg.what) {
                case 1:
                    MainActivity activity = mActivity.get();
                    // Message 1 acts only when its position is still the current page: it sets
                    // that page's VoiceChanger as the effect and starts a new preview.
                    if (msg.arg1 == activity.currentPosition) {
                        activity.soundProcessor.setEffect(activity.pageItems.get(activity.currentPosition).getSound());
                        activity.currentSoundProcessTask = activity.soundProcessor.start();
                        Log.d("MainActivity", "handleMessage mCurrentSoundProcessTask:" + activity.currentSoundProcessTask);
                        activity.pagerAdapter.setPlaying(activity.currentPosition, true);
                    }
                    break;
            }
        }
    }

    /**
     * Built once and not cancelable, so the user waits until onDecoded dismisses it.
     */
    private ProgressDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
        }
        return loadingDialog;
    }

    private void importAudioFile(SoundSource effect) {
        getLoadingDialog().show();
        // The thread pool executor lets this decode run alongside other AsyncTasks instead of
        // waiting behind them on the serial executor.
        new DecodeAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, effect);
    }

    /**
     * Decoding runs on the thread pool, and the result is handled on the main thread; a
     * MediaException turns into a null result, which shows a failure toast.
     */
    private class DecodeAudioTask extends AsyncTask<SoundSource, Void, SoundSource> {

        @Override
        protected SoundSource doInBackground(SoundSource... params) {
            return decodeSound(params);
        }

        @Override
        protected void onPostExecute(SoundSource soundSource) {
            onDecoded(soundSource);
        }

        /**
         * Decodes the source file at getPath into its own PCM path; on success the same
         * SoundSource is returned, so its PCM path can be played.
         */
        protected SoundSource decodeSound(SoundSource... params) {
            AudioDecoder decoder = new AudioDecoder();
            try {
                decoder.decode(params[0].getPath(), params[0].getPcmPath(MainActivity.this));
                return params[0];
            } catch (MediaException e) {
            }
            return null;
        }

        protected void onDecoded(SoundSource soundSource) {
            // A decode that ends after onDestroy touches neither the dialog nor playback.
            if (isDestroyed) {
                return;
            }
            // On success the new entry is added to the list and selected for preview through
            // reProcess.
            getLoadingDialog().dismiss();
            if (soundSource != null) {
                bgMusicAdapter.insertNearEnd(soundSource);
                reProcess(soundSource);
            } else {
                Toast.makeText(MainActivity.this, R.string.decode_audio_faild, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
