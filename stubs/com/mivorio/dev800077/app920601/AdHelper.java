package com.mivorio.dev800077.app920601;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, so the ad slot stays
 * collapsed.
 */
final class AdHelper {
    static void showBanner(Activity activity, LinearLayout adSlot) {
        if (adSlot != null) {
            adSlot.setVisibility(View.GONE);
        }
    }

    /** The ad service's start-up call; the stand-in has nothing to start. */
    static void onActivityCreated() {
    }

    /** Asks for a new ad; the stand-in has none. */
    static void refresh() {
    }
}
