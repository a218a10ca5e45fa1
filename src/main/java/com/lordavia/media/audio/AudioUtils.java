package com.lordavia.media.audio;

import java.util.Locale;

public class AudioUtils {
    /**
     * Formats whole seconds as mm:ss, e.g. 75 gives 01:15.
     */
    public static String formatTime(int seconds) {
        // Minutes are not capped, so 3600 gives 60:00.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
