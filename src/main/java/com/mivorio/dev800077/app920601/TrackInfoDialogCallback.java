/*
 * Shows the track-info dialog for an AudioItem once track details arrive, taking title and
 * description from the item and artist, album and year from the TrackInfo.
 */
package com.mivorio.dev800077.app920601;

final class TrackInfoDialogCallback implements DialogCallback {
	final Audio488574 outer;
	final AudioItem item;
	TrackInfoDialogCallback(Audio488574 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with those three fields blank; here the reset
		// comes after the views are refreshed.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
