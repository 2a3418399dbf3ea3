/*
 * Takes the outcome of a status-page fetch for one item on behalf of an Audio487877 screen. A
 * parsed result goes to the screen's showTrackInfo together with the bound item.
 */
package com.mivorio.dev800077.app920601;

final class Audio487877_ItemCallback implements HtmlFetchTask.ItemCallback {
    final AudioItem item;
    final Audio487877 audio;

    Audio487877_ItemCallback(Audio487877 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    /**
     * Codes -1 and -3 keep the fetched page in lastBadPage; -2 and every other code are ignored.
     */
    @Override
    public final void onError(String pageContent, int resultCode) {
        switch (resultCode) {
            case -3:
            case -1:
                this.audio.lastBadPage = pageContent;
                break;
            case -2:
            // Falling out of the switch leaves lastBadPage unchanged, so an earlier page survives.
            default:
        }
    }
}
