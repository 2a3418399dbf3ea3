/*
 * Passes the fetch result for one AudioItem to Audio488575.handleItemResult; an error sets
 * lastError only when its status is -1 or -3.
 */
package com.mivorio.dev800077.app920601;

final class Audio488575_ItemCallback
	implements
		HtmlFetchTask.ItemCallback
{
	final Audio488575 audio;
	final AudioItem item;
	
	Audio488575_ItemCallback(Audio488575 _audio, AudioItem _item) {
		super();
		audio = _audio;
		item = _item;
	}

	@Override
	public final void onItemResult(ItemResult result) {
		audio.handleItemResult(item, result);
	}

	@Override
	public final void onError(String message, int status) {
		if (status == -3 || status == -1) {
			audio.lastError = message;
		}
	}

}
