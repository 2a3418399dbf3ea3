/*
 * Runs a bound and started Android service that keeps a map from audio URIs to locally cached
 * files. It starts helper services that download audio, save and load the map's cache file, and
 * update cache files that are not current. It turns their local broadcasts back into map state and
 * into its own broadcasts. Clients call the AudioCacheApi methods through the binder or send
 * action intents to onStartCommand; both paths end in download, deleteCachedFile, loadFile or
 * saveCache, which start the helpers with extras naming the URI, target path and current cache
 * file. Four receivers registered in onCreate take the helpers' results, update cacheMap, the
 * pending-download set and the active download count, and drop the foreground notification when
 * that count returns to zero. Maps are kept in a static table keyed by cache file name, which
 * saveCache, switchFile and the loader receiver read and write.
 */
package com.mivorio.dev800077.app920601;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one active cache map, cacheMap, tied to one cache file name, currentFile. Switching files
 * either adopts a map already in the static table or creates an empty one and asks the loader to
 * fill it.
 */
public class AudioCacheService extends Service
	implements AudioCacheApi
{
// IBinder

	@Override
	public IBinder onBind( Intent intent )
	{
		// Each bind returns a new LocalBinder wrapping this instance, so the client calls the
		// methods below on this service object.
		return new LocalBinder<>( this );
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true makes onRebind be called on later binds
		return true;
	}

// Service

	@Override
	public void onCreate()
	{
		// Setup order matters: the broadcast manager comes first because mapCallback and every
		// receiver send through it. Then come the notification channel, the cache directory, the
		// map wiring and the four receivers.
		super.onCreate();

		// Get the local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		// Get the notification manager
		notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

		// getNotificationBuilder names the channel id audio_cache, so on Android 8 and later the
		// channel must exist before download posts its first foreground notification. Low
		// importance, with lights, vibration, badge and lock-screen display off, keeps the
		// progress notice quiet.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// Android 8 or later needs a notification channel
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString( R.string.audio_manager_notification_channel ),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}

		// The cached audio files go to the app's external files, or its internal ones without them
		AudioCacheMap.directory = new File( null != getExternalFilesDir( null ) ? getExternalFilesDir( null ) : getFilesDir(), "audio" ).getPath();

		// Create the map, if needed
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
		{
			cacheMap = new AudioCacheMap( mapListener );
		}

		// Wiring mapCallback here makes every status change of the map move lastLoadTime, which is
		// what isSaveNeeded compares against.
		cacheMap.statusListener = mapCallback;

		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and nulls the field, so one instance never registers the same receiver twice.
		if( null == downloaderReceiver )
		{
			IntentFilter intentFilter = new IntentFilter();
			// These five downloader events are each handled in a separate branch of
			// FileDownloaderReceiver.
			intentFilter.addAction( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.DOWNLOADING" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.PROGRESS" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();
			if( null != downloaderReceiver )
			{
				localBroadcastManager.registerReceiver( downloaderReceiver, intentFilter );
			}
		}

		if( null == saverReceiver )
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheSaver.broadcast.SAVED" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheSaver.broadcast.CANCELLED" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheSaver.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();
			if( null != saverReceiver )
			{
				localBroadcastManager.registerReceiver( saverReceiver, intentFilter );

				// An empty savingFilename means no save is in flight. saveCache rejects empty
				// names, so it can never record an empty name as a running save.
				savingFilename = "";
			}
		}

		if( null == loaderReceiver )
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.LOADED" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver();
			if( null != loaderReceiver )
			{
				localBroadcastManager.registerReceiver( loaderReceiver, intentFilter );

				// An empty loadingFilename means no regular load is in flight; loadFile rejects
				// empty names in the same way.
				loadingFilename = "";
			}
		}

		if( null == updaterReceiver )
		{
			IntentFilter intentFilter = new IntentFilter();
			// Results of AudioCacheUpdater carry the URI in KEY and the path in PATH rather than
			// in the downloader's extras.
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheUpdater.broadcast.SAVED" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheUpdater.broadcast.CANCELLED" );
			intentFilter.addAction( "com.mivorio.dev800077.app920601.AudioCacheUpdater.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( null != updaterReceiver )
			{
				localBroadcastManager.registerReceiver( updaterReceiver, intentFilter );
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the map is detached. Their branches use cacheMap
		// without a null check, so no helper result may arrive after cacheMap becomes null.
		if( null != downloaderReceiver )
		{
			localBroadcastManager.unregisterReceiver( downloaderReceiver );

			downloaderReceiver = null;
		}

		if( null != saverReceiver )
		{
			localBroadcastManager.unregisterReceiver( saverReceiver );

			saverReceiver = null;
			savingFilename = "";
		}

		if( null != loaderReceiver )
		{
			localBroadcastManager.unregisterReceiver( loaderReceiver );

			loaderReceiver = null;
			loadingFilename = "";
		}

		if( null != updaterReceiver )
		{
			localBroadcastManager.unregisterReceiver( updaterReceiver );

			updaterReceiver = null;
		}

		// saveIfChanged must run before cacheMap is cleared, because saveCache needs the map. The
		// saver reaches the map through the static table, which keeps holding it after this
		// service drops its reference.
		saveIfChanged();
		if( null != cacheMap )
		{
			// Clearing both listeners stops a map still held in the static table from calling back
			// into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Actions are matched by exact string. START and SET_ITEM only start the service, and an
		// unknown action falls through to the return.
		String action = intent.getAction();
		if( action.equals( "com.mivorio.dev800077.app920601.AudioCache.action.START" ) )
		{
			// Nothing to do
		}
		else
		if( action.equals( "com.mivorio.dev800077.app920601.AudioCache.action.SAVE_CACHE" ) )
		{
			// With no FILENAME extra, or an empty one, the save targets currentFile; if that is
			// empty too, saveCache returns without saving.
			String filename = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FILENAME" );
			if( null == filename || 0 == filename.length() )
			{
				// Use the current filename, if any
				if( currentFile != null && currentFile.length() > 0 )
				{
					filename = currentFile;
				}
			}
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE reaches saveFile whether or
			// not the map changed.
			boolean onlyIfChanged = intent.getBooleanExtra( "com.mivorio.dev800077.app920601.extra.ONLY_IF_CHANGED", false );
			if( !onlyIfChanged || isSaveNeeded() )
			{
				saveFile( filename );
			}
		}
		else
		if( action.equals( "com.mivorio.dev800077.app920601.AudioCache.action.LOAD_CACHE" ) )
		{
			// Same fallback to currentFile as SAVE_CACHE. loadFile then ignores an empty name, or
			// a name that is already loading.
			String filename = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FILENAME" );
			if( null == filename || 0 == filename.length() )
			{
				// Use the current filename, if any
				if( currentFile != null && currentFile.length() > 0 )
				{
					filename = currentFile;
				}
			}
			loadFile( filename );
		}
		else
		if( action.equals( "com.mivorio.dev800077.app920601.AudioCache.action.SET_ITEM" ) )
		{
			// Nothing to do
		}
		else
		if( action.equals( "com.mivorio.dev800077.app920601.AudioCache.action.DOWNLOAD" ) )
		{
			String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "com.mivorio.dev800077.app920601.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.mivorio.dev800077.app920601.extra.AUTOPLAY", false );
			// The pending intent is forwarded in the downloader's extras. FileDownloaderReceiver
			// fires the one it finds in a DOWNLOADED broadcast whose AUTOPLAY flag is true.
			PendingIntent playbackIntent = (PendingIntent) intent.getParcelableExtra( "com.mivorio.dev800077.app920601.extra.AUTOPLAY_INTENT" );

			download( uri, overwrite, autoplay, playbackIntent );
		}
		else
		if( action.equals( "com.mivorio.dev800077.app920601.AudioCache.action.DELETE" ) )
		{
			String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI" );
			// The boolean result is dropped; callers learn the outcome only from any DELETED or
			// ERROR broadcast that deleteCachedFile sends, and a false return sends none.
			deleteCachedFile( uri );
		}

		// START_NOT_STICKY: after the system kills the service, it is not restarted until a new
		// intent is delivered.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}

// Members

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so the foreground notice and every progress update edit the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads started by download that have not yet ended. Only download raises it;
	 * the receivers lower it, clamp it at zero, and on zero call saveIfChanged and stopForeground.
	 */
	private int activeDownloads;

	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URIs with a download in flight. The field is null instead of an empty set, so every removal
	 * site resets it to null after the last URI leaves, and isPending checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the cache file that cacheMap belongs to; empty means the map is not yet tied to a
	 * file.
	 */
	private String currentFile = "";
	/**
	 * Name of the load or save in flight. Helper results are compared with it through their
	 * FILENAME extra, so a result for another file is ignored; empty when idle.
	 */
	private String loadingFilename;
	private String savingFilename;
	/**
	 * A file waiting for the current save to end; the saver receiver loads it on SAVED, CANCELLED
	 * or ERROR, and loadFile clears it once its load starts.
	 */
	private String pendingFile = "";
	/**
	 * Wall-clock milliseconds compared by isSaveNeeded. Example: a status change at 1000, a save
	 * starting at 1500 and another change at 1700; SAVED then sets lastSaveTime to 1500, and 1700
	 * > 1500 keeps the map marked as changed.
	 */
	private long lastLoadTime;
	private long lastSaveTime;
	/**
	 * Taken when saveCache starts the saver, and copied into lastSaveTime only by a matching SAVED
	 * result.
	 */
	private long saveStartTime;

	/**
	 * Static, so the maps outlive any one service instance; the table is created on first put as a
	 * ConcurrentHashMap keyed by cache file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Optional extra observer; mapCallback forwards each status change to it after the broadcast.
	 */
	private StatusListener statusListener;

	/**
	 * Given to every map this service creates or adopts. It turns a map's delete result into a
	 * DELETED broadcast, or into an ERROR broadcast whose message includes the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
	{
		@Override
		public final void onDeleteResult( final String file, final String path, boolean result )
		{
			if( result )
			{
				broadcastDeleted( file, path );
			}
			else
			{
				broadcastFileError( file,
					getString( R.string.unable_to_delete_file, path ) );
			}
		}
	};

	/**
	 * Built at construction, so onCreate keeps this map unless it is null or EMPTY; it is not tied
	 * to any file until switchFile sets currentFile.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap( mapListener );

	/**
	 * Every status change counts as a modification: lastLoadTime moves to now, which makes
	 * isSaveNeeded true until a save that starts later completes. The change is then rebroadcast
	 * as STATUS_CHANGE, carrying the state's enum name and the key.
	 */
	private StatusListener mapCallback = new StatusListener()
	{
		@Override
		public final void onStatusChanged( String key, CacheItem.CacheState state )
		{
			lastLoadTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.mivorio.dev800077.app920601.extra.STATUS", state.name() );
			intent.putExtra( "com.mivorio.dev800077.app920601.extra.FILE", key );
			localBroadcastManager.sendBroadcast( intent );

			if( null != statusListener )
			{
				statusListener.onStatusChanged( key, state );
			}
		}
	};

// Public

	public static void putCacheMap( String filename, AudioCacheMap cacheMap )
	{
		// A null or empty name is ignored, and a null map removes the entry instead of storing it,
		// since ConcurrentHashMap rejects null values.
		if( null == filename || 0 == filename.length() )
		{
			return;
		}

		if( null == cacheMaps )
		{
			cacheMaps = new ConcurrentHashMap<>();
		}

		if( null != cacheMaps )
		{
			if( null != cacheMap )
			{
				cacheMaps.put( filename, cacheMap );
			}
			else
			{
				cacheMaps.remove( filename );
			}
		}
	}

	/**
	 * Returns null for a blank name, before the first put, or for a name with no entry.
	 */
	public static AudioCacheMap getCacheMap( String filename )
	{
		if( null == filename || 0 == filename.length() )
		{
			return null;
		}

		if( null != cacheMaps )
		{
			return cacheMaps.get( filename );
		}

		return null;
	}

// Internal

	private void saveIfChanged()
	{
		// Save if changed
		if( isSaveNeeded() )
		{
			// Saves under currentFile; while currentFile is empty, saveCache returns early and the
			// change stays pending.
			saveCache( currentFile, cacheMap );
		}
	}

	/**
	 * Records in the AudioCacheService preferences, under notfound_ plus the file name, that a
	 * cache file is known to be absent, and requestLoad reads that key. The flag is only ever set
	 * true here; apply writes in the background. It is static with a Context parameter so
	 * receivers can call it with AudioCacheService.this.
	 */
	private static void markNotFound( Context context, String filename )
	{
		if( null == filename || 0 == filename.length() )
		{
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(
			"AudioCacheService",
			Context.MODE_PRIVATE
		);

		if( null == prefs )
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if( null == editor )
		{
			return;
		}

		String key = "notfound_" + filename;
		editor.putBoolean( key, true );
		editor.apply();
	}

	/**
	 * A request for the file already being saved is dropped, not queued, because savingFilename
	 * holds a single name. A request for another file while a save runs replaces the tracked name,
	 * so only the newest save's result is matched.
	 */
	private void saveCache( String filename, AudioCacheMap cacheMap )
	{
		if( null == filename || 0 == filename.length() )
		{
			return;
		}
		if( null == cacheMap )
		{
			return;
		}
		if( filename.equals( savingFilename ) )
		{
			// It's already being saved
			return;
		}

		// Start service
		Intent serviceIntent = new Intent( this, AudioCacheSaver.class );

		// Store for async operation
		putCacheMap( filename, cacheMap );

		// Add filename
		serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FILENAME", filename );

		// Save it so the receiver can compare
		savingFilename = filename;
		// Taken before the saver starts, so any change made while it runs is newer than the
		// lastSaveTime that SAVED sets. startForegroundService is used because on Android 8 and
		// later a background app may only start a service that way, and the started service must
		// then enter the foreground promptly.
		saveStartTime = System.currentTimeMillis();

		// And start the service in the foreground state.
		ContextCompat.startForegroundService( this, serviceIntent );
	}

	/**
	 * If the static table already has a map for filename, that map is adopted, rewired to this
	 * service's listeners and, when merge is true, given the entries of the current map. Otherwise
	 * a new empty map is created, registered under filename and filled through loadFile.
	 * currentFile is updated last in both cases.
	 */
	private void switchFile( String filename, boolean merge )
	{
		AudioCacheMap newMap = getCacheMap( filename );
		if( null == newMap )
		{
			// Start observing
			cacheMap = new AudioCacheMap( mapListener );
			cacheMap.statusListener = mapCallback;
			putCacheMap( filename, cacheMap );

			// Start the loading process
			loadFile( filename );
		}
		else
		{
			newMap.mapListener = mapListener;
			newMap.statusListener = mapCallback;

			// Merging is skipped when the adopted map is already the current one, which would
			// merge a map into itself.
			if( merge )
			if( null != cacheMap && newMap != cacheMap )
			{
				newMap.mergeFrom( cacheMap );
			}

			cacheMap = newMap;
		}

		currentFile = filename;
	}

	private boolean isSaveNeeded()
	{
		// The map counts as changed when a status change or a load happened after the last
		// confirmed save began. lastLoadTime moves on every status change and every load.
		// lastSaveTime moves, to the time that save began, only when the saver reports SAVED for
		// the name in savingFilename, so a cancelled or failed save leaves the map marked as
		// changed.
		return lastLoadTime > lastSaveTime;
	}

	/**
	 * Shared by the start notice in download and the progress updates in FileDownloaderReceiver,
	 * so text and progress set in one place stay until the other overwrites them.
	 */
	private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder()
	{
		if( null == notificationBuilder )
		{
			notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache"
			).setContentTitle(
				getString( R.string.status_downloading )
			).setCategory(
				Notification.CATEGORY_SERVICE
			).setSmallIcon(
				android.R.drawable.stat_sys_download
			).setTicker(
				""
			).setOnlyAlertOnce(
				true
			).setOngoing( true
			).setShowWhen( false );
		}
		return notificationBuilder;
	}

	/**
	 * Always saves the live cacheMap under filename, whichever file the map was loaded from.
	 */
	private void saveFile( String filename )
	{
		saveCache( filename, cacheMap );
	}

	/**
	 * ArraySet ignores a URI that is added twice, so the DOWNLOADING broadcast that follows
	 * download adds nothing new.
	 */
	private void addPendingDownload( String uri )
	{
		if( null == pendingDownloads )
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add( uri );
	}

// Service Implementation

	@Override
	public final void setProgress( String key, int progress )
	{
		// These three setters forward to the current map and do nothing while cacheMap is null, as
		// it is after onDestroy.
		if( null != cacheMap )
		{
			cacheMap.setProgress( key, progress );
		}
	}

	@Override
	public final void setStatus( String key, CacheItem.CacheState value )
	{
		if( null != cacheMap )
		{
			cacheMap.setState( key, value );
		}
	}

	@Override
	public final void setCompleted( String key, boolean value )
	{
		if( null != cacheMap )
		{
			cacheMap.setCompleted( key, value );
		}
	}

	/**
	 * Starts a merging load of another cache file into the current map, unless preferences mark
	 * that file as missing or it is the current file. file must be non-null, because length is
	 * called on it directly.
	 */
	@Override
	public final void requestLoad( String file )
	{
		if( file.length() == 0 )
		{
			return;
		}

		// If we know that the cache file isn't there, then don't spawn off a task
		boolean isNotFound = false;
		if( file.length() > 0 )
		{
			SharedPreferences prefs = getSharedPreferences(
				"AudioCacheService",
				Context.MODE_PRIVATE
			);

			if( null != prefs )
			{
				String key = "notfound_" + file;
				isNotFound = prefs.getBoolean( key, false);
			}
		}

		// Loads the file to merge it into the current map, without changing the current file
		if( !isNotFound )
		if( !file.equals( currentFile ) )
		{
			// Start service
			Intent serviceIntent = new Intent( this, AudioCacheLoader.class );

			// Add filename
			serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FILENAME", file );
			// MERGE_AND_DELETE tells the loader receiver to fold this file's map into the current
			// one, store the result under currentFile and mark the source as missing.
			// loadingFilename is left alone, so this load neither blocks nor replaces a regular
			// one.
			serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.MERGE_AND_DELETE", true );

			startService( serviceIntent );
		}
	}

	/**
	 * Three cases: the same file does nothing. With no current file, the new one is adopted or
	 * loaded while keeping the entries collected so far. Otherwise the old map is saved under its
	 * old name first, then replaced without merging. Example: currentFile is a; setActiveFile(b)
	 * saves a, then switches to b.
	 */
	public final void setActiveFile( String file )
	{
		if( file.length() == 0 )
		{
			return;
		}

		if( cacheMap != null )
		{
			if( file.equals( currentFile ) )
			{
				// Nothing to change
				return;
			}

			if( currentFile == null || currentFile.length() <= 0 )
			{
				// No current file, so merge the current map into the new one
				switchFile( file, true );
				return;
			}

			// We have a current file, so save it now
			putCacheMap( currentFile, cacheMap );
			// The map was stored under its old name just above, so switchFile can adopt it again
			// without reloading if that file becomes active later.
			saveFile( currentFile );
		}

		// Also reached when cacheMap is null; switchFile then builds or adopts a map for the file.
		switchFile( file, false );
	}

	/**
	 * The result does not come back here. A LOADED broadcast for currentFile makes the loader
	 * receiver call switchFile, which adopts whatever map the static table then holds for that
	 * name.
	 */
	final void loadFile( String file )
	{
		if( null == file || file.length() == 0 )
		{
			return;
		}

		if( file.equals( loadingFilename ) )
		{
			// This is already being loaded
			return;
		}

		// Start service
		Intent serviceIntent = new Intent( this, AudioCacheLoader.class );

		// Add filename
		serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FILENAME", file );

		// Save it so the receiver can compare
		loadingFilename = file;

		// And start the service
		startService( serviceIntent );

		// Clearing a matching pendingFile once its load has started keeps the saver receiver from
		// starting the same load again.
		if( file.equals( pendingFile ) )
		{
			pendingFile = "";
		}
	}

	final boolean isPending( String uri )
	{
		return null != pendingDownloads && null != uri && pendingDownloads.contains( uri );
	}

	@Override
	public final boolean downloadFile( String uri )
	{
		// Plain download: no overwrite, no autoplay and no playback intent.
		return download( uri, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING URI gets a cancel request. The pending set and the count change
	 * later, when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload( String uri )
	{
		if( null != cacheMap && null != uri && uri.length() > 0 )
		{
			CacheItem.CacheState state = cacheMap.getState( uri );
			if ( state == CacheItem.CacheState.QUEUED
			||   state == CacheItem.CacheState.DOWNLOADING )
			{
				// Cancel the specified download
				Intent cancelIntent = new Intent(
					"com.mivorio.dev800077.app920601.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class
				);

				cancelIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI", uri );
				cancelIntent.putExtra( "com.mivorio.dev800077.app920601.extra.TIMESTAMP", System.currentTimeMillis() );
				cancelIntent.putExtra( "com.mivorio.dev800077.app920601.extra.AUDIO_CACHE_FILENAME", currentFile );

				startService( cancelIntent );
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, when a cached file still exists (after
	 * broadcasting ALREADY_IN_CACHE), or when a new download starts. Returns false for a null map,
	 * a null or empty URI, or when CachePolicy disallows downloads.
	 */
	@Override
	public final boolean download( String uri, boolean overwrite, boolean isAutoplay, PendingIntent playback )
	{
		if( isPending( uri ) )
		{
			// Already running
			return true;
		}

		// Download audio
		if( null != cacheMap )
		if( null != uri )
		if( uri.length() > 0 )
		{
			if( !overwrite )
			{
				// overwrite true skips this check, so the URI is downloaded again even when it is
				// cached.
				boolean isCached = cacheMap.isCached( uri );
				if( isCached )
				{
					// Double-check the file, in case it was deleted since it was marked as cached
					String cachePath = cacheMap.getFilePath( uri );
					File file = new File( cachePath );
					// A map entry whose file has gone falls through to a fresh download.
					if( file.exists() )
					{
						cacheMap.setState( uri, CacheItem.CacheState.READY );

						Intent intent = new Intent();
						intent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.ALREADY_IN_CACHE" );
						intent.addCategory( Intent.CATEGORY_DEFAULT );
						intent.putExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI", uri );
						intent.putExtra( "com.mivorio.dev800077.app920601.extra.TO_PATH", cachePath );
						localBroadcastManager.sendBroadcast( intent );

						// Nothing to do
						return true;
					}
				}
			}

			// The policy is checked after the cache hit, so a cached file is still reported when
			// new downloads are not allowed.
			if( !CachePolicy.isAllowed() )
			{
				return false;
			}

			// QUEUED is set before the downloader starts, so cancelDownload can already act on the
			// URI.
			cacheMap.setState( uri, CacheItem.CacheState.QUEUED );

			// Ensure the directory exists
			File dir = new File( cacheMap.getDirectory() );
			// The result of mkdirs is not checked; a directory that already exists is fine.
			dir.mkdirs();

			// Ensure the path
			String filepath = cacheMap.createPath( uri );
			cacheMap.setPath( uri, filepath );

			// Notification
			Notification notification = getNotificationBuilder()
				.setContentText( "" )
				.build();

			// The count rises before startForeground, and each matching end event lowers it.
			// Example: two downloads make 2; the first DOWNLOADED leaves 1 and the notice stays;
			// the second leaves 0, saves if changed and removes the notice.
			activeDownloads++;
			// All downloads use the same notification id, so parallel downloads share one
			// notification.
			startForeground( R.id.audio_download_notification, notification );

			// Start service
			Intent serviceIntent = new Intent( this, FileDownloader.class );

			serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI", uri );
			serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.TO_PATH", cacheMap.getFilePath( uri ) );
			serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.ACCEPT_HEADER", "audio/*" );
			serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.AUTOPLAY", isAutoplay );
			// Receivers compare this name with currentFile to decide whether a result belongs to
			// the active map. A DOWNLOADED result under another name is passed on to
			// AudioCacheUpdater.
			serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.AUDIO_CACHE_FILENAME", currentFile );
			serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.TIMESTAMP", System.currentTimeMillis() );
			if( playback != null )
				serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.AUTOPLAY_INTENT", playback );
			// The downloader is always told not to overwrite, whatever value this method received.
			serviceIntent.putExtra( "com.mivorio.dev800077.app920601.extra.OVERWRITE", false );

			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add( "text/html" );
			serviceIntent.putStringArrayListExtra( "com.mivorio.dev800077.app920601.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );

			startService( serviceIntent );

			// Remember this active download
			addPendingDownload( uri );

			return true;
		}

		return false;
	}

	/**
	 * Returns true whenever the URI is marked cached, even though the outcome arrives later
	 * through FileCheckTask. Returns false for a null map, a blank URI, a disallowed policy or an
	 * uncached URI.
	 */
	public final boolean deleteCachedFile( String uri )
	{
		if( null == cacheMap )
		{
			return false;
		}

		if( null == uri || uri.length() == 0 )
		{
			return false;
		}

		if( !CachePolicy.isAllowed() )
		{
			return false;
		}

		if( cacheMap.isCached( uri ) )
		{
			// Double-check the file, in case it was deleted since it was marked as cached
			String path = cacheMap.getFilePath( uri );

			if( null != path && path.length() > 0  )
			{
				File file = new File( path );
				// A file that is already missing only resets the entry to not completed and READY,
				// with no broadcast.
				if( !file.exists() )
				{
					cacheMap.setCompleted( uri, false );
					cacheMap.setState( uri, CacheItem.CacheState.READY );
				}
				else
				{
					// The task is run on the path and reports a boolean. True resets the entry and
					// broadcasts DELETED; false broadcasts ERROR with the path in the message.
					new FileCheckTask(
						new FileCheckTask.ResultListener()
						{
							@Override
							public final void onCheckResult( boolean exists )
							{
								if( exists )
								{
									cacheMap.setCompleted( uri, false );
									cacheMap.setState( uri, CacheItem.CacheState.READY );
									broadcastDeleted( uri, path );
								}
								else
								{
									broadcastFileError( uri, getString( R.string.unable_to_delete_file, path ) );
								}
							}
						}
					).execute( path );
				}
			}

			return true;
		}
		else
		{
			// Not in the cache
			return false;
		}
	}

	public final CacheItem getCacheItem( String uri )
	{
		// These four queries answer from the current map only; with no map they return an empty
		// item, false, false and an empty string.
		if( null != cacheMap )
		{
			return cacheMap.getItem( uri );
		}
		else
		{
			return CacheItem.empty();
		}
	}

	public final boolean isTracked( String uri )
	{
		if( null != cacheMap )
		{
			return cacheMap.isTracked( uri );
		}
		else
		{
			return false;
		}
	}

	public final boolean isInCache( String uri )
	{
		if( null != cacheMap )
		{
			return cacheMap.isCached( uri );
		}
		else
		{
			return false;
		}
	}

	public final String getFilePath( String uri )
	{
		if( null != cacheMap )
		{
			return cacheMap.getFilePath( uri );
		}
		else
		{
			return "";
		}
	}

// Inner Class

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Routes each downloader event by action. isSource is true when the event's cache file
			// name equals currentFile; otherwise the event still updates the map if the URI is
			// tracked there.
			String action = intent.getAction();

			String service = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.AUDIO_CACHE_FILENAME" );
			boolean isSource = null != service && service.equals( currentFile );

			if( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI" );
				if( null != uri )
				if( uri.length() > 0 )
				{
					if( isSource
					|| cacheMap.isTracked( uri ) )
					{
						String path = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.TO_PATH" );

						cacheMap.setState( uri, CacheItem.CacheState.DOWNLOADING );

						// Remember this active download
						addPendingDownload( uri );

						// Notify any observers
						Intent flagIntent = new Intent();
						flagIntent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.DOWNLOADING" );
						flagIntent.addCategory( Intent.CATEGORY_DEFAULT );

						flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI", uri );
						flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.TO_PATH", path );

						localBroadcastManager.sendBroadcast( flagIntent );
					}
				}
			}

			// Marks the entry complete and DOWNLOADED, fires any autoplay intent, forgets the
			// pending URI, broadcasts DOWNLOADED and lowers the count. A result for another cache
			// file is also handed to the updater.
			if( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI" );
				if( null != uri )
				if( uri.length() > 0 )
				{
					if( isSource
					|| cacheMap.isTracked( uri ) )
					{
						String path = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.TO_PATH" );

						cacheMap.setCompleted( uri, true );
						cacheMap.setState( uri, CacheItem.CacheState.DOWNLOADED );

						// Start playback now
						boolean isAutoplay = intent.getBooleanExtra( "com.mivorio.dev800077.app920601.extra.AUTOPLAY", false );
						if( isAutoplay )
						{
							PendingIntent playback = intent.getParcelableExtra( "com.mivorio.dev800077.app920601.extra.AUTOPLAY_INTENT" );
							if( playback != null )
							{
								// A cancelled PendingIntent is ignored, and the download still
								// counts as finished.
								try
								{
									playback.send();
								}
								catch( android.app.PendingIntent.CanceledException canceledException )
								{
								}
							}
						}

						// Computed before the URI is removed from pendingDownloads, because
						// isPending would be false afterwards.
						boolean updateState = isSource || isPending( uri );

						// Forget the active download
						if( null != pendingDownloads )
						{
							pendingDownloads.remove( uri );
							if( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}

						// Notify any observers
						broadcastDownloaded( uri, path );

						if( updateState )
						{
							activeDownloads--;
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}

					// Runs even when the URI is not tracked here, so a download started for
					// another cache file still reaches that file's map through the updater.
					if( !isSource )
					{
						// Let the updater service add this item to the map of its (non-current) cache file
						String qualifier = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.AUDIO_CACHE_FILENAME" );
						String key = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI" );
						String path = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.TO_PATH" );
						if( qualifier != null && !qualifier.isEmpty() )
						if( key != null && !key.isEmpty() )
						if( path != null && !path.isEmpty() )
						{
							Intent updaterIntent = new Intent(
								"com.mivorio.dev800077.app920601.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class
							);

							if( intent != null )
							{
								// Copying every extra first carries the download's autoplay extras
								// along, and the three puts that follow add the names the updater
								// uses.
								updaterIntent.putExtras( intent.getExtras() );
							}

							updaterIntent.putExtra( "com.mivorio.dev800077.app920601.extra.AUDIO_CACHE_FILENAME", qualifier );
							updaterIntent.putExtra( "com.mivorio.dev800077.app920601.extra.KEY", key );
							updaterIntent.putExtra( "com.mivorio.dev800077.app920601.extra.PATH", path );

							ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
						}
					}
				}

				return;
			}

			if( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI" );
				if( null != uri )
				if( uri.length() > 0 )
				{
					if( isSource
					|| cacheMap.isTracked( uri ) )
					{
						long current = intent.getLongExtra( "com.mivorio.dev800077.app920601.extra.PROGRESS_BYTES", 0 );
						long total = intent.getLongExtra( "com.mivorio.dev800077.app920601.extra.TOTAL_BYTES", 0 );
						String path = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.TO_PATH" );
						if( null == path )
						{
							path = "";
						}
						// Show only the file name
						int filesep = path.lastIndexOf( '/' );
						// Only the file name is shown: /data/x/audio/a.mp3 becomes a.mp3, a
						// backslash is tried when there is no slash, and a path with neither
						// separator is shown whole.
						if( filesep < 0 )
						{
							filesep = path.lastIndexOf( '\\' );
						}
						if( filesep >= 0 )
						{
							path = path.substring( filesep + 1 );
						}

						// Missing byte counts default to 0, and the longs are cast to int for
						// setProgress. The update is posted under the download id, so it replaces
						// the foreground notice's content.
						Notification notification = getNotificationBuilder()
							.setContentText( path )
							.setProgress( (int) total, (int) current, false )
							.build();
						notificationManager.notify( R.id.audio_download_notification, notification );
					}
				}

				return;
			}

			// Unlike DOWNLOADED, the pending set is cleared only when updateState holds.
			if( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI" );
				if( null != uri )
				if( uri.length() > 0 )
				{
					if( isSource
					|| cacheMap.isTracked( uri ) )
					{
						cacheMap.setState( uri, CacheItem.CacheState.CANCELLED );

						boolean updateState = isSource || isPending( uri );

						if( updateState )
						{
							// Forget the active download
							if( null != pendingDownloads )
							{
								pendingDownloads.remove( uri );
								if( pendingDownloads.isEmpty() )
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
				}

				return;
			}

			if( "com.mivorio.dev800077.app920601.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI" );
				if( null != uri )
				if( uri.length() > 0 )
				{
					if( isSource
					|| cacheMap.isTracked( uri ) )
					{
						cacheMap.setState( uri, CacheItem.CacheState.ERROR );

						String error = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.ERROR_MESSAGE" );
						// A non-empty ERROR_MESSAGE travels in the FILE extra of the service's
						// ERROR broadcast; without one, broadcastError sends an empty FILE.
						if( error != null && error.length() > 0 )
						{
							// Set the error flag
							Intent flagIntent = new Intent();
							flagIntent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.ERROR" );
							flagIntent.addCategory( Intent.CATEGORY_DEFAULT );
							flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FILE", error );
							localBroadcastManager.sendBroadcast( flagIntent );
						}
						else
						{
							// Set the error flag
							broadcastError();
						}

						boolean updateState = isSource || isPending( uri );

						if( updateState )
						{
							// Forget the active download
							if( null != pendingDownloads )
							{
								pendingDownloads.remove( uri );
								if( pendingDownloads.isEmpty() )
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground( true );
							}
						}
					}
				}

				return;
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Only results whose FILENAME equals savingFilename count. SAVED, CANCELLED and ERROR
			// each clear savingFilename and then start any waiting pendingFile load.
			String action = intent.getAction();

			if( "com.mivorio.dev800077.app920601.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FILENAME" );
				if( null != key )
				if( key.equals( savingFilename ) )
				{
					// The save holds the changes made before it started
					lastSaveTime = saveStartTime;

					// Set the saved flag
					Intent savedIntent = new Intent();
					savedIntent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.SAVED" );
					savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					savedIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FILENAME", key );
					localBroadcastManager.sendBroadcast( savedIntent );

					// Cleared so that a later saveCache for the same name is no longer rejected as
					// a save in progress.
					savingFilename = "";

					if( null != pendingFile && pendingFile.length() > 0 )
					{
						// Load the file that waited for the save
						loadFile( pendingFile );
						pendingFile = "";
					}
				}

				return;
			}

			if( "com.mivorio.dev800077.app920601.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FILENAME" );
				if( null != key )
				if( key.equals( savingFilename ) )
				{
					// Set the cancelled flag
					broadcastCancelled( key );

					// CANCELLED and ERROR leave lastSaveTime alone, so the next saveIfChanged, for
					// example when the download count reaches zero, starts another save.
					savingFilename = "";

					if( null != pendingFile && pendingFile.length() > 0 )
					{
						loadFile( pendingFile );
						pendingFile = "";
					}
				}

				return;
			}

			if( "com.mivorio.dev800077.app920601.AudioCacheSaver.broadcast.ERROR".equals( action ) )
			{
				String key = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FILENAME" );
				if( null != key )
				if( key.equals( savingFilename ) )
				{
					// Set the error flag
					broadcastError();

					savingFilename = "";

					if( null != pendingFile && pendingFile.length() > 0 )
					{
						loadFile( pendingFile );
						pendingFile = "";
					}
				}

				return;
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// LOADED has two modes. With MERGE_AND_DELETE, from requestLoad, the named file's map
			// absorbs the current one and becomes current under the old name. Without it, only a
			// result for currentFile is used, and it goes through switchFile with merge true.
			String action = intent.getAction();

			if( "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.LOADED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FILENAME" );
				if( null != key )
				if( key.length() > 0 )
				{
					boolean mergeAndDelete = intent.getBooleanExtra( "com.mivorio.dev800077.app920601.extra.MERGE_AND_DELETE", false );
					if( mergeAndDelete )
					{
						boolean isLoaded = false;
						if( key.length() > 0 && !key.equals( currentFile ) )
						{
							AudioCacheMap newMap = getCacheMap( key );
							if( null != newMap )
							{
								newMap.mapListener = mapListener;
								newMap.statusListener = mapCallback;

								// Don't merge into self
								if( newMap != cacheMap )
								if( null != cacheMap )
								{
									// mergeFrom is called on the loaded map with the current map
									// as argument, and the loaded map then becomes current, so one
									// map holds both sets of entries.
									newMap.mergeFrom( cacheMap );
								}

								cacheMap = newMap;

								// Store the merged map under the current file
								putCacheMap( currentFile, cacheMap );

								// Delete the merged cache file
								File file = getFileStreamPath( key );
								// getFileStreamPath resolves the name inside the app's private
								// files directory, so the merged map file is looked for there.
								String path = file.getAbsolutePath();
								if( file.exists() )
								{
									new FileCheckTask(
										new FileCheckTask.ResultListener()
										{
											@Override
											public final void onCheckResult( boolean exists )
											{
												// The result is not used
											}
										}
									).execute( path );
								}

								// Remember that the file is gone, so it isn't requested again
								markNotFound( AudioCacheService.this, key );

								// Forget the map of the merged file
								if( null != cacheMaps )
								{
									// Dropping the table entry keeps a later switchFile to this
									// name from adopting the merged map.
									cacheMaps.remove( key );
								}

								isLoaded = true;
							}

							// lastLoadTime moves although currentFile stays the same, so the
							// merged map is saved later under currentFile.
							if( isLoaded )
							{
								// Update the load flag
								lastLoadTime = System.currentTimeMillis();
								broadcastLoaded( key );
							}
						}
					}
					else
					if( key.equals( currentFile ) )
					{
						// switchFile adopts the map the table now holds for this name and folds in
						// entries gathered while loading; if none is there, it creates an empty
						// map and calls loadFile again.
						switchFile( key, true );

						if( key.equals( pendingFile ) )
						{
							pendingFile = "";
						}

						// Update the load flag
						lastLoadTime = System.currentTimeMillis();
						broadcastLoaded( key );

						// Forget this load
						loadingFilename = "";
					}
					// Else ignore an out-of-date load request
				}

				return;
			}

			if( "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FILENAME" );
				if( null != key )
				if( key.equals( loadingFilename ) )
				{
					broadcastCancelled( key );

					// Forget this load
					loadingFilename = "";
				}

				return;
			}

			if( "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
			{
				String key = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FILENAME" );
				// For merge loads a missing file is only recorded, with no broadcast, so
				// requestLoad skips it from then on. For a regular load, ERROR is broadcast only
				// when the name matches loadingFilename.
				boolean mergeAndDelete = intent.getBooleanExtra( "com.mivorio.dev800077.app920601.extra.MERGE_AND_DELETE", false );
				if( mergeAndDelete )
				{
					// Remember the missing file, so it's not checked again
					markNotFound( AudioCacheService.this, key );
				}
				else
				{
					if( null != key )
					if( key.equals( loadingFilename ) )
					{
						broadcastError();

						// Forget this load
						loadingFilename = "";
					}
				}
			}

			if( "com.mivorio.dev800077.app920601.AudioCacheLoader.broadcast.ERROR".equals( action ) )
			{
				String key = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.FILENAME" );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.mivorio.dev800077.app920601.extra.MERGE_AND_DELETE", false );
				// Errors of merge loads send no broadcast and record nothing, so requestLoad may
				// try that file again.
				if( !mergeAndDelete )
				{
					if( null != key )
					if( key.equals( loadingFilename ) )
					{
						broadcastError();

						// Forget this load
						loadingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Handles results of AudioCacheUpdater, started for downloads that belonged to another
			// cache file. Only URIs still pending here lower the count.
			String action = intent.getAction();

			if( "com.mivorio.dev800077.app920601.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.KEY" );
				if( null != uri )
				if( uri.length() > 0 )
				{
					String path = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.PATH" );

					// Start playback now
					boolean isAutoplay = intent.getBooleanExtra( "com.mivorio.dev800077.app920601.extra.AUTOPLAY", false );
					if( isAutoplay )
					{
						PendingIntent playback = intent.getParcelableExtra( "com.mivorio.dev800077.app920601.extra.AUTOPLAY_INTENT" );
						if( playback != null )
						{
							try
							{
								playback.send();
							}
							catch( android.app.PendingIntent.CanceledException canceledException )
							{
							}
						}
					}

					// Read before the URI is removed, for the same reason as in the downloader
					// receiver.
					boolean isPending = isPending( uri );

					if( isPending )
					{
						// Forget the active download
						if( null != pendingDownloads )
						{
							pendingDownloads.remove( uri );
							if( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}
					}

					// Notify any observers
					broadcastDownloaded( uri, path );

					// DOWNLOADED was broadcast whether or not the URI was pending; only the count
					// depends on it.
					if( isPending )
					{
						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground( true );
						}
					}
				}

				return;
			}

			if( "com.mivorio.dev800077.app920601.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
			{
				// An updater cancel or error sends no broadcast; only the pending URI and the
				// count are settled.
				String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.KEY" );
				if( null != uri )
				if( uri.length() > 0 )
				if( isPending( uri ) )
				{
					// Forget the active download
					if( null != pendingDownloads )
					{
						pendingDownloads.remove( uri );
						if( pendingDownloads.isEmpty() )
						{
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if( activeDownloads <= 0 )
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground( true );
					}
				}

				return;
			}

			if( "com.mivorio.dev800077.app920601.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev800077.app920601.extra.KEY" );
				if( null != uri )
				if( uri.length() > 0 )
				if( isPending( uri ) )
				{
					// Forget the active download
					if( null != pendingDownloads )
					{
						pendingDownloads.remove( uri );
						if( pendingDownloads.isEmpty() )
						{
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if( activeDownloads <= 0 )
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground( true );
					}
				}
			}
		}
	}

	/**
	 * ERROR with an empty FILE extra and no ERROR_MESSAGE, used where no detail is known.
	 */
	final void broadcastError()
	{
		Intent flagIntent = new Intent();
		flagIntent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.ERROR" );
		flagIntent.addCategory( Intent.CATEGORY_DEFAULT );

		flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FILE", "" );

		localBroadcastManager.sendBroadcast( flagIntent );
	}

	final void broadcastDeleted( String key, String path )
	{
		// Notify any observers
		Intent flagIntent = new Intent();
		flagIntent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.DELETED" );
		flagIntent.addCategory( Intent.CATEGORY_DEFAULT );

		flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI", key );
		flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.TO_PATH", path );

		localBroadcastManager.sendBroadcast( flagIntent );
	}

	/**
	 * Sent both for downloads of the current map and for those finished through the updater.
	 */
	final void broadcastDownloaded( String key, String path )
	{
		// Notify any observers
		Intent flagIntent = new Intent();
		flagIntent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.DOWNLOADED" );
		flagIntent.addCategory( Intent.CATEGORY_DEFAULT );

		flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FROM_URI", key );
		flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.TO_PATH", path );

		localBroadcastManager.sendBroadcast( flagIntent );
	}

	/**
	 * Sent after both regular loads and merge loads.
	 */
	final void broadcastLoaded( String file )
	{
		// Notify any observers
		Intent flagIntent = new Intent();
		flagIntent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.LOADED" );
		flagIntent.addCategory( Intent.CATEGORY_DEFAULT );

		flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FILENAME", file );

		localBroadcastManager.sendBroadcast( flagIntent );
	}

	final void broadcastCancelled( String key )
	{
		// Notify any observers
		Intent flagIntent = new Intent();
		flagIntent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.CANCELLED" );
		flagIntent.addCategory( Intent.CATEGORY_DEFAULT );

		flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FILENAME", key );

		localBroadcastManager.sendBroadcast( flagIntent );
	}

	/**
	 * Same ERROR action as broadcastError, but with ERROR_MESSAGE set and the affected key in
	 * FILE, so receivers can tell the forms apart by the message extra.
	 */
	final void broadcastFileError( String file, String message )
	{
		// Event the failure
		Intent flagIntent = new Intent();
		flagIntent.setAction( "com.mivorio.dev800077.app920601.AudioCache.broadcast.ERROR" );
		flagIntent.addCategory( Intent.CATEGORY_DEFAULT );

		flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.ERROR_MESSAGE", message );
		flagIntent.putExtra( "com.mivorio.dev800077.app920601.extra.FILE", file );

		localBroadcastManager.sendBroadcast( flagIntent );
	}

}
