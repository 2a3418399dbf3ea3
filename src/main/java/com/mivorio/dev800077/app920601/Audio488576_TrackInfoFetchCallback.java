/*
 * Takes the outcome of a status-page fetch for one item on behalf of an Audio488576 screen. A
 * parsed result goes to the screen's showTrackInfo with the bound item.
 */
package com.mivorio.dev800077.app920601;

final class Audio488576_TrackInfoFetchCallback implements HtmlFetchTask.ItemCallback {

    private final AudioItem item;

    private final Audio488576 activity;

    Audio488576_TrackInfoFetchCallback(Audio488576 activity,
                                       AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML on the activity. Other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // A later -1 or -3 error replaces any page stored before.
                activity.lastBadHtml = html;
        }
    }
}
