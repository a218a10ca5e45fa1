/*
 * Maps each voice preset to what the screen and the audio code need for it: body and head
 * drawables, the EffectParams to apply, and the raw resource and decoded PCM path of any extra
 * sound. One enum value, set at construction, drives every method through a switch. A null value
 * makes each switch throw NullPointerException. Only CHANGER_TERROR has an extra sound, and only
 * CHANGER_ORIGINAL has no effect parameters.
 */
package com.lordavia.soundchanger.effect;

import android.content.Context;
import android.support.annotation.DrawableRes;

import com.lordavia.media.audio.EffectParams;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.util.RecorderFiles;

public class VoiceChanger {
    /**
     * Fixed at construction; there is no setter.
     */
    private Changer changer;

    public enum Changer {
        CHANGER_ORIGINAL, CHANGER_MEN, CHANGER_WOMEN, CHANGER_BABY, CHANGER_STAR_WAR_BEN, CHANGER_ROBOT,
        CHANGER_TOM, CHANGER_TERROR
    }

    public VoiceChanger(Changer changer) {
        this.changer = changer;
    }

    public Changer getChanger() {
        return changer;
    }

    @DrawableRes
    public int getBodyIcon() {
        // CHANGER_MEN has no case below, so it gets this default men_body image.
        int res = R.mipmap.men_body;

        switch (changer) {
            case CHANGER_ORIGINAL:
                res = R.mipmap.record_tube;
                break;
            case CHANGER_WOMEN:
                res = R.mipmap.women_body;
                break;
            case CHANGER_BABY:
                res = R.mipmap.baby_body;
                break;
            case CHANGER_STAR_WAR_BEN:
                res = R.mipmap.star_war_ben_body;
                break;
            case CHANGER_ROBOT:
                res = R.mipmap.robot_body;
                break;
            case CHANGER_TOM:
                res = R.mipmap.tom_body;
                break;
            case CHANGER_TERROR:
                res = R.mipmap.terror_body;
                break;
        }

        return res;
    }

    @DrawableRes
    public int getHeadIcon() {
        // CHANGER_ORIGINAL has no case, so it returns -1, which is not a drawable id. A caller has
        // to treat -1 as having no head image.
        int res = -1;

        switch (changer) {
            case CHANGER_MEN:
                res = R.mipmap.men_head;
                break;
            case CHANGER_WOMEN:
                res = R.mipmap.women_head;
                break;
            case CHANGER_BABY:
                res = R.mipmap.baby_head;
                break;
            case CHANGER_STAR_WAR_BEN:
                res = R.mipmap.star_war_ben_head;
                break;
            case CHANGER_ROBOT:
                res = R.mipmap.robot_head;
                break;
            case CHANGER_TOM:
                res = R.mipmap.tom_head;
                break;
            case CHANGER_TERROR:
                res = R.mipmap.terror_head;
                break;
        }

        return res;
    }

    /**
     * Returns null for CHANGER_ORIGINAL, so callers get no effect object for it. Every other
     * preset passes five values to EffectParams. The first two are always 44100 and 1, and only
     * the last three differ between presets.
     */
    public EffectParams buildEffect() {
        EffectParams effect = null;

        switch (changer) {
            case CHANGER_ORIGINAL:
                effect = null;
                break;
            case CHANGER_MEN:
                effect = new EffectParams(44100, 1, 0, -20.0f, 0.0f);
                break;
            case CHANGER_WOMEN:
                effect = new EffectParams(44100, 1, 3, 20.0f, 0.0f);
                break;
            case CHANGER_BABY:
                effect = new EffectParams(44100, 1, 12, 2.0f, 5.0f);
                break;
            case CHANGER_STAR_WAR_BEN:
                effect = new EffectParams(44100, 1, 0, -50.0f, 80.0f);
                break;
            case CHANGER_ROBOT:
                effect = new EffectParams(44100, 1, 10, 5.0f, 0.0f);//use pitch shift
                break;
            case CHANGER_TOM:
                effect = new EffectParams(44100, 1, 7, 12.0f, 10.0f);
                break;
            case CHANGER_TERROR:
                effect = new EffectParams(44100, 1, -15, 0.0f, -5.0f);
                break;
        }
        return effect;
    }

    /**
     * Returns where the extra sound's decoded PCM data is cached, in the same raw cache directory
     * SoundSource uses for raw resources. It is null for every preset except CHANGER_TERROR.
     */
    public String getSoundPath(Context context) {
        String path = null;
        switch (changer) {
            case CHANGER_ORIGINAL:
                break;
            case CHANGER_MEN:
                break;
            case CHANGER_WOMEN:
                break;
            case CHANGER_BABY:
                break;
            case CHANGER_STAR_WAR_BEN:
                break;
            case CHANGER_ROBOT:
                break;
            case CHANGER_TOM:
                break;
            case CHANGER_TERROR:
                // Pairs with R.raw.horrible in getSoundRes. Both methods need changing together
                // when a preset gains or loses an extra sound.
                path = RecorderFiles.getRawAudioDecodedCacheDir(context) + "/horrible.pcm";
                break;
        }
        return path;
    }

    public int getSoundRes() {
        // -1 means no extra sound; only CHANGER_TERROR sets a resource.
        int res = -1;
        switch (changer) {
            case CHANGER_ORIGINAL:
                break;
            case CHANGER_MEN:
                break;
            case CHANGER_WOMEN:
                break;
            case CHANGER_BABY:
                break;
            case CHANGER_STAR_WAR_BEN:
                break;
            case CHANGER_ROBOT:
                break;
            case CHANGER_TOM:
                break;
            case CHANGER_TERROR:
                res = R.raw.horrible;
                break;
        }
        return res;
    }
}
