/*
 * An IntentService that loads, expands and saves a Playlist one request at a time on its worker
 * thread, and announces each outcome with a local broadcast whose action starts with actionPrefix.
 * The result is kept in the static currentPlaylist, so it outlives the service instance; expand
 * and save both read it, which means a load or setCurrentPlaylist must come first. Each status
 * change is also written to SharedPreferences, so getStatus and the is... helpers work from any
 * component without a running service. Cancel requests are caught in onStartCommand on the main
 * thread, which sets flags that the worker thread checks after loading or expanding.
 */
package com.mivorio.dev800077.app920601;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev800077.app920601.Playlist.PlaylistBuilder;
import com.mivorio.dev800077.app920601.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current Playlist in the background and reports the results through local broadcasts.
 */
public class Audio488533_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions are built as actionPrefix + "broadcast.<NAME>", and the SharedPreferences
	 * file is named after this prefix with its trailing dot removed.
	 */
	protected static final String actionPrefix = "com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.";

	static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	//extras use a prefix without the "Audio488533." part
	private static final String extraPrefix = "com.mivorio.dev800077.app920601.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = extraPrefix + "STATUS";
	static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

	/**
	 * createLoadIntent sends this value, so loads it starts accept any age;
	 * DEFAULT_MAX_AGE_MILLISECS applies only when the extra is missing.
	 */
	private static final long LOAD_FRESH_WITHIN_MILLISECS = 0L; //0 means no age limit
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //one day

	private static final String STATUS_KEY = "STATUS";
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing here sets it back to false, so it holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Static so the loaded or expanded playlist is still there after the service stops; it is
	 * written on a successful load, a successful expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;  //after loading/expanding, save the Playlist here

	/**
	 * In-memory copy of the status; setStatus also writes it to SharedPreferences, and
	 * broadcastError sends this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; //the status of the PlaylistManager (loading, saving, etc.)
	
	public Audio488533_PlaylistManager() {
		super("Audio488533_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio488533_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_FRESH_WITHIN_MILLISECS);
		return intent;
	}
	
	/**
	 * Returns null when loading is cancelled or fails, when the file is stale or missing, or on an
	 * IOException; only the last three change the status, so a cancelled or failed read leaves
	 * whatever status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)  {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) { //only return the playlist if reading was not cancelled and did not fail
					long playlistAge = now - playlistLoader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
					// the age is 90000000 > 86400000, so the result is STALE; a negative age
					// (timestamp in the future) is also stale unless maxAge <= 0.
					boolean fresh = (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs));
					if (fresh) {
						playlist = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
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
	 * Get the current status of the PlaylistManager, even if it wasn't started in this app session.  This will read it from the saved SharedPrefs save file.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
		// constant name; setStatus only ever stores name() values.
		SharedPreferences sp = cw.getSharedPreferences(Audio488533_PlaylistManager.actionPrefix.substring(0,actionPrefix.length()-1), Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Lets callers set the playlist that ACTION_EXPAND and ACTION_SAVE will use, without loading
	 * it first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio488533_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; a successful save sets SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOK = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand can mark it cancelled; onDestroy leaves it
			// alone while the status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					savedOK = true;
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(Audio488533_PlaylistManager.actionPrefix.substring(0,actionPrefix.length()-1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(STATUS_KEY, status.name());
				// commit() writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				e.commit();
			}
		}
	}
	
	/**
	 * Sends the status held in the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(actionPrefix + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every broadcast path uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//try to cancel any tasks that are still running
		if (status != PlaylistStatus.SAVING) {
			//a save in progress is not cancelled
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				// The loader's state is set directly, so the loader's own checks see it as
				// cancelled.
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; an explicit 0 means no limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				//only broadcast the result if the user didn't cancel loading or expanding
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// A cancel wins even if a playlist was built: currentPlaylist is left
					// unchanged and receivers get an error broadcast with CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// A null playlist here means the file was stale or missing, or the read failed
					// or threw; PLAYLIST_NOT_LOADED carries the status so receivers can tell
					// which.
					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				// Expansion starts from the current playlist; without one, the request falls
				// through to ERROR_EXPANDING with no ids.
				Playlist fullPlaylist = currentPlaylist;
				if (fullPlaylist != null) {
					String playlistId = fullPlaylist.id;
					// All four array resource ids must be supplied; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still reads the flag; savePlaylist then rejects that
					// filename and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fullPlaylist.id);
						return;
					}
					else if (fullPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder reuses the original id and created date, then copies
							// index, repeat and shuffle modes, position and owner, so the expanded
							// playlist carries on from the same state.
							playlistExpander = new PlaylistBuilder(fullPlaylist.id, fullPlaylist.createdDate);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descResId);
								String[] trackTypes = r.getStringArray(typesResId);
								playlistExpander.setCurrentIndex(fullPlaylist.getCurrentIndex());
								playlistExpander.repeatMode = fullPlaylist.repeatMode;
								playlistExpander.shuffleMode = fullPlaylist.shuffleMode;
								playlistExpander.position = fullPlaylist.position;
								playlistExpander.ownerClassName = fullPlaylist.ownerClassName;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build(); //get the expanded playlist
							}
						}
					}
					// The cancel is checked after the build, so a cancel that arrives during
					// addTracks/build throws the result away.
					if (playlistExpander != null && playlistExpander.isCancelled()) { //the user cancelled before expanding had finished
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) { //only broadcast and save the expanded playlist if user didn't previously cancel from expanding, and broadcast only if a playlist was actually expanded
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then receivers, and the optional save
							// runs last, so the final status is SAVED or ERROR_SAVING rather than
							// EXPANDED.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only after it has checked its inputs; setting it
				// here means the status already reads saving before that check.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as startService is called, so a cancel reaches a load or
		// expand that is in progress; the queued CANCEL intent then does nothing in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED; //also mark any ongoing load or save as cancelled
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping triggers onDestroy, which cancels again; unlike onDestroy, this path also
			// marks a running save as cancelled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
