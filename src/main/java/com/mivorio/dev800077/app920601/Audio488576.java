/*
 * Shows one playlist of audio tracks and drives its playback through a bound AudioService, keeps
 * per-track download state in step through a bound AudioCacheService, and has
 * Audio488576_PlaylistManager load, expand and save the playlist in the background. onCreate
 * either builds the playlist from resource arrays or asks the manager to load it. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes each of those
 * steps. When the playback service connects, its playlist and the activity's playlist are
 * reconciled. After that, clicks and context-menu picks become intents sent to the service, and
 * the service's broadcasts update the seek bar, title and buttons. Two side flows also run here: a
 * permission chain that ends in SetRingtoneService, and a track-info dialog filled by background
 * lookup tasks.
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
import android.support.v4.content.ContextCompat;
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

public class Audio488576 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so every instance of this activity shares one checker. It is read only by
     * shouldShowAds.
     */
    private static AdChecker adChecker = new AdChecker();

    /**
     * -1 means not resolved yet. onCreate fills it from MenuActions.getThemeId, and the share
     * paths use it to pick the app name when there is nothing better to share.
     */
    int themeIndex = -1;
    /**
     * These fields hold the text the track-info dialog (id 2) shows. They survive recreation
     * through onSaveInstanceState and onCreate, so the dialog can be rebuilt with the same content
     * and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up for the progress dialog (id 3). It is saved as a
     * parcelable so that, after recreation, onCreate knows a lookup was in flight.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and it is
     * nulled as soon as results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's URL against this value; on a match the HTML fetch is
     * skipped and an empty result is shown. It is volatile so a write from another thread is seen
     * here.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Both fields stay at -1 while no ringtone request is pending. The permission helpers set them
     * and every ending path resets them, so the index survives the round trip through a system
     * dialog or screen.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private int controlsColor;
    private StreamType playerType = StreamType.STREAM;
    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created once and reused, so a new message replaces the text of the visible toast.
     */
    private Toast toast = null;
    /**
     * Mirrors the title view's text so it can be saved across recreation and compared with the
     * no_track string.
     */
    private String statusText;
    /**
     * Both colours keep these defaults until applyThemeColors runs. accentColor marks active
     * controls and tintColor marks inactive indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the playback service connects and cleared in onDestroy; many paths test it for null
     * before sending intents.
     */
    private AudioService audioService;

    /**
     * bindRequested becomes true when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, because a bind that has not connected yet must
     * still be released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() may yield null, which is why each use of audioService below is
            // guarded.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons from the service's current state before
            // the playlist is reconciled.
            updatePlayerUi();
            // Resumes the blinking time label when the service is already paused on this
            // activity's playlist, which matches what the Paused broadcast does.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the service holds a non-empty playlist equal to ours, the activity adopts the
            // service's instance so both share one current index and state. If the service has no
            // tracks, ours is handed over instead. If it holds a different non-empty playlist,
            // both are left as they are.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);
                }

                // The autoplay request from the launch intent runs once, after the service is
                // known, and is then cleared so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored preferences, not the service, so they stay consistent
            // with getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The cache service gets its two file names before the sync task starts, so the task
            // reads state the service was told to load.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.requestLoad("Audio488576_cache.dat");

            // The task reads activity state through its activity field. Each connection starts a
            // new task, and onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio488576.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };
    /**
     * True when the resource arrays describe an expandable playlist. In that case the list comes
     * from the playlist manager, which gates the refresh action, the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Asks for the first track to play once the service and playlist are ready; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed, so posted runnables run on the main thread and can
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    // toggles the current time view while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the label according to the flag and then flips it, so
                // successive ticks alternate.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. It posts itself again only while the service is playing, so
     * the chain stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. Progress then gets -1, which SeekBar
                    // clamps to its minimum, and the label shows zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int lastRotation = -1;
    /**
     * -1 means no autoplay. It is filled from the launch intent's AutoPlayTrack extra and consumed
     * by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. For title "Intro", no artist, album "Live" and year
     * "2001", the result is "Intro (Live, 2001)". A URL item also gets a space and its uri
     * appended. Without a title the uri alone is used. For a null item the description is empty.
     * A description is wrapped in the listening_to string; an empty one stays empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                boolean artistPresent = item.artist != null && item.artist.length() > 0;
                boolean albumPresent = item.album != null && item.album.length() > 0;
                boolean yearPresent = item.year != null && item.year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty. Absent parts are skipped without leaving extra commas.
                if (artistPresent || albumPresent || yearPresent) {
                    name += " (";
                    if (artistPresent) {
                        name += item.artist;
                        if (albumPresent) {
                            name += ", " + item.album;
                        }
                        if (yearPresent) {
                            name += ", " + item.year;
                        }
                    } else if (albumPresent) {
                        name += item.album;
                        if (yearPresent) {
                            name += ", " + item.year;
                        }
                    } else if (yearPresent) {
                        name += item.year;
                    }
                    name += ")";
                }
                // Only items that say they are shareable links get their url appended. Local or
                // asset items share just the text.
                if (item.isShareableLink()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }
                description = name;
            } else {
                String fileName = item.url;
                if (fileName != null && fileName.length() > 0) {
                    description = item.url;
                }
            }
        }

        return description.length() > 0
                ? getString(R.string.listening_to, description) : description;
    }

    /**
     * The stored preference wins. valueOf throws IllegalArgumentException if an unknown name was
     * stored. The playlist, service and OFF fallbacks are reached only when the preferences object
     * is null, because a present preferences object always yields a mode or throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getAppPrefs() {
        // A named preferences file, unlike getPreferences in savePlaylistState, which is private
        // to this activity class. Shuffle and repeat modes live here.
        return getSharedPreferences("com.mivorio.dev800077.app920601.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager service to read the JSON playlist. The playlist is accepted only if younger
     * than expireAfterMillis; onCreate passes 0 after a recreation that involved track info. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts an expansion.
     */
    private void requestPlaylistLoad(long expireAfterMillis) {
        Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.action.LOAD", null,
                this, Audio488576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", "Audio488576_playlist.json");
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAfterMillis);
        startService(intent);
    }

    /** The lookup for the track-info dialog is over: nothing is left to cancel or to restore. */
    void clearTrackDialogState() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** The track-info dialog is built again, from the fields, when it is next shown. */
    void updateTrackInfoViews() {
        removeDialog(2);
    }

    /** New track info is shown from its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Called with a lookup's outcome. It clears the lookup state at once, then does the dialog
     * work in a posted runnable so it runs on the main thread after the current message.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the progress dialog so a later lookup builds a fresh
                    // one.
                    removeDialog(3);
                    final String separator = System.getProperty("line.separator");
                    // The empty result is detected by reference, so it must be the instance
                    // returned by ItemResult.empty().
                    if (result == null || result == ItemResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With title "Jazz FM" and stream name "Live", the title becomes "Jazz
                        // FM", two line separators, then "Live". With an empty stream name it is
                        // just the item title.
                        trackInfoTitle = (result.getStreamName().length() > 0) ?
                                item.title + separator + separator + result.getStreamName() :
                                item.title;

                        // A non-zero status picks the online label. The four listener and bitrate
                        // lines follow, each on its own line.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // This path gives no artist, album or year, so those sections are cleared and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set first because onPrepareDialog fills the views only while it
                    // is true.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when none is fully visible, together
     * with the player state and current track, in this activity's private preferences.
     * refreshPlaylistView scrolls back to listIndex. commit writes synchronously before returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it with the accent. Every other mode
     * restores the shuffle drawable with the muted tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. Both repeating modes end up tinted with the
     * accent, and OFF or any other value gets the repeat drawable in the muted tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, then stores it in the preferences
     * that getRepeatMode reads first. The preference is what later reads see. Menu picks pass a
     * null message and so stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
     * shuffled only if its order now differs from the local one. When both are one object, as
     * after adoption in onServiceConnected, it is therefore not shuffled twice. SEQUENTIAL only
     * sets the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A null or empty message shows nothing.
     */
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
     * The intent carries only the file name. The playlist itself is handed over through the
     * manager's static setter before the service starts, so the order of these two steps matters.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.action.SAVE", null,
                this, Audio488576_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", "Audio488576_playlist.json");
        Audio488576_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The view is looked up once and cached. onStop does not clear this one.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only while the service plays this activity's playlist. For example,
     * with the service playing another playlist, playing is true but the play button stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playFlag = playing && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playFlag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playFlag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An accent of -1 derives the accent from the toolbar theme's primary text colour. tintColor
     * starts equal to the accent and is replaced by a colour computed from the toolbar theme when
     * that theme resolves. Buttons, title and times take the accent, and the shuffle and repeat
     * indicators take the tint.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int attr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attr));
            }
        } else {
            accentColor = accent;
        }
        tintColor = accentColor;
        int attr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attr), accentColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * The text is kept in statusText so that it survives recreation and so that the receivers can
     * tell a real title from no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A null url counts as not new, so such a live stream goes straight to an empty info result.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs on the sync task's background thread. It is false without a bound cache service or with
     * an empty name; otherwise the cache service maps the name to a path and the file's existence
     * decides.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Carries the current track and player state of the service's playlist over to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, leaving the service untouched, when the service's playlist matches
        // neither the current playlist nor the new one. When it matches the current playlist, only
        // the player state is copied. Either way the service then receives the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                if (!previousPlaylist.matches(playlist)) {
                    if (!previousPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's old index is kept only if it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first by
                    // item and then by url. For example, a track at index 4 that moved to index 6
                    // yields 6. An index the new list cannot hold is not applied.
                    int previousTrack = previousPlaylist.getCurrentIndex();
                    if (previousTrack == -1 || !AudioItem.sameTrack(previousPlaylist.getItem(previousTrack),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            previousTrack = newPlaylist.indexOf(item);
                            if (previousTrack == -1) {
                                previousTrack = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            previousTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(previousTrack)) {
                        newPlaylist.setCurrentIndex(previousTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * ringtoneType here is a request code from 1 to 3, not a RingtoneManager type. It is stored
     * together with the track index because onRequestPermissionsResult receives only the code.
     */
    private void requestStoragePermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the user confirms first. Only a positive
            // answer issues the request, using the stored code; negative or cancel clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio488576.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // request codes 1, 2, 3 map to the ringtone, notification and alarm types
            switch (ringtoneType) {
                case 1:
                    setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        b.create().show();
    }

    /**
     * Opens the system write-settings screen with request code 50. onActivityResult then continues
     * to requestStoragePermission with the saved code and index, so the full chain is write
     * settings, then storage, then setTrackAsRingtone.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = itemIndex;
        String request = getString(R.string.write_settings_permission_request);
        showConfirmDialog(request,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev800077.app920601"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Takes a RingtoneManager type, not a request code. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    @Override
    public final void populateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                final String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsRingtone.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The cache entries come from the adapter and are handled in
                // onContextItemSelected.
                PlaylistAdapter.populateCacheMenu(menu, index, playlist, audioService, cacheService);
            }
        }
    }

    /**
     * type is a RingtoneManager type: ringtone, notification or alarm. External storage must be
     * mounted, live streams are refused, and a ringtone needs telephony.
     */
    private void setTrackAsRingtone(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeLabel = getTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its folder and the RingtoneManager type go to
                        // SetRingtoneService. Its result comes back as a local broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev800077.app920601.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev800077.app920601.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onTrackClicked(final int itemIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);

    }

    /**
     * Moves the local cursor first so the service receives a playlist that already points at the
     * track. Nothing is sent when the adapter has no item at that index or the service is absent.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setStopRequested(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev800077.app920601.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Dropping the cached view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // The play intent is also used to bind when the connection has been lost while
                // audioService is still set. Otherwise the UI is refreshed straight away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isEnabled(this, "none");
    }

    /**
     * Request codes 1-3 become the ringtone, notification and alarm types. The pending request is
     * cleared on every path, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, which a cancelled request produces, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public final void showContentAd() {
        super.showContentAd();
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a local playlist, track 0 is requested.
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev800077.app920601.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
                startService(intent);

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, with a toast for each change.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {
            // For groups 1 to 3, write-settings access comes first when it is missing; otherwise
            // the storage step runs, which may act at once if storage is already granted.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                    return true;
                }
                break;
            // Shares the item's description, falling back to a listening_to line with the app name
            // when the description is empty.
            case 4:
                if (allowShare) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String share = describeItem(audioItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to,
                                        MenuActions.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Downloads the track and then plays it. A PendingIntent to SoundboardService carries
            // the track index, playlist id, manager prefix, optional title and a nested
            // PendingIntent that reloads the playlist. Each PendingIntent gets a fresh request
            // code, because with flag 0 an existing one with the same code and intent is reused
            // with its old extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int transId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent audioIntent = new Intent(SoundboardService.PLAY_ACTION,
                                null, this, SoundboardService.class);
                        audioIntent.putExtra("com.mivorio.dev800077.app920601.extra.TRACK_INDEX", itemIndex);
                        audioIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio488576_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev800077.app920601.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio488576_PlaylistManager.buildLoadIntent(this,
                                "Audio488576_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playIntent =
                                PendingIntent.getService(this, transId, audioIntent, 0);
                        // A bound cache service is called directly. Otherwise AudioCacheService is
                        // started with the download action and the autoplay intent as extras.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev800077.app920601.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev800077.app920601.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.mivorio.dev800077.app920601.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev800077.app920601.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        return true;
                    }
                }
                break;
            // Same as group 11 but without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev800077.app920601.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev800077.app920601.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.mivorio.dev800077.app920601.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev800077.app920601.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev800077.app920601.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Pause and stop act only on the service's current track, and only while the service
            // holds this playlist. The retry count and stop flag are reset first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            // Restart: for the playing track, the service seeks to 0 and its cached progress is
            // reset. For any other track only the cached progress is reset, which needs a bound
            // cache service. The list is then redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        }
                        playlistChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(itemIndex), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemIndex);
                return true;
            // Only records the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio488576_activity_title);
        boolean refreshTrackInfo = false;

        // Inflates the control panel into the stub. With NO_ID the inflated root keeps the id from
        // its own layout. A null result hides the stub.
        ViewStub controlsPanel = findViewById(R.id.music_controls);
        if (controlsPanel != null) {
            controlsPanel.setLayoutResource(R.layout.music_controls);
            controlsPanel.setInflatedId(View.NO_ID);
            View controls = controlsPanel.inflate();
            if (controls == null) {
                controlsPanel.setVisibility(View.GONE);
            }
        }
        // Every control uses this activity as its listener, and onClick dispatches by view id.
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

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (themeIndex == -1) {
            themeIndex = MenuActions.getThemeId(this);
        }

        // restore saved state, if applicable
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON;
        // otherwise one is built directly from the resource arrays and shown. When the manager is
        // busy, expandability is recomputed only on a fresh start, since a recreation restored it,
        // and the spinner reflects an expansion in progress.
        if (!Audio488576_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488576_track_types,
                    R.array.Audio488576_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                final long oneDayMillis = 24 * 60 * 60 * 1000;
                // For example, a fresh start with no track info allows a saved playlist up to
                // 86,400,000 ms old; a recreation while info was shown or fetched passes 0.
                long maxAgeMillis = (!showingTrackInfo && !refreshTrackInfo) ? oneDayMillis : 0;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio488576/playlist_920601_800077_488576";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio488576_track_files,
                        R.array.Audio488576_track_titles,
                        R.array.Audio488576_track_descriptions,
                        R.array.Audio488576_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // Modes come from preferences so that a rebuilt playlist keeps the user's shuffle
                // and repeat choices.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }

        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488576_track_types,
                        R.array.Audio488576_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio488576_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyColors(int accent, int primaryDark) {
        if (accent != -1) {
            controlsColor = accent;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(primaryDark);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return b.create();
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // For id 3, starts the lookup that fits the item. A live stream fetches its HTML
            // status page unless its url equals lastBadHtml. An asset is read through its file
            // descriptor. Anything else goes through MetadataTask. Each task's callbacks get the
            // activity and the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(new Audio488576_TrackInfoFetchCallback(this, item),
                                new TrackInfoReadyRunnable(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ItemResult.empty());
                    return;
                }
                pendingItem = item;
                DialogCallback listener = new Audio488576_TrackInfoDialogCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener, new Audio488576_TrackInfoErrorRunnable(this));
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.url;
                        String folder = playlist.audioFolder;
                        // The asset path prefixes a non-empty audio folder. For example, folder
                        // "audio" and url "a.mp3" give "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoReadyRunnable(this, item));
                        }
                        return;
                    }
                }
                MetadataTask metadataTask = new MetadataTask(listener, new Audio488576_TrackInfoErrorRunnable(this));
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next message.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retaining = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollHolder = trackInfoView.findViewById(R.id.scrollview);
            if (scrollHolder != null) {
                trackInfoScrollY = scrollHolder.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists react. An expanded status triggers another expansion, and a saved
        // status reloads the file if it is older than a day.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488576_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000); // reload if older than a day
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    // stops blinking and leaves the current time visible
    private void stopTitleBlink() {
        // Does nothing until the time view has been cached.
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Without the menu item yet, the request is deferred through startProgressWhenReady.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A missing telephony manager counts as having phone service. Only PHONE_TYPE_NONE, for
     * example a device without a radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev800077.app920601.audio.action.START", null,
                    this, SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev800077.app920601.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev800077.app920601.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev800077.app920601.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected final void setMainLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio488576_activity_title);
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. While the service
     * plays this playlist, the bar is enabled and shows the duration and position. The title is
     * replaced only when none is set yet or it reads no_track. Any pending poll is removed before
     * a new one is posted, so only one chain runs.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingOurPlaylist()) {
            seekBar.setEnabled(true);

            int position;
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                // A duration of -1 shows "0:00".
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
                    // Only user drags seek, and only on this playlist. The time label follows the
                    // drag either way.
                    if (fromTouch) {
                        if (audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // With no service, or with the service on another playlist, the controls reset to an
            // idle state and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False when either playlist side is missing. Otherwise the Playlist.isSameAs comparison
     * decides.
     */
    private boolean isPlayingOurPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * The manager receives a playlist built with only id, modes and owner through its static
     * setter, and the resource array ids travel as extras. It expands the arrays, saves the result
     * to the JSON name and reports PLAYLIST_EXPANDED, whose handler hides the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio488576_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio488576/playlist_920601_800077_488576";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio488576_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488576_track_files);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488576_track_titles);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488576_track_descriptions);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488576_track_types);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", "Audio488576_playlist.json");
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The adapter is created once and only given the new playlist later. The list then scrolls to
     * the saved position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // specify an adapter
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio488576);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // this playlist's own paused track is not restarted. For example, autoPlayTrack 2 with the
        // service paused on this list plays nothing, and the request is still cleared.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String share = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem stream = audioService.getCurrentItem();
                    if (stream != null && stream.isShareableLink()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += stream.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    share = describeItem(audioItem);
                }

                if (share.length() == 0) {
                    share = getString(R.string.listening_to, MenuActions.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so the superclass also gets to handle them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItemId = R.id.shuffle_mode_off;
                } else {
                    modeItemId = R.id.shuffle_mode_on;
                }
                item = sub.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio488576_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Reacts to the playback service's broadcasts only while the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.mivorio.dev800077.app920601.broadcast.STATE_CHANGED".equals(action)) {
                final String stateLabel = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.STATE");
                // Preparing shows the title and the pause button with the position at zero.
                // Playing refreshes the whole player UI. Paused shows play and starts blinking.
                // Stopped resets the position and clears a real title. The list is redrawn
                // afterwards in every case.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateLabel);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev800077.app920601.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev800077.app920601.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev800077.app920601.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev800077.app920601.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real title that arrives while the service is
                // stopped is blanked, matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    final AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev800077.app920601.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev800077.app920601.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title text when a message is given.
                String errorTitle =
                        intent.getStringExtra("com.mivorio.dev800077.app920601.extra.ERROR_MESSAGE");
                if (errorTitle != null) {
                    setTrackTitle(errorTitle);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is decided before the playlist is replaced. The service is given the new
                // list only if it had none or held the old one, so unrelated playback keeps its
                // playlist.
                boolean transportOverride = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        transportOverride = true;
                    }
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio488576_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded playlist is saved straight back; the expanded branch
                    // below does not save, because the expansion request already asked the manager
                    // to save.
                    savePlaylist();
                    if (transportOverride) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean transportOverride = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        transportOverride = true;
                    }
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist expanded = Audio488576_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (transportOverride) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev800077.app920601.Audio488576.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expansion error needs UI work, namely stopping the spinner. Save and
                // load errors are ignored.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev800077.app920601.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Reconciles the cache service's per-track records with the files on disk and with the
     * playback state, on a background thread. It returns whether any record changed, and
     * onPostExecute then redraws the list. Cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio488576 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean madeChanges = false;
            if (playlist != null && activity.cacheService != null) {
                // When caching is not allowed, every completed record is marked incomplete whether
                // or not its file exists.
                boolean available = CachePolicy.isAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The status branch below also requires playing, so only this playlist's
                    // current track gets a live status.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    madeChanges = false;
                    for (int index = 0; index < numTracks && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean sameItem = item.isSameItem(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem existing = activity.cacheService.getCacheItem(uri);
                                // A completed record whose file is gone becomes incomplete. A
                                // downloaded but incomplete record becomes complete if its file is
                                // present and is reset to NONE if not.
                                if (existing.completed) {
                                    if (!(available && activity.isCachedFilePresent(existing.fileName))) {
                                        activity.cacheService.setCompleted(uri, false);
                                        madeChanges = true;
                                    }
                                } else if (existing.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (available && activity.isCachedFilePresent(existing.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }
                                CacheItem.CacheState state = existing.state;
                                // With auto-download on, queued downloadable tracks that are not
                                // live streams start downloading. A PLAYING or STREAMING record
                                // left on a track that is not the service's current one is set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !sameItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused. In any other state its record
                            // is left unchanged.
                            if (playing && sameItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                madeChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the completion checks run, with the same
                    // rules as above.
                    int numTracks = activity.playlist.size();
                    madeChanges = false;
                    for (int index = 0; index < numTracks && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem existing = activity.cacheService.getCacheItem(uri);
                                if (existing.completed) {
                                    if (available && activity.isCachedFilePresent(existing.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(uri, false);
                                } else {
                                    if (existing.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && activity.isCachedFilePresent(existing.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                madeChanges = true;
                            }
                        }
                    }
                }
            }
            return madeChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The changes are ignored if the task was cancelled or the list is gone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
