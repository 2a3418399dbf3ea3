package com.mivorio.dev800077.app920601;

import android.widget.Toast;

final class Audio488511$19 implements Runnable {
    final Audio488511 activity;

    Audio488511$19(Audio488511 audio488511) {
        this.activity = audio488511;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
