/*
 * Writes a cache map, looked up in AudioCacheService by the FILENAME extra, to the file of that
 * name on the IntentService worker thread, then reports the outcome as a local broadcast.
 * onStartCommand puts the service in the foreground on Android O and later before the superclass
 * queues the intent. onDestroy raises the cancel flag that the save polls, so a save running when
 * the service is destroyed is reported as CANCELLED.
 */
package com.mivorio.dev800077.app920601;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under FILENAME to that file, in the
 * foreground; answers SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * One flag for the service's whole life; onDestroy sets it and nothing clears it.
     */
    private final Cancellable cancelSignal = new CancelFlag();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, it must show its notification at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only on O and later; earlier versions run the save without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        // The superclass queues the intent for onHandleIntent and picks the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The flag is raised first so a save still running on the worker can see it and stop.
        cancelSignal.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no FILENAME, so nothing is saved or broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result when no map is registered under the name or the save throws.
        String result = "com.mivorio.dev800077.app920601.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, filename, cancelSignal);
                // A save that returns after the flag was set is reported as CANCELLED, not SAVED.
                result = cancelSignal.isCancelled() ? "com.mivorio.dev800077.app920601.AudioCacheSaver.broadcast.CANCELLED"
                        : "com.mivorio.dev800077.app920601.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename lets a receiver tell which of several saves this result is for.
        broadcast.putExtra("com.mivorio.dev800077.app920601.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
