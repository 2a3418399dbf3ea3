/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * by the intent's action string and reporting each result as a local broadcast. Each status change
 * is also written to SharedPreferences, so other components can query progress through the static
 * getStatus helpers without binding to the service. LOAD runs through loadPlaylist, which uses
 * PlaylistLoader and an age check. EXPAND rebuilds the static currentPlaylist with tracks taken
 * from string-array resources and can then save it. SAVE writes currentPlaylist to a file. CANCEL
 * is handled in onStartCommand on the main thread, which sets flags that the worker checks after
 * each step.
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

public class Audio488511_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers of the static
     * accessors. It is replaced only after a successful LOAD or EXPAND, and it is the input for
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it to tell receivers why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read and cancel them on the main thread. The loader field is reused by both load and save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent. The LOAD and EXPAND paths check it after their work or before
     * it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio488511_PlaylistManager() {
		super("Audio488511_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off loadPlaylist's staleness check because that check
     * needs a positive limit. An intent without this extra gets 86400000 ms (24 hours) instead.
     */
    static Intent getLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.action.LOAD", null, context, Audio488511_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an IOException, and
     * sets a matching status except on cancel or failure. Only on success does it set FRESH and
     * pass the built playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started, not from when reading ended.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return null;
                }
                long fileAge = now - this.loader.timestamp;
                // A negative age means the file's timestamp is in the future, which also counts as
                // stale. For example, with a limit of 86400000 and a file stamped 25 hours
                // earlier, fileAge is 90000000, so the result is STALE.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = this.loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent. Otherwise it parses the
     * name that setStatus stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager", 0);
        return (prefs == null || !prefs.contains("STATUS")) ? status : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both helpers return true
     * while an expand is running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value. The field is updated first so that broadcasts built right after use the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null or empty filename or a null playlist fails at once with ERROR_SAVING. Otherwise the
     * loader is replaced by one that wraps the playlist, which is what lets onDestroy see a save
     * in progress.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The extras carry the current status name so receivers can tell which stage failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and it is set here because onCreate runs
        // before any start command is delivered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is cancelled unless the status is SAVING, so
        // destroying the service does not cut off a save.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is stored before validation, so isLoading reports true for the whole job.
            if ("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist has already set the outcome status. The branches below only pick
                // which broadcast to send.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a loaded result. In that case currentPlaylist is left
                // unchanged and CANCELLED_LOADING is reported.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                        // The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader failed without throwing.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");

                        loadedIntent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.STATUS", this.status.name());
                        loadedIntent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", filename);
                        
                        this.broadcastManager.sendBroadcast(loadedIntent);
                
                }
            } else if ("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND keeps the current playlist's id, url and metadata and adds tracks from
                // four string arrays whose resource ids come from the intent extras.
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured early so that error broadcasts further down can name the
                    // playlist.
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }
                    // A CANCEL received before the build starts stops the job with no work done.
                    if (this.cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.url);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                builder.title = playlist.title;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                builder.ownerClassName = playlist.ownerClassName;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancelling the expander during the build gives CANCELLED_EXPANDING.
                    // Otherwise a non-null result gives EXPANDED, and null gives ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is swapped and the
                            // broadcast is sent.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                intent = new Intent();
                                intent.setAction("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = newPlaylist;
                                intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                this.broadcastManager.sendBroadcast(intent);
                            }
                            // The save runs inside the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // This is reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here because IntentService queues intents, so handling it in
        // onHandleIntent would wait until the running job had finished. super still queues this
        // intent, and onHandleIntent then ignores it.
        if (intent != null && "com.mivorio.dev800077.app920601.Audio488511.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
