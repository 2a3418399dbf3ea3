/*
 * Subclasses supply the track arrays, row layout, title, manager service with its action prefix,
 * and the track-info helpers; this class wires them to a RecyclerView, a bound player service and
 * two dialogs. For an expandable playlist, onCreate only asks the manager to load it, and the
 * receiver registered in onStart answers each manager broadcast by expanding or by showing
 * getManagerPlaylist(). The track-info flow runs through shared fields: onContextItemSelected sets
 * trackInfoItem and shows dialog 3, onPrepareDialog calls requestTrackInfo, getTrackInfo stores
 * the running task in trackInfoTask, and prepareTrackInfo or cancelling dialog 3 clears both.
 */
package com.mivorio.dev800077.app920601;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A playlist screen in its plainest form. Its playlist is built from the screen's four track
 * arrays, or, with expandable tracks, loaded by its playlist manager from the saved file and
 * expanded and saved when that file is missing or a day old. A tap on a row plays the track
 * through the player; a long-press offers Track info, which dialog 3 gets with the screen's
 * track-info helpers and dialog 2 shows.
 */
abstract class PlaylistScreen extends MivorioActivity
        implements PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, sent with the load request as the
     * maximum age of the saved playlist file.
     */
    private static final long MAX_AGE = 24 * 60 * 60 * 1000L;
    /**
     * Group id of the Track info menu item; onContextItemSelected recognises the item by this
     * group and reads the track position from the item id.
     */
    private static final int TRACK_INFO = 6;
    /**
     * Static, so one checker serves every screen instance.
     */
    private static final AdChecker adChecker = new AdChecker();

    /**
     * Null until showPlaylist runs; the tap, menu and selection handlers check for null first.
     */
    Playlist playlist;
    /** The track whose info dialog 3 is getting, and the task getting it. */
    AudioItem trackInfoItem;
    /**
     * Set by getTrackInfo before each task starts, so that cancelling dialog 3 can reach the task;
     * cleared by prepareTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated each time dialog 2 is created and kept for fillTrackInfo; null until the first
     * creation, which refreshTrackInfoViews checks.
     */
    View trackInfoView;
    /**
     * Set only while bound to the player; onTrackClicked does nothing while it is null.
     */
    private AudioService audioService;
    private RecyclerView recycler;
    /**
     * Bound to the looper of the thread that creates the screen; getTrackInfo posts its titleOnly
     * and failed callbacks here so they run after it returns, not inside it.
     */
    private final Handler handler = new Handler();

    /** The screen's track arrays: files, titles, descriptions and track types. */
    abstract int[] getTrackArrays();

    /**
     * Layout resource for each row, passed to the adapter.
     */
    abstract int getRowLayout();

    abstract int getTitleId();

    /**
     * Service class that receives the EXPAND request.
     */
    abstract Class<?> getManager();

    /**
     * Prepended to the manager's action and broadcast names; the receiver strips exactly this many
     * characters from each action.
     */
    abstract String getManagerPrefix();

    /**
     * Intent that starts loading the named playlist file; onCreate adds the maximum age to it.
     */
    abstract Intent getLoadIntent(String fileName);

    /** The manager is loading or expanding the playlist. */
    abstract boolean isManagerBusy();

    /**
     * Read once a loaded or expanded broadcast arrives.
     */
    abstract Playlist getManagerPlaylist();

    /**
     * Gives the manager the template that expandPlaylist builds, before EXPAND is sent.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /** Starts getting the track's info with the screen's helpers (see getTrackInfo). */
    abstract void requestTrackInfo(AudioItem item);

    /** Shows the screen's track info in dialog 2's views (see fillTrackInfo). */
    abstract void fillTrackInfo(View dialogView);

    /**
     * Connected in onStart; the binder is a LocalBinder whose serviceRef holds the service, cast
     * here to AudioService.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so manager broadcasts are handled only
     * while the screen is started.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is built in onStart as prefix + "broadcast." + name, so cutting the
            // prefix's length leaves "broadcast." followed by the name.
            String broadcast = intent.getAction().substring(getManagerPrefix().length());
            // A not-loaded answer leads to expandPlaylist; either of the other two shows the
            // manager's playlist, and any other action is ignored.
            if (broadcast.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (broadcast.equals("broadcast.PLAYLIST_LOADED") || broadcast.equals("broadcast.PLAYLIST_EXPANDED")) {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up once here; showPlaylist uses it without a null check.
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // Index 0 files, 1 titles, 2 descriptions, 3 track types, the same order expandPlaylist
        // sends them in.
        int[] arrays = getTrackArrays();
        // A playlist with nothing to expand is built from the resources and shown at once, with no
        // manager involved.
        if (!Playlist.isExpandable(this, arrays[3], arrays[0])) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = getPlaylistId();
            showPlaylist(builder.fromResources(this, arrays[0], arrays[1], arrays[2], arrays[3]).build());
        } else if (!isManagerBusy()) {
            // Named after the concrete class, e.g. "Audio487877_playlist.json" for a class named
            // Audio487877, the same name expandPlaylist passes as FILENAME.
            startService(getLoadIntent(getClass().getSimpleName() + "_playlist.json")
                    .putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Listens for the three manager answers, each as prefix + "broadcast." + name.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getManagerPrefix() + "broadcast." + broadcast);
        }
        // An IntentFilter accepts an intent only if every category it carries is in the filter, so
        // broadcasts carrying CATEGORY_DEFAULT need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        // BIND_AUTO_CREATE creates the player service if it is not running; the connection then
        // fills audioService.
        bindService(new Intent("com.mivorio.dev800077.app920601.audio.action.START", null, this, SoundboardService.class),
                playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        unbindService(playerConnection);
        // Unbinding does not call onServiceDisconnected, so the reference is dropped here to keep
        // taps from reaching an unbound service.
        audioService = null;
        super.onStop();
    }

    private String getPlaylistId() {
        // For a class named Audio487877, substring(5) is "487877", giving
        // "Audio487877/playlist_920601_800077_487877"; a class name shorter than five characters
        // makes substring throw.
        return getClass().getSimpleName() + "/playlist_920601_800077_" + getClass().getSimpleName().substring(5);
    }

    /** Hands the manager the playlist's template and the arrays to expand it from, then to save it. */
    private void expandPlaylist() {
        // The template carries only the id and owner class name; the tracks come from the arrays
        // sent with EXPAND.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(this);
        template.id = getPlaylistId();
        template.ownerClassName = getClass().getName();
        setManagerPlaylist(template.build());
        int[] arrays = getTrackArrays();
        // FILENAME matches the name onCreate loads, and SAVE_AFTER_EXPANDING asks the manager to
        // save once it has expanded.
        startService(new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManager())
                .putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILES_RES_ID", arrays[0])
                .putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TITLES_RES_ID", arrays[1])
                .putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3])
                .putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.FILENAME", getClass().getSimpleName() + "_playlist.json")
                .putExtra("com.mivorio.dev800077.app920601.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist shown) {
        playlist = shown;
        // The first playlist creates the adapter, with this screen as context, menu creator and
        // click listener; later ones replace the playlist in that same adapter.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, shown, getRowLayout()));
        } else {
            ((PlaylistAdapter) recycler.getAdapter()).setPlaylist(shown);
        }
    }

    @Override
    public void onTrackClicked(int position) {
        // Ignored until the player is bound, a playlist is shown and the position is in range.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            // The whole playlist goes to the service on every tap, so it plays from the list
            // currently shown.
            audioService.setPlaylist(playlist);
            // The service is started with its own play action and class, with the tapped position
            // as the track index.
            startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, position));
        }
    }

    @Override
    public void populateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // The item id carries the position, so onContextItemSelected can find the track
            // without other state.
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == TRACK_INFO && playlist != null) {
            // Dialog 3's preparation then starts the lookup for this item.
            trackInfoItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Gets the track's info: a stream's status page, unless the last fetch of that stream failed;
     * otherwise the metadata of its asset or file.
     */
    void getTrackInfo(AudioItem item, String lastBadPage, HtmlFetchTask.ItemCallback fetched, Runnable titleOnly,
            DialogCallback read, Runnable failed) {
        // Three paths: a live stream fetches its page, an asset is opened from the playlist's
        // audio folder, and anything else is read by its url.
        if (item.type.isLiveStream()) {
            // A null lastBadPage never equals a url, so the fetch goes ahead.
            if (item.url.equals(lastBadPage)) {
                // Posted rather than run, so the callback arrives after this method returns, as a
                // task's would.
                handler.post(titleOnly);
                return;
            }
            HtmlFetchTask task = new HtmlFetchTask(fetched, titleOnly);
            // Stored before execute so that cancelling dialog 3 reaches it.
            trackInfoTask = task;
            task.execute(item.url);
        } else if (item.isAsset()) {
            try {
                // openFd throws for a missing asset and also for one stored compressed; both end
                // in the failed callback.
                AssetFileDescriptor asset = getAssets().openFd(playlist.audioFolder + "/" + item.url);
                AssetInfoTask task = new AssetInfoTask(read, failed);
                trackInfoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                handler.post(failed);
            }
        } else {
            MetadataTask task = new MetadataTask(read, failed);
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /** The lines of dialog 2 that tell a stream's state. */
    String describeStream(ItemResult stream) {
        // Five lines joined by the platform line separator; a nonzero status reads as online, 0 as
        // offline.
        String separator = System.getProperty("line.separator");
        return getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator + getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners)
                + separator + getString(R.string.metadata_peak_listeners, stream.peakListeners)
                + separator + getString(R.string.metadata_max_listeners, stream.maxListeners)
                + separator + getString(R.string.metadata_bitrate, stream.bitrate);
    }

    /** The lookup is over: nothing is left to cancel. */
    void prepareTrackInfo() {
        // With trackInfoItem null, the next preparation of dialog 3 starts nothing, and a cancel
        // finds no task.
        trackInfoItem = null;
        trackInfoTask = null;
    }

    /** Shows the track info fields in dialog 2, when it is there. */
    void refreshTrackInfoViews() {
        // When dialog 2 has not been created yet, its views are filled when it is prepared
        // instead.
        if (trackInfoView != null) {
            fillTrackInfo(trackInfoView);
        }
    }

    /** Dialog 2 is built again when it is next shown. */
    void resetTrackInfoDialog() {
        // Removing the cached dialog makes the next showDialog(2) call onCreateDialog again, which
        // inflates a new trackInfoView.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // A null listener on OK just dismisses the dialog.
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the running task with interruption allowed and clears the item and
            // task.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    prepareTrackInfo();
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing, not only the first: dialog 2 is refilled each time, and
        // dialog 3 starts a new lookup while an item is pending.
        if (id == 2) {
            fillTrackInfo(trackInfoView);
        } else if (id == 3 && trackInfoItem != null) {
            requestTrackInfo(trackInfoItem);
        }
    }

    /** Fills dialog 2's views; an empty field hides its heading, line and text. */
    void fillTrackInfo(View view, String title, String artist, String album, String year, String stream,
            String description) {
        ((TextView) view.findViewById(R.id.title_text)).setText(title);
        // The title is set with no visibility check; each of these five fields hides its heading,
        // line and text when empty.
        show(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        show(view, R.id.album_heading, R.id.album_line, R.id.album_text, album);
        show(view, R.id.year_heading, R.id.year_line, R.id.year_text, year);
        show(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, stream);
        show(view, R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    private static void show(View view, int heading, int line, int text, String value) {
        // Null or "" gives GONE for all three views, any other text VISIBLE; the text is set
        // either way.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(heading).setVisibility(visibility);
        view.findViewById(line).setVisibility(visibility);
        ((TextView) view.findViewById(text)).setText(value);
        view.findViewById(text).setVisibility(visibility);
    }

    @Override
    protected void setMainLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitle() {
        // The concrete screen's title resource.
        return getString(getTitleId());
    }

    /** The list keeps the theme's colours; this screen has no controls to colour. */
    @Override
    protected void applyColors(int primaryColor, int primaryDarkColor) {
    }

    @Override
    protected boolean shouldShowAds() {
        // Asked of the shared checker with the key "none".
        return adChecker.isEnabled(this, "none");
    }

    @Override
    public String[] getActivityClassNames() {
        // Class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
