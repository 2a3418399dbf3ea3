package com.mivorio.dev800077.app920601;

final class TrackInfoReadyRunnable implements Runnable {

    private final AudioItem item;

    private final Audio488576 activity;

    TrackInfoReadyRunnable(Audio488576 activity,
                                  AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.clearTrackDialogState();

        // The dialog is prepared before the fields below are set, unlike
        // Audio488576_TrackInfoDialogCallback.
        // Artist, album and year are always left empty here.
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
