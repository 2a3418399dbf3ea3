/*
 * Reports a failed track-info request for an Audio488576 screen: it removes dialog 3 and then
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev800077.app920601;

import android.widget.Toast;

final class Audio488576_TrackInfoErrorRunnable implements Runnable {

    private final Audio488576 activity;

    Audio488576_TrackInfoErrorRunnable(Audio488576 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the error toast appears.
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
