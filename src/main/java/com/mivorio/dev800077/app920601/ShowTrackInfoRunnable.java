/*
 * Shows the track-info dialog for an AudioItem using only its title and description, with artist,
 * album, year and shoutcast blanked; it clears dialog 3, prepares and resets the dialog state,
 * fills the fields, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev800077.app920601;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio488574 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio488574 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.prepareTrackInfo();
		outer.resetTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
