/*
 * Receives the track info fetched for one AudioItem and copies it into the Audio488575 info
 * fields, using empty strings when info is null, then refreshes the info text and shows the info
 * dialog.
 */
package com.mivorio.dev800077.app920601;

final class Audio488575_DialogCallback
implements
	DialogCallback
{
	final Audio488575 audio;
	final AudioItem item;
	
	Audio488575_DialogCallback(Audio488575 _audio, AudioItem _item) {
		super();
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.onInfoRequestFinished();
		// Set the info to be displayed in the info dialog.
		audio.infoTitle = item.title;
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		// The comment is cleared even when info arrived.
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateInfoText();
		// Show the info dialog.
		audio.showingInfo = true;
		audio.resetInfoDialog();
		audio.showDialog(2);
	}
}
