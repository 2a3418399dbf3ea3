/*
 * Receives the metadata read for an item and fills the screen's track-info fields from it: title
 * and description come from the item and artist, album and year from the metadata, then dialog 2
 * is shown in place of dialog 3.
 */
package com.mivorio.dev800077.app920601;

final class Audio487877_DialogCallback implements DialogCallback {
    final AudioItem item;
    final Audio487877 audio;

    Audio487877_DialogCallback(Audio487877 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackDialogState();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDisplay();
        this.audio.showDialog(2);
    }
}
