package com.lordavia.soundchanger.util;

import com.lordavia.media.audio.AudioUtils;

public class TimeFormatter {
    /**
     * Formats milliseconds as mm:ss, cut to whole seconds.
     */
    public static String formatDuration(int ms) {
        // Integer division drops the remainder, e.g. 59999 ms shows as 59 seconds.
        return AudioUtils.formatTime(ms / 1000);
    }
}
