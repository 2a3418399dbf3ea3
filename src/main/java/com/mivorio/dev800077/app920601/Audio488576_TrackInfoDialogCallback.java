/*
 * When track details arrive, resets the activity's track-info state and fills it with the item's
 * title and description plus the artist, album and year from the result, then refreshes the views
 * and shows dialog 2.
 */
package com.mivorio.dev800077.app920601;

final class Audio488576_TrackInfoDialogCallback implements DialogCallback {

    private final AudioItem item;

    private final Audio488576 activity;

    Audio488576_TrackInfoDialogCallback(Audio488576 activity,
                                        AudioItem item) {
        this.activity = activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the details are shown.
        activity.removeDialog(3);

        activity.clearTrackDialogState();

        activity.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.prepareTrackInfoDialog();

        activity.showDialog(2);
    }
}
