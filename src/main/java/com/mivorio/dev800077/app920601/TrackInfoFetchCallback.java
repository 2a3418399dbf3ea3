/*
 * Passes a fetched ItemResult to showTrackInfo, which builds the track-info display for the item.
 */
package com.mivorio.dev800077.app920601;

final class TrackInfoFetchCallback implements HtmlFetchTask.ItemCallback {
	final Audio488574 outer;
	final AudioItem item;
	TrackInfoFetchCallback(Audio488574 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onItemResult(ItemResult result) {
		outer.showTrackInfo(item, result);
	}	
	
	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
		// dropped, and no message is shown from here.
		switch (error) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
		}
	}
}
