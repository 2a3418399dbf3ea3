package com.mivorio.dev800077.app920601;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import audiohost.AudioHostStub;

/**
 * The jobs of a playlist screen, opened from the dashboard. Its playlist: 2 assets, a stream, a
 * file, a podcast of 3 episodes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistScreenTest {
    private final int entry;
    private final String folder;
    private final String[] assets;
    private final String[] titles;
    private ScreenHarness harness;
    private android.app.Activity screen;

    /** The screen's dashboard entry, its assets' folder, and its two assets' files and titles. */
    PlaylistScreenTest(int entry, String folder, String firstAsset, String firstTitle, String secondAsset, String secondTitle) {
        this.entry = entry;
        this.folder = folder;
        this.assets = new String[] {firstAsset, secondAsset};
        this.titles = new String[] {firstTitle, secondTitle};
    }

    @Before
    public void startTheProgram() throws Exception {
        harness = new ScreenHarness();
    }

    @After
    public void stopTheAudioHost() {
        harness.close();
    }

    private AudioService player() {
        return harness.host.service(SoundboardService.class);
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private static String dialogText(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String rowTitle(int position) {
        return ((TextView) harness.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithTheTracksAndTheControls() throws Exception {
        screen = harness.open(entry);

        assertEquals(titles[0], rowTitle(0));
        assertEquals("Episode 3", rowTitle(6));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTappedRowPlaysAndPauseBlinksTheTime() throws Exception {
        screen = harness.open(entry);

        harness.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(titles[1], player().getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));

        harness.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayer() throws Exception {
        screen = harness.open(entry);
        harness.tapRow(0);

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

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4000, player().getPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndIsKeptAfterARestart() throws Exception {
        screen = harness.open(entry);

        harness.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        screen = harness.reopen(entry);
        harness.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesOffOneAll() throws Exception {
        screen = harness.open(entry);
        List<String> toasts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            harness.click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }

        assertEquals("[" + screen.getString(R.string.repeating_current_song) + ", "
                + screen.getString(R.string.repeating_all_songs) + ", "
                + screen.getString(R.string.repeat_is_off) + "]", toasts.toString());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatusPage() throws Exception {
        screen = harness.open(entry);

        assertTrue(harness.longPress(2, 6));

        assertTrue(dialogText(R.id.title_text), dialogText(R.id.title_text).endsWith("Mivorio Live"));
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).contains(
                screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsMetadata() throws Exception {
        harness.assetMetadata(folder + "/" + assets[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Chimer");
        harness.assetMetadata(folder + "/" + assets[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        harness.assetMetadata(folder + "/" + assets[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen = harness.open(entry);

        assertTrue(harness.longPress(0, 6));

        assertEquals("Ann Chimer", dialogText(R.id.artist_text));
        assertEquals("Bells", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void anUnreadableTrackSaysSo() throws Exception {
        harness.assetUnreadable(folder + "/" + assets[1]);
        screen = harness.open(entry);

        assertTrue(harness.longPress(1, 6));

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWhosePageFailedIsNotFetchedAgain() throws Exception {
        screen = harness.open(entry);
        harness.audioHost.stop();

        assertTrue(harness.longPress(2, 6));
        assertEquals("The live stream", dialogText(R.id.description_text));
        assertEquals("", dialogText(R.id.shoutcast_text));

        AudioHostStub backOnline = new AudioHostStub(AudioHostStub.DEFAULT_PORT, "Mivorio Live", 64, 100);
        backOnline.start();
        try {
            assertTrue(harness.longPress(2, 6));
            assertEquals("", dialogText(R.id.shoutcast_text));
        } finally {
            backOnline.stop();
        }
    }

    @Test
    public void ringtoneIsSetThroughTheRingtoneService() throws Exception {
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
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        shadowOf(harness.app.getContentResolver()).registerOutputStream(stored, sound);
        screen = harness.open(entry);

        assertTrue(harness.longPress(1, 1));

        assertEquals(1, heard.size());
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(harness.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(harness.app.getAssets().openFd(folder + "/" + assets[1]).getLength(), sound.size());
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        screen = harness.open(entry);

        assertTrue(harness.longPress(1, 4));

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, titles[1]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsShareSendsWhatIsPlaying() throws Exception {
        screen = harness.open(entry);
        harness.tapRow(2);

        harness.option(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Mivorio Live") + " " + screen.getString(R.string.audio_host_stream),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theSavedPlaylistLoadsAndRefreshExpandsItAgain() throws Exception {
        screen = harness.open(entry);
        harness.audioHost.stop();

        screen = harness.reopen(entry);
        assertEquals("Episode 3", rowTitle(6));

        AudioHostStub backOnline = new AudioHostStub(AudioHostStub.DEFAULT_PORT, "Mivorio Two", 64, 100);
        backOnline.start();
        try {
            harness.option(R.id.refresh);
            assertEquals("Mivorio Two, episode 3", ((TextView) harness.row(6).findViewById(R.id.row_description)).getText().toString());
        } finally {
            backOnline.stop();
        }
    }

    @Test
    public void downloadAndPlayFetchesThenPlays() throws Exception {
        screen = harness.open(entry);

        assertTrue(harness.longPress(3, 11));

        AudioCacheService cache = harness.host.service(AudioCacheService.class);
        String url = screen.getString(R.string.audio_host_file);
        assertTrue(cache.isInCache(url));
        assertTrue(new File(cache.getFilePath(url)).exists());
        assertEquals("Tone", player().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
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
        assertFalse(harness.longPress(3, 19));
    }

    @Test
    public void nextWithNoPlaylistYetSaysSo() throws Exception {
        harness.audioHost.stop();
        screen = harness.open(entry);

        harness.click(R.id.next);

        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
