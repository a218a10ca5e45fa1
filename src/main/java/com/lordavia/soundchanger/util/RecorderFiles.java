package com.lordavia.soundchanger.util;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.DrawableRes;

import com.lordavia.soundchanger.MyApp;
import com.lordavia.soundchanger.effect.SoundSource;
import com.lordavia.soundchanger.effect.VoiceChanger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where recordings, saved audio and decoded sounds live; each folder is made when missing.
 */
public class RecorderFiles {

    /**
     * Folder of the recording in progress; deleting it discards the recording.
     */
    public static String getTempDir(Context context) {
        return makeDir(new File(context.getFilesDir(), "temp")).getPath();
    }

    public static String getOriginalPcmPath(Context context) {
        return getTempDir(context) + File.separator + "original.pcm";
    }

    /**
     * Saved MP3 and WAV files, on external storage.
     */
    public static String getAudiosDir(Context context) {
        // Writing here needs the storage permission that PermissionHelper asks for.
        return makeDir(new File(Environment.getExternalStorageDirectory(), "SoundChanger")).getPath();
    }

    /**
     * Imported audio files decoded to .pcm.
     */
    public static File getAudioDecodedCacheDir(Context context) {
        return makeDir(new File(context.getFilesDir(), "decoded"));
    }

    /**
     * Bundled sounds decoded to .pcm.
     */
    public static File getRawAudioDecodedCacheDir(Context context) {
        // The system may clear the cache folder, so these decoded files can vanish and need
        // decoding again.
        return makeDir(new File(context.getCacheDir(), "raw"));
    }

    private static File makeDir(File dir) {
        // The mkdirs result is ignored, since it is false when the folder already exists; the path
        // comes back even if creation failed.
        dir.mkdirs();
        return dir;
    }

    /**
     * The effect's name, e.g. "star_war_ben"; a null effect is the original voice.
     */
    public static String getChangerName(VoiceChanger effect) {
        VoiceChanger.Changer changer = effect == null ? VoiceChanger.Changer.CHANGER_ORIGINAL : effect.getChanger();
        // Every constant must start with "CHANGER_", e.g. CHANGER_ROBOT gives "robot"; Locale.US
        // keeps the lower-casing the same on every device locale.
        return changer.name().substring("CHANGER_".length()).toLowerCase(Locale.US);
    }

    /**
     * The effect's name, a time stamp and the suffix, e.g. "robot_20261212_153000.mp3".
     */
    public static String buildOutputFileName(VoiceChanger effect, String suffix) {
        // The stamp has whole seconds, so two saves of one effect in the same second get the same
        // name.
        return getChangerName(effect) + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + suffix;
    }

    /**
     * The head icon of the effect named at the start of the file name, or its body icon where it
     * has no head; a name of no effect gets the original voice's icon.
     */
    @DrawableRes
    public static int getChangerIcon(String fileName) {
        VoiceChanger changer = new VoiceChanger(VoiceChanger.Changer.CHANGER_ORIGINAL);
        // Later constants overwrite earlier matches, so a name that starts with another effect's
        // name must come after it in the enum.
        for (VoiceChanger.Changer each : VoiceChanger.Changer.values()) {
            VoiceChanger candidate = new VoiceChanger(each);
            if (fileName.startsWith(getChangerName(candidate) + "_")) {
                changer = candidate;
            }
        }
        // -1 marks an effect with no head icon.
        return changer.getHeadIcon() != -1 ? changer.getHeadIcon() : changer.getBodyIcon();
    }

    /**
     * The free edition's lock: a bundled background sound needs the pro version, while none,
     * an imported file or no sound at all is free.
     */
    public static boolean isUnlocked(SoundSource sound) {
        // Only the free edition locks anything.
        return !(MyApp.isFreeEdition() && sound != null && sound.getType() == 1 && sound.getResId() > 0);
    }
}
