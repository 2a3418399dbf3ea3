/*
 * Shows dialog 2 for an item without reading any metadata: title and description come from the
 * item, and every other track-info field is set empty.
 */
package com.mivorio.dev800077.app920601;

final class Audio487877_ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio487877 audio;

    Audio487877_ShowInfoRunnable(Audio487877 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackDialogState();
        // Unlike the metadata callback, this runs before the fields are filled, not after the
        // views are updated.
        this.audio.prepareTrackInfoDisplay();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
