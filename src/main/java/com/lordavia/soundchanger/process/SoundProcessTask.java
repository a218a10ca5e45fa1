/*
 * Builds and runs audio processing jobs for one source path on a shared pool of four threads. The
 * caller sets the sound and effect, then start or startWithOffset builds a SoundProcessTask2 from
 * those values and an internal listener. That job's processAudio is then submitted to the pool.
 * Status updates reach the registered callback on the main thread through a Handler, and only for
 * the most recently started job. startWithOffset also sends two analytics events naming the effect
 * and the background sound.
 */
package com.lordavia.soundchanger.process;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lordavia.core.ads.analytics.Analytics;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.effect.ChangeTask;
import com.lordavia.soundchanger.effect.SoundSource;
import com.lordavia.soundchanger.effect.VoiceChanger;
import com.lordavia.soundchanger.util.RecorderFiles;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundProcessTask {
    private final Context context;
    private String sourcePath;
    private SoundSource sound;
    private VoiceChanger effect;
    /**
     * Read when each posted update runs, so clearCallback drops updates that are already queued
     * but not yet delivered.
     */
    private SoundProcessTask2.ProcessCallback callback;
    private Handler mainHandler;

    private SoundProcessTask2 task;
    private SoundProcessTask2.ProcessCallback taskListener = new SoundProcessTask2.ProcessCallback() {
        @Override
        public void onStatusChanged(final ChangeTask task) {
            // Only updates of the current task are forwarded, on the main thread.
            if (task.getSource() == SoundProcessTask.this.task) {
                // Built on the worker thread before posting and built again for each delivery, so
                // the callback receives its own ChangeTask object rather than the worker's.
                final ChangeTask copy = new ChangeTask(task);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onStatusChanged(new ChangeTask(copy));
                        }
                    }
                });
            }
        }
    };

    /**
     * Shared by every instance and never shut down, so its threads live as long as the process.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(4);

    public SoundProcessTask(String source, Context context) {
        this.context = context;
        this.sourcePath = source;
        // Bound to the main looper, so the object can be constructed on any thread and still
        // deliver updates on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        Log.i("SoundProcessTask", "SoundProcess:" + this);
    }

    /**
     * The sound and effect are passed into each job when it is built, so changing them later
     * affects only jobs started afterwards.
     */
    public void setSound(SoundSource sound) {
        this.sound = sound;
    }

    public void setEffect(VoiceChanger effect) {
        this.effect = effect;
    }

    public SoundSource getSound() {
        return this.sound;
    }

    public void setCallback(SoundProcessTask2.ProcessCallback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        this.callback = null;
    }

    public SoundProcessTask2 start() {
        // Replacing the task field stops updates from any earlier job reaching the callback,
        // though that job keeps running.
        task = new SoundProcessTask2(context, sourcePath, sound, effect, taskListener);
        executeTask(task);
        return task;
    }

    public SoundProcessTask2 startWithOffset(int offset) {
        task = new SoundProcessTask2(context, sourcePath, sound, effect, taskListener, offset);
        // Only this entry point reports usage, and start sends no analytics. The report runs on
        // the calling thread before the job is queued.
        reportUsage();
        executeTask(task);
        return task;
    }

    private void executeTask(final SoundProcessTask2 task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Jobs beyond four at once wait in the pool's queue.
                task.processAudio();
            }
        });
    }

    private void reportUsage() {
        // Both events use the category 保存, and this label's suffix comes from
        // RecorderFiles.getChangerName for the current effect.
        Analytics.getInstance().trackEvent("保存", "使用变音-" + RecorderFiles.getChangerName(effect), "");
        // The default label applies when there is no sound, when its type is neither 1 nor 2, or
        // when its resource id matches none of the raw resources below.
        String jingyinName = "无";
        if (getSound() != null) {
            SoundSource source = getSound();
            // Type 1 is identified by a raw resource id, while type 2 gets one fixed label
            // whatever the file.
            if (source.getType() == 1) {
                int resId = source.getResId();

                if (resId == R.raw.animal_cuckoo) {
                    jingyinName = "布谷鸟";
                } else if (resId == R.raw.animal_crow) {
                    jingyinName = "乌鸦";
                } else if (resId == R.raw.animal_wolf) {
                    jingyinName = "狼";
                } else if (resId == R.raw.happy_new_year) {
                    jingyinName = "新年快乐";
                } else if (resId == R.raw.jiezou1) {
                    jingyinName = "节奏I";
                } else if (resId == R.raw.jiezou2) {
                    jingyinName = "节奏II";
                } else if (resId == R.raw.jingdi) {
                    jingyinName = "警笛";
                } else if (resId == R.raw.jiqiren) {
                    jingyinName = "机器人";
                } else if (resId == R.raw.laugh_man_and_knee_slap) {
                    jingyinName = "笑声I";
                } else if (resId == R.raw.laugh) {
                    jingyinName = "笑声II";
                } else if (resId == R.raw.light_rain) {
                    jingyinName = "下雨";
                } else if (resId == R.raw.qingkuai) {
                    jingyinName = "轻快";
                } else if (resId == R.raw.rap_angry_slay_well) {
                    jingyinName = "Rap-愤怒(Slay Well)";
                } else if (resId == R.raw.rap_calm_howling) {
                    jingyinName = "Rap-平静(Howling)";
                } else if (resId == R.raw.rap_dark_leavin) {
                    jingyinName = "Rap-忧郁(Leavin)";
                } else if (resId == R.raw.rap_dark_livin_up) {
                    jingyinName = "Rap-忧郁(Livin Up)";
                } else if (resId == R.raw.rap_dramatic_operator_error) {
                    jingyinName = "Rap-激越(Operator Error)";
                } else if (resId == R.raw.rap_dramatic_the_simplest) {
                    jingyinName = "Rap-激越(The Simplest)";
                } else if (resId == R.raw.rap_funky_otis_mcmusic) {
                    jingyinName = "Rap-放克(Otis Mcmusic)";
                } else if (resId == R.raw.rap_funky_scarlet_fire) {
                    jingyinName = "Rap-放克(Scarlet Fire)";
                } else if (resId == R.raw.rap_happy_stay) {
                    jingyinName = "Rap-欢快(Stay)";
                } else if (resId == R.raw.rural) {
                    jingyinName = "乡村";
                } else if (resId == R.raw.spirit) {
                    jingyinName = "精灵";
                } else if (resId == R.raw.strong_wind) {
                    jingyinName = "风声";
                } else if (resId == R.raw.thunder_crack) {
                    jingyinName = "雷声";
                } else if (resId == R.raw.time) {
                    jingyinName = "滴答";
                } else if (resId == R.raw.water_drop) {
                    jingyinName = "水滴";
                } else if (resId == 0) {
                    jingyinName = "无";
                }

            } else if (source.getType() == 2) {
                jingyinName = "用户本地音频";
            }
        }
        Analytics.getInstance().trackEvent("保存", "使用背景音效-" + jingyinName, "");
    }
}
