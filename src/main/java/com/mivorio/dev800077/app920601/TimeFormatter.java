package com.mivorio.dev800077.app920601;

import java.util.Locale;

/**
 * Track times as the controls show them: m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter {
    static String format(int milliseconds) {
        int seconds = Math.max(0, milliseconds) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
