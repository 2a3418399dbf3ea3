/*
 * Shows the info dialog for one AudioItem with just its title and description, after removing
 * dialog 3 and ending the info request.
 */
package com.mivorio.dev800077.app920601;

final class Audio488575_ShowInfoRunnable
	implements
		Runnable
{
	final Audio488575 audio;
	final AudioItem item;
	
	Audio488575_ShowInfoRunnable(Audio488575 _audio, AudioItem _item) {
		super();
		audio = _audio;
		item = _item;
	}

	@Override
	public final void run() {
		// Show the info dialog without any track info.
		audio.removeDialog(3);
		audio.onInfoRequestFinished();
		audio.resetInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		// Runs after every field is set, so the text reflects the cleared values.
		audio.updateInfoText();
		audio.showingInfo = true;
		audio.showDialog(2);
	}
}
