package com.mivorio.dev800077.app920601;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import audiohost.AudioHostStub;

/**
 * The jobs of every playlist screen, opened from the dashboard. Its playlist: 2 assets, a stream,
 * a file, a podcast of 3 episodes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Adapter position on the dashboard that harness.open taps to reach this screen.
     */
    final int entry;
    /**
     * Prefix for the asset paths handed to the harness; with the file name it must name the same
     * asset the screen reads, because the fake metadata reader matches by that asset's file
     * offset.
     */
    final String folder;
    final String[] assets;
    final String[] titles;
    ScreenHarness harness;
    android.app.Activity screen;

    /** The screen's dashboard entry, its assets' folder, and its two assets' files and titles. */
    ScreenTest(int entry, String folder, String firstAsset, String firstTitle, String secondAsset, String secondTitle) {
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

    AudioService player() {
        // ServiceHost creates each service once and keeps it, so this is the same
        // SoundboardService instance the screen bound to.
        return harness.host.service(SoundboardService.class);
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    static String dialogText(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(viewId);
        // A hidden view reads as "", so each "" assertion below passes for hidden and for empty
        // text alike.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    String rowTitle(int position) {
        return ((TextView) harness.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithItsTracks() throws Exception {
        screen = harness.open(entry);

        assertEquals(titles[0], rowTitle(0));
        assertEquals("Episode 3", rowTitle(6));
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        screen = harness.open(entry);

        harness.tapRow(1);

        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals(titles[1], player().getCurrentItem().title);
    }

    @Test
    public void theSavedPlaylistIsLoadedOrExpandedAndSaved() throws Exception {
        screen = harness.open(entry);
        // The saved file is named after the screen's class, e.g. "<SimpleName>_playlist.json", in
        // the app's private files.
        assertTrue(screen.getFileStreamPath(screen.getClass().getSimpleName() + "_playlist.json").exists());
        harness.audioHost.stop();

        screen = harness.reopen(entry);

        assertEquals("Episode 3", rowTitle(6));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatusPage() throws Exception {
        screen = harness.open(entry);

        // Group 6 is the item each track-info test here picks; true means the row offered it and
        // it was selected.
        assertTrue(harness.longPress(2, 6));

        assertTrue(dialogText(R.id.title_text), dialogText(R.id.title_text).endsWith(ScreenHarness.STREAM_NAME));
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).contains(
                screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsMetadata() throws Exception {
        // Registered before open, so the fake reader already has the entries when the screen reads
        // this asset.
        harness.assetMetadata(folder + "/" + assets[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Chimer");
        harness.assetMetadata(folder + "/" + assets[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        harness.assetMetadata(folder + "/" + assets[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen = harness.open(entry);

        assertTrue(harness.longPress(0, 6));

        assertEquals("Ann Chimer", dialogText(R.id.artist_text));
        assertEquals("Bells", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        // An asset has no status page, so that view stays hidden or empty.
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void anUnreadableTrackSaysSo() throws Exception {
        // The fake reader throws IllegalArgumentException for this asset, which the screen reports
        // with a toast.
        harness.assetUnreadable(folder + "/" + assets[1]);
        screen = harness.open(entry);

        assertTrue(harness.longPress(1, 6));

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamWhosePageFailedIsNotFetchedAgain() throws Exception {
        screen = harness.open(entry);
        // Stopped before the first long-press, so the status page request fails.
        harness.audioHost.stop();

        assertTrue(harness.longPress(2, 6));
        assertEquals("The live stream", dialogText(R.id.description_text));
        assertEquals("", dialogText(R.id.shoutcast_text));

        // Same port with a different name: if the page were fetched again, its text would appear
        // in the dialog.
        AudioHostStub backOnline = new AudioHostStub(AudioHostStub.DEFAULT_PORT, "Mivorio Live", 64, 100);
        backOnline.start();
        try {
            assertTrue(harness.longPress(2, 6));
            assertEquals("", dialogText(R.id.shoutcast_text));
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            backOnline.stop();
        }
    }

}
