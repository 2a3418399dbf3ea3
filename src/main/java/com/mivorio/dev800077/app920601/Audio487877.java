/*
 * Shows a playlist of audio tracks with player controls and drives playback through a bound audio
 * service and a bound cache service. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so service
 * fields are usable only between those calls. The playlist is either built at once from resource
 * arrays or requested from a playlist manager service that loads a saved JSON file or expands the
 * arrays; its broadcasts replace the playlist, hand it to the audio service and refresh the list.
 * Shuffle and repeat modes are stored in shared preferences and mirrored into both the activity's
 * playlist and the service's playlist. Context menu choices, routed by group id, set sounds after
 * permission steps, share, manage cached downloads, control playback or fetch track info in
 * background tasks shown through managed dialogs 2 and 3.
 */
package com.mivorio.dev800077.app920601;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio487877 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

	/**
	 * One checker is shared by every instance of this activity; shouldShowAds asks it with the
	 * fixed key "none".
	 */
	private static AdChecker adChecker = new AdChecker();

	/**
	 * Background color of the controls bar, changed only when applyColors receives a primary color
	 * other than -1.
	 */
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a newer title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use is guarded by
	 * a null check because the binder reference may yield null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new sync task is created each time the cache service connects, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the inflated track-info dialog (id 2), kept so onPrepareDialog can fill its sections
	 * and onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, restored into the dialog after layout and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the five sections of the track-info dialog; each section is hidden when its text
	 * is null or empty, and all are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; it is parcelled into the
	 * saved state so the fetch can be restarted after recreation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Background fetch in flight for the track-info dialog; cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Page url for which hasChangedHtml reports no change, making a stream's info dialog skip the
	 * network fetch; volatile, so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadPage;
	/**
	 * Whether the playlist comes from the playlist manager (load or expand) rather than straight
	 * from resource arrays; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 if the service
	 * is free; both paths clear it after acting.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item, present only while needsRefreshAction is true; refreshSpinning records
	 * a progress request made before the menu existed so onCreateOptionsMenu can start it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needsRefreshAction;
	/**
	 * True while the track-info dialog is meant to be on screen; cleared by its OK button or by
	 * cancelling it, and saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the playlist; after the service connects it may be replaced by the
	 * service's own instance when both describe the same list, so changes made to one are then
	 * seen by both.
	 */
	private Playlist playlist;

	/**
	 * Views looked up lazily by the setters; seekBar and trackTitleView are cleared in onStop, and
	 * playTrack clears trackTitleView to force a title refresh in updatePlayerUi.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate reads the theme id; used to pick the app name for share fallbacks.
	 */
	int themeId = -1;
	/**
	 * Pending sound request: type 1, 2 or 3 (ringtone, notification, alarm) and the item position,
	 * -1 meaning none; the type doubles as the permission request code handled in
	 * onRequestPermissionsResult.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;

	/**
	 * Read from preferences in each onStart.
	 */
	private StreamType playerType = StreamType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Defaults used until applyThemeColors replaces both from the theme or the given color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceConnected is set by the connection callback, serviceBinding as soon as bindService is
	 * called; together they stop a second bind before the first connects and make onStop unbind
	 * only what was bound.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the main thread; background-task callbacks
	 * post through it to touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
	 * once, when both the playlist and the service are ready, and then reset.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Syncs the activity with the audio service when the bind completes: refreshes the controls,
	 * reconciles the two playlists and performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName serviceName, IBinder service) {
			// The binder exposes the service through serviceRef, which may give null, so later
			// steps check audioService again.
			Audio487877.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			Audio487877.this.serviceConnected = true;

			// Update displayed data from service state
			Audio487877.this.updatePlayerUi();
			if (Audio487877.this.audioService != null) {
				// A paused player on this playlist shows a blinking current time, matching what
				// the Paused broadcast does.
				if (Audio487877.this.isPlayingThisPlaylist()) {
					if (Audio487877.this.audioService.getState() == AudioService.PlayerState.Paused) {
						// Start blinking track time
						if (Audio487877.this.blinkTimer != null) {
							Audio487877.this.blinkTimer.start();
						}
					}
				}
			}

			// Reconciliation: if the service holds a non-empty playlist equal to ours, we adopt
			// the service's instance so indexes and state are shared; if it holds none, ours is
			// handed to the service.
			if (Audio487877.this.playlist != null && Audio487877.this.audioService != null) {
				Playlist servicePlaylist = Audio487877.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio487877.this.playlist.isSameAs(servicePlaylist)) {
						Audio487877.this.playlist = servicePlaylist;

						// A fresh attach resets the service's retry counter and any earlier stop
						// request so playback can start normally.
						Audio487877.this.audioService.retryCount = 0;
						Audio487877.this.audioService.setStopRequested(false);

						// The adapter is pointed at the adopted instance so the list shows the
						// service's current track.
						RecyclerView.Adapter adapter = Audio487877.this.recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist
					Audio487877.this.audioService.setPlaylist(Audio487877.this.playlist);
					Audio487877.this.audioService.retryCount = 0;
					Audio487877.this.audioService.setStopRequested(false);
				}

				// An auto-play request takes precedence over a pending refresh; both flags are
				// cleared once a track is started, so the play happens only once.
				if (Audio487877.this.autoPlayIndex >= 0) {
					Audio487877.this.playTrack(Audio487877.this.autoPlayIndex);
					Audio487877.this.autoPlayIndex = -1;
					Audio487877.this.pendingPlaylistRefresh = false;
				} else if (Audio487877.this.pendingPlaylistRefresh) {
					Audio487877.this.playTrack(0);
					Audio487877.this.pendingPlaylistRefresh = false;
				}
			}

			// Sync button display with repeat and shuffle mode
			Audio487877.this.updateShuffleIndicator(Audio487877.this.getShuffleMode());
			Audio487877.this.updateRepeatIndicator(Audio487877.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			// Only the connection flag is reset here; a later onStart decides whether to bind
			// again.
			Audio487877.this.serviceConnected = false;
		}
	};

	/**
	 * Once the cache service is bound, selects its active file, asks it to load this activity's
	 * cache records, then starts a CacheSyncTask to reconcile those records with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName serviceName, IBinder service) {
			Audio487877.this.cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			Audio487877.this.cacheServiceBound = true;
			// The active file is set before the load request so the load goes to the intended
			// store.
			Audio487877.this.cacheService.setActiveFile("audio_cache.dat");

			Audio487877.this.cacheService.requestLoad("Audio487877_cache.dat");

			// The task reads its activity field in doInBackground, so the field must be set before
			// execute.
			Audio487877.this.cacheSyncTask = new CacheSyncTask();
			Audio487877.this.cacheSyncTask.activity = Audio487877.this;
			Audio487877.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			Audio487877.this.cacheServiceBound = false;
		}
	};

	/**
	 * Each tick flips blinkVisible and applies it to the current-time view, so a paused track's
	 * time blinks; stopBlinking stops the timer and forces the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio487877.this.currentTimeView != null) {
				Audio487877.this.currentTimeView.setVisibility(Audio487877.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio487877.this.blinkVisible = !Audio487877.this.blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service and reposts itself every 1000 ms
	 * only while the service is playing, so updates stop on pause or stop without explicit
	 * cancellation.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio487877.this.audioService != null) {
				if (Audio487877.this.seekBar != null) {
					int position = Audio487877.this.audioService.getPosition();
					String currentTime;
					// A position of -1 means the service has none; the label then shows "0:00".
					if (position != -1) {
						Audio487877.this.seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						Audio487877.this.seekBar.setProgress(position);
						currentTime = "0:00";
					}

					Audio487877.this.setCurrentTime(currentTime);
					if (Audio487877.this.audioService.isPlaying()) {
						// Posted on the seek bar so updatePlayerUi can remove a pending run
						// through the same view before posting a new one.
						Audio487877.this.seekBar.postDelayed(Audio487877.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", album "Best", no composer, genre "Rock", gives "Song (Best, Rock)". A
	 * shareable link adds " " and the url. With no title only the url is used, if any. A result
	 * is wrapped in the listening_to string; with neither title nor url it stays empty.
	 */
	private String describeTrack(AudioItem item) {
		// Starts empty so an item with neither title nor url yields an empty result that callers
		// replace with the app-name message.
		String verboseTitle = "";
		if (item != null) {
			// Start with the title attribute,
			// then add each of album, composer and genre that exists,
			// then, if the item's link is to be shared, append it

			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String composer = item.composer;
				String genre = item.genre;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;

				verboseTitle = title;
				// Parentheses are added only when at least one of album, composer or genre is
				// present; with composer "Bach" and genre "Baroque" but no album, "Air" becomes
				// "Air (Bach, Baroque)".
				if (hasAlbum || hasComposer || hasGenre) {
					verboseTitle += " (";
					if (hasAlbum) {
						verboseTitle += album;
						if (hasComposer) {
							verboseTitle += ", " + composer;
						}
						if (hasGenre) {
							verboseTitle += ", " + genre;
						}
					} else {
						if (hasComposer) {
							verboseTitle += composer;
							if (hasGenre) {
								verboseTitle += ", " + genre;
							}
						} else {
							if (hasGenre) {
								verboseTitle += genre;
							}
						}
					}
					verboseTitle += ")";
				}

				// The link goes after the title, separated by a space, only for items that say
				// their link may be shared.
				if (item.isShareableLink()) {
					if (verboseTitle.length() > 0) {
						verboseTitle += " ";
					}
					verboseTitle += item.url;
				}
			} else {
				// With no title, the url alone is used, whether or not it is shareable.
				String url = item.url;
				if (url != null && url.length() > 0) {
					verboseTitle = item.url;
				}
			}
		}

		return verboseTitle.length() > 0
				? getString(R.string.listening_to, verboseTitle) : verboseTitle;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMilliSecs; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.action.LOAD", null,
				this, Audio487877_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", "Audio487877_playlist.json");
		intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Called when a track-info fetch finishes; it clears the fetch state at once, then posts the
	 * dialog work to the main thread because the caller may be on a background thread.
	 */
	void showTrackInfo(AudioItem item, ItemResult streamInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not dismissed, so a later showDialog(3)
					// builds it anew.
					removeDialog(3); // Progress dialog

					String headerInfo = "";
					// Compared by identity with the shared empty result; both null and the empty
					// result fall to the title-only branch.
					if (streamInfo != null && streamInfo != ItemResult.empty()) {
						ItemResult stream = streamInfo;
						String lineSeparator = System.getProperty("line.separator");
						// With a stream name, the title is the item title, two line breaks, then
						// the name; with title "Live" and name "Station" the dialog shows "Live",
						// a blank line and "Station".
						if (stream.getStreamName().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + stream.getStreamName();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A non-zero status counts as online; the remaining lines give listener
						// counts and bitrate, one per line.
						sb.append(getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners, stream.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners, stream.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate, stream.bitrate));
						headerInfo = sb.toString();
					} else {
						trackInfoTitle = item.title;
					}
					// Stream details go into the shoutcast section; artist, album and year are
					// cleared so nothing from a previous item shows.
					trackInfoShoutcast = headerInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Sets showingTrackInfo before showDialog(2) because onPrepareDialog fills the
					// sections only while that flag is true.
					showDialog(2); // The track info dialog
				}
			});
		}
	}

	/**
	 * Update the display of the Shuffle mode indicator
	 *
	 * @param shuffleMode
	 * 		The shuffle mode to reflect in the indicator
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// The SHUFFLE case only recolors the button with the active color; the other cases also
		// reset its icon and use the inactive color.
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the shuffle mode.
	 * The value is set in the service playlist and in the activity playlist, the indicator is
	 * updated, the setting is saved in the shared preferences, and a toast is shown with the
	 * given message text.
	 *
	 * @param shuffleMode
	 * 		The shuffle mode to set.
	 * @param message
	 * 		If non-empty, a Toast is displayed with the given text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The activity playlist is reshuffled each time SHUFFLE is chosen.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds the same instance as the activity, it was just shuffled
				// and has the same order, so it is not shuffled twice; a separate copy with
				// another order, or any service playlist when the activity has none, is shuffled
				// here.
				boolean regenerate = this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true;
				if (regenerate) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Also save in preferences so they recreate this activity correctly
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu callers pass null, so only the shuffle button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update the display of the Repeat mode indicator
	 *
	 * @param repeatMode
	 * 		The repeat mode to reflect in the indicator
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK gets its own icon; ALL_TRACKS and ONE_TRACK use the active color, OFF and
		// unknown modes the inactive color.
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(color);
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode.
	 * The value is set in the service and in the activity playlist, the indicator is updated,
	 * the setting is saved in the shared preferences, and a toast is shown with the given
	 * message text.
	 *
	 * @param repeatMode
	 * 		The repeat mode to set.
	 * @param message
	 * 		If non-empty, a Toast is displayed with the given text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter and the activity playlist through its
		// field; either may be absent and is then skipped.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Also save in preferences so they recreate this activity correctly
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under the key getRepeatMode reads, so the choice survives recreation.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Displays a confirmation dialog with the given message, using the same listener for
	 * both buttons.
	 *
	 * @param msg
	 * @param onClickListener
	 * @param onCancelListener
	 */
	private void showConfirmDialog(final String msg,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves OK and Cancel, so it must switch on the button id;
		// dismissing with back or by touching outside goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Update play/pause button display.
	 *
	 * @param isPlaying
	 * 		True if we are currently playing, false if paused or stopped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing service on another playlist is shown as not playing here, so this screen
		// offers Play rather than Pause.
		boolean playing = isPlaying;
		if (playing && !isPlayingThisPlaylist()) {
			playing = false;
		}

		// Exactly one of the two buttons is visible: Pause while playing this playlist, Play
		// otherwise.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise the service maps
	 * the name to a path and the file's existence decides. It is called from CacheSyncTask's
	 * background thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The fetch for the track-info dialog is over: nothing is left to cancel or to restore.
	 */
	void clearTrackDialogState() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * The track-info dialog is built again, from the fields, when it is next shown.
	 */
	void updateTrackInfoViews() {
		removeDialog(2);
	}

	/**
	 * New track info is shown from its top.
	 */
	void prepareTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Any non-null url other than lastBadPage counts as changed; a null url never does. With
	 * lastBadPage null, any non-null url triggers a fetch.
	 */
	private boolean hasChangedHtml(String url) {
		boolean changed;
		if (url == null) {
			changed = false;
		} else {
			if (url.equals(this.lastBadPage)) {
				changed = false;
			} else {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Second permission step for setting a sound: the request is stored in the pending fields,
	 * then storage permission is requested, first behind an explanation dialog when the system
	 * asks for one; if already granted, the sound is set at once.
	 */
	private void ensureStoragePermission(final int ringtoneType, final int itemId) {
		pendingRingtoneType = ringtoneType;
		pendingItemId = itemId;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// The ringtone type is the request code, so
								// onRequestPermissionsResult knows which sound to set for
								// pendingItemId.
								case DialogInterface.BUTTON_POSITIVE:
									// The user agreed, so ask for the permission
									ActivityCompat.requestPermissions(Audio487877.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									break;
								default:
									// The user declined, clear the pending request
									pendingRingtoneType = -1;
									pendingItemId = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// User didn't want to set ringtone, clear the pending request
								pendingRingtoneType = -1;
								pendingItemId = -1;
							}
						}
				);
			} else {
				// Without a rationale the system prompt is shown directly, again keyed by the
				// sound type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Permission was already granted
			switch (ringtoneType) {
			// Maps the internal types 1, 2, 3 to ringtone, notification and alarm; any other value
			// sets nothing but still clears the pending request.
			case 1:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the track it is on as
	 * the new playlist's current track.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service is on some other, unrelated playlist, it is left alone and
				// nothing is handed over.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the track the service is on as the current track of the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, so list icons stay right
				// after the swap.
				newPlaylist.playerState = this.audioService.getState();
			}
			// Also reached when the service has no playlist, which then gets the new one without
			// index or state copying.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * First permission step where system settings cannot be written: after the user agrees, the
	 * system settings screen for this package opens with request code 50, and onActivityResult
	 * continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int itemId) {
		pendingRingtoneType = ringtoneType;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The user agreed, so open the system screen for this permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev800077.app920601"));
							startActivityForResult(intent, 50);
						}
						break;
						default:
							// The user declined, clear the pending request
							pendingRingtoneType = -1;
							pendingItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User didn't want to set ringtone, clear the pending request
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * An argument of -1 takes the active color from the toolbar theme's primary text color; any
	 * other value is used directly. The inactive color is the toolbar theme's secondary text color
	 * derived from the active one, or the active color when that theme attribute is missing.
	 */
	private void applyThemeColors(int colorPrimary) {
		if (colorPrimary == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				int primaryTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				activeColor = primaryTextColor;
			}
		} else {
			activeColor = colorPrimary;
		}

		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			int secondaryTextColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
			inactiveColor = secondaryTextColor;
		}

		// Now apply the colors to the controls

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * <p>Asks the SetRingtoneService to set the item at the given position as a sound of the
	 * given type.</p>
	 *
	 * @param position
	 * 		the position of the item in the playlist.
	 * @param ringtoneType
	 * 		the RingtoneManager sound type (ringtone, notification or alarm). Live streams
	 * 		cannot be set, in which case a message is shown instead.
	 */
	private void setAsSound(int position, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid position, not a
		// live stream, and telephony for ringtones; only then is SetRingtoneService started with
		// the item, the playlist's audio folder and the type. Each failure shows a long toast
		// instead.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else if (this.playlist != null) {
			AudioItem item = null;

			if (this.playlist.isValidIndex(position)) {
				item = this.playlist.getItem(position);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					String errorMessage = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev800077.app920601.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev800077.app920601.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
					intent.putExtra("com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is set even if the view is not found yet, so the title is still saved and
	 * restored.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Selects the index in the activity playlist, then, if the adapter has an item there and the
	 * service exists, hands the playlist to the service and starts it with the track index.
	 * startService keeps the service running beyond the binding; it is also bound when not yet
	 * connected.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.retryCount = 0;
			audioService.setStopRequested(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio487877.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev800077.app920601.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updatePlayerUi look it up again and replace the title
			// with the service's now-playing text.
			trackTitleView = null;
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Registers a playlist shell (id and modes only) as the manager's current playlist, then asks
	 * the manager to expand it from the four resource arrays and save it afterwards. The refresh
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio487877_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio487877/playlist_920601_800077_487877";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist oldPlaylist = builder.build();
		Audio487877_PlaylistManager.setCurrentPlaylist(oldPlaylist);

		intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio487877_track_files);
		intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio487877_track_titles);
		intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio487877_track_descriptions);
		intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio487877_track_types);
		intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", "Audio487877_playlist.json");
		intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first call and later only swaps its playlist, then scrolls to the
	 * index saved by savePlaylistState and performs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			int lineLayout = R.layout.audio_list_row_audio487877;

			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, lineLayout);

			recyclerView.setAdapter(adapter);
		} else {
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(this.playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The scroll index comes from the per-activity preferences, not the shared audio
			// preferences, and defaults to the top.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null) {
			if (this.audioService != null) {
				boolean matchesService;
				// The auto-play index is used only once and is cleared whether or not it played;
				// it plays when the service is stopped, or when it is paused on a different
				// playlist.
				if (this.autoPlayIndex >= 0) {
					matchesService = this.playlist.isSameAs(audioService.getPlaylist());
					boolean stopped = audioService.isStopped();
					// && binds tighter than ||, so this reads stopped || (paused &&
					// !matchesService); a service paused on this same playlist is left alone.
					if (stopped || audioService.isPaused() && !matchesService) {
						playTrack(this.autoPlayIndex);
					}
					this.autoPlayIndex = -1;
				} else if (this.pendingPlaylistRefresh) {
					matchesService = this.playlist.isSameAs(audioService.getPlaylist());
					boolean stopped = audioService.isStopped();
					if (stopped || audioService.isPaused() && !matchesService) {
						playTrack(0); // This starts the track at 0
					}
				} else {
					// With nothing pending there is nothing to reset; when the service is not
					// connected yet, both requests stay for onServiceConnected.
					return;
				}
				this.pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Preference file shared by the audio screens for shuffle and repeat modes, separate from the
	 * per-activity preferences used for scroll position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev800077.app920601.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins and defaults to OFF when absent, so the fallbacks below run only if no
	 * preferences object is returned; valueOf throws IllegalArgumentException for a stored name
	 * that is not a mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as getRepeatMode, defaulting to SEQUENTIAL when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index; refreshPlaylistView reads the row back to restore scrolling.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisi = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisi == -1) {
				firstVisi = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisi);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks whether the audio service is set to the playlist of this activity.
	 *
	 * @return true if the service's playlist is this activity's playlist, false if not.
	 */
	private boolean isPlayingThisPlaylist() {
		// The common gate for whether controls and broadcasts here act on the service: both must
		// exist and describe the same playlist.
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before Android M (API 23) no runtime grant is needed, so the answer is always true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as the spinner; before the menu exists, the request
	 * is remembered and onCreateOptionsMenu starts it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// Start the progress once the menu item exists
			refreshSpinning = true;
		}
	}

	/**
	 * Also drops any deferred request, so a spinner is not started later for work already
	 * finished.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Updates the seek bar, the times, the track title and the play/pause buttons from the
	 * state of the audio service.
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (this.audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Before the service is prepared, duration and position are not read and the bar
				// sits at 0.
				if (this.audioService.isPrepared()) {
					seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when the view was not cached, no status is known,
					// or it shows no_track, so an error message or newer text is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int duration = this.audioService.getDuration();
					String totalTime;
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);

					if (this.audioService.isPlaying()) {
						// Removing first keeps a single pending progress updater even when this
						// runs repeatedly.
						seekBar.removeCallbacks(progressUpdater);
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Reinstalled each call; only user drags seek, and only while the service is still
				// on this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean touch) {
						if (touch) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // Update all the playing icons
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through a static holder before the save request, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.action.SAVE", null,
				this, Audio487877_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", "Audio487877_playlist.json");
		Audio487877_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the current-time view has been found; otherwise it stops the timer and
	 * makes the time visible, since a blink may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Applies the given colors to the music controls.
	 *
	 * @param primaryColor
	 * @param primaryDarkColor
	 *
	 * @see MivorioActivity
	 */
	@Override
	protected final void applyColors(int primaryColor, int primaryDarkColor) {
		if (primaryColor != -1) {
			controlsColor = primaryColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}

		// The dark color becomes the active control color; -1 means it is taken from the theme.
		applyThemeColors(primaryDarkColor);
	}

	/**
	 * Builds a track's context menu: the group id names the action and the item id carries the
	 * position, which onContextItemSelected reads back. Track info needs a real item, ringtone
	 * needs telephony, and the adapter adds the cache and playback entries.
	 */
	@Override
	public final void populateTrackMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				PlaylistAdapter.populateCacheMenu(menu, position, this.playlist, this.audioService, this.cacheService);
			}
		}
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio487877_activity_title);
	}

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onTrackClicked(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setMainLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void showContentAd() {
		super.showContentAd();
		AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission; if writing is now allowed and a
	 * request is pending, the storage permission step follows, otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemId != -1) {
					// After getting this permission, we then need to request external storage permission
					ensureStoragePermission(pendingRingtoneType, pendingItemId);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index to the service, using 0 when there is no playlist,
	 * after handing the playlist to the service. Pause and stop are sent only when a service
	 * exists.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio487877.this, audioService.getClass());
					int trackIndex = 0;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.mivorio.dev800077.app920601.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(),
							null, Audio487877.this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, Audio487877.this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist it moves tracks itself; otherwise only the
				// local selection moves and the list is redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					// Just send the service the previous intent
					Intent intent = new Intent(this.audioService.getRewindAction(),
							null, Audio487877.this, this.audioService.getClass());
					startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio487877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Just send the service the next intent
					Intent intent = new Intent(this.audioService.getSkipAction(),
							null, Audio487877.this, this.audioService.getClass());
					startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio487877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// User tapped the Shuffle indicator, toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// User tapped the Repeat indicator, cycle to the next repeat mode
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track position, with -1 marking entries not built by populateTrackMenu,
	 * which go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean consumed = false;
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) { // Track Info
				switch (groupId) {
				// Sound entries first make sure system settings can be written, then storage may
				// be written, then the sound is set; each step may wait on the user.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2: // Notification Sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3: // Alarm Sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								// An empty description falls back to a message naming the app.
								String message = describeTrack(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											MenuActions.getAppName(this, themeId));
								}

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
								startActivity(intent);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 11: // Download and play
					if (this.playlist != null) {
						AudioItem downloadItem = this.playlist.getItem(position);
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							// Distinct request codes keep the PendingIntents for different
							// downloads apart, because PendingIntents are matched by request code
							// and intent, ignoring extras.
							int downloadRequestId = IdGenerator.nextId();

							// Download the item through AudioCacheService and play it when done
							Playlist listPlaylist = this.playlist;
							String itemName = downloadItem.title;
							// When the download ends, the play intent goes to SoundboardService
							// with the track, playlist id, manager prefix, title and a nested
							// PendingIntent that reloads the saved playlist.
							Intent playIntent = new Intent(SoundboardService.PLAY_ACTION,
									null, this, SoundboardService.class);
							playIntent.putExtra("com.mivorio.dev800077.app920601.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
							if (listPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYLIST_ID", listPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYLIST_MANAGER_PREFIX",
									Audio487877_PlaylistManager.getPrefix());
							if (itemName != null && !itemName.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev800077.app920601.extra.TITLE", itemName);
							}

							Intent playlistInfoRequest = Audio487877_PlaylistManager.createLoadIntent(this, "Audio487877_playlist.json");
							playIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), playlistInfoRequest, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestId, playIntent, 0);
							if (pendingIntent != null) {
								// The bound cache service is called directly; without it the
								// download is requested by intent with the same autoplay intent.
								if (this.cacheService != null) {
									this.cacheService.download(downloadItem.url, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev800077.app920601.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev800077.app920601.extra.FROM_URI", downloadItem.url);
									downloadIntent.putExtra("com.mivorio.dev800077.app920601.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev800077.app920601.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Add to Cache
					if (this.playlist != null) {
						AudioItem queueItem = this.playlist.getItem(position);
						if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.downloadFile(queueItem.url);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev800077.app920601.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev800077.app920601.extra.FROM_URI", queueItem.url);
								downloadIntent.putExtra("com.mivorio.dev800077.app920601.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13: // Cancel Download/Queue
					if (this.playlist != null && this.cacheService != null) {
						AudioItem cancelItem = this.playlist.getItem(position);
						if (cancelItem != null) {
							this.cacheService.cancelDownload(cancelItem.url);
						}
					}
					break;
				case 14: // Play
				case 15: // Play Stream
					playTrack(position);
					break;
				case 16: // Pause
					if (this.audioService != null && this.playlist != null) {
						// Pause and stop act only on the current track of this playlist while the
						// service holds it.
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.retryCount = 0;
							this.audioService.setStopRequested(false);
							Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio487877.this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // Stop
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.retryCount = 0;
							this.audioService.setStopRequested(false);
							Intent intent = new Intent(this.audioService.getStopAction(), null, Audio487877.this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // Reset position to beginning
					if (this.audioService != null && this.playlist != null) {
						boolean reset = false;
						// For the current track the player seeks to 0; the stored progress is
						// reset to 0 in the cache whenever the cache service is bound, and the
						// list is redrawn if anything was reset.
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							// The item is the one being played, so seek the player back to the start
							this.audioService.retryCount = 0;
							this.audioService.setStopRequested(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUrl(position), 0);
							}
							reset = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUrl(position), 0);
							reset = true;
						}

						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete
					if (this.playlist != null) {
						AudioItem deleteItem = this.playlist.getItem(position);
						if (deleteItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(deleteItem.url);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev800077.app920601.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev800077.app920601.extra.FROM_URI", deleteItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} else { // Track Info
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(position);
					if (trackItem != null) {
						gettingTrackInfoItem = trackItem;
						showDialog(3); // Track Info progress dialog
					}
				}
			}
			// Every group handled above counts as consumed, even when its feature was disabled.
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Inflates the controls and wires their listeners, restores dialog and title state, then
	 * either starts a playlist load or builds the static playlist, unless the playlist manager is
	 * already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio487877_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
		layoutManager = (LinearLayoutManager) manager;
		recyclerView.setLayoutManager(manager);

		if (this.themeId == -1) {
			this.themeId = MenuActions.getThemeId(this);
		}

		boolean restoredState = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadPage = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Only a pending track-info fetch counts as restored state for the playlist age choice
			// below.
			restoredState = restoredState || this.gettingTrackInfoItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(statusText);
			}

			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.pendingPlaylistRefresh = false;

		// While the manager is loading or expanding, no new request is sent; its broadcast will
		// deliver the playlist, and the spinner is shown if it is expanding.
		if (!Audio487877_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio487877_track_types,
					R.array.Audio487877_track_files);

			if (this.playlistExpandable) {
				this.needsRefreshAction = true;
				// Load the saved playlist if it is less than a day old, or any saved playlist
				// when restoring track info state
				long maxAgeMillis = 60 * 60 * 24 * 1000;
				if (this.showingTrackInfo) {
					maxAgeMillis = 0;
				} else {
					if (restoredState) {
						maxAgeMillis = 0;
					}
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// The playlist is fully static, build it from the resource arrays and display it.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio487877/playlist_920601_800077_487877";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio487877_track_files,
						R.array.Audio487877_track_titles,
						R.array.Audio487877_track_descriptions,
						R.array.Audio487877_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio487877_track_types,
						R.array.Audio487877_track_files);
				this.needsRefreshAction = this.playlistExpandable;
			}

			if (Audio487877_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}

		// -1 derives the control colors from the toolbar theme until applyColors supplies others.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the track-info view, 3 a cancelable spinner shown during the fetch.
	 * Both are cached by showDialog, so they are removed, not just dismissed, to be rebuilt.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case 2:
			View layout = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			this.trackInfoView = layout;
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Audio487877.this.showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio487877.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3: // Track Info progress spinner dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner stops the fetch and removes the dialog, but only
					// while a task exists.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	/**
	 * Share is always shown as an icon action when enabled; the refresh item stays only while
	 * needsRefreshAction is true, and a deferred spinner request starts once it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needsRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any fetch and clears the service reference so later callbacks see no service.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfoItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle choices leave customHandled false, so the superclass also sees them; repeat
		// choices are applied only when a playlist exists.
		int itemId = item.getItemId();
		boolean customHandled = false;
		switch (itemId) {
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();

			customHandled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			customHandled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // This calls updateShuffleIndicator
			customHandled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			customHandled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				customHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				customHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				customHandled = true;
			}
			break;
		case R.id.share:
			// Share what is playing, or else the current track of this playlist
			String message = "";
			// Sharing prefers the service's now-playing text, plus a shareable url, once the
			// player is prepared; otherwise the playlist's current track is described, and the app
			// name is the last fallback.
			if (this.audioService != null && this.audioService.isPrepared()) {
				String audioServiceTitle = this.audioService.getNowPlayingText();
				if (audioServiceTitle != null && audioServiceTitle.length() > 0 && !audioServiceTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, audioServiceTitle);
				}
				AudioItem audioServiceItem = this.audioService.getCurrentItem();
				if (audioServiceItem != null && audioServiceItem.isShareableLink()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioServiceItem.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = this.playlist.getCurrentItem();
				message = describeTrack(currentItem);
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						MenuActions.getAppName(this, themeId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			customHandled = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio487877.this, audioService.getClass());
				startService(stopIntent);
			}
			customHandled = true;
			break;
		default:
			customHandled = false;
			break;
		}

		if (!customHandled) {
			if (super.onOptionsItemSelected(item)) {
				customHandled = true;
			} else {
				customHandled = false;
			}
		}

		return customHandled;
	}

	/**
	 * Saves scroll position and playlist state on every pause and clears the retained-instance
	 * flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		this.retainingInstance = false;
	}

	/**
	 * Fills in the track info dialog (2), or starts getting the track info for the
	 * progress dialog (3).
	 *
	 * @param dialogId
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Dialog 3 starts one of three fetches: stream pages, asset metadata from a file
		// descriptor, or metadata from the url. Dialog 2 fills its sections from the track-info
		// fields.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case 3:
			final AudioItem item = this.gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// It's a stream
					boolean changed = hasChangedHtml(item.url);
					if (changed) {
						this.gettingTrackInfoItem = item;
						HtmlFetchTask task = new HtmlFetchTask(new Audio487877_ItemCallback(this, item), new Audio487877_ShowInfoRunnable(this, item));
						this.trackInfoTask = task;
						task.execute(item.url);
					} else {
						showTrackInfo(item, ItemResult.empty());
					}
				} else {
					this.gettingTrackInfoItem = item;
					DialogCallback listener = new Audio487877_DialogCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener, new Audio487877_ToastRunnable(this));
						trackInfoTask = task;
						try {
							String itemFile = item.url;
							String assetFolder = this.playlist.audioFolder;
							// The asset path joins the playlist's audio folder and the item url
							// with "/": folder "audio" and url "a.mp3" give "audio/a.mp3"; with no
							// folder the url is used as is.
							String assetFile;
							if (assetFolder == null || "".equals(assetFolder)) {
								assetFile = itemFile;
							} else {
								assetFile = assetFolder + "/" + itemFile;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFile);
							task.execute(afd);
						} catch (IOException e) {
							// An unopenable asset still shows the dialog, with title and
							// description only.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio487877.this.removeDialog(3);
										Audio487877.this.showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						MetadataTask task = new MetadataTask(listener, new Audio487877_ToastRunnable(this));
						trackInfoTask = task;
						task.execute(item.url);
					}
				}
			} else {
				// With no item, the spinner is removed in a posted task so the removal runs after
				// the current prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio487877.this.removeDialog(3);
						}
					});
				}
			}
			break;
		case 2:
			// Each section's heading, line and text are shown only when its text is non-empty, so
			// the dialog never shows empty headings.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleTextView = this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
							this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeaderView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeaderView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeaderView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeaderView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeaderView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// before layout the offset would not apply.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		default:
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem item = null;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				// Unknown modes fall through to OFF.
				default:
				case OFF:
					item = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					item = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					item = subMenu.findItem(R.id.repeat_mode_all);
					break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from ensureStoragePermission and set the sound for the stored
	 * position when granted; the pending request is cleared for every code, including those passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	/**
	 * For manager-built playlists, refreshes the ad and reacts to the manager's last status:
	 * EXPANDED expands again, SAVED reloads a file no older than one day, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio487877_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(60 * 60 * 24 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated, until the next onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read back in onCreate; the scroll offset is read from the live dialog
	 * view only while it is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadPage);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio and cache services and registers the receivers once each, then refreshes the
	 * controls, usually before the bind completes, so the idle state shows until
	 * onServiceConnected runs.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// From preferences, figure out the player type we are supposed to be using
		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before binding so a second onStart does not bind again while the
		// first connection is pending.
		if (!this.serviceConnected && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent(
					"com.mivorio.dev800077.app920601.audio.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev800077.app920601.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev800077.app920601.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev800077.app920601.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, stops the cache sync,
	 * unbinds both services, unregisters receivers and drops cached views, reversing onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (!Audio487877_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.cacheServiceBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if (this.serviceConnected || this.serviceBinding) {
			// The activity is about to become invisible, so shut down the service connection
			unbindService(this.audioServiceConnection);
			this.serviceConnected = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Acts on the service's broadcasts only while it plays this playlist; state changes update
	 * title, buttons, time and blinking, then redraw the list for the row icons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!Audio487877.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev800077.app920601.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.STATE");
				// valueOf throws for a missing or unknown state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// A stop clears the title, unless it already shows no_track, and resets the time.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				// Force refresh of whole list, to update the icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev800077.app920601.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev800077.app920601.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev800077.app920601.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String mediaAndStatusText = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; when the service is stopped and a title is showing,
				// the new text is blanked instead.
				if (mediaAndStatusText == null || mediaAndStatusText.length() == 0) {
					mediaAndStatusText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
							mediaAndStatusText = "";
						}
					}
				}
				setTrackTitle(mediaAndStatusText);
			} else if ("com.mivorio.dev800077.app920601.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on track changes
			} else if ("com.mivorio.dev800077.app920601.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives the SetRingtoneService result and error broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev800077.app920601.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlists delivered by the manager; a missing saved playlist triggers expansion, and
	 * an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist counts as playing this one.
				boolean isPlayingThisPlaylist = Audio487877.this.audioService != null &&
						(Audio487877.this.audioService.getPlaylist() == null ||
								Audio487877.this.audioService.getPlaylist().isSameAs(Audio487877.this.playlist));
				Playlist.RepeatMode repeatMode = Audio487877.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio487877.this.getShuffleMode();
				Playlist newPlaylist = Audio487877_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded playlist takes the stored modes, not the ones saved in its file.
					Audio487877.this.playlist = newPlaylist;
					Audio487877.this.playlist.repeatMode = repeatMode;
					Audio487877.this.playlist.shuffleMode = shuffleMode;
					// Set the current track in the new playlist, based on what's playing in the service
					Audio487877.this.attachPlaylistToService(Audio487877.this.playlist);

					Audio487877.this.refreshPlaylistView();
					Audio487877.this.updateShuffleIndicator(Audio487877.this.getShuffleMode());
					Audio487877.this.updateRepeatIndicator(Audio487877.this.getRepeatMode());

					// Only the loaded path saves here; expansion is started with
					// save-after-expanding, so the manager saves that one itself.
					Audio487877.this.savePlaylist();

					if (isPlayingThisPlaylist) {
						Audio487877.this.audioService.setPlaylist(Audio487877.this.playlist);
						Audio487877.this.audioService.retryCount = 0;
					}

					Audio487877.this.updatePlayerUi();
					if (Audio487877.this.audioService != null && Audio487877.this.isPlayingThisPlaylist()) {
						if (Audio487877.this.audioService.getState() == AudioService.PlayerState.Paused) {
							// Start blinking track time
							if (blinkTimer != null) {
								Audio487877.this.blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist is available, or it's too old
				Audio487877.this.expandPlaylist();
			} else if ("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case without the save, followed by hiding the spinner
				// whether or not a playlist arrived.
				boolean isPlayingThisPlaylist = Audio487877.this.audioService != null &&
						(Audio487877.this.audioService.getPlaylist() == null ||
								Audio487877.this.audioService.getPlaylist().isSameAs(Audio487877.this.playlist));
				Playlist.RepeatMode repeatMode = Audio487877.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio487877.this.getShuffleMode();
				Playlist newPlaylist = Audio487877_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio487877.this.playlist = newPlaylist;
					Audio487877.this.playlist.repeatMode = repeatMode;
					Audio487877.this.playlist.shuffleMode = shuffleMode;
					// Set the current track in the new playlist, based on what's playing in the service
					Audio487877.this.attachPlaylistToService(Audio487877.this.playlist);

					Audio487877.this.refreshPlaylistView();
					Audio487877.this.updateShuffleIndicator(Audio487877.this.getShuffleMode());
					Audio487877.this.updateRepeatIndicator(Audio487877.this.getRepeatMode());

					if (isPlayingThisPlaylist) {
						Audio487877.this.audioService.setPlaylist(Audio487877.this.playlist);
						Audio487877.this.audioService.retryCount = 0;
					}
				}
				Audio487877.this.hideRefreshProgress();
			} else if ("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do when the playlist was saved
			} else if ("com.mivorio.dev800077.app920601.Audio487877.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio487877.this.hideRefreshProgress();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the main thread to reconcile the cache service's record of each playlist item with
	 * files on disk and with the player's current state, returning whether anything changed so
	 * onPostExecute can redraw the list once.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio487877 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean dirty = (Boolean) result;
			// A cancelled task never touches the views.
			if (!isCancelled() && dirty && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			boolean dirty = false;

			Audio487877 activity = this.activity;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePolicy.isAllowed();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current one.
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// isCancelled is checked before each item so onStop can end a long pass early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean isItemShowingCurrentTrack = item.isSameItem(currentItem);
							if (activity.cacheService.isTracked(key)) {
								CacheItem ci = activity.cacheService.getCacheItem(key);
								// A completed entry whose file is gone, or whose caching is
								// disallowed, is marked incomplete; a DOWNLOADED entry becomes
								// completed if its file exists, otherwise it is reset to NONE.
								if (ci.completed) {
									// A completed item needs its cached file
									if (!(cacheEnabled && activity.cachedFileExists(ci.fileName))) {
										activity.cacheService.setCompleted(key, false);
										dirty = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(ci.fileName)) {
										activity.cacheService.setCompleted(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}

								CacheItem.CacheState status = ci.state;
								// With auto-download on, queued entries start downloading, never
								// for live streams.
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									// Start queued downloads, but never for streams
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.url);
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one becomes STOPPED.
									if (!isPlayingThisPlaylist || !isItemShowingCurrentTrack) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current item is marked STREAMING or PLAYING while the service
							// plays it, and PAUSED while paused.
							if (isPlayingThisPlaylist && isItemShowingCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playback marks are left
					// as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (activity.cacheService.isTracked(key)) {
								CacheItem ci = activity.cacheService.getCacheItem(key);
								if (ci.completed) {
									if (!(cacheEnabled && activity.cachedFileExists(ci.fileName))) {
										activity.cacheService.setCompleted(key, false);
										dirty = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(ci.fileName)) {
										activity.cacheService.setCompleted(key, true);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			}

			return dirty;
		}
	}
}
