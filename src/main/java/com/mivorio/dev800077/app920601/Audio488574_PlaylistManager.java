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
 * <b>IntentService</b> that loads, expands and saves playlists in the background.
 * The outcome of each operation is reported with local broadcast intents, and the status of the
 * last operation is also kept in the shared preferences.
 */
public class Audio488574_PlaylistManager extends IntentService
{
	/** The playlist file name. */
	public static final String EXTRA_FILENAME = "com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME";
	/** The R.array id of the array of track file names. */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.FILES_RES_ID";
	/** The R.array id of the array of track titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.TITLES_RES_ID";
	/** The R.array id of the array of track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The R.array id of the array of track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Flag whether or not to save the newly created (expanded) playlist. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev800077.app920601.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Number of milliseconds that a playlist that is to be loaded may be old before it is considered stale (and thus not loaded). */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev800077.app920601.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Status of the last operation requested from the PlaylistManager. */
	public static final String EXTRA_STATUS = "com.mivorio.dev800077.app920601.PlaylistManager.extra.STATUS";
	/** Registered name of the status of the playlist manager (=last status from last operation). */
	private static final String PREF_PLAYLIST_STATUS = "STATUS";
	/**
	 * Id of the playlist a broadcast refers to; set on loaded and expanded broadcasts and on some
	 * error broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev800077.app920601.PlaylistManager.extra.PLAYLIST_ID";

	/** Name of the shared preferences that hold the status. */
	private static final String PREFS_NAME = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager";
	
	/**
	 * Actions handled by this service. ACTION_CANCEL takes effect in onStartCommand(), so it can
	 * stop work that is already running in onHandleIntent().
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.action.EXPAND";

	/**
	 * All broadcasts are local and carry CATEGORY_DEFAULT. ERROR and NOT_LOADED also carry
	 * EXTRA_STATUS with the status name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.broadcast.ERROR";
	
	/** Status of the manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Last playlist loaded or expanded. */
	private static Playlist lastPlaylist;
	/**
	 * Written on the worker thread but cancelled from the main thread in onStartCommand() and
	 * onDestroy(), hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Stays set for the life of this service instance, so every later LOAD or EXPAND handled by it
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio488574_PlaylistManager() {
		super("Audio488574_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtain a broadcast manager for sending the notifications.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running loader is left alone while saving so the write can finish; loads and expansions
	 * are cancelled.
	 */
	@Override
	public void onDestroy() {
		// Signal the loader or expander that they should not proceed with any work!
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
	 * Runs on the main thread before the intent is queued, so a cancel reaches the worker at once.
	 * The cancel intent is still queued afterwards, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents are handled one at a time on the worker thread. Each branch sets its status
		// first so readStatus() shows the work in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of 0 or less turns the age check off (see loadPlaylist()).
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// 24 hours by default.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);	// may be null as well!
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loading returns, so a cancelled load reports CANCELLED_LOADING
				// rather than NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Don't do anything else except broadcasting that we were cancelled!
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Kept in a static field, so later EXPAND and SAVE intents work on this
						// playlist.
						lastPlaylist = loadedPlaylist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds what loadPlaylist() left behind: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader failed or was cancelled.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the last loaded or expanded playlist, never from
				// one passed in the intent.
				Playlist playlist = lastPlaylist;
				if (playlist != null) {
					String id = playlist.id;
					// All four array ids must be supplied; the default of 0 is not a valid
					// resource id for getStringArray().
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a non-empty filename. A null filename passes this
					// test, but savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;	// Don't continue.
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								// Obtain the track arrays from the resources.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry the playlist's settings over to the expanded one.
								expander.options = playlist.options;
								expander.flags = playlist.flags;
								expander.properties = playlist.properties;
								expander.settings = playlist.settings;
								expander.ownerClassName = playlist.ownerClassName;
							
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// The expander may be cancelled from the main thread while it builds, so a
					// cancelled result is never published.
					if ((expander != null && expander.isCancelled())) {	// no else!
						// Don't do anything else except broadcasting that we were cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces lastPlaylist, so a later SAVE writes
							// the expanded version.
							lastPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns null on cancel, failure, stale content, missing file or I/O error. Cancel and
	 * failure leave the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If cancelled, don't do anything else!
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				// Now check if it was saved too long ago.
				long ageMilliSecs = now - loader.timestamp;
				// A negative age means a timestamp in the future and counts as stale. Example:
				// saved 25 h ago with the default limit, 90,000,000 > 86,400,000 gives STALE.
				if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;	// signal the caller that the contents are stale
				} else {
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader with one that writes this playlist. Invalid input or an I/O error ends
	 * in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the status is stored before any broadcast that follows.
	 * Other components read it with readStatus().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Use the preferences to leave this message behind for an Activity that wants to start defensively.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	public static String getActionPrefix() {
	    return "com.mivorio.dev800077.app920601.Audio488574.PlaylistManager.";
	}

	/** Creates the intent that sets in motion loading a playlist in the Playlist Manager service. */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		// A max age of 0 skips the staleness check, so any saved playlist is loaded.
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio488574_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/** Returns the status left behind by the last operation of the Playlist Manager */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
			String statusName = prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Expanding counts as loading here.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Lets other components set the playlist that EXPAND and SAVE will use.
	 */
	static void setLastPlaylist(Playlist lastPlaylist) {
		Audio488574_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
}
