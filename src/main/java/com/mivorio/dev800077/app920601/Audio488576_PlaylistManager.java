/*
 * Runs playlist work for the app on a background worker thread: it loads a playlist file, expands
 * the current playlist with tracks read from string-array resources, and saves a playlist to a
 * file. Each request arrives as an intent handled by onHandleIntent, which dispatches to
 * loadPlaylist or savePlaylist. Every status change goes through setStatus, which keeps it in
 * memory and also in shared preferences, so the static helpers can read it from other components.
 * Results are reported through local broadcasts, and the current playlist is held in a static
 * field. A cancel intent is handled early in onStartCommand, which flags the running loader or
 * expander.
 */
package com.mivorio.dev800077.app920601;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio488576_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy read it
     * and mark it cancelled on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current expansion, cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and checked by the load and expand paths; nothing in this class sets
     * it back to false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus, read by onDestroy and by the
     * broadcasts without touching preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Playlist shared through static access; set after a successful load or expansion and read by
     * the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public Audio488576_PlaylistManager() {
        super("Audio488576_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAge is positive.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio488576_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null if loading was cancelled, failed, found stale data,
     * found no file or hit an I/O error; every path except cancel or failure also records a
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before loading starts, so the time taken by the load itself does
            // not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            long age = now - loader.timestamp;
            // The data is rejected when its timestamp lies in the future or is older than maxAge;
            // for example, with maxAge 86400000 (24 hours) and a file saved 25 hours ago, age is
            // 90000000, so the result is STALE.
            if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static final String ACTION_LOAD = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev800077.app920601.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev800077.app920601.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev800077.app920601.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED  = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED  = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored; a stored name must match a
     * PlaylistStatus constant, or Enum.valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        String statusStr;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = readStatus(context);
        return (statusValue == PlaylistStatus.LOADING)
                || (statusValue == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = readStatus(context);
        return (statusValue == PlaylistStatus.SAVING)
                || (statusValue == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If not currently saving, stop any running load so the service can quit
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // Without an EXTRA_MAX_AGE_MILLISECS extra, the allowed age defaults to 86400000 ms, which
        // is 24 hours.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // An empty or missing file name is reported as ERROR_LOADING, and no loader is
            // created.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading returns, so a cancel that arrives mid-load is
            // reported as CANCELLED_LOADING even if some playlist was built.
            if (cancelled
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A loaded playlist becomes the current playlist before its broadcast goes out, so a
            // receiver that calls getCurrentPlaylist sees the new value.
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedBroadcast);
                }
            } else {
                // The not-loaded broadcast carries the status left by loadPlaylist (STALE,
                // NOT_FOUND, ERROR_LOADING, or still LOADING after a failed load), so receivers
                // can tell the cases apart.
                Intent notLoadedBroadcast = new Intent();
                notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notLoadedBroadcast);
            }
        } else {
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist using the track arrays from resources.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four array resource ids must be supplied; a missing extra gives 0, and
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                int fileNames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is asked for only when the extra is set and the file name is not empty; a
                // null file name still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the id and title of the current playlist, and the
                        // lines below copy over its other metadata, so only the tracks change.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] fileNamesArray = resources.getStringArray(fileNames);
                            String[] titlesArray = resources.getStringArray(titles);
                            String[] descriptionsArray = resources.getStringArray(descriptions);
                            String[] trackTypesArray = resources.getStringArray(trackTypes);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageName = playlist.imageName;
                            expander.genre = playlist.genre;
                            expander.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = expander
                                    .addTracks(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }
                // A cancel that arrives while tracks are being added is checked before the result
                // is used, so a partly built playlist is never published.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success the status becomes EXPANDED before the save, so a later SAVING or
                // SAVED status replaces it.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedBroadcast = new Intent();
                    expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(expandedBroadcast);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // A save writes whatever playlist is current; any other action, including a cancel
                // that reaches the queue, is ignored here.
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist playlist = getCurrentPlaylist();
                    savePlaylist(playlist, filename);
                }
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty file name skips the save and falls through to the error
        // status and broadcast at the end.
        boolean errorOccurred = (playlist == null) || (filename == null) || "".equals(filename);
        if (!errorOccurred) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built around the playlist is stored in the shared field, so onDestroy can
            // see that it belongs to a save and leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                errorOccurred = true;
            }
            if (!errorOccurred) {
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                return;
            }
        }
        // Reached for both bad input and a failed write; in each case the status becomes
        // ERROR_SAVING before the error broadcast reads it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the preferences synchronously, so a readStatus call made right after this
     * returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
         }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this is called, because the broadcast reports the current
        // value of the status field.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * A cancel request stops any running load or expansion and then
         * stops the service.
         */
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so it can reach a load or
            // expansion that the worker thread is still running; the intent is then passed on to
            // super, and onHandleIntent ignores it.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander again unless a
            // save is in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
