/*
 * Marks one audio cache entry as downloaded on a background worker and reports the outcome as a
 * local broadcast. onStartCommand runs on the main thread for each start request. On Android O and
 * later it first promotes the service to the foreground, and a CANCEL action trips whatever token
 * is in cancelSignal. IntentService then passes each intent, one at a time, to onHandleIntent on
 * its worker thread. That method loads the cache map, updates the entry's path, completion flag
 * and state, and saves it, publishing a cancel token before each step. The result goes out as a
 * SAVED, CANCELLED or ERROR broadcast that carries the request's extras.
 */
package com.mivorio.dev800077.app920601;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Token for the load or save running on the worker thread, or null between steps. It is
     * volatile because onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Cancellable cancelSignal;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set once startForeground has been called, so the worker and onDestroy only leave foreground
     * mode after it was entered.
     */
    private boolean foreground;
    static private String channelId = "audio_cache";
    static private int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers registered in this app
     * see it. Copying the request's extras lets a receiver tell which file and key the result
     * belongs to.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent cancelledBroadcastIntent = new Intent();
        cancelledBroadcastIntent.setAction("com.mivorio.dev800077.app920601.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledBroadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelledBroadcastIntent);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.mivorio.dev800077.app920601.AudioCacheUpdater.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorBroadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and onCreate runs before onStartCommand posts the
        // foreground notification on this channel. Low importance, with lights, vibration, badge
        // and lockscreen display turned off, keeps the save notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        Cancellable signal = cancelSignal;
        if (signal != null) {
            signal.cancel();
            cancelSignal = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each finished path jump straight to the foreground cleanup at the end,
        // skipping the catch-all ERROR broadcast.
        handleIntent:
        if (intent != null) {
            final String action = intent.getAction();
            if ((AudioCacheUpdater.class.getName() + ".action.SET_DOWNLOADED")
                .equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.AUDIO_CACHE_FILENAME");
                // The filename, key and path extras must each be present and non-empty. If any is
                // missing, the nested checks fall through to the ERROR broadcast.
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.PATH");
                        if (path != null && path.length() > 0) {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            Cancellable loadSignal = new CancelFlag();
                            // The token is published before the load starts, so a CANCEL handled
                            // on the main thread during the load can reach it.
                            cancelSignal = loadSignal;
                            try {
                                cacheMap.load(this, filename, loadSignal);
                                // A cancelled load is reported and nothing is written, because the
                                // update and save below are skipped.
                                if (loadSignal.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    cancelSignal = null;
                                    break handleIntent;
                                }
                                cancelSignal = null;
                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                cancelSignal = null;
                                break handleIntent;
                            }
                            // Reached after an uncancelled load, or when the cache file is
                            // missing, since FileNotFoundException is caught without leaving. Any
                            // other IOException sends ERROR instead.
                            cacheMap.setPath(key, path);
                            cacheMap.setCompleted(key, true);
                            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                            // A fresh token is published for the save, so a CANCEL that arrives
                            // while saving trips this one.
                            Cancellable saveSignal = new CancelFlag();
                            cancelSignal = saveSignal;
                            try {
                                cacheMap.save(this, filename, saveSignal);
                                if (saveSignal.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    break handleIntent;
                                }
                                cancelSignal = null;
                                Intent savedBroadcastIntent = new Intent();
                                savedBroadcastIntent.setAction("com.mivorio.dev800077.app920601.AudioCacheUpdater.broadcast.SAVED");
                                savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                if (intent != null) {
                                    savedBroadcastIntent.putExtras(intent.getExtras());
                                }
                                // The break skips the ERROR broadcast, so SAVED is the only result
                                // sent on success.
                                broadcastManager.sendBroadcast(savedBroadcastIntent);
                                break handleIntent;
                            } catch (IOException e) {
                                // A failed save falls through to the ERROR broadcast below.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                sendErrorBroadcast(intent);
            } else if ((AudioCacheUpdater.class.getName() + ".action.CANCEL").equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
        // Leaves foreground mode and removes the notification once this intent is done, whichever
        // path was taken.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The notification is built before the action is checked, so on O and later every
                // start request, CANCEL included, enters foreground mode first.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            if (action != null) {
                // CANCEL is handled here on the main thread while the worker may be busy with a
                // queued intent. It trips the token given to the running load or save, and
                // stopSelf ends the service, which runs onDestroy's cleanup.
                if (action.equals(AudioCacheUpdater.class.getName() + ".action.CANCEL")) {
                    Cancellable signal = cancelSignal;
                    if (signal != null) {
                        signal.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }
        // IntentService's implementation queues the intent for onHandleIntent, so CANCEL also
        // reaches the worker, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
