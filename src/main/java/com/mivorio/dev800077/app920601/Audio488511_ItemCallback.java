/*
 * Hears one item's stream status fetch: a result goes, together with the item, to the screen's
 * handleItemResult.
 */
package com.mivorio.dev800077.app920601;

final class Audio488511_ItemCallback implements HtmlFetchTask.ItemCallback {
    final Audio488511 activity;
    final AudioItem item;

    Audio488511_ItemCallback(Audio488511 audio488511, AudioItem audioItem) {
        this.activity = audio488511;
        this.item = audioItem;
    }

    @Override
    public final void onItemResult(ItemResult text) {
        Audio488511.handleItemResult(this.activity, this.item, text);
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
