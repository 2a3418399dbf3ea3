/*
 * Runs a playlist screen for an audio app. It lists the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, and a bound AudioService does the actual playback.
 * onStart binds the player service and an AudioCacheService and registers local receivers for
 * player state, ringtone results and Audio488533_PlaylistManager results, and onStop undoes each
 * of these. The playlist is either built straight from resource arrays or, when expandable,
 * fetched from the manager service by LOAD, EXPAND and SAVE requests whose results arrive as
 * broadcasts and are merged into the player. The context menu sets a track as a system sound once
 * permissions allow, shares it, shows track info through a progress dialog and a background fetch,
 * or drives the cache service.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as the click listener for every control button and as both the context-menu creator and the
 * row-click listener of its PlaylistAdapter. That way, button presses, long presses and row taps
 * all reach the same fields.
 */
public class Audio488533 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {

    // ========== Constants ==========

    private static final String PLAYLIST_KEY_PREFIX = "Audio488533/playlist_";
    /**
     * Sent as the FILENAME extra on every LOAD, SAVE and EXPAND request to the playlist manager,
     * and to createLoadIntent for the download-then-play case. It is package-visible, so it must
     * stay the same for every request.
     */
    static final String PLAYLIST_FILE_NAME = "Audio488533_playlist.json";
    /**
     * Handed to the cache service's setActiveFile when the cache connection comes up.
     */
    private final static String PROGRESS_FILE_NAME = "audio_cache.dat";
    /**
     * Names the shared preferences file that getActivityPreferences opens for the shuffle and
     * repeat modes. This is a different file from the per-activity one that getPreferences uses
     * for the scroll position.
     */
    private final static String PREFERENCES_NAME = "com.mivorio.dev800077.app920601.AudioActivity";
    /**
     * Key for the index of the first fully visible row. savePlaybackState writes it and
     * refreshPlaylistView scrolls back to it.
     */
    private final static String LIST_INDEX_KEY = "listIndex";

    /**
     * Bundle key for statusText. onSaveInstanceState writes it and onCreate reads it back, so both
     * must use the same constant.
     */
    private final static String STATUS_TEXT_KEY = "StatusText";

    // context menu groups; the permission request codes use the same values
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    /**
     * The cache groups 11 to 19 are handled only in onContextItemSelected. Groups 14 and 15 do the
     * same thing there: both play the chosen position.
     */
    private static final int MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_STOP = 13;
    private static final int MENU_GROUP_CACHE_PLAY_1 = 14;
    private static final int MENU_GROUP_CACHE_PLAY_2 = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_RESET = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Ids for the legacy managed dialogs. DIALOG_GET_TRACK_INFO is the indeterminate progress
     * dialog, and its onPrepareDialog pass starts the info fetch. DIALOG_TRACK_INFO is the result
     * dialog filled from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from the menu group
     * values, because those values are used as runtime permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // ========== Feature Gates ==========

    private static AdChecker adChecker = new AdChecker();
    /**
     * Background color for the music control bar. It is set only when applyColors receives a value
     * other than -1.
     */
    private int controlsColor;
    /**
     * -1 means not yet resolved. onCreate replaces it with MenuActions.getThemeId, and the share
     * actions pass it to MenuActions.getAppName for their fallback text.
     */
    int accentColor = -1;

    // ========== State Fields ==========

    private int pendingPermissionRequest = -1;
    /**
     * Works together with pendingPermissionRequest to remember which sound action (a menu group
     * value) and which playlist position wait for a permission. Both are -1 when nothing waits,
     * and every end of the permission flow resets them to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Text last put into the track title view. It is saved across recreation, and code elsewhere
     * compares it with R.string.no_track to decide whether the service's now-playing text may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null first,
     * because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * The playlist this screen shows. It can be replaced by the service's equal instance when the
     * service connects, or by the manager's result when a load or expand finishes. After either
     * swap, the adapter is pointed at the new instance.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached lookup of the seek bar. onStop clears it and updatePlaybackUi looks it up again every
     * time it runs.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    // ========== UI State Fields ==========

    private boolean needRefreshAction;
    /**
     * Remembers that refresh progress was requested before the options menu created
     * refreshMenuItem. onCreateOptionsMenu applies the request once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * When set, refreshPlaylistView or onServiceConnected starts playback at track 0 and then
     * clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resource arrays make Playlist.isExpandable report true. In that case the
     * playlist comes from the manager service through load, expand and save, instead of being
     * built directly.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so rapid toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls. It starts as a translucent white (0xDF alpha) and
     * applyThemeColors replaces it when the toolbar theme resolves.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceConnected and serviceBinding together keep onStart from binding twice. They also let
     * onStop unbind a connection that is still being set up.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    // ========== Context Menu / Preference Flags ==========

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the options menu keeps its share item as an always-shown action or removes
     * it.
     */
    private boolean shareOptionEnabled = true;

    // ========== Utility Fields ==========

    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the thread whose
     * looper it bound to. The track-info results are delivered through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * One-shot track index from the launching intent's "AutoPlayTrack" extra. -1 means no
     * auto-play, and each consumer resets it to -1 after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen with the player service once the binding is done. First it mirrors
     * the service state, then it settles which playlist instance both sides use, and then it runs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder exposes the service through serviceRef. Every later step null-checks
            // audioService, so they cope if get() yields nothing.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceConnected = true;
            // This runs before the playlist reconciliation, so the controls show the service's
            // state even when the two playlists differ.
            updatePlaybackUi();
            // A service that is paused on this screen's playlist makes the elapsed time blink, in
            // the same way a Paused broadcast does.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            // There are three cases. If the service has no tracks, it gets this playlist. If it
            // holds an equal playlist, this screen adopts the service's instance, so both share
            // one position and state. If it holds a different playlist, the service is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);
                } else {
                    // Repointing the adapter at the service's instance makes the rows show that
                    // instance's current index and player state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play runs only after the reconciliation, so playTrackAt hands the service
                // the playlist chosen above. A positive index from the intent takes precedence
                // over the generic pending flag.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are re-read from preferences, because the service's
            // playlist may have replaced this screen's playlist above.
            refreshPlaybackModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceConnected is cleared here. serviceBinding stays set, so onStart does not
            // bind again until onStop has unbound.
            serviceConnected = false;
        }
    };
    /**
     * True between the cache connection callback and onStop's unbind. onStart uses it to avoid a
     * second binding.
     */
    private boolean cacheBound;

    /**
     * The bound cache service, or null. Context-menu actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Each time the cache service connects, a fresh CacheSyncTask is started to reconcile the
     * cache records with the files and the player. It is stored in cacheSyncTask so onStop can
     * cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // tell service which file we want to load (ours)
            cacheService.setActiveFile(PROGRESS_FILE_NAME);
            // request our file to be loaded
            cacheService.requestLoad("Audio488533_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so this reference
            // must be set before execute.
            cacheSyncTask.activity = Audio488533.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /**
     * Each tick that BlinkTimer runs flips the current-time text between visible and invisible.
     * startTimeBlink and stopTimeBlink are the only callers that start and stop it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up do nothing, and blinkState is left
            // unchanged.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reposts itself only while
     * isPlaying is true, so the chain ends on its own at a pause or stop. updatePlaybackUi
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                // A position of -1 means the service has no position. The bar receives -1 as well,
                // and the text falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Each receiver field is non-null only while its receiver is registered with
     * localBroadcastManager. onStart registers a receiver when its field is null, and onStop
     * unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * View of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // ========== Track Info Fields ==========

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The fetch that is running for the progress dialog. It is cancelled when the activity is
     * destroyed or the progress dialog is cancelled, and it is cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. A non-null value means a fetch is pending, and it is
     * saved as "GettingTrackInfo" so the progress dialog can restart the fetch after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Compared by differsFromLastBadHtml to skip refetching a live stream's page and to suppress a
     * repeat error toast. It is volatile, so fetch callbacks on other threads see the latest
     * value.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK button and cancel clear
     * it, and onCreate uses it to decide the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Builds share text for one item, as title, then any album, artist and year in parentheses,
     * then the url for remote items, all wrapped in R.string.listening_to. For example, title
     * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)", followed by a
     * space and the url if the item is remote.
     */
    private String describeTrack(AudioItem current) {
        String trackTitle = "";
        if (current != null && current.title != null && current.title.length() > 0) {
            final String album = current.album;
            final String artist = current.artist;
            final String year = current.year;
            // Null and empty strings are treated alike, so an empty field never adds an empty slot
            // or a stray comma.
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            String extraInfo = "";
            // Parentheses are added only when at least one of album, artist or year is present. A
            // title alone stays bare.
            if (hasAlbum || hasArtist || hasYear) {
                extraInfo = current.title + " (";
                if (hasAlbum) {
                    extraInfo += album;
                    if (hasArtist) {
                        extraInfo += ", " + artist;
                    }
                    if (hasYear) {
                        extraInfo += ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        extraInfo += artist;
                        if (hasYear) {
                            extraInfo += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            extraInfo += year;
                        }
                    }
                }
                extraInfo += ")";
            } else {
                extraInfo = current.title;
            }
            // extraInfo already holds the non-empty title here, so a space always separates it
            // from the url.
            if (current.isRemote()) {
                trackTitle = (extraInfo.length() > 0 ? extraInfo + " " : extraInfo) + current.url;
            } else {
                trackTitle = extraInfo;
            }
        } else {
            // Without a title, the URL alone is used. A null item or no URL leaves the text empty,
            // and it is then not wrapped in R.string.listening_to.
            if (current != null && current.url != null && current.url.length() > 0) {
                trackTitle = current.url;
            }
        }
        // Only non-empty text is wrapped. An empty result lets callers substitute their own
        // fallback, as the share actions do with the app name.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
    }

    /**
     * Supplies MivorioActivity's overridden method with the class names from the
     * R.array.activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio488533_activity_title);
    }

    // ========== Lifecycle Methods ==========

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below dereference recyclerView without a null check, so the
        // content view must already be set when super.onCreate returns.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio488533_activity_title);

        // The control bar is a ViewStub that is inflated with R.layout.music_controls. If
        // inflation yields nothing, the stub is hidden so it takes no space.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are assigned only when they are still null, and each click listener is
        // attached only when its view exists in the layout.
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

        final ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it does not lay itself out again on each notifyDataSetChanged.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is resolved from the theme only once, and only while it still holds -1.
        if (accentColor == -1) {
            accentColor = MenuActions.getThemeId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info dialog fields, the title text and the refresh-progress flags.
        // Each Bundle key here must match the key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // for dialog
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way. That counts as restoring track
            // info, which changes how old a saved playlist may be in the load below.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The title is shown again only if text had been saved, so a fresh title view keeps
            // its layout default otherwise.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        // Starts as -1 when the launching intent has no "AutoPlayTrack" extra. onServiceConnected
        // or refreshPlaylistView consumes it later.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made here. Otherwise the playlist either comes from the manager or
        // is built from resources at once.
        if (!Audio488533_PlaylistManager.isLoadingOrExpanding(this)) {
            // Both the track-types and track-files arrays are passed. Their content decides
            // whether the manager must expand the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio488533_track_types, R.array.Audio488533_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // accept a saved playlist up to a day old, unless track info is being restored
                long maxAgeMilliSecs = 1000L * 60L * 60L * 24L;
                // While track info is shown or being restored, the load is asked with a max age of
                // 0 instead of a day, which is 86,400,000 ms.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMilliSecs = 0;
                }

                startPlaylistLoad(maxAgeMilliSecs);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same id, modes and owner class that expandPlaylist uses. The saved shuffle
                // and repeat modes are applied before build.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_KEY_PREFIX + "920601_800077_488533";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio488533_track_files, R.array.Audio488533_track_titles, R.array.Audio488533_track_descriptions, R.array.Audio488533_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Shows the built list at once and may start auto-play if the service is already
                // bound.
                refreshPlaylistView();
            }
        } else {
            // With no saved state, the flags are recomputed. With saved state, the values restored
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio488533_track_types, R.array.Audio488533_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the refresh progress is shown, either now or once the
            // menu item exists.
            if (Audio488533_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys then change the music stream even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // WindowManager.getDefaultDisplay is null-checked before its rotation is read.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 means resolve the primary color from the toolbar theme. If the theme attribute is
     * missing, the previous primaryColor field stays. Since -1 is also the int for opaque white
     * (0xFFFFFFFF), passing that color takes the resolve path. The secondary color starts as the
     * primary color and is derived from the themed context when the theme exists.
     */
    private void applyThemeColors(int primaryColor) {
        // Resolve primary color
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // Resolve secondary color
        secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // ImageView: play
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // ImageView: pause
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // TextView: track title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        // TextView: current time
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        // ImageView: previous track
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // ImageView: next track
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // ImageView: shuffle
        imageView = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the secondary color here. updateShuffleIcon and updateRepeatIcon
        // later re-tint them to match the active mode.
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // ImageView: repeat
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // TextView: total time
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A controls value of -1 leaves the bar background alone. The accent is passed on as the
     * primary color, so an accent of -1 falls back to the theme colors.
     */
    @Override
    protected final void applyColors(int controls, int accent) {
        if (controls != -1) {
            controlsColor = controls;

            // Set music controls color
            final LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Ads depend on AdChecker's answer for this activity with the "none" argument.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setMainLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The content banner is attached again after the base class has shown its ad.
     */
    @Override
    public final void showContentAd() {
        super.showContentAd();
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the system write-settings screen, the result code is ignored and
     * canWriteSettings decides. If writing is now allowed and a sound action is pending, the flow
     * moves on to the storage permission. Otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ========== Click Handlers ==========

    @Override
    public void onClick(View view) {
        // Each branch matches a control id. Ids that match none are ignored.
        if (view == null) return;
        final int viewId = view.getId();
        // Play hands this screen's playlist to the service, replacing whatever it held, and starts
        // the play action at the playlist's current index. The index is 0 when there is no
        // playlist, and player type 0 is passed along.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev800077.app920601.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                final Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistActive()) {
                final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // ========== PlaylistAdapter.ContextMenuCreator ==========

    @Override
    public void populateTrackMenu(ContextMenu menu, int position) {
        // Invalid positions get no items at all. Every item added carries the position as its item
        // id and the command as its group id, and onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        // Track info is offered only for a real item. Without one, the header falls back to the
        // generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and telephony support, while the notification and
        // alarm entries need only their flags.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // Cache actions such as download, play, pause, reset and delete are added by the adapter's
        // static helper, which receives both services and may get nulls.
        if (item != null) {
            PlaylistAdapter.populateCacheMenu(menu, position, playlist, audioService, cacheService);
        }
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callbacks cannot reach this activity after it
        // is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    // ========== Menu Handlers ==========

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are playlist positions. -1 marks items that do not come from populateTrackMenu,
        // so the base class handles them.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int playlistCommand = item.getGroupId();
        // Info only records the item and shows the progress dialog. The fetch itself starts in
        // onPrepareDialog, so it starts again if the dialog is recreated.
        if (playlistCommand == MENU_GROUP_INFO) {
            if (playlist != null) {
                final AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    trackInfoItem = infoItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        Intent contextIntent = null;
        AudioItem contextItem;
        switch (playlistCommand) {
            // Setting a system sound needs WRITE_SETTINGS first on API 23 and later, then the
            // storage permission. The group id doubles as the permission request code, and
            // onRequestPermissionsResult maps it back to a sound type.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(MENU_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                }
                return true;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(MENU_GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                    }
                }
                return true;

            // Shares the item's describeTrack text as text/plain. When that text is empty, it uses
            // "listening to" with the app name.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        final AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null) {
                            String trackTitle = describeTrack(itemToShare);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, MenuActions.getAppName(this, accentColor));
                            }
                            contextIntent = new Intent(Intent.ACTION_SEND);
                            contextIntent.setType("text/plain");
                            contextIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (contextIntent != null) {
                        startActivity(contextIntent);
                    }
                }
                return true;

            // Download-then-play builds a PendingIntent that starts SoundboardService's play
            // action at this position. The intent carries the playlist id, the manager's action
            // prefix, the title if non-empty, and a nested PendingIntent that reloads the playlist
            // file. The cache service gets it so it can start playback once the file is ready.
            case MENU_GROUP_CACHE_DOWNLOAD_PLAY: {
                if (playlist != null) {
                    contextItem = playlist.getItem(position);
                    // Live streams and non-downloadable items are silently ignored, and the menu
                    // still reports the item as handled.
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // apart. PendingIntent treats intents that differ only in extras as equal,
                        // so a shared request code could return an earlier token with stale
                        // extras.
                        final int playRequestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = contextItem.title;

                        final Intent playServiceIntent = new Intent(SoundboardService.PLAY_ACTION, null, this, SoundboardService.class);
                        playServiceIntent.putExtra("com.mivorio.dev800077.app920601.extra.TRACK_INDEX", position);
                        playServiceIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playServiceIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playServiceIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYLIST_MANAGER_PREFIX", Audio488533_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playServiceIntent.putExtra("com.mivorio.dev800077.app920601.extra.TITLE", itemTitle);
                        }

                        final Intent loadPlaylistIntent = Audio488533_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playServiceIntent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playServiceIntent, 0);
                        // A null PendingIntent stops here with a toast, before anything is sent to
                        // the cache service.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound, it is called directly. Otherwise
                        // AudioCacheService is started with a DOWNLOAD action that carries the
                        // same url, the autoplay flag and the play intent.
                        if (cacheService != null) {
                            cacheService.download(contextItem.url, false, true, playPendingIntent);
                        } else {
                            contextIntent = new Intent("com.mivorio.dev800077.app920601.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            contextIntent.putExtra("com.mivorio.dev800077.app920601.extra.FROM_URI", contextItem.url);
                            contextIntent.putExtra("com.mivorio.dev800077.app920601.extra.AUTOPLAY", true);
                            contextIntent.putExtra("com.mivorio.dev800077.app920601.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(contextIntent);
                        }
                    }
                }
                return true;
            }

            // A plain download uses the same eligibility check. Through the intent path, the
            // AUTOPLAY extra is false and no play intent is sent.
            case MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    contextItem = playlist.getItem(position);
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(contextItem.url);
                        } else {
                            contextIntent = new Intent("com.mivorio.dev800077.app920601.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            contextIntent.putExtra("com.mivorio.dev800077.app920601.extra.FROM_URI", contextItem.url);
                            contextIntent.putExtra("com.mivorio.dev800077.app920601.extra.AUTOPLAY", false);
                            startService(contextIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service, because there is no intent fallback for it.
            case MENU_GROUP_CACHE_DOWNLOAD_STOP:
                if (playlist != null && cacheService != null) {
                    contextItem = playlist.getItem(position);
                    if (contextItem != null) {
                        cacheService.cancelDownload(contextItem.url);
                    }
                }
                return true;

            case MENU_GROUP_CACHE_PLAY_1:
            case MENU_GROUP_CACHE_PLAY_2: {
                playTrackAt(position);
                return true;
            }

            // Pause and stop act only when the service holds this playlist and the position is its
            // current track. Other rows' menu items do nothing.
            case MENU_GROUP_CACHE_PAUSE:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);

                    contextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(contextIntent);
                }
                return true;

            case MENU_GROUP_CACHE_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setStopRequested(false);

                    contextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(contextIntent);
                }
                return true;

            // If the position is the service's current track of this playlist, the player seeks to
            // 0 and the stored progress is zeroed too. For any other track, only the stored
            // progress is zeroed, and only when the cache service is bound. The list is redrawn
            // only if something was reset.
            case MENU_GROUP_CACHE_RESET: {
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setStopRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deleting uses the bound service or, if it is not bound, a DELETE intent to
            // AudioCacheService carrying the url.
            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    contextItem = playlist.getItem(position);
                    if (contextItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(contextItem.url);
                        } else {
                            contextIntent = new Intent("com.mivorio.dev800077.app920601.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            contextIntent.putExtra("com.mivorio.dev800077.app920601.extra.FROM_URI", contextItem.url);
                            startService(contextIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    // ========== PlaylistAdapter.ItemClickListener ==========

    @Override
    public void onTrackClicked(int position) {
        // RecyclerView reports NO_POSITION as -1 for rows that are being removed, so negative
        // positions are ignored.
        if (position < 0) return;
        playTrackAt(position);
    }

    // ========== Playback ==========

    private void playTrackAt(int position) {
        // The cursor moves first, so the list shows the choice even when the service is missing
        // and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter at the same position. Playback starts only if it
        // exists and the service is bound.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            // Hands the playlist over with a cleared retry count and stop request, then starts the
            // play action at the given index.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setStopRequested(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev800077.app920601.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached view makes setTrackTitleText look it up again on its next call.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind.
            // onServiceConnected then refreshes the controls, so the refresh here is skipped.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // ========== Playlist Management ==========

    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the resource arrays. The new
        // playlist arrives later as a PLAYLIST_EXPANDED broadcast.
        final Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488533_PlaylistManager.class);

        // The manager's current playlist is seeded with the id, modes and owner class before the
        // request. This is the same set of values that onCreate uses for a directly built list.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY_PREFIX + "920601_800077_488533";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio488533_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488533_track_files);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488533_track_titles);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488533_track_descriptions);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488533_track_types);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // SAVE_AFTER_EXPANDING asks the manager to store the result itself, so the EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress, either now or once the menu item exists. The EXPANDED and
        // ERROR_EXPANDING broadcasts hide it again.
        showRefreshButton();
    }

    private void refreshPlaylistView() {
        // Skips everything, including the auto-play step, when there is no list view.
        if (recyclerView == null) return;

        // The adapter is created once. Later calls only swap its playlist, so row views and
        // listeners are kept.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488533);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row saved by savePlaybackState. The stored value is 0
        // if nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int scrollOffset = preferences.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollOffset);
            }
        }

        if (playlist != null && audioService != null) {
            // A pending auto-play index is used only when the service is preparing, or is paused
            // on a different playlist. Otherwise it is discarded, so an ongoing session is not
            // interrupted. Either way, it is cleared.
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(0);
                }
            }
            // Both kinds of auto-play request are one-shot once the service has been checked.
            autoPlayPending = false;
        }
    }

    /**
     * Carries the service's current track and player state into a freshly loaded playlist, then
     * makes that playlist the service's own. It does nothing without a bound service or a loaded
     * list, and it stops early when the service plays an unrelated playlist.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null) return;
        final Playlist current = audioService.getPlaylist();
        if (current != null) {
            // The index is recomputed only when the service's playlist does not match this
            // screen's. A matching playlist skips to copying the player state.
            if (!current.matches(playlist)) {
                if (!current.isSameAs(loadedPlaylist)) {
                    return;
                }
                int currentIndex = current.getCurrentIndex();
                // The service list's index is kept if it still points at the playing item.
                // Otherwise the playing item is looked up in the loaded list, first by identity
                // and then by url, and -1 is used if it is absent or nothing plays. For example,
                // an item at index 3 before and 5 after a reload gives 5.
                if (currentIndex == -1 || !AudioItem.sameTrack(current.getItem(currentIndex), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = loadedPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // Invalid indices, such as -1, leave the loaded playlist's own index untouched.
                if (loadedPlaylist.isValidIndex(currentIndex)) {
                    loadedPlaylist.setCurrentIndex(currentIndex);
                }
            }
            loadedPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * The manager's static current playlist is set first, because the SAVE request carries only
     * the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.action.SAVE", null, this, Audio488533_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Audio488533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist if it is no older than the given age. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        final Intent intent = new Intent("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.action.LOAD", null, this, Audio488533_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    // ========== Playback Modes ==========

    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Both modes are stored as enum names in the PREFERENCES_NAME file, and load methods turn them
     * back with valueOf.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Pushes the mode to the service, the local playlist, the icon and preferences, in that order.
     * The toast appears only for non-empty text, so menu callers pass null to stay quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the next
                // loadRepeatMode or onPrepareOptionsMenu reads it.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the local list. Switching back to SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the mode too. It is reshuffled separately only when it does
        // not match the local one.
        Playlist servicePlaylist = null;
        final AudioService service = audioService;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // if the playlist is the same, don't shuffle again
            boolean isSameList = false;
            if (playlist != null) {
                isSameList = servicePlaylist.matches(playlist);
            }
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !isSameList) {
                servicePlaylist.shuffle();
            }
        }

        // As with repeat, the icon, the preference and the optional toast follow the data change.
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // ========== View Helper Methods ==========

    private void refreshPlaybackModes() {
        // Icons follow the persisted modes, not the current playlist's fields.
        final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        updateShuffleIcon(shuffleMode);
        final Playlist.RepeatMode repeatMode = loadRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL, or any
     * other value, resets the drawable and tints it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK show the repeat and repeat-one drawables in the primary color. OFF
     * shows the repeat drawable in the secondary color. The last setColorFilter call sets the
     * final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored. The shared Toast is created on first use and then only
     * retexted.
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
     * statusText is recorded even when the view is missing, so the text still survives into the
     * saved state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // ========== AlertDialog Method ==========

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, so callers switch on which button was pressed.
        // Back or an outside touch reaches the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // ========== Ringtone Helpers ==========

    private void setTrackAsSound(int position, int type) {
        // Setting a system sound needs mounted external storage. Otherwise a toast names the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    // Live streams cannot become a system sound, and ringtones also need
                    // telephony. Each refusal shows its own toast.
                    if (selectedItem.type.isLiveStream()) {
                        final String typeName = soundTypeName(type);
                        final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // device does not support telephony/ringtone
                        final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // SetRingtoneService receives the item, the playlist's audio folder and
                        // the RingtoneManager type.
                        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev800077.app920601.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.mivorio.dev800077.app920601.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        serviceIntent.putExtra("com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeName = soundTypeName(type);
            final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Ringtone, notification and
     * alarm are the only accepted types, and any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    // ========== State Persistence ==========

    private void savePlaybackState() {
        // Nothing is saved until the layout manager exists.
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example during a layout or
            // with an empty list, so 0 is stored instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleItem);

                    // The player state is stored by enum name, together with the current index,
                    // which can be -1.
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
     * Raw AsyncTask that reconciles the cache service's per-url records with the files on disk and
     * with the player's current track. It runs off the UI thread, reads the activity fields
     * directly, and reports whether anything changed. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio488533 activity;

        @Override
        protected final void onPostExecute(Object o) {
            // The Boolean comes from doInBackground. A cancelled task or a view that is gone skips
            // the redraw.
            Boolean updated = (Boolean) o;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without a playlist and a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy values are read once per run, so a policy change during the loop
                // applies only to the next sync.
                final boolean cacheAllowed = CachePolicy.isAllowed();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as the current item.
                    final boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends a long pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String itemUrl = item.url;
                        final boolean isCurrentItem = item.isSameItem(currentItem);

                        // Only urls the cache service tracks are reconciled. A completed record
                        // whose file is gone, or whose caching is now disallowed, loses its
                        // completed flag. A DOWNLOADED record whose file exists is marked
                        // completed, and otherwise it falls back to NONE.
                        if (activity.cacheService.isTracked(itemUrl)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            if (cacheItem.completed) {
                                if (!cacheAllowed || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setCompleted(itemUrl, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setCompleted(itemUrl, true);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // The state comes from the CacheItem fetched above, before this pass
                            // changed anything.
                            final CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED record starts its download only when auto-download is on
                            // and the item qualifies.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!sameList || !isCurrentItem) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current row mirrors the player. Playing becomes STREAMING or
                        // PLAYING, and paused becomes PAUSED. In any other player state, the row
                        // is left as is and nothing counts as updated.
                        if (sameList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a player, only the completed and downloaded checks run. Queued and
                    // playing states are left alone.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        final String itemUrl = item.url;
                        if (activity.cacheService.isTracked(itemUrl)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            if (cacheItem.completed) {
                                if (!cacheAllowed || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setCompleted(itemUrl, false);
                                } else {
                                    // A completed record whose file is still present is
                                    // consistent, so it is skipped without counting as an update.
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setCompleted(itemUrl, true);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                }
            }

            // True makes onPostExecute redraw the list on the UI thread.
            return updated;
        }
    }

    // ========== Time Blink ==========

    private void startTimeBlink() {
        // The blink starts no matter whether the time view exists yet, because the runnable checks
        // for it on each tick.
        if (blinkHelper != null) blinkHelper.start();
    }

    private void stopTimeBlink() {
        // Both stopping and the forced visibility need the time view. Until it has been looked up,
        // this does nothing.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ========== Service Properties ==========

    private boolean isCurrentPlaylistActive() {
        // True only while bound and when this screen's playlist isSameAs the service's. Most
        // controls, seeking and all player broadcasts depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 on, the user must grant write access to system settings. Earlier versions
        // treat it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on devices
        // without a cellular radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // ========== Permissions ==========

    private boolean isCachedFile(String fileName) {
        // The file path comes from the cache service, so every file counts as absent while it is
        // unbound or the name is empty.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Records the action and position, then checks the storage permission. If granted, it performs
     * the action at once and clears the record. If not, it asks, after a rationale dialog if
     * Android wants one, using the action as the request code. onRequestPermissionsResult finishes
     * the flow.
     */
    private void requestStoragePermissionAndSet(int action, int position) {
        pendingPermissionRequest = action;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user, after the user presses confirm request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the recorded action, which
                                        // is still set while the dialog is showing.
                                        ActivityCompat.requestPermissions(Audio488533.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission, no explanation needed
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }

            return;
        } else {
            // The permission is already held, so the menu group maps straight to its
            // RingtoneManager type. Unknown groups do nothing.
            switch (action) {
                case MENU_GROUP_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request, then on OK opens the system MANAGE_WRITE_SETTINGS screen for this app's
     * package. onActivityResult resumes the flow. Cancel, or dismissing the dialog, drops the
     * request.
     */
    private void requestWriteSettingsPermission(int action, int position) {
        pendingPermissionRequest = action;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev800077.app920601"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // ========== TrackInfo ==========

    private void fillTrackInfo(final AudioItem item, final ItemResult result) {
        // Stream stats stay empty unless a real result is given.
        String shoutcastInfo = "";
        String title;
        // ItemResult.empty() is matched by identity. Both it and null give the title alone.
        // Otherwise the stream name follows after a blank line, and five lines show online status,
        // listeners, peak, max and bitrate.
        if (result == null || result == ItemResult.empty()) {
            title = item.title;
        } else {
            final String separator = System.getProperty("line.separator");
            final String description = result.getStreamName();
            if (description.length() > 0) {
                title = item.title + separator + separator + description;
            } else {
                title = item.title;
            }

            shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections for
        // this kind of info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Marks the fetch as finished, then posts the dialog switch to the handler. The switch removes
     * the progress dialog, fills the fields, scrolls to the top and shows the info dialog.
     */
    private void showTrackInfoDialog(final AudioItem item, final ItemResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Returns false for a null url or one equal to lastBadHtml, and true for any other.
     */
    private boolean differsFromLastBadHtml(String current) {
        if (current == null || current.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Posted when the progress dialog is prepared with no pending item. It dismisses that dialog
     * and blanks the info fields.
     */
    static class ClearTrackInfoRunnable implements Runnable {
        Audio488533 activity;
        private ClearTrackInfoRunnable(Audio488533 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(DIALOG_GET_TRACK_INFO);
                activity.showingTrackInfo = false;
                activity.trackInfoTitle = "";
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = "";
            }
        }
    }

    /**
     * Posted when the asset cannot be opened. It shows the info dialog from the item's own data,
     * with empty stats, and a toast unless the url equals lastBadHtml.
     */
    static class AssetErrorRunnable implements Runnable {
        Audio488533 activity;
        private AudioItem item;

        AssetErrorRunnable(Audio488533 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(DIALOG_GET_TRACK_INFO);
                activity.fillTrackInfo(item, ItemResult.empty());
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(DIALOG_TRACK_INFO);
                if (activity.differsFromLastBadHtml(item.url)) {
                    activity.showToast(activity.getString(R.string.error_getting_track_info));
                }
            }
        }
    }

    // The track-info helpers (Audio488533_ItemCallback, _DialogCallback, _ShowInfoRunnable and
    // _ToastRunnable) call these.

    static void handleItemResult(Audio488533 activity, AudioItem item, ItemResult result) {
        // Delegates to showTrackInfoDialog, which clears the fetch markers and posts the dialog
        // switch.
        activity.showTrackInfoDialog(item, result);
    }

    /** The fetch is over: nothing is left to cancel or to restore. */
    static void clearTrackInfo(Audio488533 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    /** The info dialog is built again, from the fields, when it is next shown. */
    static void applyTrackInfo(Audio488533 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** New track info is shown from its top. */
    static void refreshTrackInfo(Audio488533 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Saves the scroll position and player state every time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Parses the stored enum name, and a missing key gives OFF. A stored name that is not a
     * constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Finds the bar if it is not cached, then sets both the bar and the time text back to the
     * start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change recreation is in progress, then returns the base
        // class's object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors loadRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch runs. onCreate treats its presence as a
        // fetch to resume.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's live ScrollView only while the dialog is
        // shown. Otherwise the key is left out and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        // Each key here must match the one onCreate reads back, including the spelling of the
        // keys.
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    // ========== UI State Management ==========

    private void updatePlaybackUi() {
        // Looked up on every call, because onStop nulls the cached bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service plays this playlist, the controls show its title, position,
            // duration and state. Otherwise everything resets to "no track" and the rows are
            // redrawn.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is set or when "no
                    // track" is showing, so error text from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // only update if no statusText or "no track" currently showing
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position;
                    String progressText;
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progressText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);

                    String durationText;
                    position = audioService.getDuration();
                    if (position != -1) {
                        durationText = TimeFormatter.format(position);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);

                    // update seek position
                    if (audioService.isPlaying()) {
                        // The runnable is removed before it is posted again. Otherwise repeated
                        // calls would start parallel chains that each advance the bar every
                        // second.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // An unprepared service has no duration, so the bar is zeroed without setting
                    // a max.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the updater's own setProgress calls. The label
                        // follows a drag even when the seek is not sent to the service.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The play or pause button follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                // Update adapter for transition to non-playing state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause shows only when playback is requested and this playlist is active. Exactly one of play
     * and pause is visible each time both views exist.
     */
    private void updatePlayPauseButtons(boolean show) {
        final boolean showPause = show && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lazy lookup, so the time view is found even if it was not ready when the activity was
     * created.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Runs before every showDialog. The info dialog is refilled from the fields, and the progress
     * dialog starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleStr;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleStr = trackInfoTitle;
                        } else {
                            titleStr = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleStr);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, whether artist, album, year, stream stats or
                    // description, hides its heading, divider and text together when its field is
                    // null or empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied only when a description is shown,
                            // because it is the long part that scrolls.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until after layout. Before layout the content has
                                // no height, and ScrollView would clamp the offset to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // If no item is pending, for example when the dialog is prepared again after a fetch
            // has finished, a runnable is posted that closes it and clears the fields.
            final AudioItem pendingItem = trackInfoItem;
            if (pendingItem != null) {
                // Live streams fetch their page by url, unless the url equals lastBadHtml. In that
                // case the info dialog opens at once with empty stats.
                if (pendingItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(pendingItem.url)) {
                        trackInfoItem = pendingItem;
                        final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio488533_ItemCallback(this, pendingItem),
                                new Audio488533_ShowInfoRunnable(this, pendingItem));
                        infoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{pendingItem.url});
                    } else {
                        showTrackInfoDialog(pendingItem, ItemResult.empty());
                    }
                } else {
                    trackInfoItem = pendingItem;
                    final DialogCallback callback = new Audio488533_DialogCallback(this, pendingItem);
                    // Local items are read either as bundled assets, through an
                    // AssetFileDescriptor, or by url with MetadataTask. Both report through the
                    // same DialogCallback.
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback, new Audio488533_ToastRunnable(this));
                        infoTask = assetInfoTask;
                        try {
                            final String url = pendingItem.url;
                            final String audioFolder = playlist.audioFolder;
                            // The asset path joins the folder and the url, for example "sounds"
                            // and "a.mp3" give "sounds/a.mp3". A null or empty folder uses the url
                            // alone.
                            final String assetName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is cleared and the error
                            // runnable shows info from the item itself.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, pendingItem));
                            }
                        }
                    } else {
                        final MetadataTask metadataTask = new MetadataTask(callback, new Audio488533_ToastRunnable(this));
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new ClearTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is always shown as an action with the share icon.
        // Otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item exists only for expandable playlists. A progress request made before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked as handled go to the base class, and its answer is returned.
        boolean commandHandled = false;

        switch (item.getItemId()) {
            // Saves the scroll and state before asking the manager to rebuild the playlist.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                commandHandled = true;
                break;
            }

            case R.id.share: {
                String shareText = "";

                // A prepared service supplies the now-playing title, unless it is "no track", and
                // the url of a remote item. If the service is not prepared, the playlist's current
                // item is described. An empty result becomes "listening to" with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, MenuActions.getAppName(this, accentColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                commandHandled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                commandHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat menu items act only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    commandHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    commandHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    commandHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            // This option always answers with the no-current-track toast.
            case R.id.goto_current_track:
                commandHandled = true;
                Toast.makeText(Audio488533.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        if (!commandHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final int shuffleModeId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatModeId;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the menu group recorded when the permission was requested. A granted
        // first result sets the pending position's sound. An empty result array, as after an
        // interrupted request, does nothing.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending action is cleared for every request code, whether or not it was granted.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED manager status triggers
        // a new expand, and a SAVED status triggers a load of any copy up to a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio488533_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
                startPlaylistLoad(1000L * 60L * 60L * 24L);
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

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Binds SoundboardService with its START action only when no binding exists or is under
        // way. serviceBinding stays set until onStop unbinds.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("com.mivorio.dev800077.app920601.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding starts the sync task in its connection callback.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev800077.app920601.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts go through LocalBroadcastManager, so only this process's senders
            // reach these receivers.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev800077.app920601.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev800077.app920601.broadcast.ERROR");

            // An intent matches only if all its categories are in the filter. Adding DEFAULT lets
            // broadcasts that carry it match, and intents without categories match either way.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev800077.app920601.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter plFilter = new IntentFilter("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.ERROR");

            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }

        // The controls are drawn from the service's current state, or reset to "no track" while it
        // is unbound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio488533_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled first, so the sync task stops using the cache service before that service is
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds a connection or a bind still under way. serviceBinding is cleared with it so the
        // next onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so later lookups find them again. The refresh progress collapses, and
        // any pending progress request is cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog
        // then refills them on each show.
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog, so the next request builds it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return progress;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, which onPrepareDialog fills
                // and onSaveInstanceState reads.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface paramDialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Collapses the refresh action view and drops any progress request that is still waiting for
     * the menu.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * If the menu item does not exist yet, the request is remembered. onCreateOptionsMenu then
     * shows it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // ========== Receiver Classes ==========

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service plays this playlist, so another screen's
         * playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev800077.app920601.broadcast.STATE_CHANGED".equals(action)) {
                final String changedState = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.STATE");

                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlayerState.valueOf(changedState)) {
                    // Preparing shows the pause button, stops the blink and puts the position back
                    // to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and stops the blink. It also blanks the title unless
                    // the title shows "no track".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the once-a-second position
                    // updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playing marker follows
                // the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev800077.app920601.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // An intent without the extra moves the bar to 0.
                    final int position = intent.getIntExtra("com.mivorio.dev800077.app920601.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev800077.app920601.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". For a stopped player, any other text blanks the
                // title, unless "no track" is already showing.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }

                setTrackTitleText(titleText);
            } else if ("com.mivorio.dev800077.app920601.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title as
                // it is.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev800077.app920601.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev800077.app920601.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies the manager's results. A loaded or expanded playlist gets the persisted modes,
         * is merged into the player and replaces the list. A failed load triggers an expand.
         * Errors only end the refresh progress when expanding failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below, because it compares the
                // service's list with the playlist shown until now.
                boolean mergeCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist myPlaylist = Audio488533_PlaylistManager.getCurrentPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The merge runs before the adapter swap and the save, so the service's
                    // playing position is carried into the new list first.
                    mergeLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    refreshPlaybackModes();
                    // The loaded list is saved again, which records the modes just applied.
                    savePlaylist();

                    if (mergeCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without savePlaylist, because the expand request
                // already asked the manager to save. It always ends the refresh progress.
                boolean mergeCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist myPlaylist = Audio488533_PlaylistManager.getCurrentPlaylist();
                if (myPlaylist != null) {
                    playlist = myPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeLoadedPlaylist(playlist);

                    refreshPlaylistView();
                    refreshPlaybackModes();

                    if (mergeCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshButton();
            } else if ("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev800077.app920601.Audio488533.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name, and valueOf throws on an unknown name. Only
                // ERROR_EXPANDING needs the progress hidden.
                final String status = intent.getStringExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * The named file holds the shuffle and repeat modes for this screen, apart from
     * getPreferences' per-activity file.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
