/*
 * Drives the player service the way a screen does. It binds SoundboardService through ServiceHost
 * and hands it a three-track playlist, then sends start intents with the service's own action
 * names and settles the host after each one. Robolectric's media player shadow is given each
 * track's duration, so playback prepares and completes on the main looper's clock. Local
 * broadcasts from the service are kept in heard as "ACTION value" strings, which tests search for
 * the expected state, now-playing text or error.
 */
package com.mivorio.dev800077.app920601;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player as a screen drives it: bound, then started with the service's own actions. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names used below.
     */
    private static final String P = "com.mivorio.dev800077.app920601.";
    /**
     * Every track lasts 10 000 ms; finishTrack idles 1 ms past this to reach completion.
     */
    private static final int DURATION = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> heard = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithAPlaylist() {
        playlist = new Playlist();
        playlist.id = "test";
        for (String name : new String[] {"one", "two", "three"}) {
            String url = "http://localhost/" + name + ".mp3";
            // Registering media info lets the shadow player prepare this URL with a 10 000 ms
            // duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            playlist.add(new AudioItem(url, name, "", TrackType.FILE));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent filter matches only when it lists every category of the intent, so this covers
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // Takes the first non-null extra in the order state, text, error, so a broadcast
                // with none of them is recorded as "NAME null".
                heard.add(name + " " + (state != null ? state : text != null ? text : error));
            }
        }, filter);

        Intent bind = new Intent(P + "audio.action.START", null, app, SoundboardService.class);
        host.bindable(bind);
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to the service instance; the cast expects
                // SoundboardService to be an AudioService.
                service = (AudioService) ((LocalBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback has run only once the host settles; until then service is null
        // and the setPlaylist call would throw.
        host.settle();
        service.setPlaylist(playlist);
    }

    /**
     * A negative index leaves the track-index extra off, for actions that take no track.
     */
    private void send(String action, int trackIndex) {
        // Targets the bound service's own class, so each start intent goes to that service.
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        app.startService(intent);
        host.settle();
    }

    @Test
    public void playsTheTrackAtTheIndexAndTellsTheScreen() {
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("two", service.getCurrentItem().title);
        assertTrue(heard.toString(), heard.contains("NOW_PLAYING_TEXT_CHANGED two"));
        assertTrue(heard.toString(), heard.contains("STATE_CHANGED Playing"));
    }

    @Test
    public void pauseAndPlayIfPausedResume() {
        send(service.getPlayAction(), 0);

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(heard.contains("STATE_CHANGED Paused"));

        // This action name is spelled out in the soundboard namespace rather than read from a
        // getter.
        send(P + "soundboard.action.PLAY_IF_PAUSED", -1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void skipAndRewindMoveTheCurrentTrack() {
        send(service.getPlayAction(), 0);

        send(service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("two", service.getNowPlayingText());

        send(service.getRewindAction(), -1);
        send(service.getRewindAction(), -1);
        // From track 1 the first rewind goes to 0 and the second wraps to the last track, index 2,
        // with playback still running.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void stopEndsPlaybackAndItsNotification() {
        send(service.getPlayAction(), 0);
        // "android.title" is the key of the notification's title extra; a foreground notification
        // exists while playing.
        assertEquals(app.getString(R.string.app_name),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

        send(service.getStopAction(), -1);

        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(heard.contains("STATE_CHANGED Stopped"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFocusLossPausesTheDuckableOneToo() {
        for (int change : new int[] {AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}) {
            // Playing again in each round makes a new focus request, and the loss is sent to that
            // request's listener.
            send(service.getPlayAction(), 0);
            AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

            focus.onAudioFocusChange(change);

            assertEquals(String.valueOf(change), AudioService.PlayerState.Paused, service.getState());
        }
    }

    private void finishTrack() {
        // Moves the main looper's clock just past the 10 000 ms duration so the shadow player
        // completes the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        host.settle();
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        finishTrack();
        // With ONE_TRACK, completion replays the same index 2.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        // With ALL_TRACKS, completing the last track wraps to index 0 and plays on.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        // With OFF, completing the last track stops playback and leaves the index at 2.
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatFailsToPrepareSendsError() {
        String url = "http://localhost/broken.mp3";
        // Preparing this URL throws the IOException. The broken track becomes index 3, after the
        // three added in setup.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreadable"));
        playlist.add(new AudioItem(url, "broken", "", TrackType.FILE));

        send(service.getPlayAction(), 3);

        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(heard.toString(), heard.contains("ERROR " + app.getString(R.string.unable_to_play_track, "broken")));
    }

    @Test
    public void shuffledNextVisitsEveryTrackOnceBeforeTheListEnds() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle mode is set before the order is drawn, and no play action is sent, so only the
        // playlist itself is exercised.
        playlist.shuffle();
        List<Integer> visited = new ArrayList<>();
        // moveToNext returns false once the drawn order runs out, which ends the loop.
        while (playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            visited.add(playlist.getCurrentIndex());
        }
        // Sorting removes the drawn order, so the check is that indices 0, 1 and 2 each appear
        // exactly once.
        visited.sort(null);
        assertEquals(java.util.Arrays.asList(0, 1, 2), visited);
    }
}
