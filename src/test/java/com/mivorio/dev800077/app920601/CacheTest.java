/*
 * Before each test a local AudioHostStub server is started, every cache broadcast is recorded by
 * name in heard, and the cache service is bound through ServiceHost with audio_cache.dat as its
 * active file. Each test starts work by a method call or an intent, lets host.settle() run what
 * was queued, then checks the recorded broadcast order, the files on disk and the items' states.
 * The stub is stopped after each test, so every test starts on a new server.
 */
package com.mivorio.dev800077.app920601;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import audiohost.AudioHostStub;

/** The download cache driven as the screens drive it: bound, then by its methods and intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by every action, broadcast and extra name used here.
     */
    private static final String P = "com.mivorio.dev800077.app920601.";
    /**
     * The stub's base url; the tests expect /episodes/2.wav to download and /7.html and
     * /episodes/9.wav to fail.
     */
    private static final String HOST = "http://localhost:" + AudioHostStub.DEFAULT_PORT;
    private static final String EPISODE = HOST + "/episodes/2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Broadcast names without the prefix, in arrival order, so toString reads e.g. "[DOWNLOADED,
     * SAVED]".
     */
    private final List<String> heard = new ArrayList<>();
    private AudioHostStub audioHost;
    private AudioCacheService cache;

    @Before
    public void bindTheCache() throws Exception {
        audioHost = new AudioHostStub(AudioHostStub.DEFAULT_PORT, "Live", 64, 10);
        audioHost.start();
        IntentFilter filter = new IntentFilter();
        // All six cache answers, each as P + "AudioCache.broadcast." + name.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // e.g. P + "AudioCache.broadcast.SAVED" is recorded as "SAVED".
                heard.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
        Intent bind = new Intent(app, AudioCacheService.class);
        host.bindable(bind);
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // cache is set only here, so setup settles the host before using it.
                cache = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Lets the bind complete so cache is non-null below.
        host.settle();
        cache.setActiveFile("audio_cache.dat");
        // Lets any work started by setActiveFile finish before heard is cleared, so setup
        // broadcasts stay out of every assertion.
        host.settle();
        heard.clear();
    }

    @After
    public void stopTheHost() {
        // Frees the default port for the next test's stub.
        audioHost.stop();
    }

    private void downloaded(String uri) {
        // downloadFile must accept the url; the settle then runs the download and its broadcasts.
        assertTrue(cache.downloadFile(uri));
        host.settle();
    }

    @Test
    public void aCachedUrlIsNotFetchedAgain() {
        downloaded(EPISODE);
        // The modification time is kept to show that the second request does not rewrite the file.
        long fetched = new File(cache.getFilePath(EPISODE)).lastModified();

        downloaded(EPISODE);

        // The repeat gives ALREADY_IN_CACHE with no further SAVED.
        assertEquals("[DOWNLOADED, SAVED, ALREADY_IN_CACHE]", heard.toString());
        assertEquals(fetched, new File(cache.getFilePath(EPISODE)).lastModified());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(EPISODE).state);
        // Once the work is done the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aPageOrAMissingFileIsAnError() {
        downloaded(HOST + "/7.html");
        downloaded(HOST + "/episodes/9.wav");

        // A page and a missing file each give ERROR followed by SAVED, so the map is saved even
        // after a failure.
        assertEquals("[ERROR, SAVED, ERROR, SAVED]", heard.toString());
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(HOST + "/7.html").state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(HOST + "/episodes/9.wav").state);
        // No file is left for the page.
        assertFalse(new File(cache.getFilePath(HOST + "/7.html")).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        downloaded(EPISODE);
        File file = new File(cache.getFilePath(EPISODE));

        // DELETE names the url by the FROM_URI extra.
        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", EPISODE));
        host.settle();

        assertEquals("[DOWNLOADED, SAVED, DELETED]", heard.toString());
        assertFalse(file.exists());
        assertFalse(cache.isInCache(EPISODE));
        // The file is gone, yet the item's state in the map stays READY.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(EPISODE).state);
    }

    @Test
    public void cancelWhileQueuedCancelsTheDownload() {
        // Cancelled before any settle, so the download is cancelled while still queued.
        cache.downloadFile(EPISODE);
        cache.cancelDownload(EPISODE);
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(EPISODE).state);
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theMapIsSavedAndLoadedBack() {
        downloaded(EPISODE);
        cache.setProgress(EPISODE, 1234);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.settle();
        // Null is put for audio_cache.dat, so the map read after LOAD_CACHE comes from the saved
        // file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        host.settle();

        // Only presence is checked, not order; the message shows what was heard.
        assertTrue(heard.toString(), heard.contains("SAVED") && heard.contains("LOADED"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(EPISODE));
        // Progress survives the round trip, along with the cached flag and the path.
        assertEquals(1234, loaded.getItem(EPISODE).progress);
        assertEquals(cache.getFilePath(EPISODE), loaded.getFilePath(EPISODE));
    }

    @Test
    public void anOlderFileIsMergedAndDeleted() throws Exception {
        // An older map, saved under another file name, holds one completed item.
        AudioCacheMap older = new AudioCacheMap();
        older.setPath(HOST + "/old.wav", "old.wav");
        older.setCompleted(HOST + "/old.wav", true);
        older.save(app, "Audio487877_cache.dat", new CancelFlag());

        // Loading it merges its items into the cache and deletes the older file.
        cache.requestLoad("Audio487877_cache.dat");
        host.settle();

        assertTrue(heard.contains("LOADED"));
        assertTrue(cache.isInCache(HOST + "/old.wav"));
        assertFalse(app.getFileStreamPath("Audio487877_cache.dat").exists());
    }

    @Test
    public void theUpdaterMarksTheItemInTheNamedFile() throws Exception {
        // The updater writes to the file named by the extra, not to the active one.
        app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(P + "extra.KEY", EPISODE)
                .putExtra(P + "extra.PATH", "/somewhere/episode.wav"));
        host.settle();

        // A new map read straight from disk shows the update.
        AudioCacheMap other = new AudioCacheMap();
        other.load(app, "other_cache.dat", new CancelFlag());
        assertTrue(other.isCached(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(EPISODE));
    }
}
