/*
 * Drives one MediaPlayer through a Playlist: play and playUrl choose an AudioItem, prepare loads
 * it from the assets, the download cache or its URL and calls prepareAsync, and the completion and
 * error callbacks move on from there. playbackState is the record of where the player is;
 * setPlaybackState copies it into the playlist and broadcasts it, and most queries read it. A
 * static reference to the running instance lets playlist managers resume a play request that
 * waited for its playlist to load. Subclasses supply the stream type, focus handling, action names
 * and the reaction hooks.
 */
package com.mivorio.dev800077.app920601;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with the platform MediaPlayer. Subclasses name the actions they
 * answer and handle audio focus; state changes go out as local broadcasts.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing is set just before prepareAsync; isPrepared counts only Playing and Paused as
     * having a track loaded.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    /**
     * In this class only a permanent focus loss in AudioFocusListener sets NoFocus.
     */
    enum FocusState { NoFocus, Focused }

    static final class MediaAction {
        enum MediaCommand { SEEK_TO }
    }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev800077.app920601.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev800077.app920601.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev800077.app920601.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.mivorio.dev800077.app920601.extra.TITLE";
    /**
     * Extra prepare attempts onError makes before it gives up and fails the track.
     */
    private static final int MAX_RETRIES = 3;
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /** The running service, told of playlists that the playlist managers load. */
    private static AudioService running;

    /** How often the current track has been prepared again after a player error. */
    public int retryCount;
    /**
     * Starts Stopped and is changed only through setPlaybackState in this class, so the playlist
     * copy and the broadcast stay in step with it.
     */
    PlayerState playbackState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    final AudioFocusListener focusListener = new AudioFocusListener();
    final MediaTransport transport = new MediaTransport();
    /**
     * Created by the first prepare and reused after reset; null before that and again after
     * onDestroy.
     */
    MediaPlayer player;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set by stop and cleared by play and playUrl; onError does not retry while it is set.
     */
    private boolean stopRequested;
    /** A play request waiting for its playlist to be loaded. */
    private Intent pendingPlay;

    abstract int getSoundType();

    abstract int getStreamType();

    protected abstract void onTrackChanged(String trackName, long trackDuration);

    protected abstract void onTrackError(String trackName);

    protected abstract void onPlayPaused();

    protected abstract void onPlayStarted();

    protected abstract void onPlayStopped();

    protected abstract void onPlayCompleted();

    abstract void requestAudioFocus();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract void releaseAudioFocus();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getSkipAction();

    public abstract String getStopAction();

    public abstract String getRewindAction();

    @Override
    public void onCreate() {
        super.onCreate();
        // The last created instance wins; onDestroy clears the reference only if it still points
        // here, so an older instance can't unregister a newer one.
        running = this;
    }

    @Override
    public void onDestroy() {
        // stop resets the player before it is released below.
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** A playlist manager loaded a playlist: a play request that waited for it goes on. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        // The loaded playlist must carry the id the waiting request asked for; a load of any other
        // playlist leaves the request waiting.
        if (service != null && service.pendingPlay != null && loaded != null
                && loaded.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = service.pendingPlay;
            // Cleared and the playlist set before play, so play sees a matching id and prepares
            // the track instead of queuing the request again.
            service.pendingPlay = null;
            service.setPlaylist(loaded);
            service.play(intent);
        }
    }

    /** A playlist manager expanded a playlist: the service moves to the new one if it holds the old. */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = running;
        // isSameAs decides whether the expanded playlist stands for the held one; it replaces it
        // only while no track is playing or paused.
        if (service != null && expanded != null && expanded.isSameAs(service.playlist) && !service.isPrepared()) {
            service.setPlaylist(expanded);
        }
    }

    /**
     * Plays the track at the intent's index (else the current one). A request for another
     * playlist waits while the intent's load request fetches it.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Both the id and a load intent are needed to defer; with either missing the request plays
        // from whatever playlist is held.
        if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            try {
                // onPlaylistLoaded resumes this request once the playlist manager reports the
                // load.
                load.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                // If the load can't be sent, no request is left waiting for it.
                pendingPlay = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Without an index extra the current index is kept; an invalid index falls back to the
        // first track, e.g. index 9 in a five-track list plays track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        stopRequested = false;
        // Any other case, including a track that is already Playing, reloads the chosen track
        // through prepare and starts it from the beginning.
        if (isPaused() && AudioItem.sameTrack(currentItem, playlist.getCurrentItem())) {
            // The paused track goes on from where it paused.
            playIfPaused(intent);
        } else {
            prepare(playlist.getCurrentItem());
        }
    }

    /** Plays the intent's url, with its title, outside the playlist. */
    void playUrl(Intent intent) {
        if (intent.getDataString() != null) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            stopRequested = false;
            // The item is built fresh and the playlist's index is left alone, so onCompletion will
            // not treat it as the playlist's current track.
            prepare(new AudioItem(intent.getDataString(), title != null ? title : "", "", TrackType.STREAM));
        }
    }

    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        // Set before loading so a failure reports this item and onError retries it.
        currentItem = item;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns a reused player to the idle state that setDataSource requires.
            player.reset();
        }
        // The stream type has to be set before the player is prepared.
        player.setAudioStreamType(getStreamType());
        // Listeners hear the track change before loading starts, even if loading then fails.
        sendBroadcast("com.mivorio.dev800077.app920601.broadcast.TRACK_CHANGED", null, null);
        sendBroadcast("com.mivorio.dev800077.app920601.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.mivorio.dev800077.app920601.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        try {
            if (item.isAsset()) {
                // An asset path is relative to the playlist's audio folder, e.g. folder "songs"
                // and url "a.mp3" opens "songs/a.mp3"; with no playlist or an empty folder the url
                // is used alone.
                String folder = playlist != null ? playlist.audioFolder : "";
                AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            } else {
                // A track downloaded to the cache that the screens use plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The cached file is used only when the cache tracks the url and the file still
                // exists; otherwise the url itself is given to the player.
                String path = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : null;
                player.setDataSource(path != null && new File(path).exists() ? path : item.url);
            }
        } catch (IOException e) {
            e.printStackTrace();
            fail();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // The state and the focus request come before prepareAsync, so both are in place by the
        // time preparing finishes.
        setPlaybackState(PlayerState.Preparing);
        requestAudioFocus();
        player.prepareAsync();
    }

    void startPlayback() {
        player.start();
        // The duration is read after start, with the player prepared.
        onTrackChanged(getNowPlayingText(), player.getDuration());
        onPlayStarted();
    }

    void pause(boolean releaseFocus) {
        // Only a playing player is paused; in any other state only the focus release below can
        // happen.
        if (playbackState == PlayerState.Playing) {
            player.pause();
            setPlaybackState(PlayerState.Paused);
            onPlayPaused();
        }
        // Focus loss passes false so focus is kept; pauseIfPlaying passes true.
        if (releaseFocus) {
            releaseAudioFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * Focus is asked for again because a pause may have released it.
     */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            requestAudioFocus();
            setPlaybackState(PlayerState.Playing);
            startPlayback();
        }
    }

    void skipTrack() {
        // moveToNext returns false when there is no next track; then nothing changes here.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            prepare(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            prepare(playlist.getCurrentItem());
        }
    }

    void stop() {
        stopRequested = true;
        // Reset only when a track is loaded or loading; a stopped or never-created player is left
        // alone.
        if (player != null && playbackState != PlayerState.Stopped) {
            player.reset();
        }
        // The state change and onPlayStopped happen once; repeated stops only release focus and
        // the foreground again.
        if (playbackState != PlayerState.Stopped) {
            setPlaybackState(PlayerState.Stopped);
            onPlayStopped();
        }
        releaseAudioFocus();
        stopForeground(true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlayCompleted();
        // Auto-advance only when the finished item is the playlist's current item by identity;
        // after playUrl it never is, so the service stops instead.
        if (playlist != null && currentItem == playlist.getCurrentItem()
                && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** Prepares the track again, up to MAX_RETRIES times unless a stop was requested, then fails. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (!stopRequested && retryCount < MAX_RETRIES) {
            retryCount++;
            prepare(currentItem);
        } else {
            fail();
        }
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // for it.
        return true;
    }

    /**
     * Ends a track that can't be played: state goes to Stopped without onPlayStopped, the
     * foreground is dropped, and the ERROR broadcast carries a message built from the track title.
     */
    private void fail() {
        String title = getNowPlayingText();
        onTrackError(title);
        setPlaybackState(PlayerState.Stopped);
        stopForeground(true);
        sendBroadcast("com.mivorio.dev800077.app920601.broadcast.ERROR",
                "com.mivorio.dev800077.app920601.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
    }

    void setPlaybackState(PlayerState state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrors the state into the playlist when one is held.
            playlist.playerState = state;
        }
        Intent intent = broadcast("com.mivorio.dev800077.app920601.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev800077.app920601.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev800077.app920601.extra.PLAYER_TYPE", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast from this class gets CATEGORY_DEFAULT, so receivers that filter on that
        // category match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendBroadcast(String action, String extra, String value) {
        Intent intent = broadcast(action);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Shows the text in the service's foreground notification. */
    void updateNotification(String text) {
        // Channels exist only from O on; creating one with an id that already exists does not add
        // a second, so calling this on every update is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Each call posts the foreground notification again under the same id, replacing the
        // previous text.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(getOwnerIntent())
                .setOngoing(true)
                .build());
    }

    /** Opens the screen that owns the playlist, told that it comes from the notification. */
    private PendingIntent getOwnerIntent() {
        // Without an owner class the notification has no content intent, so tapping it opens
        // nothing.
        if (playlist == null || playlist.ownerClassName.length() == 0) {
            return null;
        }
        Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("fromNotification", true);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    AudioAttributes getAudioAttributes() {
        // Builds attributes from the subclass's legacy stream type.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    public PlayerState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public boolean isPlaying() {
        return playbackState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlayerState.Preparing;
    }

    public boolean isStopped() {
        return playbackState == PlayerState.Stopped;
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean isPrepared() {
        return playbackState == PlayerState.Playing || playbackState == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** The position in the current track in ms, or -1 with no track loaded. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Returns 0 rather than -1 when no track is loaded, unlike getPosition.
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        // Seeks only with a track loaded; the broadcast carries the requested position, not one
        // read back from the player.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast("com.mivorio.dev800077.app920601.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev800077.app920601.extra.SEEK_POSITION", position);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist it reports OFF, and setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Seeks within the loaded track; a live stream can't seek. */
    final class MediaTransport {
        boolean supports(MediaAction.MediaCommand command) {
            // SEEK_TO is the only command, and it is supported only while a track is loaded and it
            // isn't a live stream.
            return command == MediaAction.MediaCommand.SEEK_TO && isPrepared() && !isStreaming();
        }

        void seekTo(int position) {
            AudioService.this.seekTo(position);
        }
    }

    /** Asks the AudioManager for focus, and pauses when another app takes it. */
    final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private AudioManager audioManager() {
            return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            // Both request forms return true only for an immediate grant; any other answer reads
            // as false.
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int gain) {
            return audioManager().requestAudioFocus(this, getStreamType(), gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // A permanent loss drops focusState and pauses; transient losses, including those that
            // allow ducking, pause but keep focusState. Both pass false, so focus is not abandoned
            // here.
            if (change == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NoFocus;
                pause(false);
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                pause(false);
            }
        }
    }
}
