/*
 * Reports a failed track-info request for an Audio488511 screen by removing dialog 3 and showing a
 * long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev800077.app920601;

import android.widget.Toast;

final class Audio488511_ToastRunnable implements Runnable {
    final Audio488511 activity;

    Audio488511_ToastRunnable(Audio488511 audio488511) {
        this.activity = audio488511;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
