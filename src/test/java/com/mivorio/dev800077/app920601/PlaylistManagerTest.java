/*
 * Drives the six screens' playlist manager services with start intents and records their local
 * broadcasts in heard as "ACTION [STATUS] [ID]". Action names are per screen and extra names are
 * shared. Most tests use the Audio487877 manager: saved() stores a two-track playlist through
 * SAVE. Later LOAD, CANCEL or EXPAND intents are checked through the broadcasts and the manager's
 * static current playlist and status. startService only queues an intent, which runs when the host
 * settles, so sending two before settling tests queued work. The last two tests repeat over every
 * screen's manager class, found by name.
 */
package com.mivorio.dev800077.app920601;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import audiohost.AudioHostStub;

/** The playlist managers driven by intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names carry no screen name, unlike the action and broadcast names built in listen.
     */
    private static final String EXTRA = "com.mivorio.dev800077.app920601.PlaylistManager.extra.";
    /**
     * One file name serves every screen, so a single saved file can be loaded by all six managers.
     */
    private static final String FILE = "Audio487877_playlist.json";
    private static final String[] SCREENS = {"Audio487877", "Audio488511", "Audio488533", "Audio488574", "Audio488575", "Audio488576"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> heard = new ArrayList<>();

    /**
     * Registers for the five broadcasts of one screen's manager and returns that screen's prefix,
     * which send needs to build the action names.
     */
    private String listen(String screen) {
        final String prefix = "com.mivorio.dev800077.app920601." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Added so broadcasts sent with the default category match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                heard.add(intent.getAction().substring((prefix + "broadcast.").length())
                        + (status != null ? " " + status : "") + (id != null ? " " + id : ""));
            }
        }, filter);
        return prefix;
    }

    /**
     * A null file name or max age leaves that extra out. This lets a test send a LOAD with no age
     * limit, or actions that take no file.
     */
    private void send(String prefix, Class<? extends Service> manager, String action, String fileName, Long maxAge) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        if (maxAge != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        }
        app.startService(intent);
    }

    private static Playlist twoTracks() {
        // The id starts with the Audio487877 screen's name; the two tracks are one asset and one
        // file.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio487877/test", "Test")
                .addTracks(new String[] {"chime.wav", "http://localhost/a.wav"}, new String[] {"Chime", "A"},
                        new String[] {"", ""}, new String[] {"asset", "file"})
                .build();
        return playlist;
    }

    private String saved() {
        String prefix = listen("Audio487877");
        // The current playlist is static state of the manager class, and SAVE writes that playlist
        // to the file.
        Audio487877_PlaylistManager.setCurrentPlaylist(twoTracks());
        send(prefix, Audio487877_PlaylistManager.class, "SAVE", FILE, null);
        host.settle();
        return prefix;
    }

    @Test
    public void loadOfAFileSavedAMomentAgoGivesItsPlaylist() {
        String prefix = saved();
        // Cleared so the loaded playlist can only have come from the file.
        Audio487877_PlaylistManager.setCurrentPlaylist(null);

        // 86 400 000 ms is one day, far beyond the age of the file just written.
        send(prefix, Audio487877_PlaylistManager.class, "LOAD", FILE, 86400000L);
        host.settle();

        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED Audio487877/test]", heard.toString());
        Playlist loaded = Audio487877_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(twoTracks()));
        assertEquals("Audio487877", loaded.audioFolder);
        assertEquals(PlaylistStatus.FRESH, Audio487877_PlaylistManager.readStatus(app));
        assertFalse(Audio487877_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws InterruptedException {
        String prefix = saved();
        // Waiting 20 ms makes the file older than the 10 ms max age sent below.
        Thread.sleep(20);

        send(prefix, Audio487877_PlaylistManager.class, "LOAD", FILE, 10L);
        host.settle();

        assertEquals("[PLAYLIST_SAVED, PLAYLIST_NOT_LOADED STALE]", heard.toString());
        assertEquals(PlaylistStatus.STALE, Audio487877_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        String prefix = listen("Audio487877");

        // No max age is sent, so the outcome depends only on the file being absent.
        send(prefix, Audio487877_PlaylistManager.class, "LOAD", "missing.json", null);
        host.settle();

        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", heard.toString());
    }

    @Test
    public void loadWithAnEmptyFileNameIsAnError() {
        String prefix = listen("Audio487877");

        // An empty name gives an error rather than NOT_FOUND, and the broadcast carries no
        // playlist id.
        send(prefix, Audio487877_PlaylistManager.class, "LOAD", "", null);
        host.settle();

        assertEquals("[ERROR ERROR_LOADING]", heard.toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio487877_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelWhileALoadIsQueuedCancelsIt() {
        String prefix = saved();

        send(prefix, Audio487877_PlaylistManager.class, "LOAD", FILE, null);
        // Sent before settling, so the cancel arrives while the load is still queued and no
        // PLAYLIST_LOADED is heard.
        send(prefix, Audio487877_PlaylistManager.class, "CANCEL", null, null);
        host.settle();

        assertEquals("[PLAYLIST_SAVED, ERROR CANCELLED_LOADING]", heard.toString());
    }

    private static Class<? extends Service> manager(String screen) throws ClassNotFoundException {
        // Builds the manager class name from the screen name plus "_PlaylistManager" in this
        // test's package; a screen without such a class throws ClassNotFoundException.
        return Class.forName(PlaylistManagerTest.class.getPackage().getName() + "." + screen + "_PlaylistManager")
                .asSubclass(Service.class);
    }

    @Test
    public void cancelBeforeAQueuedExpandEndsItAsCancelledOnly() throws Exception {
        // Saved directly through the loader, so every screen's manager loads the same file without
        // a SAVE broadcast.
        new Playlist.PlaylistLoader(twoTracks()).save(app, FILE);
        for (String screen : SCREENS) {
            // Each screen registers a new receiver, but its prefix differs, so clearing heard is
            // enough to hear only that screen's broadcasts.
            heard.clear();
            String prefix = listen(screen);
            send(prefix, manager(screen), "LOAD", FILE, null);
            host.settle();

            send(prefix, manager(screen), "EXPAND", null, null);
            send(prefix, manager(screen), "CANCEL", null, null);
            host.settle();

            // The expand ends as cancelled with the playlist's id, and no PLAYLIST_EXPANDED comes
            // first.
            assertEquals(screen, "[PLAYLIST_LOADED Audio487877/test, ERROR CANCELLED_EXPANDING Audio487877/test]", heard.toString());
        }
    }

    @Test
    public void anExpandReachesThePlayerThatHoldsThePlaylist() throws Exception {
        new Playlist.PlaylistLoader(twoTracks()).save(app, FILE);
        AudioService player = host.service(SoundboardService.class);
        // Started before the loop and stopped in finally, so the port is freed even when an
        // assertion fails.
        AudioHostStub audioHost = new AudioHostStub(AudioHostStub.DEFAULT_PORT, "Mivorio Live", 64, 100);
        audioHost.start();
        try {
            for (String screen : SCREENS) {
                // Each round starts from the two saved tracks, so the size check shows that this
                // screen's expand reached the player.
                player.setPlaylist(twoTracks());
                String prefix = "com.mivorio.dev800077.app920601." + screen + ".PlaylistManager.";
                send(prefix, manager(screen), "LOAD", FILE, null);
                host.settle();

                // Every screen gets the Audio487877 resource arrays, so the expected size is the
                // same in each round.
                app.startService(new Intent(prefix + "action.EXPAND", null, app, manager(screen))
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio487877_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio487877_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio487877_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio487877_track_types));
                host.settle();

                // Four tracks and the podcast's three episodes, where the saved playlist had two.
                assertEquals(screen, 7, player.getPlaylist().size());
            }
        } finally {
            audioHost.stop();
        }
    }
}
