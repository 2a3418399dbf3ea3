/*
 * Runs playlist requests on the IntentService worker thread: LOAD reads a playlist file and
 * accepts it only if it is young enough, EXPAND rebuilds the shared current playlist with tracks
 * from four string-array resources, and SAVE writes the current playlist to a file. Each outcome
 * goes out as a local broadcast, and each step is also written as a status name to private shared
 * preferences, which readStatus and the is... helpers read. The static currentPlaylist links the
 * actions: a successful load or expand sets it, and EXPAND and SAVE read it. CANCEL is handled in
 * onStartCommand on the main thread, where it flags this instance and cancels the active loader
 * and builder.
 */
package com.mivorio.dev800077.app920601;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio488575_PlaylistManager extends IntentService {
    /**
     * Action names handled by onHandleIntent; CANCEL does its work in onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.action.SAVE";

    /**
     * Extra keys used both in request intents and in the broadcasts sent back.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =  "com.mivorio.dev800077.app920601.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME =  "com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =  "com.mivorio.dev800077.app920601.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =  "com.mivorio.dev800077.app920601.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =  "com.mivorio.dev800077.app920601.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.mivorio.dev800077.app920601.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =  "com.mivorio.dev800077.app920601.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =  "com.mivorio.dev800077.app920601.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =  "com.mivorio.dev800077.app920601.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each is sent
     * with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.broadcast.ERROR";


    /**
     * Static, so it outlives a single service instance and is visible to static callers; it is
     * written only after a successful load or expand and is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; cancelled is never reset once set in an instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last stored by setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The most recent loader and builder are kept so that cancel and onDestroy can reach work in
     * progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age, whereas a LOAD intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(@NonNull Context context,
                                   @Nullable String filename)
    {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio488575_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // Set max age of playlist to 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio488575_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio488575_PlaylistManager");
    }


    /**
     * Returns a built playlist only if the loader ends neither cancelled nor failed and the age
     * check passes; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * with status unchanged (still LOADING) when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(@Nullable String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Read before load, so the time spent loading does not count toward the age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a timestamp two hours old gives 7,200,000 ms, within a one-day max
                    // of 86,400,000, so the playlist is built; a timestamp in the future gives a
                    // negative age and is treated as stale unless max age is 0 or less.
                    long age = currentTimeMillis - loader.timestamp;

                    // If max age is zero or less, the playlist is used regardless of its age.
                    // Otherwise, age should be non-negative and no more than max age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.build(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // Playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status saved by the most recent {@link Audio488575_PlaylistManager} service invocation.
     * @param contextWrapper A {@link ContextWrapper}. Can be an {@link Activity}.
     * @return Returns {@link PlaylistStatus#UNKNOWN} if no status has been saved.
     */
    @NonNull
    static PlaylistStatus readStatus(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;


        // File name and the "STATUS" key must match those written by setStatus.
        prefs = contextWrapper.getSharedPreferences("com.mivorio.dev800077.app920601.Audio488575.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        // Same string as the shared-preferences file name, plus a trailing dot.
        return "com.mivorio.dev800077.app920601.Audio488575.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING and an error broadcast; an IOException from the save ends the same way.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, and status is SAVING at this point, which makes onDestroy
            // leave this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast intent to indicate that the playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    success = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply, so the status is written before the worker thread moves on
     * and before any broadcast that follows it.
     */
    private void setStatus(@NonNull PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = null;

        prefs = getSharedPreferences("com.mivorio.dev800077.app920601.Audio488575.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failing status first.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id extras are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Reads the persisted status, so it reflects the last step of any instance, even one that has
     * since stopped.
     */
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent is handled, and used by every broadcast path.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so the file write can run on;
        // the builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so that pollers see LOADING during the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24L * 60L * 60L * 1000L);
                boolean success = false;

                // A null or empty filename leaves success false and ends in ERROR_LOADING with an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns, because cancelling from the main thread only
                    // flags the loader or builder and this instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        // Broadcast playlist loaded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            Audio488575_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Its status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING if the loader failed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Also true after a NOT_LOADED broadcast, so no second, error broadcast
                    // follows it.
                    success = true;
                }

                if (!success) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToBuild = null;
                Playlist oldPlaylist = null;
                boolean success = false;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                String oldPlaylistId = null;

                // Expanding needs an existing current playlist; without one the error broadcast
                // carries no playlist id.
                oldPlaylist = Audio488575_PlaylistManager.currentPlaylist;

                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // A missing resource extra yields 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False for an empty filename; a null filename still passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (Audio488575_PlaylistManager.this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The rebuilt playlist keeps the old id and title, so the EXPANDED
                            // broadcast carries the same id as before.
                            builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

                            if (builder != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the rest of the metadata that the constructor does not
                                // take.
                                builder.description = oldPlaylist.description;
                                builder.artist = oldPlaylist.artist;
                                builder.album = oldPlaylist.album;
                                builder.image = oldPlaylist.image;
                                builder.ownerClassName = oldPlaylist.ownerClassName;

                                playlistToBuild = builder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled from the main thread ends with CANCELLED_EXPANDING
                    // rather than an error.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if (playlistToBuild != null) {
                        success = true;
                    } else {
                        success = false;
                    }

                    if (success) {
                        // Order: status, AudioService, currentPlaylist, broadcast, then the
                        // optional save, which moves status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlistToBuild);

                        if (playlistToBuild != null) {
                            // Broadcast playlist expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio488575_PlaylistManager.setCurrentPlaylist(playlistToBuild);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToBuild.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlistToBuild, filename);
                        }
                    }
                }
                else {
                    success = false;
                }

                if (!success) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, but only when there is a playlist and a
                // filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio488575_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // This has already been done by onStartCommand() before intent is queued.
            }
        }
    }


    /**
     * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
     * while an earlier request is still running; the CANCEL intent is still passed on and reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels a pending or running
                // builder.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
