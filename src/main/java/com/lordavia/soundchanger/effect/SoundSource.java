/*
 * Describes one input sound, either a raw resource bundled with the app or an audio file on disk.
 * It derives two values from that sound: the path where its decoded PCM data is cached, and the
 * name to show for it. The constructors fix the kind once through sourceType. Both getPcmPath and
 * getDisplayName branch on that kind first, then on the resource id or the file name. Raw
 * resources are placed under RecorderFiles.getRawAudioDecodedCacheDir and files under
 * RecorderFiles.getAudioDecodedCacheDir.
 */
package com.lordavia.soundchanger.effect;

import android.content.Context;
import android.support.annotation.RawRes;

import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.util.RecorderFiles;

import java.io.File;

public class SoundSource {
    /**
     * Selects which of resId or filePath the lookup methods read; the other field stays at its
     * default.
     */
    private int sourceType;// 1:sound in raw resource; 2:sound stored in audio file
    /**
     * Only read when sourceType is 1. getDisplayName also treats -1 and 0 here as special entries
     * that are not raw resources.
     */
    @RawRes
    private int resId;
    /**
     * Only set when sourceType is 2, and null otherwise.
     */
    private String filePath;

    /**
     * Leaves every field at its default, so sourceType is 0. That matches neither branch in
     * getPcmPath or getDisplayName, and both return null.
     */
    public SoundSource() {

    }

    /**
     * Marks the source as a raw resource. Any id is accepted here, including ids the lookup
     * methods have no entry for.
     */
    public SoundSource(@RawRes int soundResId) {
        this.resId = soundResId;
        this.sourceType = 1;
    }

    /**
     * Keeps the path unchanged, the same as passing false for stripPcmSuffix.
     */
    public SoundSource(String audioFilePath) {
        this(audioFilePath, false);
    }

    /**
     * With stripPcmSuffix the path is cut at the last ".pcm", so "a/b.mp3.pcm" becomes "a/b.mp3"; a
     * path without ".pcm" makes lastIndexOf return -1 and substring throw.
     */
    public SoundSource(String audioFilePath, boolean stripPcmSuffix) {
        if (stripPcmSuffix) {
            this.filePath = audioFilePath.substring(0, audioFilePath.lastIndexOf(".pcm"));
        } else {
            this.filePath = audioFilePath;
        }
        // getPcmPath appends ".pcm" to the file name, so a stripped path leads back to the same
        // name in the decoded cache dir: filePath "a/b.mp3" gives <decoded cache dir>/b.mp3.pcm.
        this.sourceType = 2;
    }

    public int getResId() {
        return resId;
    }

    public String getPath() {
        return filePath;
    }

    public int getType() {
        return sourceType;
    }

    /**
     * Builds the location of this sound's decoded PCM data; nothing here checks that the file
     * exists. For a raw source the file name is fixed per resource id, for example R.raw.rural
     * gives <raw cache dir>/rural.pcm. A resource id with no entry, including -1 and 0, leaves the
     * path null. For a file source the last path element gets ".pcm" appended, so
     * "/sdcard/rec/a.mp3" gives <decoded cache dir>/a.mp3.pcm.
     */
    public String getPcmPath(Context context) {
        String path = null;
        if (sourceType == 1) {
            // Resource ids are compared in an if/else chain. A new raw sound needs a branch here
            // and a matching one in getDisplayName, or its id yields a null path.
            if (resId == R.raw.animal_cuckoo) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/animal_cuckoo.pcm";
            } else if (resId == R.raw.animal_crow) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/animal_crow.pcm";
            } else if (resId == R.raw.animal_wolf) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/animal_wolf.pcm";
            } else if (resId == R.raw.happy_new_year) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/happy_new_year.pcm";
            }else if (resId == R.raw.jiezou1) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/jiezouI.pcm";
            }else if (resId == R.raw.jiezou2) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/jiezouII.pcm";
            }else if (resId == R.raw.jingdi) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/jingdi.pcm";
            }else if (resId == R.raw.jiqiren) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/jiqiren.pcm";
            }else if (resId == R.raw.laugh_man_and_knee_slap) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/laugh_man_and_knee_slap.pcm";
            }else if (resId == R.raw.laugh) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/laugh.pcm";
            }else if (resId == R.raw.light_rain) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/light_rain.pcm";
            }else if (resId == R.raw.qingkuai) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/qingkuai.pcm";
            }else if (resId == R.raw.rap_angry_slay_well) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rap_angry_slay_well.pcm";
            }else if (resId == R.raw.rap_calm_howling) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rap_calm_howling.pcm";
            }else if (resId == R.raw.rap_dark_leavin) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rap_dark_leavin.pcm";
            }else if (resId == R.raw.rap_dark_livin_up) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rap_dark_livin_up.pcm";
            }else if (resId == R.raw.rap_dramatic_operator_error) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rap_dramatic_operator_error.pcm";
            }else if (resId == R.raw.rap_dramatic_the_simplest) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rap_dramatic_the_simplest.pcm";
            }else if (resId == R.raw.rap_funky_otis_mcmusic) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rap_funky_otis_mcmusic.pcm";
            }else if (resId == R.raw.rap_funky_scarlet_fire) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rap_funky_scarlet_fire.pcm";
            }else if (resId == R.raw.rap_happy_stay) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rap_happy_stay.pcm";
            }else if (resId == R.raw.rural) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/rural.pcm";
            }else if (resId == R.raw.spirit) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/spirit.pcm";
            }else if (resId == R.raw.strong_wind) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/strong_wind.pcm";
            }else if (resId == R.raw.thunder_crack) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/thunder_crack.pcm";
            }else if (resId == R.raw.time) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/time.pcm";
            }else if (resId == R.raw.water_drop) {
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/water_drop.pcm";
            }
        } else if (sourceType == 2) {
            // File.getName keeps only the last path element. Two files with the same name in
            // different directories therefore map to the same PCM path.
            String fileName = new File(filePath).getName();
            path = RecorderFiles.getAudioDecodedCacheDir(context) + "/" + fileName + ".pcm";
        }
        return path;
    }

    /**
     * Returns a localized string for a known raw resource, or the bare file name with its
     * extension for a file source. Resource ids with no entry, and an unset type, give null.
     */
    public String getDisplayName(Context context) {
        String name = null;
        if (sourceType == 1) {
            if (resId == R.raw.animal_cuckoo) {
                name = context.getResources().getString(R.string.animal_cuckoo);
            } else if (resId == R.raw.animal_crow) {
                name = context.getResources().getString(R.string.crow_call);
            } else if (resId == R.raw.animal_wolf) {
                name = context.getResources().getString(R.string.wolf);
            }else if (resId == R.raw.happy_new_year) {
                name = context.getResources().getString(R.string.happy_new_year);
            }else if (resId == R.raw.jiezou1) {
                name = context.getResources().getString(R.string.jiezouI);
            }else if (resId == R.raw.jiezou2) {
                name = context.getResources().getString(R.string.jiezouII);
            }else if (resId == R.raw.jingdi) {
                name = context.getResources().getString(R.string.jingdi);
            }else if (resId == R.raw.jiqiren) {
                name = context.getResources().getString(R.string.jiqiren);
            }else if (resId == R.raw.laugh_man_and_knee_slap) {
                name = context.getResources().getString(R.string.man_laugh);
            }else if (resId == R.raw.laugh) {
                name = context.getResources().getString(R.string.laugt);
            }else if (resId == R.raw.light_rain) {
                name = context.getResources().getString(R.string.light_rain);
            }else if (resId == R.raw.qingkuai) {
                name = context.getResources().getString(R.string.qingkuai);
            }else if (resId == R.raw.rap_angry_slay_well) {
                name = context.getResources().getString(R.string.rap_angry_slay_well);
            }else if (resId == R.raw.rap_calm_howling) {
                name = context.getResources().getString(R.string.rap_calm_howling);
            }else if (resId == R.raw.rap_dark_leavin) {
                name = context.getResources().getString(R.string.rap_dark_leavin);
            }else if (resId == R.raw.rap_dark_livin_up) {
                name = context.getResources().getString(R.string.rap_dark_livin_up);
            }else if (resId == R.raw.rap_dramatic_operator_error) {
                name = context.getResources().getString(R.string.rap_dramatic_operator_error);
            }else if (resId == R.raw.rap_dramatic_the_simplest) {
                name = context.getResources().getString(R.string.rap_dramatic_the_simplest);
            }else if (resId == R.raw.rap_funky_otis_mcmusic) {
                name = context.getResources().getString(R.string.rap_funky_otis_mcmusic);
            }else if (resId == R.raw.rap_funky_scarlet_fire) {
                name = context.getResources().getString(R.string.rap_funky_scarlet_fire);
            }else if (resId == R.raw.rap_happy_stay) {
                name = context.getResources().getString(R.string.rap_happy_stay);
            }else if (resId == R.raw.rural) {
                name = context.getResources().getString(R.string.rural);
            }else if (resId == R.raw.spirit) {
                name = context.getResources().getString(R.string.spirit);
            }else if (resId == R.raw.strong_wind) {
                name = context.getResources().getString(R.string.strong_wind);
            }else if (resId == R.raw.thunder_crack) {
                name = context.getResources().getString(R.string.thunder_crack);
            }else if (resId == R.raw.time) {
                name = context.getResources().getString(R.string.time);
            }else if (resId == R.raw.water_drop) {
                name = context.getResources().getString(R.string.water_drop);
            } else if (resId == -1) {
                name = context.getResources().getString(R.string.add);
            } else if (resId == 0) {
                name = context.getResources().getString(R.string.nothing);
            }
        } else if (sourceType == 2) {
            // Unlike getPcmPath, no ".pcm" is appended, so "/x/a.mp3" shows as a.mp3.
            name = new File(filePath).getName();
        }
        return name;
    }
}
