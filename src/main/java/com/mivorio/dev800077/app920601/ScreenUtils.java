package com.mivorio.dev800077.app920601;

import android.content.Context;

/**
 * Screen size heuristics for layouts whose column count was set for a reference phone width.
 */
final class ScreenUtils {
    // The width, in dp, of the phone that the configured column counts were chosen for.
    private static final int REFERENCE_WIDTH_DP = 360;

    /**
     * Columns adapt only on screens wider than the reference phone.
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getConfiguration().screenWidthDp > REFERENCE_WIDTH_DP;
    }

    /**
     * The reference width in pixels on this screen's density.
     */
    static int getReferenceWidth(Context context) {
        return (int) (REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
