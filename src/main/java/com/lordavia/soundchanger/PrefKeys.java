/*
 * Holds the string keys under which preference values are stored.
 */
package com.lordavia.soundchanger;

public class PrefKeys {
    public static String keyDefaultAudioDirectory = "KEY_DEFAULT_AUDIOFILE_DIRECTORY";
    public static String keyLastQueryInventory = "KEY_LAST_QUERY_INVENTORY";
    public static String keyIsShowSlideTip = "KEY_IS_SHOW_SLIDE_TIP";
}
