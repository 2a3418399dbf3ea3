/*
 * When run, removes dialog 3 and tells the user in a long toast that the track info could not be
 * got.
 */
package com.mivorio.dev800077.app920601;

import android.widget.Toast;

final class Audio487877_ToastRunnable implements Runnable {
    final Audio487877 audio;

    Audio487877_ToastRunnable(Audio487877 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
