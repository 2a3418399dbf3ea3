/*
 * Handles one intent at a time on the IntentService worker thread. It reads the map file named by
 * the FILENAME extra into a new AudioCacheMap and, unless cancelled, publishes the map through
 * AudioCacheService.putCacheMap. It then sends a local broadcast whose action names the outcome. A
 * single cancel flag shared by all intents is set in onDestroy, so a load in progress stops at its
 * next check.
 */
package com.mivorio.dev800077.app920601;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file (FILENAME) and registers the map with AudioCacheService under its name;
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private final Cancellable cancelSignal = new CancelFlag();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped and no broadcast is sent.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap();
            map.load(this, filename, cancelSignal);
            // This check follows load because load returns normally when cancelled, leaving a
            // partial map that is not published.
            if (cancelSignal.isCancelled()) {
                result = "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own outcome and, unlike other I/O errors, is not logged.
            result = "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            // Malformed JSON also ends here, because load rethrows it as IOException.
            result = "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev800077.app920601.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev800077.app920601.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev800077.app920601.extra.MERGE_AND_DELETE", false));
        // The broadcast stays in the process and reaches only receivers registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
