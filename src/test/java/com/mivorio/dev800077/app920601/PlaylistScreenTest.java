/*
 * Holds the playlist-screen tests, which each concrete subclass runs for its own screen. The
 * subclass passes the entry, the folder and two assets and titles through to ScreenTest. Each test
 * opens the screen through the harness and acts on rows, buttons, long-press menu items or
 * options. It then checks the player service, the screen's views, toasts, started activities or
 * the cache service. The harness's audio host serves the streamed rows; tests that need it offline
 * stop it, or start another host on the same port.
 */
package com.mivorio.dev800077.app920601;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import audiohost.AudioHostStub;

/** The jobs of the playlist screens with music controls, the cache and sharing. */
public abstract class PlaylistScreenTest extends ScreenTest {
    /**
     * Package-private, so only subclasses in this package supply a screen's values.
     */
    PlaylistScreenTest(int entry, String folder, String firstAsset, String firstTitle, String secondAsset, String secondTitle) {
        super(entry, folder, firstAsset, firstTitle, secondAsset, secondTitle);
    }

    @Test
    public void thePlayingTrackShowsAndPauseBlinksTheTime() throws Exception {
        screen = harness.open(entry);
        // Before any row is tapped, the title shows no_track and the play button is visible.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        harness.tapRow(1);
        assertEquals(titles[1], text(R.id.track_title));
        // The track's total time is shown as minutes and seconds.
        assertEquals("0:10", text(R.id.time_total));

        harness.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the main looper's clock 500 ms lets the paused time display blink, after which
        // the current time is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void playAfterPauseGoesOnWhereItPaused() throws Exception {
        screen = harness.open(entry);
        harness.tapRow(1);
        // Three seconds of playback pass on the looper's clock before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        harness.click(R.id.pause);

        harness.click(R.id.play);

        assertEquals(AudioService.PlayerState.Playing, player().getState());
        // A position of at least 3000 ms shows that play resumed instead of restarting the track;
        // on failure the message gives the actual position.
        assertTrue(String.valueOf(player().getPosition()), player().getPosition() >= 3000);
    }

    @Test
    public void theNotificationOpensThePlayingScreen() throws Exception {
        screen = harness.open(entry);
        harness.tapRow(1);

        // Sends the last foreground notification's pending intent, as a tap on the notification
        // would.
        shadowOf(player()).getLastForegroundNotification().contentIntent.send();

        Intent opened = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(screen.getClass().getName(), opened.getComponent().getClassName());
        // The extra tells the opened screen that it came from the notification.
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void nextAndPreviousMoveThePlayer() throws Exception {
        screen = harness.open(entry);
        harness.tapRow(0);

        // From row 0, next moves to row 1's track and prev returns to row 0's.
        harness.click(R.id.next);
        assertEquals(titles[1], player().getCurrentItem().title);
        harness.click(R.id.prev);
        assertEquals(titles[0], player().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        screen = harness.open(entry);
        harness.tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        // fromUser is true, as it is for a drag; 4000 ms should show as "0:04".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        // Runs the work posted by the seek before the position and time are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4000, player().getPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndIsKeptAfterARestart() throws Exception {
        screen = harness.open(entry);

        harness.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // Reopening keeps shuffle on, so the same click now turns it off.
        screen = harness.reopen(entry);
        harness.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shufflePlaysInADrawnOrderAfterReopening() throws Exception {
        screen = harness.open(entry);
        harness.click(R.id.indicator_shuffle);
        List<Integer> listOrder = Arrays.asList(1, 2, 3, 4, 5, 6);
        // Starting equal to list order makes the loop run at least once.
        List<Integer> played = listOrder;

        // A drawn order plays as list order once in 720 draws; each reopening draws again.
        for (int reopened = 0; reopened < 3 && played.equals(listOrder); reopened++) {
            screen = harness.reopen(entry);
            harness.tapRow(0);
            played = new ArrayList<>();
            // Six taps on next from row 0 are expected to visit the other six tracks, at indices 1
            // to 6.
            for (int i = 0; i < listOrder.size(); i++) {
                harness.click(R.id.next);
                played.add(player().getPlaylist().getCurrentIndex());
            }
        }

        // Differing from list order yet sorting to it shows the same six indices reordered, with
        // none repeated or missed.
        assertNotEquals(listOrder, played);
        played.sort(null);
        assertEquals(listOrder, played);
    }

    @Test
    public void repeatCyclesOffOneAll() throws Exception {
        screen = harness.open(entry);
        List<String> toasts = new ArrayList<>();
        // Three clicks run the repeat mode from off through one song and all songs back to off,
        // with one toast each.
        for (int i = 0; i < 3; i++) {
            harness.click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }

        assertEquals("[" + screen.getString(R.string.repeating_current_song) + ", "
                + screen.getString(R.string.repeating_all_songs) + ", "
                + screen.getString(R.string.repeat_is_off) + "]", toasts.toString());
    }

    @Test
    public void ringtoneIsSetThroughTheRingtoneService() throws Exception {
        // Setting the ringtone writes to external media, which needs this permission.
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<String> heard = new ArrayList<>();
        IntentFilter ringtoneSet = new IntentFilter("com.mivorio.dev800077.app920601.SetRingtoneService.RINGTONE_SET");
        ringtoneSet.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, ringtoneSet);
        // The device's media store takes the sound as its first entry.
        Uri stored = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        // Catches the bytes written to the store entry so that their count can be matched against
        // the asset's length.
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        shadowOf(harness.app.getContentResolver()).registerOutputStream(stored, sound);
        screen = harness.open(entry);

        assertTrue(harness.longPress(1, 1));

        assertEquals(1, heard.size());
        // The default ringtone setting now points at the stored entry.
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE));
        // All of row 1's asset was copied: the stream holds as many bytes as the asset file.
        assertEquals(harness.app.getAssets().openFd(folder + "/" + assets[1]).getLength(), sound.size());
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        screen = harness.open(entry);

        // This long-press item shares row 1's track by its title.
        assertTrue(harness.longPress(1, 4));

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[1]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsShareSendsWhatIsPlaying() throws Exception {
        screen = harness.open(entry);
        // Row 2 is the track served by the harness's audio host.
        harness.tapRow(2);

        harness.option(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        // The shared text names the stream by its host's name and adds the stream label after a
        // space.
        assertEquals(screen.getString(R.string.listening_to, "Mivorio Live") + " " + screen.getString(R.string.audio_host_stream),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        screen = harness.open(entry);
        // Stopping the first host frees the port for the second, whose name must then appear in
        // the refreshed rows.
        harness.audioHost.stop();

        AudioHostStub backOnline = new AudioHostStub(AudioHostStub.DEFAULT_PORT, "Mivorio Two", 64, 100);
        backOnline.start();
        try {
            harness.option(R.id.refresh);
            // Row 6 is the last of the expanded rows, an episode whose description carries the new
            // host's name.
            assertEquals("Mivorio Two, episode 3", ((TextView) harness.row(6).findViewById(R.id.row_description)).getText().toString());
        } finally {
            backOnline.stop();
        }
    }

    @Test
    public void downloadAndPlayFetchesThenPlays() throws Exception {
        screen = harness.open(entry);

        assertTrue(harness.longPress(3, 11));

        // The host hands back the cache service instance that handled the download.
        AudioCacheService cache = harness.host.service(AudioCacheService.class);
        String url = screen.getString(R.string.audio_host_file);
        assertTrue(cache.isInCache(url));
        assertTrue(new File(cache.getFilePath(url)).exists());
        assertEquals("Tone", player().getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        // Playback uses the cached file's path rather than the URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), shadowOf(player().player).getDataSource());
        // The cache service leaves the foreground once the download is done.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // This item removes the download, as deleteRemovesTheDownload checks; tapping the row
        // afterwards plays from the URL again.
        assertTrue(harness.longPress(3, 19));
        harness.tapRow(3);
        assertEquals(DataSource.toDataSource(url), shadowOf(player().player).getDataSource());
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        screen = harness.open(entry);
        assertTrue(harness.longPress(3, 12));
        AudioCacheService cache = harness.host.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(screen.getString(R.string.audio_host_file)));
        assertTrue(file.exists());

        assertTrue(harness.longPress(3, 19));

        assertFalse(file.exists());
        // With nothing left in the cache, the delete item reports false.
        assertFalse(harness.longPress(3, 19));
    }

    @Test
    public void nextWithNoPlaylistYetSaysSo() throws Exception {
        // With the host stopped before the screen opens, the screen has no playlist to play.
        harness.audioHost.stop();
        screen = harness.open(entry);

        harness.click(R.id.next);

        // The next button answers with the no-playlist toast instead of moving.
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
