package com.mivorio.dev800077.app920601;

import android.widget.Toast;

final class Audio488533$19 implements Runnable {
    final Audio488533 activity;

    Audio488533$19(Audio488533 audio488533) {
        this.activity = audio488533;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
