/*
 * Hears one item's stream status fetch: a result goes, together with the item, to the screen's
 * handleItemResult.
 */
package com.mivorio.dev800077.app920601;

final class Audio488533_ItemCallback implements HtmlFetchTask.ItemCallback {
    final Audio488533 activity;
    final AudioItem item;

    Audio488533_ItemCallback(Audio488533 audio488533, AudioItem audioItem) {
        this.activity = audio488533;
        this.item = audioItem;
    }

    @Override
    public final void onItemResult(ItemResult text) {
        Audio488533.handleItemResult(this.activity, this.item, text);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only these two error codes keep the returned text.
        switch (resultCode) {
            case -3:
            case -1:
                // HtmlFetchTask passes the stream's URL as this text; any other code leaves
                // lastBadHtml unchanged.
                this.activity.lastBadHtml = html;
        }
    }
}
